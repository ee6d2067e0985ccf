/*
 * Fills in forms through the real editor screens and checks what the test server holds after a
 * sync. Each test reaches a FormEditActivity through a history screen and mostly sets values
 * straight on the field objects, found by form code. It confirms with menu item 201 plus the
 * dialog's positive button, then hands the editor's result back before running a sync. Tests
 * started with newQuiz share the history field that it sets, so returnResult and runSync must come
 * after that call. Server rows a test needs are added or changed before its screens open.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;
import com.velvonix.mobilesales2.components.RightDrawableEditText;
import com.velvonix.mobilesales2.agenda.UserAgendaActivity;
import com.velvonix.mobilesales2.agenda.UserAgendaRecordActivity;
import com.velvonix.mobilesales2.forms.FormEditActivity;
import com.velvonix.mobilesales2.forms.FormInfoActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.form.field.EditTextItem;
import app.form.field.ListField;
import app.form.field.RadioField;
import app.form.field.SignatureField;
import app.form.field.TextField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Forms filled in at the customer (quiz, merchandising action) and from the agenda (report), confirmed and sent. */
public class FormsTest extends TgTestBase {

	/** A quiz is filled in at the customer; its signature (an image it must have) is drawn on the signature screen; confirmed and sent; then shown from the history. */
	@Test
	public void quizWithSignatureIsConfirmedAndSent() {
		FormEditActivity form = newQuiz("FL01");
		// Local id of the form result row, used below to query its confirm date and its images.
		int id = form.formResultId;

		// collectRadios fills the list with the field's radio buttons. The first one is checked,
		// and the history's info screen later shows this answer as "Si".
		ArrayList<RadioButton> radios = new ArrayList<>();
		RadioField f01 = (RadioField) form.formsByCode.get("F01");
		f01.collectRadios(f01.layout, radios);
		radios.get(0).setChecked(true);
		((TextField) form.formsByCode.get("F02")).editText.setText("Buen local");

		// The signature's image is required: confirming without it is refused.
		menu(form, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(form.isFinishing());
		assertEquals(0, count("select confirm_date from form_results where _id=?", String.valueOf(id)));

		// Tapping the signature field's button opens the signature screen.
		click(((SignatureField) form.formsByCode.get("F05")).signButton);
		SignatureActivity sign = next(form, SignatureActivity.class);
		// Gives the view a 400 by 200 size so the touch points below fall inside it.
		sign.signatureView.layout(0, 0, 400, 200);
		long t = SystemClock.uptimeMillis();
		// One stroke: down at (50,50), a move to (200,120) 50 ms later, and up at (350,60) after
		// 100 ms.
		sign.signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		sign.signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 120, 0));
		sign.signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 350, 60, 0));
		// Menu item 2 is expected to store the drawing and close the signature screen, leaving one
		// image row for field F05 under this result.
		menu(sign, 2);
		assertTrue(sign.isFinishing());
		assertEquals(1, count("select count(*) from form_result_images where form_result_id=? and form_code='F05'", String.valueOf(id)));

		// With the image present, the same confirm is accepted.
		menu(form, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Hands the editor's result back to the history before syncing.
		returnResult(form, history);
		assertTrue(count("select confirm_date from form_results where _id=?", String.valueOf(id)) > 0);
		runSync(history);

		List<JsonObject> results = server.stored("form_results");
		assertEquals(1, results.size());
		assertEquals("FL01", results.get(0).get("form_list_code").getAsString());
		assertEquals("C002", results.get(0).get("customer_code").getAsString());
		// Details are matched by form code and value rather than by position, since their order is
		// not fixed by the test.
		assertTrue(server.stored("form_result_details").stream().anyMatch(d -> "F02".equals(d.get("form_code").getAsString())
				&& "Buen local".equals(d.get("value").getAsString())));
		List<JsonObject> images = server.stored("form_result_images");
		assertEquals(1, images.size());
		assertEquals("F05", images.get(0).get("form_code").getAsString());
		// the sent quiz, tapped in the history, shows its answers and the signature
		assertTrue(waitFor(() -> history.listAdapter.getCursor() != null && history.listAdapter.getCount() == 1, 10000));
		// Clicks the only row by its adapter id, so the info screen opens on the sent result.
		history.listView.performItemClick(null, 0, history.listAdapter.getItemId(0));
		FormInfoActivity info = next(history, FormInfoActivity.class);
		// All text of the info screen, gathered by texts, is searched for the typed answer and the
		// radio answer. The whole text is the failure message.
		String shown = texts(info.getWindow().getDecorView(), new StringBuilder()).toString();
		assertTrue(shown, shown.contains("Buen local") && shown.contains("Si"));
		assertEquals(1, ((com.velvonix.mobilesales2.components.ImageList) info.imageLists.get("F05")).getImageCount());
	}

	/**
	 * Set by newQuiz and read by the tests that use it for returnResult and runSync. The
	 * merch-action and agenda tests keep their own local history instead.
	 */
	HistoryActivity history;

	/** From C002's visit, the quiz row's first form list: the history it opens starts the editor of that list. */
	private FormEditActivity newQuiz(String formListCode) {
		// Opens C002's visit; action 18 and the first dialog item open the history. The history
		// itself starts the editor, so both next calls are needed, in this order.
		CustomerVisitActivity visit = openVisit("C002", "1");
		clickAction(visit, 18);
		clickDialogItem(0);
		history = next(visit, HistoryActivity.class);
		FormEditActivity form = next(history, FormEditActivity.class);
		// Fails early when the form list opened is not the one the test expects.
		assertEquals(formListCode, form.formListCode);
		return form;
	}

	/**
	 * Depth-first walk that appends each TextView's text plus a newline. EditText and Button
	 * subclass TextView, so their text is collected too, and they are not descended into. Views
	 * that are neither a TextView nor a ViewGroup add nothing.
	 */
	static StringBuilder texts(android.view.View root, StringBuilder out) {
		if (root instanceof android.widget.TextView)
			out.append(((android.widget.TextView) root).getText()).append('\n');
		else if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
				texts(((android.view.ViewGroup) root).getChildAt(i), out);
		return out;
	}

	/** A merchandising action: a required field refuses confirming until its value is scanned; then the action's comment form follows and both are sent, the comment form under the action. */
	@Test
	public void merchActionWithScannedValueIsFollowedByItsCommentForm() {
		// Before the visit opens, the server's FL02 list is given FL06 as its comment form.
		server.store.find("form_lists", "code", "FL02").addProperty("comment_form_list_code", "FL06");
		CustomerVisitActivity visit = openVisit("C002", "1");
		clickAction(visit, 19);
		clickDialogItem(0);
		HistoryActivity history = next(visit, HistoryActivity.class);
		// The controller is kept so the action editor can be paused and resumed later.
		ActivityController<FormEditActivity> controller = nextController(history, FormEditActivity.class);
		FormEditActivity form = controller.get();
		assertEquals("FL02", form.formListCode);

		// Refused, because required field F03 is still empty.
		menu(form, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(form.isFinishing());

		RightDrawableEditText faces = ((EditTextItem) form.formsByCode.get("F03")).input;
		// Sized 400 by 80, so a tap at x 395 lands at the field's right end, which is expected to
		// start the scanner screen.
		faces.layout(0, 0, 400, 80);
		long t = SystemClock.uptimeMillis();
		faces.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 395, 40, 0));
		faces.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 395, 40, 0));
		CaptureActivity capture = next(form, CaptureActivity.class);
		// The code is typed into the capture screen, and the scan button returns it to the field,
		// which then reads "12".
		capture.codeEdit.setText("12");
		click(capture.scanButton);
		assertEquals("12", faces.getText().toString());
		assertTrue(capture.isFinishing());

		menu(form, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Confirming the action now opens comment form FL06 from the action editor.
		FormEditActivity comment = next(form, FormEditActivity.class);
		assertEquals("FL06", comment.formListCode);
		((TextField) comment.formsByCode.get("F02")).editText.setText("Material colocado");
		menu(comment, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The comment form's result goes to the action editor. That editor is then paused and
		// resumed before its own result goes back to the history.
		returnResult(comment, form);
		controller.pause().resume();
		returnResult(form, history);
		runSync(history);

		List<JsonObject> results = server.stored("form_results");
		assertEquals(2, results.size());
		JsonObject action = results.stream().filter(r -> "FL02".equals(r.get("form_list_code").getAsString())).findFirst().get();
		JsonObject follow = results.stream().filter(r -> "FL06".equals(r.get("form_list_code").getAsString())).findFirst().get();
		// The comment result's parent_id must equal the action result's id on the server.
		assertEquals(action.get("id").getAsInt(), follow.get("parent_id").getAsInt());
		// The scanned 12 must be a detail of the action result, not of the comment form.
		assertTrue(server.stored("form_result_details").stream().anyMatch(d -> "F03".equals(d.get("form_code").getAsString())
				&& "12".equals(d.get("value").getAsString()) && d.get("form_result_id").getAsInt() == action.get("id").getAsInt()));
	}

	/** A phone field must be validated with the code the server sends by SMS before its form can be confirmed. */
	@Test
	public void phoneMustBeValidatedBeforeConfirming() {
		// Before the quiz opens, the server gets field F06 with phone validation, list FL03 that
		// requires it, and the config flag with value_i 1.
		serverAdd("forms", "{code:'F06',description:'Telefono de contacto',type:3,validation:'phone'}");
		serverAdd("form_lists", "{code:'FL03',description:'Datos de contacto',type:0,status:1}");
		serverAdd("forms_in_form_lists", "{form_code:'F06',form_list_code:'FL03',required:1,weight:1}");
		serverAdd("config", "{code:'phone_validation.installed',value_i:1}");

		FormEditActivity form = newQuiz("FL03");
		TextField field = (TextField) form.formsByCode.get("F06");
		field.editText.setText("0991234567");
		menu(form, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// A typed but unvalidated number is refused on confirm.
		assertFalse(form.isFinishing());

		// The validate button is expected to show a dialog holding valueEdit. The dialog is
		// awaited for up to 15 s.
		click(field.validateButton);
		assertTrue("no code asked", waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.valueEdit) != null, 15000));
		// The server records the codes it sends; the most recent one is typed into the dialog.
		List<JsonObject> sms = server.stored("phone_validations");
		((EditText) latestAlert().findViewById(R.id.valueEdit)).setText(sms.get(sms.size() - 1).get("code").getAsString());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// A validated field is expected to lock its edit text, so the test waits until it is
		// disabled.
		assertTrue("never validated", waitFor(() -> !field.editText.isEnabled(), 15000));

		menu(form, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		returnResult(form, history);
		runSync(history);
		assertTrue(server.stored("form_result_details").stream().anyMatch(d -> "F06".equals(d.get("form_code").getAsString())
				&& "0991234567".equals(d.get("value").getAsString())));
	}

	/** The report of a done appointment is filled in from the agenda and sent; the appointment keeps the link to it. */
	@Test
	public void agendaReportIsFilledInAndSent() {
		// A second appointment, for C003 with status 1, is copied from appointment 1 and stored on
		// the server before login, so the agenda lists two rows.
		JsonObject done = server.store.find("user_agenda", "id", "1").deepCopy();
		done.addProperty("id", 2);
		done.addProperty("title", "Visita realizada");
		done.addProperty("customer_code", "C003");
		done.addProperty("status", 1);
		server.store.insert("user_agenda", done);
		MainActivity main = loginAndSync("V01", "1234");
		// The home entry is found by its id 12 and clicked at its position.
		for (int i = 0; i < main.menuAdapter.getCount(); i++)
			if (main.menuAdapter.getItem(i).id == 12)
				main.menuList.performItemClick(null, i, 12);
		settle(200);
		UserAgendaActivity agenda = next(main, UserAgendaActivity.class);
		assertTrue(waitFor(() -> agenda.listAdapter.getCount() == 2, 10000));
		// Row order is not assumed: the position of id 2 is searched for, and it stays -1 if that
		// row is missing.
		int position = -1;
		for (int i = 0; i < 2; i++)
			if (agenda.listAdapter.getItemId(i) == 2)
				position = i;
		agenda.listView.performItemClick(null, position, 2);
		UserAgendaRecordActivity record = next(agenda, UserAgendaRecordActivity.class);
		// Menu item 104 and the first dialog item open the history, which starts the FL06 editor.
		menu(record, 104);
		clickDialogItem(0);
		HistoryActivity history = next(record, HistoryActivity.class);
		FormEditActivity form = next(history, FormEditActivity.class);
		assertEquals("FL06", form.formListCode);
		// The appointment already points at the new result before the form is confirmed.
		assertEquals(form.formResultId, count("select form_result_id from user_agenda where _id=2"));
		((TextField) form.formsByCode.get("F02")).editText.setText("Cliente atendido");
		menu(form, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		returnResult(form, history);
		runSync(history);

		List<JsonObject> results = server.stored("form_results");
		assertEquals(1, results.size());
		assertEquals("FL06", results.get(0).get("form_list_code").getAsString());
		assertEquals("C003", results.get(0).get("customer_code").getAsString());
		// After the sync, the link still matches the id of the result the server stored.
		assertEquals(results.get(0).get("id").getAsInt(), count("select form_result_id from user_agenda where _id=2"));
	}

	/** A list field takes entries, each filled in through its sub-fields, and they are sent with the form. */
	@Test
	public void listFieldEntriesAreSentWithTheForm() {
		// Field F07 of type 11 has F02 as sub-field 0 and F01 as sub-field 1. List FL03 holds it
		// as optional.
		serverAdd("forms", "{code:'F07',description:'Productos exhibidos',type:11,sub0_code:'F02',sub1_code:'F01'}");
		serverAdd("form_lists", "{code:'FL03',description:'Control de percha',type:0,status:1}");
		serverAdd("forms_in_form_lists", "{form_code:'F07',form_list_code:'FL03',required:0,weight:1}");

		FormEditActivity form = newQuiz("FL03");
		ListField field = (ListField) form.formsByCode.get("F07");
		click(field.addButton);
		// Radio sub-fields get their first option. Any other sub-field is cast to TextField, so a
		// different field type would throw.
		for (Object sub : field.subFields) {
			if (sub instanceof RadioField) {
				ArrayList<RadioButton> radios = new ArrayList<>();
				((RadioField) sub).collectRadios(((RadioField) sub).layout, radios);
				radios.get(0).setChecked(true);
			} else
				((TextField) sub).editText.setText("Agua en percha");
		}
		// The positive button closes the entry, which then counts as one row.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, field.rows.size());

		menu(form, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		returnResult(form, history);
		runSync(history);
		List<JsonObject> entries = server.stored("form_result_detail_lists");
		assertEquals(1, entries.size());
		assertEquals("Agua en percha", entries.get(0).get("sub0_value").getAsString());
		// The text lands in sub0_value, and the radio choice arrives in sub1_value as "SI".
		assertEquals("SI", entries.get(0).get("sub1_value").getAsString());
	}
}
