package payment.type;

/**
 * Credit type of an mPOS transaction, with the code the mPOS app uses for it.
 */
public enum PaymentType {
    DEFERRED(1),
    STANDAR(2),
    UNKNOWN(-1);

    public final int code;

    PaymentType(int code) {
        this.code = code;
    }
}
