/*
 * Holds two mutable ints, first and second, with no other behavior.
 */
package app.invoice;

public final class IntPair {
    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
