/*
 * Printer status listener for the history screen: when status 3 arrives it increments the
 * activity's print counter and writes the new count to print_times of the balance_debit row with
 * the given id; other statuses are ignored.
 */
package app.handlers;

import app.db.ApiClient;
import app.print.BasePrinter;
import com.velvonix.mobilesales2.HistoryActivity;

public final class PrintTimesCallback implements BasePrinter.PrinterListener {

    public final HistoryActivity activity;
    public final int balanceId;

    public PrintTimesCallback(HistoryActivity activity, int balanceId) {
        this.activity = activity;
        this.balanceId = balanceId;
    }

    @Override
    public void statusChanged(BasePrinter printer, int status) {
        if (status == 3) {
            int printTimes = ++activity.printCount;
            ApiClient.database.execSQL("update balance_debit set print_times=? where _id=?", new Object[]{printTimes, balanceId});
        }

    }
}
