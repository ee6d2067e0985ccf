/*
 * An event whose source is the name of the method that produced it.
 */
package barcode;

import java.util.EventObject;

public final class DeviceEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public DeviceEvent(String methodName) {
        super(methodName);
    }
}
