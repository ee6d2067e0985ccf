/*
 * Dialog button handler that, whichever button index it receives, asks the history activity to
 * show its payment options.
 */
package app.handlers;

import android.content.DialogInterface;

import com.velvonix.mobilesales2.HistoryActivity;

public final class HistoryRefreshClickListener implements DialogInterface.OnClickListener {

    public final HistoryActivity activity;

    public HistoryRefreshClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showPaymentOptions();
    }
}
