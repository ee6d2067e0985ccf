/*
 * Dialog confirm handler that opens SyncActivity from the deposit screen only when a network is
 * available and the user session has its settings flag; otherwise the click does nothing.
 */
package app.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.db.ApiClient;
import app.invoice.UserSession;
import com.velvonix.mobilesales2.DepositActivity;
import com.velvonix.mobilesales2.SyncActivity;

public final class SyncConfirmClickListener implements DialogInterface.OnClickListener {

    public final DepositActivity activity;

    public SyncConfirmClickListener(DepositActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Context activity = this.activity;
        // The network check runs first, so the session is not looked up when no network is
        // available.
        if (ApiClient.isNetworkAvailable(activity) && UserSession.getInstance(activity).hasSettingsFlag)
            activity.startActivity(new Intent(activity, SyncActivity.class));
    }
}
