/*
 * Handles the confirmation dialog of SelectRouteWeekDayActivity by starting the selected route.
 * When the setting mobilvendor.strict_day_close is 1 it sends a getDailyStatus request with the
 * selected route, week and day codes, and a DayStatusCallback saves the route once the reply
 * arrives. Otherwise it calls SelectRouteWeekDayActivity.saveRoute at once. The `which` argument
 * is not read.
 */
package com.velvonix.mobilesales2;

import android.content.DialogInterface;

import app.db.ApiClient;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import config.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    /**
     * Activity whose spinners supply the request values; DayStatusCallback reaches it through this
     * field.
     */
    public final SelectRouteWeekDayActivity activity;

    public ConfirmClickListener(SelectRouteWeekDayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Preferences preferences = UserSession.getInstance(this.activity).settings;
        // With strict day closing the server must confirm the daily status first
        if (preferences.getInt(0, "mobilvendor.strict_day_close") == 1) {
            OptionItem optionItem1 = (OptionItem)this.activity.routeSpinner.getSelectedItem();
            OptionItem optionItem3 = (OptionItem)this.activity.weekSpinner.getSelectedItem();
            OptionItem optionItem2 = (OptionItem)this.activity.daySpinner.getSelectedItem();
            // If any spinner has no selection, nothing is sent and nothing is saved.
            if (optionItem1 != null && optionItem3 != null && optionItem2 != null)
                try {
                    JSONObject request = new JSONObject();
                    request = request.put("action", "getDailyStatus");
                    request = request.put("route_code", optionItem1.code);
                    request = request.put("week", optionItem3.code);
                    request = request.put("day", optionItem2.code);
                    // Saving is deferred to DayStatusCallback, so in strict mode the route is
                    // stored only after the server answers.
                    ApiClient.sendRequest(request, R.string.receiving_data_ell, this.activity, new DayStatusCallback(this));
                } catch (JSONException exception) {}
        } else {
            SelectRouteWeekDayActivity.saveRoute(this.activity);
        }
    }
}
