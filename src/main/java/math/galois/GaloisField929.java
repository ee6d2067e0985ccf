/*
 * Builds the exponent and logarithm tables once, in a shared INSTANCE, so multiply and inverse
 * become table lookups.
 */
package math.galois;

/** Arithmetic in the prime field GF(929), using exponent and logarithm tables with generator 3. */
public final class GaloisField929 {
    public static final GaloisField929 INSTANCE;

    public final int[] expTable;
    public final int[] logTable;

    public final ModulusPoly zero;
    public final ModulusPoly one;

    static {
        INSTANCE = new GaloisField929();
    }

    public GaloisField929() {
        this.expTable = new int[929];
        this.logTable = new int[929];

        int v = 1;
        for (int i = 0; i < 929; i++) {
            expTable[i] = v;
            v = ( v * 3 ) % 929;
        }
        // 3 has order 928, so expTable[928] is 1 again. Stopping at 928 keeps logTable[1] at 0,
        // and logTable[0] is never set.
        for (int i = 0; i < 928; i++) {
            logTable[expTable[i]] = i;
        }

        zero = new ModulusPoly(this, new int[] { 0 });
        one = new ModulusPoly(this, new int[] { 1 });
    }

    public final int inverse(int a) {
        if (a == 0) {
            throw new ArithmeticException();
        }
        // Since a^928 = 1, the inverse is 3^(928 - log a). For example, inverse(3) = expTable[927]
        // = 310, because 3 * 310 = 930 ≡ 1.
        return expTable[929 - logTable[a] - 1];
    }

    public final int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        return expTable[(logTable[a] + logTable[b]) % 928];
    }
}
