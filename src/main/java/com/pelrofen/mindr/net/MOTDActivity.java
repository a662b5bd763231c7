/*
 * Shows stored messages of the day one at a time, with title and body rendered as HTML and
 * prev/next buttons to move through them. When the intent extra ALL is true it lists every current
 * message and resumes at the one last viewed. Otherwise it cancels message notifications and shows
 * only new messages from the first. Each message displayed is marked read, and its received time
 * is saved as "MOTDCurrent". The MOTD database is opened only around each query or update, while
 * the cursor is handed to startManagingCursor.
 */
package com.pelrofen.mindr.net;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelrofen.mindr.Notifications;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;

public class MOTDActivity extends Activity
{
	/**
	 * Intent extra key. True selects all current messages instead of only new ones.
	 */
	public static final String	ALL	= "com.pelrofen.mindr.net.MOTD.ALL";

	private Cursor				data;

	private View				nextButton;
	private View				prevButton;

	private WebView				motdView;
	private TextView			title;
	private String				TITLE;

	private MOTD				motd;
	private SharedPrefs			sp;

	private int					count;
	/**
	 * A 1-based position shown in the title; it must stay in step with the cursor position.
	 */
	private int					index;
	private int					colID, colUID, colTitle, colMessage, colRec;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		motd = new MOTD(this);
		motd.open();
		setContentView(R.layout.motd);

		prevButton = findViewById(R.id.prev);
		nextButton = findViewById(R.id.next);
		motdView = (WebView) findViewById(R.id.motd);
		title = (TextView) findViewById(R.id.title);
		TITLE = getString(R.string.MOTDTitle);

		boolean showAll = getIntent().getBooleanExtra(ALL, false);
		if (showAll)
		{
			data = motd.getCurrent();
		}
		else
		{
			Notifications.cancelMessages(this);
			data = motd.getNew();
			prevButton.setEnabled(false);
		}

		// The count is read before the database is closed. It drives the early finish and the
		// button state.
		count = data.getCount();
		motd.close();

		startManagingCursor(data);

		// With no rows the activity closes without showing anything. With one row, next is
		// disabled.
		switch (count)
		{
			case 0:
			{
				finish();
				return;
			}
			case 1:
			{
				nextButton.setEnabled(false);
				break;
			}
		}
		data.moveToFirst();
		index = 1;

		sp = SharedPrefs.getDefaultSharedPreferences(this);

		colID = data.getColumnIndex("id");
		colUID = data.getColumnIndex("uid");
		colMessage = data.getColumnIndex("message");
		colTitle = data.getColumnIndex("title");
		colRec = data.getColumnIndex("received");

		// Advances past rows received before the saved time. For example, with received values 10,
		// 20, 30 and a saved value of 20, it stops on the second row with index 2. If the saved
		// time is beyond every row, it falls back to the last row.
		if (showAll)
		{
			// Find the last viewed earlier
			long last = sp.getLong("MOTDCurrent", -1);
			while (!data.isAfterLast() && data.getLong(colRec) < last)
			{
				data.moveToNext();
				index++;
			}
			if (data.isAfterLast())
				data.moveToLast();
			if (data.isLast())
			{
				nextButton.setEnabled(false);
				index = count;
			}
			if (data.isFirst())
			{
				prevButton.setEnabled(false);
				index = 1;
			}
		}
		updateMOTD();
	}

	private void updateMOTD()
	{
		setTitle(String.format(TITLE, index, count));
		title.setText(Html.fromHtml(data.getString(colTitle)));
		motdView.loadData(data.getString(colMessage), "text/html", null);

		long id = data.getLong(colID);
		long uid = data.getLong(colUID);
		long rec = data.getLong(colRec);

		// Saves the received time so that the next ALL view resumes here.
		sp.edit().putLong("MOTDCurrent", rec).commit();

		motd.open();
		motd.markRead(id, uid);
		motd.close();
	}

	/**
	 * Relies on the next button being disabled on the last row to keep the cursor in range.
	 */
	public void nextPressed(View v)
	{
		prevButton.setEnabled(true);
		data.moveToNext();
		index++;
		updateMOTD();
		nextButton.setEnabled(!data.isLast());
	}

	/**
	 * Relies on the prev button being disabled on the first row.
	 */
	public void prevPressed(View v)
	{
		nextButton.setEnabled(true);
		data.moveToPrevious();
		index--;
		updateMOTD();
		prevButton.setEnabled(!data.isFirst());
	}

	public void skipPressed(View v)
	{
		finish();
	}

}
