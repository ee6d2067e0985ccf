/*
 * Receives callbacks from the scanner service as a binder stub, decodes the JSON message each one
 * carries, and turns it into an event for one wrapped listener. BarcodeReader.addListener creates
 * a handler per listener and sends it to the service, which then calls invoke for each scanner
 * notification. The method name in the message picks the event type, and each type requires
 * particular fields. A missing field raises JSONException, which is rethrown as RuntimeException.
 * Device information messages are also passed to Invocations.
 */
package barcode;

import java.util.EventObject;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ListenerInvocationHandler extends ipc.IInvocationHandler.Stub {
    public final BarcodeReader reader;
    /**
     * Set to BarcodeListener by the constructor; decides which listener callback an event may
     * reach.
     */
    public final Class listenerType;
    public final Object listener;

    public ListenerInvocationHandler(BarcodeReader reader, Object listener) {
        this.reader = reader;
        listenerType = BarcodeReader.BarcodeListener.class;
        this.listener = listener;
    }

    /**
     * Returns null, so the service gets no reply invocation. A method name that is not recognized
     * builds no event and calls nothing.
     */
    @Override
    public final ipc.Invocation invoke(ipc.Invocation invocation) {
        EventObject event;
        AtomicInteger idCounter = Invocations.idCounter;
        try {
            JSONObject message = new JSONObject(invocation.json);
            String method = message.getString("method");
            if (method.equals("scanner.barcodeEvent")) {
                // bounds is optional. data, charset, honeywellId, aimId and timestamp must all be
                // present as strings, or parsing fails.
                JSONObject barcode = message.getJSONObject("params").getJSONObject("barcode");
                String bounds = barcode.has("bounds") ? barcode.getString("bounds") : null;
                String data = barcode.getString("data");
                String charset = barcode.getString("charset");
                String honeywellId = barcode.getString("honeywellId");
                String aimId = barcode.getString("aimId");
                String timestamp = barcode.getString("timestamp");
                BarcodeReader barcodeReader = reader;
                event = new BarcodeEvent(barcodeReader, data, honeywellId, bounds);
            } else if (method.equals("scanner.failureEvent")) {
                BarcodeReader barcodeReader = reader;
                JSONObject params = message.getJSONObject("params");
                String timestamp = params.getString("timestamp");
                event = new ScannerFailureEvent(barcodeReader);
            } else if (method.equals("scanner.triggerEvent")) {
                // The trigger state must be a boolean for parsing to succeed; the event itself
                // holds only the method name.
                message.getJSONObject("params").getBoolean("state");
                event = new TriggerEvent(method);
            } else if (method.equals("internal.scannerDeviceEvent")) {
                JSONObject deviceInfo = message.getJSONObject("params").getJSONObject("info");
                // Device info goes to Invocations whatever the listener type, before any dispatch
                // happens.
                Invocations.handleDeviceInfo(deviceInfo);
                deviceInfo.optInt("IMG_CONNECTION_STATUS", 0);
                event = new DeviceEvent(method);
            } else {
                event = null;
            }
            // An event reaches the listener only when its kind matches listenerType. Barcode and
            // failure events need BarcodeListener, trigger events need TriggerListener, and device
            // events are never delivered.
            if ((event instanceof BarcodeEvent) && BarcodeReader.BarcodeListener.class.equals(listenerType)) {
                ((BarcodeReader.BarcodeListener) listener).onBarcodeEvent((BarcodeEvent) event);
            } else if ((event instanceof ScannerFailureEvent) && BarcodeReader.BarcodeListener.class.equals(listenerType)) {
                ((BarcodeReader.BarcodeListener) listener).onScannerFailure();
            } else if ((event instanceof TriggerEvent) && BarcodeReader.TriggerListener.class.equals(listenerType)) {
                ((BarcodeReader.TriggerListener) listener).onTriggerEvent();
            }
            return null;
        } catch (JSONException e) {
            throw new RuntimeException("An error occurred while communicating with the scanner service.", e);
        }
    }
}
