/*
 * Dialog button handler that shows an error dialog asking the user to contact their administrator
 * or supervisor. It uses the activity held by the given LoginContextResponseHandler as the
 * context.
 */
package app.handlers;

import android.content.Context;
import android.content.DialogInterface;

import com.velvonix.mobilesales2.R;

import app.db.UiUtils;

public final class ContactAdminClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        final Context c = handler.activity;
        UiUtils.showErrorDialog(c, c.getString(R.string.contact_with_your_administrator_of_supervisor));
    }

    /**
     * The handler is kept only to reach its activity when the button is pressed.
     */
    public final LoginContextResponseHandler handler;

    public ContactAdminClickListener(LoginContextResponseHandler handler) {
        this.handler = handler;
    }
}
