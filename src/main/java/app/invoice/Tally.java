/*
 * Accumulates a count and a running double total, both starting at zero.
 */
package app.invoice;

public final class Tally {
    public int count = 0;
    public double total = 0.0d;
}
