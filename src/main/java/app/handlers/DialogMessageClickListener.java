/*
 * Dialog button listener that passes a message fixed at construction to the login activity's
 * authorize method, whichever button was pressed.
 */
package app.handlers;

import android.content.DialogInterface;

import com.velvonix.mobilesales2.LoginActivity;

public final class DialogMessageClickListener implements DialogInterface.OnClickListener {

	private final LoginActivity activity;
	private final String message;

	public DialogMessageClickListener(LoginActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

	public void onClick(DialogInterface dialog, int which) {
		activity.authorize(message);
	}
}
