/*
 * Shows one user_agenda row, looked up by its id and joined to its customer and address, as detail
 * rows plus an HTML description, and offers actions on it from the options menu. onResume rebuilds
 * the view each time. It also refreshes the shared fields customerCode, status, formResultId and
 * isCurrent, which onPrepareOptionsMenu and the menu handlers read, and then invalidates the menu
 * so item visibility follows the fresh values. Filing a report goes through chooseAgendaForm,
 * which creates a form result, links it to the row and opens it for editing.
 */
package com.velvonix.mobilesales2.agenda;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.util.SoundPlayer;
import app.invoice.CustomerUtil;
import app.invoice.OptionItem;
import app.invoice.UserSession;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvonix.mobilesales2.CustomerVisitActivity;
import com.velvonix.mobilesales2.DatabaseViewActivity;
import com.velvonix.mobilesales2.HistoryActivity;
import com.velvonix.mobilesales2.LocationService;
import com.velvonix.mobilesales2.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserAgendaRecordActivity extends DatabaseViewActivity {

	/**
	 * previousStatus starts at -1 so the first onResume never looks like a change from status 0;
	 * formResultId is 0 while no report form is linked.
	 */
	public int agendaId, status = 0, previousStatus = -1, formResultId;
	/**
	 * Filled from the row in onResume; the customer codes stay null when the row has none, which
	 * hides the visit action.
	 */
	public String customerCode, customerAddressCode, customerName, todayDate;
	/**
	 * isCurrent is true when today lies between the start day and the end day; hasReportForm is
	 * fixed in onCreate and gates both the report prompt and the report action.
	 */
	public boolean isCurrent, hasReportForm;
	public LinearLayout detailsLayout;

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 5 dp converted to pixels, used as padding on all four sides of the details container.
		int p = ApiClient.dpToPx(this, 5.0f);
		previousStatus = -1;
		agendaId = getIntent().getIntExtra("id", 0);
		detailsLayout = addPaddedLayout(p, p, p, p, 0);
		// Today in the same ISO format used in onResume, so isCurrent can compare day strings.
		todayDate = ApiClient.dateFormatIso.format(new Date());
		// True when form_lists holds at least one row with status 1 and type 6, the same pair that
		// chooseAgendaForm lists from.
		hasReportForm = !ApiClient.isEmpty(DatabaseHelper.queryString("select code from form_lists where status=? and type=? limit 1", new String[] { String.valueOf(1), String.valueOf(6) }));

	}
	@Override
	public final void onResume() {

		super.onResume();
		// Captured before the cursor overwrites previousStatus, so the report prompt below
		// compares this resume against the last one.
		int oldStatus = previousStatus;
		// Cleared because onResume runs again each time an activity returns here, and would
		// otherwise append duplicate rows.
		detailsLayout.removeAllViews();
		String description = "";
		// The customer name column comes from user settings; the left joins keep agenda rows with
		// no customer or address, whose joined columns then read as null.
		Cursor cr = ApiClient.database.rawQuery("select a.*,a.description as agenda_description,b."+UserSession.getInstance(this).settings.getCustomerNameColumn()+" as customer_name,c.* "
				+ "from user_agenda a "
				+ "left join customers b on b.code=a.customer_code "
				+ "left join customer_addresses c on c.code=a.customer_address_code and c.customer_code=a.customer_code where a._id=?", new String[] { String.valueOf(agendaId) });
		// If no row has this id, the fields keep their earlier values, no description is shown and
		// only the menu is refreshed.
		if (cr.moveToNext()) {
			customerCode = cr.getString(cr.getColumnIndex("customer_code"));
			customerAddressCode = cr.getString(cr.getColumnIndex("customer_address_code"));
			customerName = cr.getString(cr.getColumnIndex("customer_name"));
			// Both fields take the stored status; previousStatus is what the next onResume will
			// see as oldStatus.
			previousStatus = status = cr.getInt(cr.getColumnIndex("status"));
			formResultId = cr.getInt(cr.getColumnIndex("form_result_id"));
			// start_date and end_date are read as ints, the same values the edit screen writes
			// through toEpochSeconds.
			Date dateStart = ApiClient.dateFromTimestamp(cr.getInt(cr.getColumnIndex("start_date")));
			Date dateEnd = ApiClient.dateFromTimestamp(cr.getInt(cr.getColumnIndex("end_date")));
			addDetailRow(detailsLayout, R.string.start_date, ApiClient.dateFormatDayMonthYear.format(dateStart) + " " + ApiClient.timeFormat.format(dateStart));
			addDetailRow(detailsLayout, R.string.end_date, ApiClient.dateFormatDayMonthYear.format(dateEnd) + " " + ApiClient.timeFormat.format(dateEnd));
			addDetailRowFromCursor(detailsLayout, R.string.title, cr, "title");
			description = cr.getString(cr.getColumnIndex("agenda_description"));
			int type = cr.getInt(cr.getColumnIndex("type"));
			// Type 0 shows as agenda and 1 as visit, any other value as unknown; status maps the
			// same way, with 0 as none and 1 as done.
			addDetailRow(detailsLayout, R.string.type, getString(type == 0 ? R.string.agenda : type == 1 ? R.string.visit : R.string.unknown));
			addDetailRow(detailsLayout, R.string.status, getString(status == 0 ? R.string.none : status == 1 ? R.string.done : R.string.unknown));
			// Customer and address rows appear only for visit-type records.
			if (cr.getInt(cr.getColumnIndex("type")) == 1) {
				addDetailRow(detailsLayout, R.string.customer, customerName);
				addDetailRow(detailsLayout, R.string.address, CustomerUtil.formatAddress(this, cr));
			}
			// Compares formatted day strings, so the time of day is ignored: a record running from
			// yesterday evening to this morning counts as current for the whole of today.
			isCurrent = ApiClient.dateFormatIso.format(dateStart).compareTo(todayDate) <= 0 &&
					ApiClient.dateFormatIso.format(dateEnd).compareTo(todayDate) >= 0;
		}
		cr.close();
		
		// The description is rendered as HTML in a WebView, with no base URL, and only when it is
		// non-empty.
		if (!ApiClient.isEmpty(description)) {
			WebView text = new WebView(this);
			text.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			text.getSettings().setBuiltInZoomControls(true);
			text.getSettings().setDisplayZoomControls(false);
			text.setBackgroundColor(0xffFCFCFC);
			text.loadDataWithBaseURL(null, description, "text/html", "utf-8",	null);
			// Not focusable, so it does not take focus away from the rest of the screen.
			text.setFocusable(false);
			addToContent(text);
		}
		
		// Prompts only when the status went from 0 to 1 between two resumes, no form is linked yet
		// and a report form exists; on the first resume oldStatus is -1, so the prompt never fires
		// then.
		if (oldStatus == 0 && status == 1 && formResultId == 0 && hasReportForm) {
			UiUtils.createSimpleDialog(this, getString(R.string.agenda), getString(R.string.agenda_report_confirm), R.string.yes, R.string.later,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							chooseAgendaForm();
						}
					}, null, true).show();

		}

		// Menu visibility depends on the fields just refreshed, so it must be recomputed after
		// every resume.
		supportInvalidateOptionsMenu();
	}
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {

		// The visit action shows only for a current record that is not done and has both customer
		// codes.
		menu.findItem(103).setVisible(!ApiClient.isEmpty(customerCode) && !ApiClient.isEmpty(customerAddressCode) && status == 0 && isCurrent);
		// Because && binds tighter than ||, the report item needs either status 1 or a record with
		// no customer codes, and in both cases also a current record, no linked result and an
		// available report form.
		menu.findItem(104).setVisible((status == 1 || ApiClient.isEmpty(customerCode) && ApiClient.isEmpty(customerAddressCode)) && isCurrent && formResultId == 0 && hasReportForm);
		// Edit and remove are offered only for rows with a negative id that are not yet done.
		menu.findItem(101).setVisible(agendaId < 0 && status == 0);
		menu.findItem(102).setVisible(agendaId < 0 && status == 0);
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {

		// These item ids must match the cases in onOptionsItemSelected and the lookups in
		// onPrepareOptionsMenu.
		menu.add(0, 103, 0, R.string.visit_customer).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, 104, 0, R.string.agenda_results);
		menu.add(0, 101, 0, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, 102, 0, R.string.remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 101:
			// Opens the editor for this row; onResume reloads the row on return.
			startActivity(new Intent(this, UserAgendaRecordEditActivity.class).putExtra("id", agendaId));
			break;
		case 102: {
			UiUtils.createSimpleDialog(this, getString(R.string.agenda), getString(R.string.remove_confirm), R.string.yes, R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On confirmation the row is deleted and the screen closes, since
							// nothing is left to show.
							ApiClient.database.execSQL("delete from user_agenda where _id=" + agendaId);
							finish();
						}
					}, null, true).show();
			break;
		}
		
		case 103: { // visit customer
			UiUtils.createSimpleDialog(this, getString(R.string.visit_customer),
					String.format(getString(R.string.visit_customer_confirm_fmt), customerName),
					R.string.yes,
					R.string.no,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// A location is recorded before the visit starts. The visit is
							// launched with this agenda id, route code AGENDA, the address code as
							// both customer and route address, and zero week and day.
							LocationService.recordLocation(UserAgendaRecordActivity.this, 0, null);
							UserAgendaRecordActivity.this.startActivity(
									new Intent(UserAgendaRecordActivity.this, CustomerVisitActivity.class).
									putExtra("user_agenda_id", UserAgendaRecordActivity.this.agendaId).
									putExtra("route_detail_code", "").
									putExtra("route_code", "AGENDA").
									putExtra("customer_code", UserAgendaRecordActivity.this.customerCode).
									putExtra("customer_address_code", UserAgendaRecordActivity.this.customerAddressCode).
									putExtra("route_customer_address_code", UserAgendaRecordActivity.this.customerAddressCode).
									putExtra("week", 0).putExtra("day", 0)
									.putExtra("is_sequence_break", false)
									);
						}
					}, null, true).show();
			break;
		}
			
		case 104: { // agenda results
			chooseAgendaForm();
			break;
		}

		default:
			break;
		}

		// Every selection, handled here or not, still passes to the superclass.
		return super.onOptionsItemSelected(item);
	}
	public final void chooseAgendaForm() {

		// The same status and type pair as the hasReportForm query in onCreate.
		final String[] formsWithoutCustomer = { String.valueOf(1), String.valueOf(6) };
		final List<OptionItem> options = new ArrayList<OptionItem>();
		Cursor cr = ApiClient.database.rawQuery("select code,description,filter_code,user_filter_code from form_lists where status=? and type=? order by description", formsWithoutCustomer);
		while (cr.moveToNext()) {
			String filterCode = cr.getString(cr.getColumnIndex("filter_code"));
			String userFilterCode = cr.getString(cr.getColumnIndex("user_filter_code"));
			String selectedForm = cr.getString(cr.getColumnIndex("code"));
			// The customer filter applies only when the form has one and both codes are known; a
			// record without a customer skips the filter and keeps the form.
			if (!ApiClient.isEmpty(filterCode) && customerCode != null && customerAddressCode != null &&
					!SoundPlayer.matchesCustomerFilter(customerCode, customerAddressCode, filterCode)) {
				continue;
			}
			// A form with a user filter is kept only if the session's user, role and group codes
			// match that filter.
			if (!ApiClient.isEmpty(userFilterCode) && !SoundPlayer.matchesUserFilter(
					UserSession.getInstance(UserAgendaRecordActivity.this).userCode, UserSession.getInstance(UserAgendaRecordActivity.this).roleCode,
					UserSession.getInstance(UserAgendaRecordActivity.this).groupCode, userFilterCode)) {
				continue;
			}
			options.add(new OptionItem(selectedForm, cr.getString(cr.getColumnIndex("description"))));
		}
		cr.close();
		// The list may be empty when every form was filtered out; the close button dismisses the
		// dialog through DismissClickListener.
		UiUtils.createChoiceDialog(this, getString(R.string.select_agenda), options, -2, R.string.close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				// which is the position in options, where the forms appear in description order.
				String formCode = options.get(which).code;
				// create the form
				int resultId = SoundPlayer.createFormResult(UserAgendaRecordActivity.this, formCode, customerCode, customerAddressCode, 0.0, 0.0, 0, agendaId, true, null);
				// A zero id means no result was created, so nothing is linked and no form is
				// opened.
				if (resultId == 0) {
					return;
				}
				// save to db as linked to form
				ApiClient.database.execSQL("update user_agenda set form_result_id=? where _id=?", new Object[] { resultId, agendaId });
				// show the form immediately
				UserAgendaRecordActivity.this.startActivity(new Intent(UserAgendaRecordActivity.this, HistoryActivity.class)
					.putExtra("customer_code", customerCode)
					.putExtra("id_to_edit", resultId)
					.putExtra("view_type", 11));

			}
		}, new DismissClickListener()).show();
		
	}

}
