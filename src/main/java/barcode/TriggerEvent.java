/*
 * Event for a scan trigger whose source is the reporting method name; it carries no trigger state.
 */
package barcode;

import java.util.EventObject;

public final class TriggerEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public TriggerEvent(String methodName) {
        super(methodName);
    }
}
