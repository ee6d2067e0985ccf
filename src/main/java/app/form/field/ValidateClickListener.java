/*
 * Sends the typed number in a validatePhoneNumber request. On a reply with no error, it opens a
 * dialog for entering a numeric code, and PhoneCodeDialogListener handles that dialog's validate
 * button.
 */
package app.form.field;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * запрос кода валидации телефона
 */
final class ValidateClickListener implements View.OnClickListener {
	final TextField owner;
	ValidateClickListener(TextField owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(View button) {
		final Context context = button.getContext();
		try {
			ApiClient.sendRequest(
				new JSONObject()
				.put("action","validatePhoneNumber")
				.put("type","customer")
				.put("phone", owner.editText.getEditableText().toString())
				, R.string.sending_data_ell, context, new ApiClient.ResponseCallback() {
					@SuppressLint("InflateParams")
					@Override
					public void onResult(JSONObject result)
					throws JSONException {
						// The button's context must be an Activity for this cast.
						if (ApiClient.showErrorIfAny((Activity)context, result, 2))
							return;
						// The number for the second request is taken from the server's reply, not
						// from the edit box.
						final String phoneNumber = result.getString("phone");
						// Reuses edit_dlg with its label hidden and a number-only keyboard for
						// entering the code.
						final View dialogView = LayoutInflater.from(context).inflate(R.layout.edit_dlg, null);
						dialogView.findViewById(R.id.valueLabel).setVisibility(View.GONE);
						((EditText)dialogView.findViewById(R.id.valueEdit)).setInputType(InputType.TYPE_CLASS_NUMBER);
						// Only the validate button gets a listener; cancel is given null.
						UiUtils.createViewDialog(context, 
							context.getString(R.string.validation_code), dialogView, //title, view 
							R.string.validate, R.string.cancel, //button 1, button 2
							new PhoneCodeDialogListener(owner, dialogView, context, phoneNumber), null, //button 1, button 2 
							false).show();

					}
				}
			);
		} catch(JSONException e) {}
	}
}
