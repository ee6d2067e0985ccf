/*
 * Handles the server's reply to a location upload from TrackingService. It clears the upload
 * thread, deletes each location row the reply lists as registered, lowers the unsent count, and
 * may post the stop runnable. When the last in-flight upload has answered and rows are still
 * unsent, it schedules the next upload: 30 s after an error reply, otherwise 1 s.
 */
package app.handlers;

import com.velvonix.mobilesales2.TrackingService;

import app.db.ApiClient;
import app.invoice.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingResponseHandler extends ApiClient.ResponseCallback {
    public final TrackingService service;

    @Override
    public final void onResult(JSONObject json) throws JSONException {

            final TrackingService service = this.service;
            service.uploadThread = null;
            final Runnable uploadRunnable = service.uploadRunnable;
            if (ApiClient.fallbackRequest == null) {
                // The fallback login request is built only when none is set yet, so an existing
                // one is kept.
                ApiClient.fallbackRequest = UserSession.buildLoginRequest(service);
            }
            if (!json.has("error") && json.has("registered_locations")) {
                JSONArray locations = json.getJSONArray("registered_locations");
                for (int i = 0; i < locations.length(); i++) {
                    int id = locations.getInt(i);
                    // An id of 0 is skipped and neither deletes a row nor changes the count.
                    if (id != 0) {
                        ApiClient.database
                                .execSQL("delete from locations where _id=" + String.valueOf(id));
                        service.unsentCount--;
                        // When the last recorded location is confirmed and tracking is not set to
                        // always, lastLocationId is reset to 0. Queued copies of the stop runnable
                        // are removed before one is posted, so at most one stays pending.
                        if (service.lastLocationId == id && !service.alwaysTracking) {
                            Runnable stopRunnable = service.stopRunnable;
                            service.lastLocationId = 0;
                            service.handler.removeCallbacks(stopRunnable);
                            service.handler.post(stopRunnable);
                        }
                    }
                }
            }
            // Each reply decrements the counter once, and only the reply that brings it to 0 can
            // reschedule. For example, with two uploads in flight, the first reply leaves 1 and
            // does nothing, and the second leaves 0 and schedules.
            service.uploadsInFlight--;
            if (service.uploadsInFlight == 0) {
                if (service.unsentCount <= 0) {
                    return;
                }
                try {
                    // Removing the pending upload first keeps only one queued. An exception while
                    // posting ends the method without scheduling anything.
                    service.handler.removeCallbacks(uploadRunnable);
                    service.handler.postDelayed(uploadRunnable, json.has("error") ? 30000L : 1000L);
                } catch (Exception e) {
                    return;
                }
            }
    }

    public TrackingResponseHandler(TrackingService service) {
        this.service = service;
    }
}
