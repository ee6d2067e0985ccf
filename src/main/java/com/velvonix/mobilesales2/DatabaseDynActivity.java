/*
 * Lays out a labelled detail row with the label on the left and its value on the right, for
 * activities that show one record's fields. The value takes the width left over by the label and
 * is aligned to the end.
 */
package com.velvonix.mobilesales2;

import android.database.Cursor;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import app.db.ApiClient;
import app.db.UiUtils;

public class DatabaseDynActivity extends DatabaseLockActivity {

	/**
	 * Builds a horizontal row with weightSum 1.0. The label is sized to its text and centred
	 * vertically. The value view has width 0 and weight 1, so it fills whatever width the label
	 * leaves. The row is appended to parent at full width, and the value TextView is returned so
	 * the caller can change it later.
	 */
	public final TextView addDetailRow(LinearLayout parent, int label_id, String text) {
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.setWeightSum(1.0f);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView label;
		LayoutParams labelParams;
		TextView t;
		LayoutParams tlp;
		label = new TextView(this);
		label.setText(label_id);
		UiUtils.setTextStyle(label, this, android.R.style.TextAppearance_Small);
		labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelParams.gravity = Gravity.CENTER_VERTICAL;
		t = new TextView(this);
		UiUtils.setTextStyle(t, this, android.R.style.TextAppearance_Medium);
		// Empty text is shown as an em dash, made by parsing the HTML entity, so a missing value
		// still shows something visible.
		t.setText(ApiClient.isEmpty(text) ? ApiClient.fromHtml("&mdash;") : text);
		t.setGravity(Gravity.END);
		tlp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		tlp.weight = 1.0f;
		l.addView(label, labelParams);
		l.addView(t, tlp);
		parent.addView(l, lp);
		return t;
	}

	/**
	 * Looks up the column by name on the cursor's current row, so the caller must first move the
	 * cursor to a valid row.
	 */
	public final TextView addDetailRowFromCursor(LinearLayout parent, int label_id, Cursor c, String cursor_column) {
		return addDetailRow(parent, label_id, c.getString(c.getColumnIndex(cursor_column)));
	}

}
