/*
 * Persists error and debug records in the ErrorLog table, also echoes them through DebugLog, and
 * supports counting, reading, clearing and uploading them. Each log call builds a short-lived
 * instance that opens the database, inserts one row and closes it again. The application context
 * is kept in a static field from the first construction onward. The static overloads without a
 * Context depend on that field and do nothing until some instance has been created. Most error
 * entries also show a toast asking the user to send the log.
 */
package com.pelrofen.mindr.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.widget.Toast;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.SerializableNameValuePair;
import com.pelrofen.mindr.net.messages.ErrorLogMessage;
import com.pelrofen.mindr.net.messages.WebMessage;
import com.pelrofen.mindr.preference.SharedPrefs;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;

public class ErrorLog {
	/**
	 * Set once from the first constructor to the application context, and never replaced.
	 */
	private static Context mContext;
	
	private static final String[] QUERY_COLS = new String[]{ DB.ErrorLog.COL_DATE, DB.ErrorLog.COL_TAG, DB.ErrorLog.COL_MESSAGE, DB.ErrorLog.COL_EXTRA };
	private DB mDbHelper;
	private SQLiteDatabase mdb;
	
	public ErrorLog(Context context) {
		if(mContext == null) mContext = context.getApplicationContext();
	}
	
    /**
     * Opens the database only if it is not already open; fullLog needs this to have been called
     * first.
     */
    public ErrorLog open() throws SQLException {
    	if(mdb == null) {
	        mDbHelper = getDatabaseHelper();
	        mdb = mDbHelper.getWritableDatabase();
    	}
        return this;
    }
    
    private DB getDatabaseHelper() {
    	if(mDbHelper == null) mDbHelper = new DB(mContext);
    	return mDbHelper;
    }

    /**
     * Closes the helper and clears mdb, so the next open() reopens the database.
     */
    public void close() {
    	mDbHelper.close();
    	mdb = null;
    }
	
	private void log(String tag, String message, Exception e) {
		log(tag, message, e, true);
	}
	
	/**
	 * For a non-null exception, " - " plus its message is appended to message, and the full stack
	 * trace goes in the extra column. Otherwise extra stays "" to satisfy the column's not-null
	 * rule. The time is stored in epoch milliseconds. Failures while showing the toast are
	 * ignored.
	 */
	private void log(String tag, String message, Exception e, boolean showToast) {
		open();
		String extra = "";
		
		if(e != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.close();
			message = message + " - " + e.getMessage();
			extra = sw.toString();
		}
		ContentValues values = new ContentValues();
		values.put(DB.ErrorLog.COL_DATE, System.currentTimeMillis());
		values.put(DB.ErrorLog.COL_TAG, tag);
		values.put(DB.ErrorLog.COL_MESSAGE, message);
		values.put(DB.ErrorLog.COL_EXTRA, extra);
		mdb.insert(DB.ErrorLog.TABLE, null, values);
		close();
		if(showToast) {
			try {
				Toast.makeText(mContext , R.string.unexpectedErrorSendLog, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {}
		}
	}
	
	/**
	 * Stores the entry and shows the toast. It also writes to logcat: as an error when ex is
	 * present, which still appears at ERROR level, and as a debug line otherwise.
	 */
	public static void logError(Context context, String tag, String message, Exception ex) {
		ErrorLog error = new ErrorLog(context);
		error.log(tag, message, ex);
		if(ex != null) {
			DebugLog.e(tag, message, ex);
		} else {
			DebugLog.d(tag, message);
		}
	}
	
	public static void logError(String tag, String message, Exception ex) {
		if(mContext != null) logError(mContext, tag, message, ex);
	}
	
	/**
	 * The row is stored, tagged "DEBUG-" plus the tag and without a toast, only when the debug-log
	 * preference is on. The logcat debug line is written either way.
	 */
	public static void debug(Context context, String tag, String message) {
		if(context != null && SharedPrefs.getDefaultSharedPreferences(context).getBoolean(R.string.PrefDebugLogKey, false)) {
			ErrorLog error = new ErrorLog(context);
			error.log("DEBUG-" + tag, message, null, false);
		}
		DebugLog.d(tag, message);
	}
	
	public static void debug(String tag, String message) {
		debug(mContext , tag, message);
	}
	
	/**
	 * Formats the message as "message : MessageClass", followed by one indented "name = value"
	 * line for each form parameter, and stores it with a toast.
	 */
	public static void logWSError(Context context, String tag, String message, WebMessage wm) {
		StringBuilder b = new StringBuilder(message);
		b.append(" : ");
		b.append(wm.getClass().getSimpleName());
		for(SerializableNameValuePair p : wm.getFormParams()) {
			b.append("\n  ");
			b.append(p.getName());
			b.append(" = ");
			b.append(p.getValue());
		}
		
		ErrorLog error = new ErrorLog(context);
		String m = b.toString();
		error.log(tag, m, null);
		DebugLog.d(tag, m);
	}
	
	private static final String HTTP = "HTTP";
	
	/**
	 * Records a failed web call without a toast, for example "LoginMessage : 404 - Not Found". If
	 * reading the status throws, the text becomes "LoginMessage : Unknown error." or "LoginMessage
	 * : Unknown non-IO error.".
	 */
	public static void logHttpError(Context context, WebMessage message) {
		StringBuilder b = new StringBuilder(message.getClass().getSimpleName());
		HttpURLConnection response = message.getResponse();
		if(response == null) {
			b.append(" : null response ");
		} else {
			try {
				b.append(" : ");
				b.append(response.getResponseCode());
				b.append(" - ");
				b.append(response.getResponseMessage());
			} catch (IOException e) {
				b = new StringBuilder(message.getClass().getSimpleName());
				b.append(" : Unknown error.");
			} catch (Exception e) {
				b = new StringBuilder(message.getClass().getSimpleName());
				b.append(" : Unknown non-IO error.");
			}
		}
		
		ErrorLog error = new ErrorLog(context);
		String m = b.toString();
		error.log(HTTP, m, null, false);
		DebugLog.d(HTTP, m);
	}
	
	/**
	 * Deletes every row; the lock is taken on the interned literal, so clear and count never run
	 * at the same time.
	 */
	public void clear() {
		synchronized("ErrorLog") {
			open();
			mdb.delete(DB.ErrorLog.TABLE, null, null);
			close();
		}
	}
	
    private static final String USAGE_COUNT = "SELECT COUNT(*) FROM " + DB.ErrorLog.TABLE;
    
    /**
     * Returns date, tag, message and extra for every row, in the table's own order; open() must be
     * called first, since mdb is null otherwise.
     */
    public Cursor fullLog() {
        return mdb.query(DB.ErrorLog.TABLE, QUERY_COLS, null, null, null, null, null);
    }
    
    /**
     * Opens the database, runs SELECT COUNT(*) as a compiled statement and closes again, all under
     * the same lock as clear.
     */
    public long count() {
    	long count = 0;
    	synchronized("ErrorLog") {
	    	open();
	    	SQLiteStatement sql = mdb.compileStatement(USAGE_COUNT);
	    	count = sql.simpleQueryForLong();
	    	sql.close();
	    	close();
    	}
    	return count;
    }
    
    public static long count(Context context) {
    	return new ErrorLog(context).count();
    }
    
    /**
     * Queues an ErrorLogMessage on AsyncWebService; the shown code does not clear the table.
     */
    public static void sendLog(Context context) {
    	AsyncWebService.sendMessage(context, new ErrorLogMessage(context));
    }
}
