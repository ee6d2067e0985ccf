/*
 * Lets the user draw a signature on a SignatureView and, on accept, saves it as a JPEG in the
 * external cache directory. Menu item 1 clears the canvas and item 2 saves. The form_result_id and
 * form_code extras read in onCreate decide whether the saved path is returned to the caller or
 * recorded in form_result_images, replacing any earlier image for the same form result and form
 * code.
 */
package com.velvonix.mobilesales2;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvonix.mobilesales2.components.signature.SignatureView;

import app.invoice.IdItem;
import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;

import java.io.File;
import java.io.FileOutputStream;

public class SignatureActivity extends SherlockActivity
{
	public File cacheDir;
	public SignatureView signatureView;
	/**
	 * 0, the default when the extra is missing, means the signature is not tied to a form result.
	 */
	public int formResultId;
	public String formCode;

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case 1:
				// reset the stroke state and redraw an empty canvas
				signatureView.lastPoint = null;
				signatureView.startPoint = null;
				signatureView.currentPoint = null;
				signatureView.lastVelocity = 0.0F;
				signatureView.lastWidth = 0.0F;
				signatureView.resetBitmap(signatureView.viewLeft, signatureView.viewTop, signatureView.viewRight, signatureView.viewBottom);
				signatureView.postInvalidate();
				return true;
			case 2:
				try {
					// Naming the file by the current milliseconds gives each save its own file.
					File file = new File(cacheDir, String.valueOf(System.currentTimeMillis()) + ".jpg");
					Bitmap bitmap = signatureView.getSignatureBitmap();
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
					out.close();
					// Without both a non-zero form result id and a non-empty form code, the caller
					// gets the path under both the "file" and "file_name" extras.
					if (formResultId == 0 || ApiClient.isEmpty(formCode))
						setResult(RESULT_OK, new Intent().putExtra("file", file.getAbsolutePath()).putExtra("file_name", file.getAbsolutePath()));
					else {
						IdItem existingItem = DatabaseHelper.queryIntStringPair(
								"select _id,file_name from form_result_images " +
										"where form_result_id=? and form_code=?",
								new String[] {
										String.valueOf(formResultId),
										formCode
								}
						);
						// An id of 0 means no earlier row exists; otherwise the old image file and
						// its row are deleted, so one image remains per form result and code.
						if (existingItem.id != 0) {
							new File(existingItem.label).delete();
							ApiClient.database.delete("form_result_images", "_id=?", new String[] {String.valueOf(existingItem.id)});
						}
						ContentValues resultImage = new ContentValues();
						// The new row takes its id from minTempId.
						resultImage.put("_id", DatabaseHelper.minTempId("form_result_images"));
						resultImage.put("file_name", file.getAbsolutePath());
						resultImage.put("form_code", formCode);
						resultImage.put("form_result_id", formResultId);
						ApiClient.database.insertOrThrow("form_result_images", null, resultImage);
					}
					// finish runs only after saving succeeds; any exception shows its message and
					// leaves the signature screen open.
					finish();
				} catch (Exception e) {
					UiUtils.showErrorDialog(SignatureActivity.this, e.getMessage());
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		cacheDir = getExternalCacheDir();
		// Creates the cache directory when it is not yet a directory.
		if (!cacheDir.isDirectory())
			cacheDir.mkdir();
		Intent intent = getIntent();
		formResultId = intent.getIntExtra("form_result_id", 0);
		formCode = intent.getStringExtra("form_code");
		signatureView = new SignatureView(this, null);
		setContentView(signatureView);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids 1 and 2 must match the cases in onOptionsItemSelected.
		final MenuItem clear = menu.add(Menu.NONE, 1, Menu.NONE, R.string.clear);
		clear.setIcon(R.drawable.eraser);
		clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		final MenuItem accept = menu.add(Menu.NONE, 2, Menu.NONE, R.string.accept);
		accept.setIcon(R.drawable.accept);
		accept.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
}
