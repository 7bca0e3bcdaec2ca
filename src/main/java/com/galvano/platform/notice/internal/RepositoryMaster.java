/*
 * Keeps one writable SQLite database for notice records, shared through a lazily created
 * singleton. getDatabase opens it on first use through RepositoryOpenHelper with Galvano's static
 * context, while open replaces the handle with a newly opened one.
 */
package com.galvano.platform.notice.internal;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galvano.platform.Galvano;

public class RepositoryMaster {
	
	private static final String DB_NAME = "notice.db";
	private static final int DB_VERSION = 1;

	public SQLiteDatabase database = null;

	public static RepositoryMaster getInstance() {
		return RepositoryMasterHolder.instance;
	}

	/**
	 * The nested class is initialized on the first getInstance call, so the instance is built
	 * lazily and only once.
	 */
	private static final class RepositoryMasterHolder {
		public static final RepositoryMaster instance = new RepositoryMaster();
	}

	public void close() {
		database.close();
	}

	/**
	 * Opens lazily on first use with the application context from Galvano.
	 */
	public SQLiteDatabase getDatabase() {
		if (database == null)
			open(Galvano.getStaticContext());

		return database;
	}

	public void open(Context context) throws SQLException {

		RepositoryOpenHelper helper = new RepositoryOpenHelper(context, DB_NAME, null, DB_VERSION);
		database = helper.getWritableDatabase();
		
	}

}
