/*
 * Signals that a scanner property was missing or not accepted; carries only a message.
 */
package barcode;

public final class PropertyException extends ScannerException {
    private static final long serialVersionUID = 1;

    public PropertyException(String detailMessage) {
        super(detailMessage);
    }
}
