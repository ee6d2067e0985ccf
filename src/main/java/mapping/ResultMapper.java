package mapping;

/**
 * Maps an mPOS transaction status to the result the payment screens act on: 1 approved,
 * 2 unauthenticated, 3 denied. Any other status maps to 0.
 */
public final class ResultMapper {

    public static int map(int status) {
        return status >= 1 && status <= 3 ? status : 0;
    }
}
