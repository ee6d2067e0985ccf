/*
 * Closes a sales route and prints the end-of-day report. closeRoute clears route data in one
 * database transaction and records a day_end history entry. It then advances a document sequence
 * if a route payment document was set, deletes the route preferences and clears the current visit.
 * printDayEnd sends report lines to a printer and, when shown, asks whether printing worked and
 * reprints on No.
 */
package app.invoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Calendar;

import app.db.ApiClient;
import app.host.PrinterBase;
import app.print.BasePrinter;
import app.util.SoundPlayer;
import com.velvonix.mobilesales2.DatabaseDynActivity;
import com.velvonix.mobilesales2.R;

public final class DayEndReport {
	
	/**
	 * week and day must parse as integers. A NumberFormatException inside the transaction rolls
	 * back the deletes and leaves the preferences untouched, although session.routeCode may
	 * already be set.
	 */
	public static void closeRoute(DatabaseDynActivity activity, String route, String week, String day, double fuel) {
		final UserSession session = UserSession.getInstance(activity);
		final SharedPreferences prefs = activity.getSharedPreferences("Settings", 0);
		
		ApiClient.database.beginTransaction();
		
		try {
			ApiClient.database.execSQL("delete from config where code in (?,?,?)", new String[] { "route.startedCash", "route.closedCash", "route.userClosedCash" });
			ApiClient.database.execSQL("delete from route_detail_visits");
			ApiClient.database.execSQL("delete from user_history where _id>0");
			
			// With this setting, payments and retentions are deleted, and so are debits, except
			// those of type 0 with a non-zero balance.
			if(session.settings.getBoolean("mobilvendor.clear_payments_on_route_close", false)) {
				ApiClient.database.execSQL("delete from balance_debit_payments where _id>0");
				ApiClient.database.execSQL("delete from balance_debit_retentions where _id>0");
				ApiClient.database.execSQL("delete from balance_debit where _id>0 and (type!=0 or balance=0.00)");
			}
			
			session.routeCode = route;
			session.week = Integer.parseInt(week);
			session.day = Integer.parseInt(day);
			
			SoundPlayer.addHistory(activity, "day_end", prefs.getString("route.date", ""), "", "", fuel, null, null);
			
			ApiClient.database.setTransactionSuccessful();
		} finally {
			ApiClient.database.endTransaction();
		}
		
		// Runs only after the transaction commits, while route.payment.doc is still present; that
		// key is removed just below.
		if(!ApiClient.isEmpty(prefs.getString("route.payment.doc", null))) DocumentSequence.incrementSequence(activity, 4, null);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("route.payment.doc");
		editor.remove("route.code");
		editor.remove("route.week");
		editor.remove("route.day");
		editor.remove("route.date");
		editor.remove("route.started");
		editor.remove("route.startedCash");
		editor.remove("route.closedCash");
		editor.remove("route.pos");
		editor.remove("route.random_visits");
		editor.remove("current_visit");
		// commit writes synchronously, so the route keys are gone before the visit is cleared.
		editor.commit();
		
		session.clearVisit(activity);
	}

	public static void printDayEnd(final Activity activity, final String lines, final String route, final String week, final int retry, final DialogInterface.OnClickListener listener, final boolean shown) {
		try {
			final BasePrinter printerService = BasePrinter.createPrinter(activity, "printer2");
			final PrinterBase printer = BasePrinter.createDriver(activity);
			// If no route start time is saved, today's local midnight is used, in epoch seconds.
			int started = activity.getSharedPreferences("Settings", 0).getInt("route.started", 0);
			if(started == 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				started = ApiClient.toEpochSeconds(calendar.getTime());
			}
			printer.printBarcode(lines, Integer.parseInt(route), Integer.parseInt(week), started, shown, activity, printerService);
			if(shown) printerService.execute(new BasePrinter.PrinterListener() {
				
				@Override
				public void statusChanged(BasePrinter printerService, int status) {
					switch(status) {
					// Status 3 asks whether the document printed. Yes goes to the caller's
					// listener; No reprints with retry+1 while retry is below 3, so a caller
					// starting at 0 gets at most three reprints.
					case 3:
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setCancelable(false);
						builder.setTitle(R.string.daily_closing);
						builder.setMessage(R.string.is_document_printed_confirm);
						builder.setPositiveButton(R.string.yes, listener);
						builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(retry < 3) printDayEnd(activity, lines, route, week, retry + 1, listener, true);
								dialog.dismiss();
							}
						});
						builder.create().show();
						break;
					}
				}
			});
			else printerService.start();
		} catch(Exception e) {
			// Any failure, including a non-numeric route or week, shows its message in an error
			// dialog.
			ApiClient.buildErrorDialog(activity, android.R.drawable.ic_dialog_alert, e.getMessage()).show();
		}
	}
}
