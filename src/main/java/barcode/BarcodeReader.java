/*
 * Wraps a remote scanner service binder and turns each public operation into a named JSON
 * invocation. send() forwards each invocation to the service, and Invocations.checkResult then
 * validates the reply. claim, addListener and property changes reject a closed reader with
 * IllegalStateException. Listener registration keeps one ListenerInvocationHandler and a reference
 * count per listener in static maps shared by all readers in the process, so adding the same
 * listener again reuses its handler. The reader can cross process boundaries as a Parcelable that
 * carries only the service binder.
 */
package barcode;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reference to a barcode reader.
 */
public final class BarcodeReader implements Parcelable {
    /**
     * A listener for barcode events.
     */
    public interface BarcodeListener extends EventListener {
        /**
         * Invoked when a barcode has been read.
         *
         * @param e the event
         */
        void onBarcodeEvent(BarcodeEvent e);

        /**
         * Invoked when the barcode scanner has failed.
         */
        void onScannerFailure();
    }


    /**
     * A listener for trigger events.
     */
    public interface TriggerListener extends EventListener {
        /**
         * Invoked on a scan trigger event.
         */
        void onTriggerEvent();
    }


    /**
     * Maps each listener interface to a map from listener object to its ListenerInvocationHandler.
     * It is static, so all readers share it, and addListener synchronizes on it.
     */
    public static final HashMap listeners = new HashMap();
    /**
     * Maps each listener interface to a map from listener object to how many times it has been
     * added. retainListener and releaseListener keep it in step with listeners.
     */
    public static final HashMap listenerCounts = new HashMap();

    /**
     * The Parcelable.Creator implementation for a BarcodeReader.
     */
    public static final Parcelable.Creator<BarcodeReader> CREATOR = new Parcelable.Creator<BarcodeReader>() {
        // Rebuilds a reader around the binder that writeToParcel stored. The closed flag is not
        // carried, so the new reader starts open.
        @Override
        public BarcodeReader createFromParcel(Parcel source) {
            return new BarcodeReader(source);
        }

        @Override
        public BarcodeReader[] newArray(int size) {
            return new BarcodeReader[size];
        }
    };

    /**
     * Once true, claim, addListener and setProperties throw IllegalStateException before
     * contacting the service.
     */
    public boolean closed = false;
    /**
     * The remote scanner service that every invocation is sent to. It is also the only state
     * written to a Parcel.
     */
    public final ipc.IInvocationHandler service;


    /**
     * Used by CREATOR; turns the binder read from the parcel back into a service proxy.
     */
    public BarcodeReader(Parcel source) {
        service = ipc.IInvocationHandler.Stub.asInterface(source.readStrongBinder());
    }


    public BarcodeReader(ipc.IInvocationHandler service) {
        this.service = service;
    }


    /**
     * Adds a listener of type {@link BarcodeListener}
     *
     * @param listener listener
     * @throws IllegalStateException if the BarcodeReader is closed
     */
    public final void addListener(BarcodeListener listener) {
        if (closed) {
            throw new IllegalStateException("BarcodeReader is closed");
        }

        // look up the invocation handler for this listener
        ListenerInvocationHandler handler = null;
        // Holding the lock across lookup and retain keeps two threads from creating separate
        // handlers for the same listener. A first add creates a handler with count 1. A repeat add
        // passes null, so only the count rises: adding one listener twice leaves one handler and a
        // count of 2.
        synchronized (listeners) {
            Map internalListeners = (Map) listeners.get(BarcodeListener.class);
            if (internalListeners != null) {
                handler = (ListenerInvocationHandler) internalListeners.get(listener);
                if (handler == null) {
                    handler = new ListenerInvocationHandler(this, listener);
                    retainListener(listener, handler);
                } else {
                    retainListener(listener, null);
                }
            }
        }

        // register the invocation handler with the service
        ipc.Invocation invocation = Invocations.create("scanner.addListener");
        invocation.binders.put("listener", handler);
        ipc.Invocation result = send(invocation);
        Invocations.checkResult(result);
    }


    /**
     * Grants ownership of the scanner to this application.
     *
     * @throws IllegalStateException if the BarcodeReader is closed
     * @throws ScannerUnavailableException if the scanner is unavailable
     */
    public final void claim() throws ScannerUnavailableException {
        if (closed) {
            throw new IllegalStateException("BarcodeReader is closed");
        }

        // The reply is inspected before checkResult so that error code -30001 surfaces as
        // ScannerUnavailableException. Any other error is left to checkResult.
        ipc.Invocation result = send(Invocations.create("scanner.claim"));
        int error = 0;
        try {
            JSONObject json = new JSONObject(result.json);
            if (json.has("error")) {
                error = json.getJSONObject("error").getInt("code");
            }
        } catch (JSONException e) {
            throw new RuntimeException("An error occurred while communicating with the scanner service.", e);
        }

        if (error == -30001) {
            throw new ScannerUnavailableException();
        }

        Invocations.checkResult(result);
    }


    /**
     * Enables automatic triggering of the device.
     *
     * @throws IllegalStateException        if the BarcodeReader is closed
     * @throws PropertyException            if the property could not be changed
     * @throws RuntimeException             if a problem occurred while communicating with the scanner service,
     *                                      or if the value is not of type {@code String}
     * @see #addListener
     */
    public final void enableAutoTrigger() throws PropertyException {
        // The write is followed by a read-back, so the method returns only when the service
        // reports the stored mode as autoControl.
        HashMap properties = new HashMap();
        properties.put("TRIG_CONTROL_MODE", "autoControl");
        setProperties(properties);

        // read the property back to verify it was accepted
        TreeSet names = new TreeSet();
        names.add("TRIG_CONTROL_MODE");
        if (closed) {
            throw new IllegalStateException("BarcodeReader is closed");
        }
        Map values;
        if (names.isEmpty()) {
            values = new HashMap();
        } else {
            HashMap readValues = new HashMap();
            HashMap params = new HashMap();
            // Property names travel as an array under params.names. The reply's result.values
            // object is copied key by key into readValues.
            params.put("names", names.toArray());
            ipc.Invocation result = send(Invocations.createWithParams("scanner.getProperties", params));
            Invocations.checkResult(result);
            try {
                JSONObject json = new JSONObject(result.json).getJSONObject("result").getJSONObject("values");
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    readValues.put(key, json.get(key));
                }
            } catch (JSONException e) {
                throw new RuntimeException("An error occurred while communicating with the scanner service.", e);
            }
            values = readValues;
        }

        // Three outcomes are told apart: a missing key or a different string raises
        // PropertyException, while a value that is not a string raises RuntimeException.
        if (!values.containsKey("TRIG_CONTROL_MODE")) {
            throw new PropertyException("Property not found: ".concat("TRIG_CONTROL_MODE"));
        }
        if (!String.class.isAssignableFrom(values.get("TRIG_CONTROL_MODE").getClass())) {
            throw new RuntimeException("Property is not of type ".concat(String.class.getSimpleName()));
        }
        if (!"autoControl".equals((String) String.class.cast(values.get("TRIG_CONTROL_MODE")))) {
            throw new PropertyException("Property was rejected by the scanner service.");
        }
    }


    /**
     * From Parcelable.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Only the binder is parceled; the listener maps are static and stay in this process.
        dest.writeStrongBinder(service.asBinder());
    }


    /**
     * From Parcelable.
     */
    @Override
    public final int describeContents() {
        return 0;
    }


    /**
     * With a handler, stores it and sets the count to 1. With null, adds one to the existing
     * count, so the listener must already be counted or unboxing the missing count throws
     * NullPointerException. For example, the first add stores 1 and the second makes it 2.
     */
    public static void retainListener(Object listener, ListenerInvocationHandler handler) {
        Map refCounts = (Map) listenerCounts.get(BarcodeListener.class);
        if (refCounts != null) {
            int currentCount;
            if (handler != null) {
                currentCount = 1;
                Map internalListeners = (Map) listeners.get(BarcodeListener.class);
                if (internalListeners != null) {
                    internalListeners.put(listener, handler);
                } else {
                    return;
                }
            } else {
                currentCount = ((Integer) refCounts.get(listener)).intValue();
                currentCount++;
            }
            refCounts.put(listener, currentCount);
        }
    }


    /**
     * Reverses retainListener. A count of 1 drops both the handler and the count; otherwise the
     * count falls by one, so 2 becomes 1 and the handler stays. The listener must already be
     * counted.
     */
    public static void releaseListener(Object listener) {
        Map refCounts = (Map) listenerCounts.get(BarcodeListener.class);
        if (refCounts != null) {
            int currentCount = ((Integer) refCounts.get(listener)).intValue();
            if (currentCount == 1) {
                Map internalListeners = (Map) listeners.get(BarcodeListener.class);
                if (internalListeners != null) {
                    internalListeners.remove(listener);
                    refCounts.remove(listener);
                }
            } else {
                refCounts.put(listener, currentCount - 1);
            }
        }
    }


    /**
     * Every call to the service goes through here. A RemoteException, such as one from a dead
     * binder, is rethrown unchecked so callers need not declare it.
     */
    public final ipc.Invocation send(ipc.Invocation invocation) {
        try {
            return service.invoke(invocation);
        } catch (RemoteException e) {
            throw new RuntimeException("An error occurred while communicating with the scanner service.", e);
        }
    }


    /**
     * Sends the given name-to-value map under params.values in a single scanner.setProperties
     * call.
     */
    public final void setProperties(HashMap values) {
        if (closed) {
            throw new IllegalStateException("BarcodeReader is closed");
        }

        HashMap params = new HashMap();
        params.put("values", values);
        ipc.Invocation invocation = Invocations.createWithParams("scanner.setProperties", params);
        ipc.Invocation result = send(invocation);
        Invocations.checkResult(result);
    }


    static {
        // Runs once at class load so that addListener, retainListener and releaseListener always
        // find a map for BarcodeListener. The TriggerListener entries are filled the same way.
        BarcodeReader.listeners.put(BarcodeReader.BarcodeListener.class, new HashMap());
        BarcodeReader.listeners.put(BarcodeReader.TriggerListener.class, new HashMap());
        BarcodeReader.listenerCounts.put(BarcodeReader.BarcodeListener.class, new HashMap());
        BarcodeReader.listenerCounts.put(BarcodeReader.TriggerListener.class, new HashMap());
    }
}
