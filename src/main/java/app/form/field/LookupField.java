/*
 * Shows a read-only text box with a search icon for a lookup value, and passes taps on the icon to
 * ArticleSearchClick. When a result comes back through onLookupResult, the chosen code is written
 * to form_result_details and passed to the value listener. The box then shows that code with its
 * description. createView must run before onLookupResult, because that method writes into
 * lookupView.
 */
package app.form.field;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.components.RightDrawableEditText;

import app.db.ApiClient;

import java.util.HashMap;

public final class LookupField extends FormItem {
	public RightDrawableEditText lookupView;
	
	public LookupField(Cursor cursor, int resultId, String forformType) {
		super(cursor, resultId, forformType);
	}

	@Override
	public ViewGroup createView(Context context, HashMap<String, String> savedValues) {
		final ViewGroup formItemView = super.createView(context, savedValues);
		final ViewGroup childLayout = (LinearLayout)formItemView.findViewById(R.id.childLayout);
		
		lookupView = new RightDrawableEditText(context);
		lookupView.setHint(description);
		lookupView.setInputType(InputType.TYPE_NULL);//readonly
		final String code = this.code;
		if (savedValues.containsKey(code))
			lookupView.setText(savedValues.get(code));
		//search icon
		lookupView.setRightDrawable(R.drawable.search);
		lookupView.setRightDrawableClickListener(new ArticleSearchClick(this));
		childLayout.addView(lookupView);
		
		return formItemView;
	}
	
	/**
	 * Ignores the call unless resultCode is 1002 and resultId equals Activity.RESULT_OK. This
	 * parameter hides the resultId field, so the check below uses this.resultId.
	 */
	public void onLookupResult(int resultCode, int resultId, Intent data) {
		if (resultCode != 1002)
			return;
		if (resultId != Activity.RESULT_OK)
			return;

		// A resultId of 0 means there is no stored result row, so only the listener and the box
		// are updated.
		if (this.resultId != 0) {
			ApiClient.database.execSQL("update form_result_details set value=? where form_result_id=? and form_code=?",
				new Object[]{data.getStringExtra("code"),this.resultId,this.code});
		}
		if (listener != null)
			listener.onValueChanged(this, null, data.getStringExtra("code"));
		// For description "Bolt" and code "B12" the box reads "Bolt (B12)", while the database and
		// the listener get only "B12".
		lookupView.setText(data.getStringExtra("description")+" ("+data.getStringExtra("code")+")");
	}
}
