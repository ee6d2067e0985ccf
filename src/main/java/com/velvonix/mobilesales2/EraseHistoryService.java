/*
 * Purges old local records on a daily alarm: when started, the service waits half a second, then,
 * only if the "rememberMe" setting is on, deletes rows older than a configured number of days from
 * invoice, balance, inventory, form, install, history and message tables, removes image files that
 * form and install rows point to, and reschedules itself. All deletes share one transaction on the
 * shared ApiClient database. Child tables are cleared before their parents because each child
 * delete finds its rows through the parent table. The service stops itself after each run, whether
 * or not it purged.
 */
package com.velvonix.mobilesales2;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.UserSession;

import alarm.AlarmHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class EraseHistoryService extends Service
{
	public final Handler handler= new Handler();

	public final Runnable eraseTask= new Runnable()
	{
		@Override
		public void run()
		{
			SharedPreferences preferences= getSharedPreferences("Settings",0);

			if (preferences.getBoolean("rememberMe",false))
			{
				int history= UserSession.getInstance(EraseHistoryService.this).settings.getInt(30,"general.history");
				Date eraseDate= new Date();
				String baseUrl= ApiClient.baseUrl;
				// Cutoff in epoch seconds is history days times 86400 seconds before now, e.g. 30
				// days gives now minus 2,592,000; rows whose create_date or date is below it are
				// removed.
				int timestamp= (int)((eraseDate.getTime()/1000)-(history*86400));
				String dateString= ApiClient.dateFormatDayMonthYear.format(ApiClient.dateFromTimestamp(timestamp));

				ApiClient.openDatabase(EraseHistoryService.this);
				ApiClient.database.beginTransaction();

				try
				{
					// One bound value shared by every statement below, each of which has a single
					// placeholder.
					Object[] values=
					{
						timestamp
					};

					// Runs before the deletes and marks every unprocessed parameter row, not only
					// rows past the cutoff.
					ApiClient.database.execSQL("update invoice_detail_params set processed=1 where _id>0 and processed=0");
					// Children go first: these subqueries find old invoices through the invoices
					// table, so deleting invoices earlier would leave the detail rows unmatched
					// and kept.
					executeSql("delete from invoice_detail_params where invoice_detail_id in (select _id from invoice_details where _id>0 and invoice_id in (select _id from invoices where create_date<? and edit_later=0 and _id>0))",values);
					executeSql("delete from invoice_details where _id>0 and invoice_id in (select _id from invoices where create_date<? and edit_later=0 and _id>0)",values);
					executeSql("delete from invoice_article_reasons where _id>0 and invoice_id in (select _id from invoices where create_date<? and edit_later=0 and _id>0)",values);
					executeSql("delete from invoices where create_date<? and edit_later=0 and _id>0",values);

					// Only balance rows with a non-zero type are purged; their payments and
					// retentions are matched by payment code before the parent rows go.
					executeSql("delete from balance_debit_payments where _id>0 and payment_code in (select code from balance_debit where create_date<? and type!=0 and _id>0)",values);
					executeSql("delete from balance_debit_retentions where _id>0 and payment_code in (select code from balance_debit where create_date<? and type!=0 and _id>0)",values);
					executeSql("delete from balance_debit where create_date<? and _id>0 and type!=0",values);

					executeSql("delete from merch_inventory_details where _id>0 and merch_inventory_id in (select _id from merch_inventories where create_date<? and _id>0)",values);
					executeSql("delete from merch_inventories where create_date<? and _id>0",values);

					// Files are deleted before their rows because the path list comes from those
					// rows; rawQuery takes string arguments, so the cutoff is converted. File
					// removal is outside the database transaction and is not undone by a rollback.
					deleteFilesFromQuery("select file_name from form_result_images where _id>0 and form_result_id in (select _id from form_results where (create_date<? or 1=1) and _id>0)",new String[] { String.valueOf(timestamp) });

					executeSql("delete from form_result_images where _id>0 and form_result_id in (select _id from form_results where (create_date<? or 1=1) and _id>0)",values);
					executeSql("delete from form_result_details where _id>0 and form_result_id in (select _id from form_results where create_date<? and _id>0)",values);
					executeSql("delete from form_result_detail_lists where _id>0 and form_result_id in (select _id from form_results where create_date<? and _id>0)",values);
					executeSql("delete from form_results where create_date<? and _id>0",values);

					// Only installs with confirm_date above 1 are touched, here and in the three
					// deletes that follow.
					deleteFilesFromQuery("select file_name from merch_install_images where _id>0 and merch_install_id in (select _id from merch_installs where (create_date<? or 1=1) and confirm_date>1 and _id>0)",new String[] { String.valueOf(timestamp) });

					executeSql("delete from merch_install_images  where _id>0 and merch_install_id in (select _id from merch_installs where (create_date<? or 1=1) and confirm_date>1 and _id>0)",values);
					executeSql("delete from merch_install_details where _id>0 and merch_install_id in (select _id from merch_installs where create_date<? and confirm_date>1 and _id>0)",values);
					executeSql("delete from merch_install_reviews where _id>0 and merch_install_id in (select _id from merch_installs where create_date<? and confirm_date>1 and _id>0)",values);
					executeSql("delete from merch_installs where create_date<? and confirm_date>1 and _id>0",values);

					executeSql("delete from user_history where date<? and _id>0",values);
					executeSql("delete from sri where date<? and _id>0",values);
					// Messages past the cutoff are kept until synced (sync=1).
					executeSql("delete from messages where date<? and _id>0 and sync=1",values);

					// Without this mark, endTransaction in the finally block rolls back every
					// delete above; an exception also propagates past the rescheduling and
					// stopSelf below.
					ApiClient.database.setTransactionSuccessful();
				}
				finally
				{
					ApiClient.database.endTransaction();
				}

				ApiClient.closeDatabase();

				// The next run is booked only after a purge; with rememberMe off no new alarm is
				// set here.
				scheduleNextErase(EraseHistoryService.this,false,false);
			}

			stopSelf();
		}
	};

	/**
	 * Uses the static shared database, so ApiClient.openDatabase must have been called first.
	 */
	public static void executeSql(String query, Object[] values)
	{
		ApiClient.database.execSQL(query,values);
	}

	/**
	 * Treats column 0 of each row as a file path and deletes the file if present; an error on one
	 * row is swallowed so the remaining files are still handled.
	 */
	public static void deleteFilesFromQuery(String query, String[] values)
	{
		Cursor imageCursor=ApiClient.database.rawQuery(query,values);

		while (imageCursor.moveToNext())
		{
			try
			{
				File file= new File(imageCursor.getString(0));

				if (file.exists())
				{
					file.delete();
				}
			}
			catch (Exception e)
			{
			}
		}

		imageCursor.close();
	}

	/**
	 * Books or cancels the alarm that starts this service. The PendingIntent is built the same way
	 * each time (request code 10, same extra), so cancel matches an earlier booking and a new
	 * booking replaces it.
	 */
	@SuppressLint("NewApi")
	public static void scheduleNextErase(Context context, boolean now, boolean cancel)
	{
		AlarmManager alarmManager= (AlarmManager)context.getSystemService(ALARM_SERVICE);
		PendingIntent alarmIntent= PendingIntent.getService(context,10,new Intent(context,EraseHistoryService.class).putExtra("action","scheduled"),UiUtils.withImmutableFlag(0));

		if (cancel)
		{
			alarmManager.cancel(alarmIntent);
		}
		else
		{
			Calendar calendar= Calendar.getInstance();
			// Seconds since local midnight, e.g. 22:30:15 gives 81015; subtracting them from now
			// gives midnight, and adding 28 hours lands at 04:00 the next day, 5.5 hours ahead in
			// this example.
			int time= calendar.get(Calendar.HOUR_OF_DAY)*3600;
			time+= calendar.get(Calendar.MINUTE)*60;
			time+= calendar.get(Calendar.SECOND);

			// either in one minute or at 04:00 of the next day
			long triggerAt= now ? (System.currentTimeMillis()+(60*1000)) : (System.currentTimeMillis()-(time*1000))+(28*60*60*1000);

			// Exact alarms are used on API 31 and later only when the app may schedule them;
			// otherwise AlarmHelper handles API 23 and later, and older systems get a plain
			// RTC_WAKEUP alarm.
			if (Build.VERSION.SDK_INT>=31 && alarmManager.canScheduleExactAlarms())
			{
				AlarmHelper.setExact(alarmManager,triggerAt,alarmIntent);
			}
			else if (Build.VERSION.SDK_INT>=23)
			{
				AlarmHelper.setAlarm(alarmManager,triggerAt,alarmIntent);
			}
			else
			{
				alarmManager.set(AlarmManager.RTC_WAKEUP,triggerAt,alarmIntent);
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Start-only service; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start posts the purge to this service's handler after 500 ms; START_STICKY asks the
		// system to recreate the service if it is killed.
		handler.postDelayed(eraseTask,500);

		return START_STICKY;
	}
}
