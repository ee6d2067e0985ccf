package barcode;

import java.util.EventObject;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives event invocations from the scanner service over the binder and forwards them to the one
 * listener object this handler holds.
 */
public final class ListenerInvocationHandler extends ipc.IInvocationHandler.Stub {
    public final BarcodeReader reader;
    public final Class listenerType;
    public final Object listener;

    public ListenerInvocationHandler(BarcodeReader reader, Object listener) {
        this.reader = reader;
        listenerType = BarcodeReader.BarcodeListener.class;
        this.listener = listener;
    }

    @Override
    public final ipc.Invocation invoke(ipc.Invocation invocation) {
        EventObject eventObject;
        AtomicInteger atomicInteger = Invocations.idCounter;
        try {
            JSONObject jSONObject = new JSONObject(invocation.json);
            String string = jSONObject.getString("method");
            if (string.equals("scanner.barcodeEvent")) {
                // getString throws if data, charset, honeywellId, aimId or timestamp is missing,
                // so such an event is never delivered; only bounds is optional.
                JSONObject jSONObject2 = jSONObject.getJSONObject("params").getJSONObject("barcode");
                String string2 = jSONObject2.has("bounds") ? jSONObject2.getString("bounds") : null;
                String string3 = jSONObject2.getString("data");
                String string4 = jSONObject2.getString("charset");
                String string5 = jSONObject2.getString("honeywellId");
                String string6 = jSONObject2.getString("aimId");
                String string7 = jSONObject2.getString("timestamp");
                BarcodeReader barcodeReader = reader;
                eventObject = new BarcodeEvent(barcodeReader, string3, string5, string2);
            } else if (string.equals("scanner.failureEvent")) {
                BarcodeReader barcodeReader2 = reader;
                JSONObject jSONObject3 = jSONObject.getJSONObject("params");
                String string8 = jSONObject3.getString("timestamp");
                eventObject = new ScannerFailureEvent(barcodeReader2);
            } else if (string.equals("scanner.triggerEvent")) {
                jSONObject.getJSONObject("params").getBoolean("state");
                eventObject = new TriggerEvent(string);
            } else if (string.equals("internal.scannerDeviceEvent")) {
                JSONObject jSONObject4 = jSONObject.getJSONObject("params").getJSONObject("info");
                Invocations.handleDeviceInfo(jSONObject4);
                jSONObject4.optInt("IMG_CONNECTION_STATUS", 0);
                eventObject = new DeviceEvent(string);
            } else {
                eventObject = null;
            }
            // Dispatch also requires the listener type to match, so an event never reaches a
            // listener of the other interface.
            if ((eventObject instanceof BarcodeEvent) && BarcodeReader.BarcodeListener.class.equals(listenerType)) {
                ((BarcodeReader.BarcodeListener) listener).onBarcodeEvent((BarcodeEvent) eventObject);
            } else if ((eventObject instanceof ScannerFailureEvent) && BarcodeReader.BarcodeListener.class.equals(listenerType)) {
                ((BarcodeReader.BarcodeListener) listener).onScannerFailure();
            } else if ((eventObject instanceof TriggerEvent) && BarcodeReader.TriggerListener.class.equals(listenerType)) {
                ((BarcodeReader.TriggerListener) listener).onTriggerEvent();
            }
            return null;
        } catch (JSONException e) {
            throw new RuntimeException("An error occurred while communicating with the scanner service.", e);
        }
    }
}
