/*
 * Runs when the user answers "yes" to the printed question after an invoice prints. It stamps the
 * invoice's print_date and printer_name, then hands control back to the HistoryActivity held by
 * its PrintStatusListener. That activity runs sequence registration if the invoice needs it,
 * otherwise a sync when online or the payment options.
 */
package com.velvonix.mobilesales2;

import android.content.DialogInterface;

import androidx.fragment.app.CommonHelpers;

import app.db.ApiClient;
import app.invoice.UserSession;

public final class PrintConfirmListener implements DialogInterface.OnClickListener {
    public final PrintStatusListener listener;
    public final int invoiceId;
    public final String printerName;

    public PrintConfirmListener(PrintStatusListener listener, String printerName, int invoiceId) {
        super();

        this.listener = listener;
        this.printerName = printerName;
        this.invoiceId = invoiceId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // print_date is the current time divided by 1000, cast to int, in the same integer form as
        // the other date columns.
        ApiClient.database.execSQL("update invoices set print_date=?,printer_name=? where _id=?",
                new Object[]{(int) CommonHelpers.currentTimeDividedBy(1000L),
                        printerName,
                        invoiceId});

        // When registration is needed, RegisterSequenceActivity's result (1003) continues the
        // chain, so nothing more is done here.
        if (listener.activity.startSequenceRegistration(invoiceId, true)) {
            return;
        }

        UserSession us = UserSession.getInstance(listener.activity);

        // The sync needs both a network and hasSettingsFlag; otherwise the user moves straight to
        // payment options.
        if (ApiClient.isNetworkAvailable(listener.activity) && us.hasSettingsFlag) {
            listener.activity.startSync(invoiceId, "invoice");
        } else {
            listener.activity.loadPaymentOptions(invoiceId);
        }

    }
}
