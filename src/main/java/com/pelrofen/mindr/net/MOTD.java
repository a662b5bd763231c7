/*
 * Keeps messages of the day in the local SQLite table MOTD, keyed by id and uid, where uid 0 holds
 * messages for everyone and a nonzero uid holds messages for the current user. Callers must call
 * open() before add, deleteExpired, getNew, getCurrent or markRead, and close() afterwards. The
 * count and last-ID methods open and close the database themselves inside a lock on the literal
 * "MOTD". Expiry, read and received values are epoch milliseconds, compared in SQL with
 * System.currentTimeMillis(). update(context) prunes expired rows and then sends a MessageOfTheDay
 * request, but only when more than 24 hours have passed since the stored check time.
 */
package com.pelrofen.mindr.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.pelrofen.mindr.net.messages.MessageOfTheDay;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.DB;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MOTD

{

	/**
	 * Shared parser used by parseDate. A pattern with no time fields gives midnight of that day in
	 * the default time zone.
	 */
	private final static SimpleDateFormat	DateFormat	= new SimpleDateFormat(MOTD.DATE_TIME_FORMAT);

	/**
	 * Set by open(). It is only valid until close() closes the helper that owns it.
	 */
	private SQLiteDatabase					mdb;
	private Context							mContext;
	/**
	 * Created lazily by getDatabaseHelper and reused across open/close cycles of this object.
	 */
	private DB								mDbHelper;

	// @formatter:off
	private static final String 			MAX_ID 							= "SELECT MAX(id) FROM MOTD WHERE uid = 0";
	/**
	 * %d is filled with the current user ID from Utils.getUserIDLong.
	 */
	private static final String 			MAX_ID_USER 					= "SELECT MAX(id) FROM MOTD WHERE uid = %d";
	/**
	 * Argument 1 is the user ID and argument 2 is now. An expiry_date of 0 counts as never
	 * expiring.
	 */
	private static final String 			COUNT_CURRENT 					= "SELECT COUNT(*) FROM MOTD WHERE uid IN (0,%1$d) AND (expiry_date = 0 OR expiry_date > %2$d)";
	/**
	 * The argument order is the reverse of COUNT_CURRENT: %1$d is now and %2$d is the user. A read
	 * row becomes new again once repeat days have passed since it was read; for example, repeat 3
	 * makes it new when now >= read + 259,200,000.
	 */
	private static final String 			COUNT_NEW 						= "SELECT COUNT(*) FROM MOTD WHERE uid IN (0,%2$d) AND (expiry_date = 0 OR expiry_date > %1$d) " +
																				"AND(read IS NULL OR read = 0 OR (repeat > 0 AND ( %1$d >= (read + (1000*60*60*24* repeat) ) ) ) )";
	/**
	 * The row is matched on both id and uid, so the same id can exist once per uid.
	 */
	private static final String 			WHERE_ID 						= "id = %d AND uid = %d";
	private static final String				DATE_TIME_FORMAT				= "yyyyMMdd";
	/**
	 * Oldest received first, with id breaking ties. MOTDActivity depends on this order when it
	 * seeks by received time.
	 */
	private static final String				ORDERBY							= "received,id";
	private static final String 			WHERE_CURRENT 					= "uid IN (0,%1$d) AND (expiry_date = 0 OR expiry_date > %2$d)";
	/**
	 * Targets only global rows whose expiry is before now, and spares the row with the highest id
	 * so that lastID still finds it.
	 */
	private static final String 			WHERE_EXPIRED 					= "uid = 0 AND %1$d > expiry_date AND id < (SELECT MAX(id) FROM MOTD WHERE uid = 0)";
	/**
	 * The same rule as WHERE_EXPIRED, applied to the current user's rows.
	 */
	private static final String				WHERE_EXPIRED_ID				= "uid = %2$d AND %1$d > expiry_date " +
																				"AND id < (SELECT MAX(id) FROM MOTD WHERE uid = %2$d)";
	private static final String 			WHERE_NEW 						= "uid IN (0,%2$d) AND (expiry_date = 0 OR expiry_date > %1$d) " +
																				"AND(read IS NULL OR read = 0 OR (repeat > 0 AND ( %1$d >= (read + (1000*60*60*24* repeat) ) ) ) )";
	/**
	 * MOTDActivity looks these columns up by name.
	 */
	private static final String[]			QUERY_COLS 						= new String[] { "id", "uid", "title", "message", "received" };
	// @formatter:on

	public MOTD(Context context)
	{
		// Stores the application context rather than the caller's, so holding this object does not
		// keep an Activity alive.
		mContext = context.getApplicationContext();
	}

	/**
	 * Returns this so that a call can be chained after the constructor.
	 */
	public MOTD open() throws SQLException
	{
		mdb = this.getDatabaseHelper().getWritableDatabase();
		return this;
	}

	private DB getDatabaseHelper()
	{
		if (mDbHelper == null)
		{
			mDbHelper = new DB(mContext);
		}
		return mDbHelper;
	}

	/**
	 * Must follow open(), because mDbHelper is only created there.
	 */
	public void close()
	{
		mDbHelper.close();
	}

	/**
	 * Acts as an upsert. It updates the row matching id and uid, and inserts only when no row
	 * matched. received is reset to now on every call, which moves the message to the end of
	 * ORDERBY. read is never written here, so an update keeps the read state.
	 */
	public void add(long id, long uid, String dateString, int repeat, String title, String message)
	{
		// Insert or update
		ContentValues values = new ContentValues();

		values.put("expiry_date", parseDate(dateString));
		values.put("repeat", repeat);
		values.put("title", title);
		values.put("message", message);
		values.put("received", System.currentTimeMillis());

		if (mdb.update("MOTD", values, String.format(WHERE_ID, id, uid), null) == 0)
		{
			values.put("id", id);
			values.put("uid", uid);
			mdb.insert("MOTD", null, values);
		}
	}

	/**
	 * Runs two deletes, one for global rows and one for the current user's rows. Each keeps its
	 * own newest id.
	 */
	public void deleteExpired()
	{
		// Remove expired messages, BUT never delete the latest message
		mdb.delete("MOTD", String.format(WHERE_EXPIRED, System.currentTimeMillis()), null);
		mdb.delete("MOTD", String.format(WHERE_EXPIRED_ID, System.currentTimeMillis(), Utils.getUserIDLong(mContext)), null);
	}

	public Cursor getNew()
	{
		return mdb.query("MOTD", QUERY_COLS, String.format(WHERE_NEW, System.currentTimeMillis(), Utils.getUserIDLong(mContext)), null, null, null, ORDERBY);
	}

	/**
	 * Opens and closes the shared helper itself. Calling it between a caller's open() and close()
	 * on the same instance therefore closes the caller's database too.
	 */
	public long countNew()
	{
		synchronized ("MOTD")
		{
			open();
			long count = mdb.compileStatement(String.format(COUNT_NEW, System.currentTimeMillis(), Utils.getUserIDLong(mContext))).simpleQueryForLong();
			close();
			return count;
		}
	}

	/**
	 * Returns 0 when the query throws, which includes the case of no global rows.
	 */
	public long lastID()
	{
		long id = 0;
		synchronized ("MOTD")
		{
			open();

			SQLiteStatement stmt = mdb.compileStatement(MAX_ID);
			try
			{
				id = stmt.simpleQueryForLong();
			}
			// If empty, max will return null
			catch (Exception e)
			{
			}
			close();
		}
		return id;
	}

	/**
	 * Works like lastID, but over the current user's rows only.
	 */
	public long lastIDbyUser()
	{
		long id = 0;
		synchronized ("MOTD")
		{
			open();

			SQLiteStatement stmt = mdb.compileStatement(String.format(MAX_ID_USER, Utils.getUserIDLong(mContext)));
			try
			{
				id = stmt.simpleQueryForLong();
			}
			// If empty, max will return null
			catch (Exception e)
			{
			}
			close();
		}
		return id;
	}

	public long countCurrent()
	{
		long total = 0;
		synchronized ("MOTD")
		{
			open();
			total = mdb.compileStatement(String.format(COUNT_CURRENT, Utils.getUserIDLong(mContext), System.currentTimeMillis())).simpleQueryForLong();
			close();
		}
		return total;
	}

	public Cursor getCurrent()
	{
		return mdb.query("MOTD", QUERY_COLS, String.format(WHERE_CURRENT, Utils.getUserIDLong(mContext), System.currentTimeMillis()), null, null, null,
				ORDERBY);
	}

	/**
	 * An empty string or one that does not parse yields Utils.today() plus 30 days. A string such
	 * as "20240105" yields midnight of that day.
	 */
	public long parseDate(String dateString)
	{
		if (Utils.isEmpty(dateString))
		{
			Calendar cal = Utils.today();
			cal.add(Calendar.DAY_OF_MONTH, 30);
			return cal.getTimeInMillis();
		}
		else
		{
			try
			{
				return DateFormat.parse(dateString).getTime();
			}
			catch (ParseException pe)
			{
				ErrorLog.logError(mContext, "MOTD.parseDate", dateString, pe);
				Calendar cal = Utils.today();
				cal.add(Calendar.DAY_OF_MONTH, 30);
				return cal.getTimeInMillis();
			}
		}
	}

	public void markRead(long id, long uid)
	{
		ContentValues values = new ContentValues();
		// Stamps the row with Utils.today() rather than the exact time, so the repeat interval in
		// WHERE_NEW counts from that value.
		values.put("read", Utils.today().getTimeInMillis());
		String where = String.format(WHERE_ID, id, uid);
		mdb.update("MOTD", values, where, null);
	}

	/**
	 * 24*60*60*1000 = 86,400,000. With a stored check time T, the body runs only once now exceeds
	 * T + 86,400,000. After it runs, T is set to Utils.today().
	 */
	public static void update(Context context)
	{
		SharedPrefs sp = SharedPrefs.getDefaultSharedPreferences(context);
		long MOTDCheck = sp.getLong("MOTDCheck", 0);
		if (MOTDCheck + (24 * 60 * 60 * 1000) < System.currentTimeMillis())
		{
			MOTD db = new MOTD(context);
			db.open();
			// Pruning happens before the new request is sent, on a database opened only for this
			// step.
			db.deleteExpired();
			db.close();
			AsyncWebService.sendMessage(context, new MessageOfTheDay(context));
			sp.edit().putLong("MOTDCheck", Utils.today().getTimeInMillis()).commit();
		}
	}
}
