/*
 * Event whose source is the reader, signalling that the scanner failed; it carries nothing else.
 */
package barcode;

import java.util.EventObject;

public final class ScannerFailureEvent extends EventObject {
    private static final long serialVersionUID = 1;

    public ScannerFailureEvent(BarcodeReader reader) {
        super(reader);
    }
}
