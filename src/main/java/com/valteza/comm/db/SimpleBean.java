package com.valteza.comm.db;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * Base of the beans SimpleDB stores: a generated id and the creation and update dates it keeps.
 */
public abstract class SimpleBean {
	@DatabaseField(generatedId = true)
	public int _id;
	@DatabaseField
	public Date createDate;
	@DatabaseField(columnName = "updateDate")
	public Date updateDate;
}
