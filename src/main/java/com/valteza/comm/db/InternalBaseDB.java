package com.valteza.comm.db;

import android.content.Context;

/**
 * The library's own records (sync tasks) live in a database of their own, apart from the app's.
 */
public class InternalBaseDB extends BaseDB {
	public static final String DATABASE_NAME = "valteza_internal.db";

	public InternalBaseDB(Context context) {
		super(context, new OpenHelper(context, DATABASE_NAME));
	}
}
