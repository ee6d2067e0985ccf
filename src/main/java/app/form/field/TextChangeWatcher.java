/*
 * Only afterTextChanged does any work; the other two callbacks are empty.
 */
package app.form.field;

import android.text.Editable;
import android.text.TextWatcher;

import app.db.ApiClient;

//сохраняет строковое значение TextField в form_result_details
final class TextChangeWatcher implements TextWatcher {
	TextField owner;
	TextChangeWatcher(TextField owner) {
		this.owner = owner;
	}
	@Override
	public void afterTextChanged(Editable s) {
		// A resultId of 0 means there is no stored result row, so only the listener hears of the
		// change.
		if (owner.resultId != 0)
			ApiClient.database.execSQL("update form_result_details set value=? where form_result_id=? and form_code=?",
				new Object[]{s.toString(),owner.resultId,owner.code});
		// The listener gets the full text after every edit, with null as its middle argument.
		if (owner.listener != null)
			owner.listener.onValueChanged(owner, null, s.toString());
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
}
