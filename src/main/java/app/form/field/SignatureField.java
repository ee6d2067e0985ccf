/*
 * A text field with a Sign button added under it, whose taps go to the one SignClickListener made
 * for each field, which opens the signature screen. Text input, hint and validation all come from
 * TextField.
 */
package app.form.field;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvonix.mobilesales2.R;

import java.util.HashMap;

public final class SignatureField extends TextField {
	public Button signButton;
	public final View.OnClickListener signClickListener;
	
	public SignatureField(Cursor cursor, int resultId, String formCode) {
		super(cursor, resultId, formCode);
		this.signClickListener = new SignClickListener(this);
	}

	@Override
	public ViewGroup createView(Context context, HashMap<String, String> savedValues) {
		final ViewGroup formItemView = super.createView(context, savedValues);
		final ViewGroup childLayout = (LinearLayout)formItemView.findViewById(R.id.childLayout);

		signButton = new Button(context);
		signButton.setText(R.string.sign);
		signButton.setOnClickListener(signClickListener);
		// Added after TextField's own widgets, so on a phone field with validation turned on it
		// sits below the validate button.
		childLayout.addView(signButton);
		
		return formItemView;
	}
}
