/*
 * Applies the range typed into the lots activity's range view when the dialog button is pressed.
 * It reads the from and to fields as text and passes them to applyRange.
 */
package app.handlers;

import android.content.DialogInterface;
import android.widget.EditText;

import com.velvonix.mobilesales2.LotsActivity;
import com.velvonix.mobilesales2.R;

import app.db.UiUtils;

public final class LotsRangeDialogListener implements DialogInterface.OnClickListener {

	private final LotsActivity activity;
	public LotsRangeDialogListener(LotsActivity activity) {
        this.activity = activity;
    }

	public void onClick(DialogInterface dialog, int which) {
		try {
			String min = ((EditText)activity.rangeView.findViewById(R.id.fromEdit)).getEditableText().toString();
			String max = ((EditText)activity.rangeView.findViewById(R.id.toEdit)).getEditableText().toString();
			activity.applyRange(min, max);
		} catch (Exception error) {
			UiUtils.showErrorDialog(activity, error.getMessage());
			return;
		}
		
		// Only a successful apply closes the dialog, drops the range view and resets mode to 0.
		dialog.dismiss();
		activity.rangeView = null;
		activity.mode = 0;
	}
}
