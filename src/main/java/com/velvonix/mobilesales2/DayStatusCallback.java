/*
 * Receives the getDailyStatus reply and calls saveRoute on the confirming activity only when
 * ApiClient.showErrorIfAny returns false for that reply.
 */
package com.velvonix.mobilesales2;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class DayStatusCallback extends ApiClient.ResponseCallback {
    public final ConfirmClickListener confirm;

    public DayStatusCallback(ConfirmClickListener confirmCick) {
        this.confirm = confirmCick;
    }

    @Override
    public final void onResult(JSONObject object) throws JSONException {
        if (!ApiClient.showErrorIfAny(this.confirm.activity, object, 2))
                SelectRouteWeekDayActivity.saveRoute(this.confirm.activity);
    }
}
