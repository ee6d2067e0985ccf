/*
 * Opens SignatureActivity for the owning field and passes the field's code and result id as the
 * form_code and form_result_id extras.
 */
package app.form.field;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.velvonix.mobilesales2.SignatureActivity;

/**
 * переход на форму подписи
 */
final class SignClickListener implements View.OnClickListener {
	SignatureField owner;
	SignClickListener(SignatureField owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(View view) {
		final Context context = view.getContext();
		context.startActivity(
			new Intent(view.getContext(), SignatureActivity.class)
			.putExtra("form_code", owner.code)
			.putExtra("form_result_id", owner.resultId)
		);
	}
}
