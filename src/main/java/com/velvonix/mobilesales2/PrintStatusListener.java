/*
 * Receives printer state changes for an invoice print started by HistoryActivity.printDocument,
 * with the invoice id carried in printer.sentCount. State 3 raises printCount and, for an
 * unstamped type 1 invoice, asks whether it printed, handing the answer to PrintConfirmListener or
 * PrintDeclineListener. State 2 moves on to sync or payment options. Other states are ignored.
 */
package com.velvonix.mobilesales2;

import android.database.Cursor;

import app.db.ApiClient;
import app.invoice.UserSession;
import app.print.BasePrinter;

import android.app.AlertDialog;

public final class PrintStatusListener implements BasePrinter.PrinterListener {
    public final HistoryActivity activity;

    public PrintStatusListener(HistoryActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void statusChanged(BasePrinter printer, int state) {
        int id = printer.sentCount;
        switch (state) {
            case 3:
                activity.printCount++;
                // Reads the type and print_date fresh, because PrintConfirmListener may already
                // have stamped this invoice on an earlier attempt.
                Cursor c = ApiClient.database.rawQuery("select type,print_date from invoices where _id=?", new String[]{String.valueOf(id)});
                int type = 0;
                int printDate = 0;

                if (c.moveToNext()) {
                    type = c.getInt(0);
                    printDate = c.getInt(1);
                }

                c.close();

                // Only unstamped type 1 invoices get the question; for all others nothing follows
                // this state.
                if (type == 1 && printDate == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // Not cancelable, so the chain always continues through one of the two
                    // buttons.
                    builder.setCancelable(false);
                    builder.setTitle(R.string.printer);
                    builder.setMessage(R.string.is_document_printed_confirm);
                    builder.setPositiveButton(R.string.yes, new PrintConfirmListener(this, printer.deviceName, id));
                    builder.setNegativeButton(R.string.no, new PrintDeclineListener(this, id));
                    builder.create().show();

                }

                break;

            case 2:
                UserSession us = UserSession.getInstance(activity);

                // As after a confirmed print: sync when online and hasSettingsFlag is set, else go
                // straight to payment options.
                if (ApiClient.isNetworkAvailable(activity) && us.hasSettingsFlag) {
                    activity.startSync(id, "invoice");
                } else {
                    activity.loadPaymentOptions(id);
                }

                break;
        }
    }
}
