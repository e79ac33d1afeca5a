package com.valteza.comm.test.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A download ValtezaDownloadService keeps: progress in percent, state a DownloadState value.
 */
@DatabaseTable(tableName = "Download")
public class Download {
	@DatabaseField(generatedId = true)
	public int _id;
	@DatabaseField
	public String url;
	@DatabaseField
	public String destPath;
	@DatabaseField
	public int state;
	@DatabaseField
	public long fileSize;
	@DatabaseField
	public int progress;
}
