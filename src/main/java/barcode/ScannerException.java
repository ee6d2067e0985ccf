package barcode;

/**
 * Base of the checked exceptions of the scanner API.
 */
public class ScannerException extends Exception {
    private static final long serialVersionUID = 1;

    public ScannerException() {
        super();
    }

    public ScannerException(String detailMessage) {
        super(detailMessage);
    }
}
