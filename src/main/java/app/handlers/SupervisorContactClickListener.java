/*
 * Dialog button handler that shows an error dialog asking the user to contact their administrator
 * or supervisor, with the login activity as context. ContactAdminClickListener shows the same
 * message but reaches its activity through a response handler.
 */
package app.handlers;

import android.content.Context;
import android.content.DialogInterface;

import com.velvonix.mobilesales2.LoginActivity;
import com.velvonix.mobilesales2.R;

import app.db.UiUtils;

public final class SupervisorContactClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final Context context = activity;
        UiUtils.showErrorDialog(context, context.getString(R.string.contact_with_your_administrator_of_supervisor));
    }
    public final LoginActivity activity;

    public SupervisorContactClickListener(LoginActivity la) {
        this.activity = la;
    }
}
