package com.valteza.comm.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Links a local row to its remote row for one synced table.
 */
@DatabaseTable(tableName = "SyncRecord")
public class SyncRecordBean {
	@DatabaseField(generatedId = true)
	public long id;
	@DatabaseField
	public String tableName;
	@DatabaseField
	public long associatedId;
	@DatabaseField
	public long localId;
	@DatabaseField
	public long remoteId;
	@DatabaseField
	public Date createDate;
	@DatabaseField
	public Date updateDate;
}
