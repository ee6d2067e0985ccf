/*
 * Shows one message for the current user from the local messages table: either the row whose id
 * came in the intent, or the oldest unread one. Loading an unread message marks it read inside a
 * transaction, updates a counter and refreshes the title with the remaining unread count. The
 * respond and audit buttons open support screens for the message's ticket and are shown only while
 * that ticket exists and is open.
 */
package com.velvonix.mobilesales2;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.invoice.UserSession;

import app.util.SoundPlayer;

import java.util.Date;

public class MessagesActivity extends DatabaseViewActivity {
	public Button respondButton;
	public View messageLayout;
	public Button auditButton;

	/**
	 * Zero means the shown message has no ticket.
	 */
	public int ticketId;
	public int ticketClosed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater=LayoutInflater.from(this);
		messageLayout=inflater.inflate(R.layout.message, null);
		addToContent(messageLayout);

		auditButton=messageLayout.findViewById(R.id.auditBtn);

		createBottomLayout();
		addButton(getString(R.string.next_message), 0.5f, new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMessage(0);
			}
		});

		respondButton=addIconButton(getString(R.string.respond), 0.5f, 0, new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MessagesActivity.this, SupportCaseActivity.class).putExtra(
						"ticket_id", ticketId));
			}
		});

		auditButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MessagesActivity.this, AppPreferenceActivity.class).
						putExtra("support", true).putExtra("ticket_id", ticketId));
			}
		});

		if(getIntent().hasExtra("id"))
			loadMessage(getIntent().getIntExtra("id", 0));
		else if(!loadMessage(0))
			Toast.makeText(this, R.string.no_new_messages, Toast.LENGTH_SHORT).show();
	}

	/**
	 * An id of 0 loads the oldest unread message. The method returns true when a row was found and
	 * finishes the activity when none was found.
	 */
	public boolean loadMessage(int id) {
		// These are reset first so that, when no row is found, the buttons do not refer to the
		// previous message's ticket.
		ticketId=0;
		ticketClosed=0;

		int externalId=0;
		boolean result=false;
		boolean unread=false;

		UserSession session=UserSession.getInstance(this);
		Cursor c;
		SQLiteDatabase db=ApiClient.database;

		if(id==0)
			c=db.rawQuery("select * from messages where read_date is null and user_code=? order by "+
					"date asc limit 1", new String[] {session.userCode});
		else c=db.rawQuery("select * from messages where _id=? and user_code=?", new String[] {String.valueOf(id),
				session.userCode});

		if(c.moveToNext()) {
			// For id 0 the real row id is taken here, so the read-date update targets this row.
			if(id==0) id=c.getInt(c.getColumnIndex("_id"));

			externalId=c.getInt(c.getColumnIndex("external_id"));
			ticketId=c.getInt(c.getColumnIndex("ticket_id"));
			ticketClosed=c.getInt(c.getColumnIndex("ticket_closed"));

			Date dateAndTime=ApiClient.dateFromTimestamp(c.getInt(c.getColumnIndex("date")));

			TextView userView=messageLayout.findViewById(R.id.userView);
			userView.setText(c.getString(c.getColumnIndex("sender_name")));

			TextView dateView=messageLayout.findViewById(R.id.dateView);
			dateView.setText(ApiClient.dateFormatDayMonthYear.format(dateAndTime)+" "+ApiClient.timeFormat.format(dateAndTime));

			TextView messageView=messageLayout.findViewById(R.id.messageView);
			messageView.setText(ApiClient.fromHtml(c.getString(c.getColumnIndex("message"))));

			result=true;
			// Only an unread row is updated below; reopening a message that was already read
			// changes nothing.
			unread=c.isNull(c.getColumnIndex("read_date"));

			// The respond button stays in the layout as INVISIBLE, while the audit button is
			// removed with GONE.
			respondButton.setVisibility(ticketId==0 || ticketClosed==1?View.INVISIBLE:View.VISIBLE);
			auditButton.setVisibility(ticketId==0 || ticketClosed==1?View.GONE:View.VISIBLE);
		}
		c.close();

		if(result && unread) {
			db.beginTransaction();

			try {
				// The read date is stored in seconds since the epoch.
				int readDate=(int)(new Date().getTime()/1000);
				
				// Rows without an external id are updated directly and flagged with sync=1; other
				// rows go through DatabaseHelper.updateField.
				if(externalId==0)
					db.execSQL("update messages set read_date=?,sync=1 where _id=?", new Object[] {readDate, id});
				else DatabaseHelper.updateField("messages", "read_date", readDate, id);
				
				// This counter update runs before setTransactionSuccessful, so if it throws, the
				// read-date change is rolled back.
				SoundPlayer.updateCounter(1000, -1, session.userCode, false);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} else if(!result) finish();

		// The count is taken after the update, so the title already excludes the message just
		// read.
		int messagesCount=DatabaseHelper.queryInt("select count(*) from messages where read_date is null and user_code=?",
				new String[] {session.userCode});
		ApiClient.setTitleWithCount(this, R.string.messages, messagesCount);
		return result;
	}
}
