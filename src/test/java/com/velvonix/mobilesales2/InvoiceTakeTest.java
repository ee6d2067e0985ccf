/*
 * Tests the screen that captures e-invoice access codes during a customer visit. Each test turns
 * barcodes on through a server config row, opens C002's visit and its row 29, and reaches the
 * capture screen. Codes come in through the barcode scanner screen or through a camera photo
 * cropped in a fragment. Each accepted code becomes an invoice_take_actions row; the visit's sync
 * sends these rows as invoice_takes and then removes them. The refusal test uses the module-11
 * helper to build codes that each break one rule.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;

import java.io.FileOutputStream;
import java.util.List;

import crop.ImageCropFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E-invoice access codes are captured at the customer, by barcode and by a cropped photo, and sent. */
public class InvoiceTakeTest extends TgTestBase {

	static final String ACCESS_CODE = "1612202601099000000000120011010000001231234567810";

	/**
	 * Yields null when the layout holds no accept button, and the refusal test relies on that.
	 */
	static Button acceptButton(View root) {
		return button(root, root.getContext().getString(R.string.accept));
	}

	/** Scans a code on the camera screen stand-in opened by the barcode button. */
	static void scan(TakeInvoicePhotoActivity take, String code) {
		click(take.findViewById(R.id.barcodeBtn));
		CaptureActivity capture = next(take, CaptureActivity.class);
		capture.codeEdit.setText(code);
		click(capture.scanButton);
		// The scanner screen must close after its scan button is pressed, which hands the code
		// back to the capture screen.
		assertTrue(capture.isFinishing());
	}

	CustomerVisitActivity visit;

	/** With e-invoice barcodes on, C002's visit row 29 opens the screen that takes invoices' access codes. */
	private TakeInvoicePhotoActivity openTake() {
		serverAdd("config", "{code:'mobilvendor.einv_barcodes',value_i:1}");
		visit = openVisit("C002", "1");
		clickAction(visit, 29);
		return next(visit, TakeInvoicePhotoActivity.class);
	}

	@Test
	public void accessCodeByBarcodeAndByPhotoAreSent() throws Exception {
		TakeInvoicePhotoActivity take = openTake();
		ViewGroup result = take.findViewById(R.id.resultLayout);

		scan(take, ACCESS_CODE);
		click(acceptButton(result));
		assertEquals(1, count("select count(*) from invoice_take_actions where barcode=? and customer_code='C002'", ACCESS_CODE));

		click(take.findViewById(R.id.cameraBtn));
		ImageCropFragment crop = (ImageCropFragment) take.getSupportFragmentManager().findFragmentByTag("imageCrop");
		assertNotNull(crop);
		Intent camera = shadowOf(take).getNextStartedActivityForResult().intent;
		// The crop fragment names the file the camera would write. A 200x100 JPEG is written there
		// before the camera result is delivered, because the result carries no data.
		try (FileOutputStream out = new FileOutputStream(crop.photoFile)) {
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(take).receiveResult(camera, Activity.RESULT_OK, null);
		settle(200);
		assertNotNull(crop.photo);
		click(acceptButton(crop.getView()));
		// An entry made from a photo has an empty barcode and a stored file name.
		assertEquals(1, count("select count(*) from invoice_take_actions where barcode='' and file_name<>''"));

		menu(visit, 31);
		runSync(visit);
		List<JsonObject> sent = server.stored("invoice_takes");
		assertEquals(2, sent.size());
		assertTrue(sent.stream().anyMatch(t -> ACCESS_CODE.equals(t.get("barcode").getAsString())));
		assertTrue(sent.stream().anyMatch(t -> t.has("stored_file")));
		// After a successful sync the local rows are cleared.
		assertEquals(0, count("select count(*) from invoice_take_actions"));
	}

	/** Codes that are not a production access code, or one already taken, show why and offer no accept. */
	@Test
	public void invalidOrRepeatedAccessCodesAreRefused() {
		TakeInvoicePhotoActivity take = openTake();
		ViewGroup result = take.findViewById(R.id.resultLayout);
		scan(take, ACCESS_CODE);
		click(acceptButton(result));

		String testEnvironment = "161220260109900000000011001101000000123123456781";
		// Each row pairs a code with text its message must contain. The codes are: one digit
		// short; a letter in the last place; a wrong last digit (the valid code ends in 0); a
		// 48-digit code plus its own module-11 digit, which passes the length and check rules and
		// breaks another; and the code accepted above.
		String[][] refused = {
				{ ACCESS_CODE.substring(1), take.getString(R.string.access_code_49) },
				{ ACCESS_CODE.substring(0, 48) + "X", take.getString(R.string.access_code_only_numbers) },
				{ ACCESS_CODE.substring(0, 48) + "3", take.getString(R.string.access_code_module11) },
				{ testEnvironment + checkDigit(testEnvironment), "Debe ser 2" },
				{ ACCESS_CODE, take.getString(R.string.access_code_already_exists) } };
		for (String[] code : refused) {
			scan(take, code[0]);
			assertNull(code[0], acceptButton(result));
			assertTrue(code[0], ((TextView) result.getChildAt(1)).getText().toString().contains(code[1]));
		}
		// Only the first accepted scan is stored, and none of the refused codes add a row.
		assertEquals(1, count("select count(*) from invoice_take_actions"));
	}

	/**
	 * Weights cycle 2 to 7 from the rightmost digit leftwards, and 11 minus the sum modulo 11
	 * gives the digit, with 11 mapped to 0 and 10 mapped to 1. For example, "123" gives 3x2 + 2x3
	 * + 1x4 = 16, 16 mod 11 = 5, and a check digit of 6.
	 */
	static int checkDigit(String digits) {
		int sum = 0, weight = 2;
		for (int i = digits.length() - 1; i >= 0; i--, weight = weight == 7 ? 2 : weight + 1)
			sum += (digits.charAt(i) - '0') * weight;
		int check = 11 - sum % 11;
		return check == 11 ? 0 : check == 10 ? 1 : check;
	}
}
