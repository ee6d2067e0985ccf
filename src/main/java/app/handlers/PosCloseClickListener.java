/*
 * Confirming the close dialog closes the route through DayEndReport with the activity's source
 * tag, route type, week day and the amount captured at construction, then finishes the POS
 * activity with RESULT_OK and action "close".
 */
package app.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.invoice.DayEndReport;
import com.velvonix.mobilesales2.PosActivity;

public final class PosCloseClickListener implements DialogInterface.OnClickListener {

    public final PosActivity activity;
    public final double amount;

    public PosCloseClickListener(PosActivity activity, double amount) {
        this.activity = activity;
        this.amount = amount;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PosActivity activity = this.activity;
        DayEndReport.closeRoute(activity, activity.sourceTag, activity.routeType, activity.weekDay, amount);
        // The result is set before finish so the calling activity receives it.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("action", "close"));
        activity.finish();
    }
}
