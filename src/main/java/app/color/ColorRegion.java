package app.color;

import com.google.zxing.ResultPoint;

/**
 * A keyed region holding an index array and two bound points that share
 * the same second coordinate. Equality and hash use the key only.
 */
public final class ColorRegion {
    public final int key;
    public final int[] indices;
    public final ResultPoint[] bounds;

    /**
     * Creates a new color region.
     *
     * @param k the key
     * @param minH the first coordinate of the first bound point
     * @param maxH the first coordinate of the second bound point
     * @param q   the second coordinate of both bound points
     * @param p the index array
     */
    public ColorRegion(final int k, final int minH, final int maxH, final int q, final int[] p) {
        this.key = k;
        // The array is kept as given, so later changes by the caller show through.
        this.indices = p;
        this.bounds = new ResultPoint[] {
                new ResultPoint(minH, (float) q),
                new ResultPoint(maxH, (float) q)
        };
    }

    @Override
    public final boolean equals(final Object obj) {
        if (!(obj instanceof ColorRegion)) {
            return false;
        }
        final ColorRegion region = (ColorRegion) obj;
        // Only the key counts, so regions with the same key are equal even when indices and bounds
        // differ. This matters for sets and map keys.
        return this.key == region.key;
    }

    @Override
    public final int hashCode() {
        return this.key;
    }
}
