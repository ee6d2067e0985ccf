/*
 * Runs when the user answers "no" to the printed question. It goes through sequence registration
 * with success=false when needed; otherwise it reprints while HistoryActivity.printCount is below
 * 3, then falls back to payment options. For example, after the third completed print, printCount
 * is 3 and "no" no longer reprints.
 */
package com.velvonix.mobilesales2;

import android.content.DialogInterface;

public final class PrintDeclineListener implements DialogInterface.OnClickListener {
    public final PrintStatusListener listener;
    public final int invoiceId;

    public PrintDeclineListener(PrintStatusListener listener, int invoiceId) {
        super();

        this.listener = listener;
        this.invoiceId = invoiceId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // The registration result (1003) with success false is what triggers any reprint in that
        // case.
        if (listener.activity.startSequenceRegistration(invoiceId, false))
            return;
        if (listener.activity.printCount < 3) {
            listener.activity.printDocument(invoiceId);
        } else {
            listener.activity.loadPaymentOptions(invoiceId);
        }

    }
}
