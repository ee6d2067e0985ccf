/*
 * Sends the code typed in the dialog's valueEdit box to the server in a validatePhoneNumber
 * request for the given phone, and hands the reply to PhoneValidationCallback. That callback marks
 * the field as validated. The request differs from the one ValidateClickListener sends only by the
 * added validation key.
 */
package app.form.field;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.velvonix.mobilesales2.R;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * обрабатывает нажатие на кнопку "валидация" на диалоге, 
 * запущенном обработчиком ValidateClickListener.onClick
 */
public final class PhoneCodeDialogListener implements DialogInterface.OnClickListener {
	public final TextField owner;
	public final View dialogView;
	public final Context context;
	/**
	 * The phone number taken from the server's reply to the first request, not read again from the
	 * edit box.
	 */
	public final String phone;
	public PhoneCodeDialogListener(TextField owner, View dialogView, Context context, String phone) {
		this.owner = owner;
		this.dialogView = dialogView;
		this.context = context;
		this.phone = phone;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		final String validationCode = ((EditText)dialogView.findViewById(R.id.valueEdit)).getEditableText().toString();
		try {
			ApiClient.sendRequest(
				new JSONObject()
				.put("action","validatePhoneNumber")
				.put("type","customer")
				.put("phone", phone)
				.put("validation", validationCode)
				, R.string.sending_data_ell, context, new PhoneValidationCallback(owner, context));
		} catch(JSONException e) {}
	}
}
