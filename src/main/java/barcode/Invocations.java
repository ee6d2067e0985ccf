package barcode;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the invocations sent to the scanner service and checks its replies.
 */
public final class Invocations {
    /**
     * Numbers the invocations, so each request carries its own id.
     */
    public static final AtomicInteger idCounter = new AtomicInteger();
    /**
     * The last device information the service reported.
     */
    public static volatile JSONObject deviceInfo;

    public static ipc.Invocation create(String method) {
        return createWithParams(method, new HashMap());
    }

    public static ipc.Invocation createWithParams(String method, HashMap params) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", idCounter.incrementAndGet());
            json.put("method", method);
            json.put("params", JsonConverter.mapToJson(params));
            return new ipc.Invocation(json.toString());
        } catch (JSONException e) {
            throw new RuntimeException("An error occurred while communicating with the scanner service.", e);
        }
    }

    /**
     * A reply carrying an error is turned into a RuntimeException with the service's message.
     */
    public static void checkResult(ipc.Invocation result) {
        try {
            JSONObject json = new JSONObject(result.json);
            if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                throw new RuntimeException(error.optString("message", "Scanner service error " + error.optInt("code")));
            }
        } catch (JSONException e) {
            throw new RuntimeException("An error occurred while communicating with the scanner service.", e);
        }
    }

    public static void handleDeviceInfo(JSONObject info) {
        deviceInfo = info;
    }
}
