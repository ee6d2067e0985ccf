package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;
import com.velvonix.mobilesales2.components.RightDrawableEditText;
import com.velvonix.mobilesales2.forms.FormEditActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.form.field.EditTextItem;
import app.form.field.RadioField;
import app.form.field.SignatureField;
import app.form.field.TextField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J46: a quiz is filled in at the customer, signed on the signature screen, confirmed and sent. */
public class FormsTest extends TgTestBase {

	@Test
	public void quizWithSignatureIsConfirmedAndSent() {
		CustomerVisitActivity visit = openVisit("C002", "1");
		clickVisitRow(visit, 18);
		clickDialogItem(0);
		HistoryActivity history = next(visit, HistoryActivity.class);
		FormEditActivity form = next(history, FormEditActivity.class);
		int id = form.formResultId;
		assertEquals("FL01", form.formListCode);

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

		click(((SignatureField) form.formsByCode.get("F05")).signButton);
		SignatureActivity sign = next(form, SignatureActivity.class);
		sign.signatureView.layout(0, 0, 400, 200);
		long t = SystemClock.uptimeMillis();
		sign.signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		sign.signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 120, 0));
		sign.signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 350, 60, 0));
		menu(sign, 2);
		assertTrue(sign.isFinishing());
		assertEquals(1, count("select count(*) from form_result_images where form_result_id=? and form_code='F05'", String.valueOf(id)));

		menu(form, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		returnResult(form, history);
		assertTrue(count("select confirm_date from form_results where _id=?", String.valueOf(id)) > 0);
		runSync(history);

		List<JsonObject> results = server.stored("form_results");
		assertEquals(1, results.size());
		assertEquals("FL01", results.get(0).get("form_list_code").getAsString());
		assertEquals("C002", results.get(0).get("customer_code").getAsString());
		assertTrue(server.stored("form_result_details").stream().anyMatch(d -> "F02".equals(d.get("form_code").getAsString())
				&& "Buen local".equals(d.get("value").getAsString())));
		List<JsonObject> images = server.stored("form_result_images");
		assertEquals(1, images.size());
		assertEquals("F05", images.get(0).get("form_code").getAsString());
	}

	/** J46: a merchandising action: a required field refuses confirming until its value is scanned; then the action's comment form follows and both are sent, the comment form under the action. */
	@Test
	public void merchActionWithScannedValueIsFollowedByItsCommentForm() {
		server.store.find("form_lists", "code", "FL02").addProperty("comment_form_list_code", "FL06");
		CustomerVisitActivity visit = openVisit("C002", "1");
		clickVisitRow(visit, 19);
		clickDialogItem(0);
		HistoryActivity history = next(visit, HistoryActivity.class);
		ActivityController<FormEditActivity> controller = nextController(history, FormEditActivity.class);
		FormEditActivity form = controller.get();
		assertEquals("FL02", form.formListCode);

		menu(form, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(form.isFinishing());

		RightDrawableEditText faces = ((EditTextItem) form.formsByCode.get("F03")).input;
		faces.layout(0, 0, 400, 80);
		long t = SystemClock.uptimeMillis();
		faces.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 395, 40, 0));
		faces.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 395, 40, 0));
		CaptureActivity capture = next(form, CaptureActivity.class);
		capture.codeEdit.setText("12");
		click(capture.scanButton);
		assertEquals("12", faces.getText().toString());
		assertTrue(capture.isFinishing());

		menu(form, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		FormEditActivity comment = next(form, FormEditActivity.class);
		assertEquals("FL06", comment.formListCode);
		((TextField) comment.formsByCode.get("F02")).editText.setText("Material colocado");
		menu(comment, 201);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		returnResult(comment, form);
		controller.pause().resume();
		returnResult(form, history);
		runSync(history);

		List<JsonObject> results = server.stored("form_results");
		assertEquals(2, results.size());
		JsonObject action = results.stream().filter(r -> "FL02".equals(r.get("form_list_code").getAsString())).findFirst().get();
		JsonObject follow = results.stream().filter(r -> "FL06".equals(r.get("form_list_code").getAsString())).findFirst().get();
		assertEquals(action.get("id").getAsInt(), follow.get("parent_id").getAsInt());
		assertTrue(server.stored("form_result_details").stream().anyMatch(d -> "F03".equals(d.get("form_code").getAsString())
				&& "12".equals(d.get("value").getAsString()) && d.get("form_result_id").getAsInt() == action.get("id").getAsInt()));
	}
}
