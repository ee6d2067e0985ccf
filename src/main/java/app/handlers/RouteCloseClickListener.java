/*
 * When the button is pressed, closes the route through DayEndReport, using the activity's route
 * code, week and day with a last argument of 0.0. It then schedules the next history erase twice,
 * with opposite flag pairs, and finishes the activity.
 */
package app.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.velvonix.mobilesales2.EraseHistoryService;
import com.velvonix.mobilesales2.RouteActivity;

import app.invoice.DayEndReport;

public final class RouteCloseClickListener implements DialogInterface.OnClickListener {
    public final RouteActivity activity;
    @Override
    public final void onClick(DialogInterface d, int i) {
        final RouteActivity act = this.activity;
        DayEndReport.closeRoute(act, act.routeCode, act.routeWeek, act.routeDay, 0.0);
        EraseHistoryService.scheduleNextErase(act, false, true);
        EraseHistoryService.scheduleNextErase(act, true, false);
        // setResult has to come before finish for the caller to receive RESULT_OK with the
        // "action" extra set to "close".
        act.setResult(Activity.RESULT_OK, new Intent().putExtra("action", "close"));
        act.finish();
    }

    public RouteCloseClickListener(RouteActivity activity) {
        this.activity = activity;
    }
}
