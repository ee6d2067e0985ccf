package math.galois;

/** A polynomial whose coefficients are elements of GF(929), highest degree first. */
public final class ModulusPoly {
    public final GaloisField929 field;
    public final int[] coefficients;

    public ModulusPoly(GaloisField929 field, int[] coefficients) {
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.field = field;
        // Leading zero terms are dropped, so {0} is the zero polynomial itself.
        int firstNonZero = 0;
        while (firstNonZero < coefficients.length - 1 && coefficients[firstNonZero] == 0) {
            firstNonZero++;
        }
        if (firstNonZero == 0) {
            this.coefficients = coefficients;
        } else {
            this.coefficients = new int[coefficients.length - firstNonZero];
            System.arraycopy(coefficients, firstNonZero, this.coefficients, 0, this.coefficients.length);
        }
    }
}
