/*
 * On a reply with no error, locks the phone field's button and input and sets validated to 1 in
 * form_result_details. TextField reads that flag when it rebuilds the view and in validate.
 */
package app.form.field;

import android.app.Activity;
import android.content.Context;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * обрабатывает результат запроса проверки кода валидации
 */
public final class PhoneValidationCallback extends ApiClient.ResponseCallback {
	public final TextField owner;
	public final Context context;
	public PhoneValidationCallback(TextField owner, final Context context) {
		this.owner = owner;
		this.context = context;
	}
	@Override
	public void onResult(JSONObject result)
	throws JSONException {
		// Stops here when showErrorIfAny reports an error. The context must be an Activity for
		// this cast.
		if (ApiClient.showErrorIfAny((Activity)context, result, 2))
			return;
		owner.validateButton.setEnabled(false);
		owner.editText.setEnabled(false);//отключается поле ввода номера
		ApiClient.database.execSQL("update form_result_details set validated=? where form_result_id=? and form_code=?", 
			new Object[]{1,owner.resultId,owner.code});
	}
}
