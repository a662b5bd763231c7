/*
 * Defines the app's SQLite schema and how existing databases are brought up to it. The helper
 * opens the database under a fixed name at version 5. On a fresh install onCreate builds both
 * tables from the nested classes' CREATE strings. On an older install onUpgrade runs only the
 * steps whose version threshold the old version falls below. The nested classes hold the table and
 * column names that other code uses for inserts and queries.
 */
package com.pelrofen.mindr.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper {
	static final String DATABASE_NAME = "PelroFenData";
	/**
	 * Raising this number makes the framework call onUpgrade with the stored version as
	 * oldVersion.
	 */
	static final int DATABASE_VERSION = 5;
	
	public DB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ErrorLog.CREATE);
		db.execSQL(MOTD.CREATE);
	}
	
	/**
	 * Column names and DDL for the error log table; _id autoincrements, so every inserted row gets
	 * a new id.
	 */
	public static final class ErrorLog {
		static final String TABLE = "ErrorLog";
		static final String COL_ID = "_id";
		static final String COL_DATE = "log_date";
		static final String COL_TAG = "tag";
		static final String COL_MESSAGE = "message";
		static final String COL_EXTRA = "extra";

		static final String CREATE = "create table " + TABLE + " (" + COL_ID
				+ " integer primary key autoincrement, " + COL_DATE
				+ " integer not null, " + COL_TAG + " text not null, "
				+ COL_MESSAGE + " text not null, " + COL_EXTRA
				+ " text not null );";
	}
	
	/**
	 * Column names and DDL for the MOTD table, which is keyed on the pair (id, uid).
	 */
	public static final class MOTD {
		public static final String TABLE = "MOTD";
		public static final String COL_ID = "id";
		public static final String COL_USER = "uid";
		public static final String COL_MESSAGE = "message";
		public static final String COL_TITLE = "title";
		public static final String COL_READ = "read";
		public static final String COL_REPEAT = "repeat";
		public static final String COL_EXPIRY = "expiry_date";
		public static final String COL_RECEIVED = "received";

		/**
		 * With the composite key, the same message id can appear once per user; uid defaults to 0
		 * when no value is given. read is the only nullable column.
		 */
		public static final String CREATE = "create table " + TABLE + " ("
				+ COL_ID + " integer not null, "
				+ COL_USER + " integer not null DEFAULT(0), "
				+ COL_MESSAGE + " text not null, "
				+ COL_TITLE + " text not null,"
				+ COL_READ + " integer null, "
				+ COL_REPEAT + " integer not null, "
				+ COL_EXPIRY + " integer not null, "
				+ COL_RECEIVED + " integer not null, "
				+ "primary key (" + COL_ID + "," + COL_USER + ") );";
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases created at version 1 lack MOTD, so it is created here; later versions already
		// have it from onCreate.
		if (oldVersion < 2) {
			db.execSQL(MOTD.CREATE);
		}
		// Any database older than version 5 loses every stored error-log row: the table is dropped
		// and rebuilt with the current columns. The old UsageLog table is dropped and not
		// recreated.
		if (oldVersion < 5) {
			db.execSQL("DROP TABLE IF EXISTS ErrorLog");
			db.execSQL("DROP TABLE IF EXISTS UsageLog");
			db.execSQL(ErrorLog.CREATE);
		}
	}
}
