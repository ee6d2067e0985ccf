package payment.exception;

/**
 * Thrown when a payment model cannot be read from or written to its payload.
 */
public class PaymentException extends Exception {

    public PaymentException(String message) {
        super(message);
    }
}
