/*
 * Dialog button handler that dismisses the dialog and clears the lots activity's pending
 * selection, setting the pending lot to null and the pending quantity to zero.
 */
package app.handlers;

import android.content.DialogInterface;

import com.velvonix.mobilesales2.LotsActivity;

public final class LotsDialogDismissListener implements DialogInterface.OnClickListener {

    public final LotsActivity activity;

    public LotsDialogDismissListener(LotsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        LotsActivity activity = this.activity;
        activity.pendingLot = null;
        activity.pendingQuantity = 0;
    }
}
