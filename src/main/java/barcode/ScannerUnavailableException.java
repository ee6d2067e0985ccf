/*
 * Thrown when the scanner cannot be claimed. Its message is fixed, and it takes no arguments.
 */
package barcode;

public final class ScannerUnavailableException extends ScannerException {

    private static final long serialVersionUID = 1;


    public ScannerUnavailableException() {
        super("Specified scanner is unavailable.");
    }
}
