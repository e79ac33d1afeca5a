/*
 * Holds one sync task's persisted record. ORMLite maps the annotated fields to the SyncTaskInfo
 * table, Parcelable carries the record between components, and CONTENT_URI gives its
 * content-provider path. setParamBean fills className and param from a bean. Equality rests on the
 * string id, and a matching positive database _id also counts as equal.
 */
package com.valteza.comm.sync;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valteza.comm.sync.imp.synctask.ParamBean;

@DatabaseTable(tableName = "SyncTaskInfo")
public class SyncTaskInfo implements Parcelable, Cloneable {

	public static final String AUTHORITY = "com.valteza.comm";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/syncTaskInfos");

	/**
	 * 数据库ID
	 */
	@DatabaseField(generatedId = true)
	public int _id;
	/**
	 * 任务的唯一ID
	 */
	@DatabaseField
	public String id;
	@DatabaseField
	public String name;
	/**
	 * 状态
	 */
	@DatabaseField
	public int state = 0;
	/**
	 * 进度
	 */
	@DatabaseField
	public int progress = 0;
	/**
	 * 类名
	 */
	@DatabaseField
	public String className;
	/**
	 * 任务参数
	 */
	@DatabaseField
	public String param;

	@DatabaseField
	public long createTime;

	@DatabaseField
	public long updateTime;

	/**
	 * Records the bean's concrete class name and its toString output, so the bean's own toString
	 * defines the stored parameter format.
	 */
	public void setParamBean(ParamBean paramBean) {
		this.className = paramBean.getClass().getName();
		this.param = paramBean.toString();
	}

	@Override
	public String toString() {
		return String
				.format("SyncTaskInfo[_id=%s,id=%s,name=%s,state=%s,progress=%s,className=%s,param=%s,createTime=%s,updateTime=%s]",
						_id, id, name, state, progress, className, param,
						createTime, updateTime);
	}

	@Override
	public boolean equals(Object object) {
		boolean b = false;
		if (object == null) {
			return false;
		}
		if (object instanceof SyncTaskInfo) {
			SyncTaskInfo t = (SyncTaskInfo) object;
			// A shared positive _id decides equality at once; otherwise the ids are compared, and
			// two null ids count as equal.
			if (this._id > 0 && t._id == this._id) {
				return true;
			}
			if (this.id == null) {
				b = t.id == null;
			} else {
				b = this.id.equals(t.id);
			}
			return b;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, matching equals, which treats two null ids as equal.
		if (this.id == null)
			return 0;
		return this.id.hashCode();
	}

	@Override
	public Object clone() {
		Object o = null;
		try {
			// Shallow copy; the fields are primitives and Strings, so the copy shares no mutable
			// state with the source.
			o = super.clone();
		} catch (CloneNotSupportedException e) {
			o = this;
		}
		return o;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel exactly.
		dest.writeInt(_id);
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeInt(this.state);
		dest.writeInt(this.progress);
		dest.writeString(this.className);
		dest.writeString(this.param);
		dest.writeLong(this.createTime);
		dest.writeLong(this.updateTime);
	}

	public static final Parcelable.Creator<SyncTaskInfo> CREATOR = new Parcelable.Creator<SyncTaskInfo>() {

		@Override
		public SyncTaskInfo createFromParcel(Parcel source) {
			SyncTaskInfo t = new SyncTaskInfo();
			t._id = source.readInt();
			t.id = source.readString();
			t.name = source.readString();
			t.state = source.readInt();
			t.progress = source.readInt();
			t.className = source.readString();
			t.param = source.readString();
			t.createTime = source.readLong();
			t.updateTime = source.readLong();
			return t;
		}

		@Override
		public SyncTaskInfo[] newArray(int size) {
			return new SyncTaskInfo[size];
		}
	};
}
