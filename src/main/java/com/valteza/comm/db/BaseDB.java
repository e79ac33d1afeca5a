package com.valteza.comm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * ormlite access to a database: a table is made the first time its entity's Dao is asked for.
 */
public class BaseDB {
	public static final String DATABASE_NAME = "valteza.db";

	protected Context context;
	private OrmLiteSqliteOpenHelper openHelper;

	public BaseDB(Context context) {
		this(context, new OpenHelper(context, DATABASE_NAME));
	}

	public BaseDB(Context context, OrmLiteSqliteOpenHelper openHelper) {
		this.context = context;
		this.openHelper = openHelper;
	}

	@SuppressWarnings("unchecked")
	public <T> Dao<T, String> getDao(Class<T> clazz) throws SQLException {
		TableUtils.createTableIfNotExists(openHelper.getConnectionSource(), clazz);
		return (Dao<T, String>) openHelper.getDao(clazz);
	}

	public void close() {
		openHelper.close();
	}

	/**
	 * Tables are made on demand by getDao, so the helper itself creates none.
	 */
	static class OpenHelper extends OrmLiteSqliteOpenHelper {
		OpenHelper(Context context, String databaseName) {
			super(context, databaseName, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		}
	}
}
