package app.color;

/**
 * Immutable pair of integers, compared by both values.
 */
public class IntPair {

    public final int first;
    public final int second;

    /**
     * Creates a new pair with given coordinates.
     *
     * @param x the first coordinate
     * @param y the second coordinate
     */
    public IntPair(final int x, final int y) {
        this.first = x;
        this.second = y;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (!(obj instanceof IntPair)) {
            return false;
        }
        final IntPair pair = (IntPair) obj;
        return this.first == pair.first && this.second == pair.second;
    }

    @Override
    public final int hashCode() {
        // Swapped pairs such as (3,5) and (5,3) give the same hash, and every (n,n) hashes to 0.
        // Equality still tells them apart.
        return this.first ^ this.second;
    }

    @Override
    public final String toString() {
        // Renders as "first(second)", for example "3(5)".
        return String.valueOf(this.first) +
                '(' +
                this.second +
                ')';
    }
}
