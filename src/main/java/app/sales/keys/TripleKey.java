/*
 * Map key combining two IntPair values and a ColorRegion, each of which may be null, compared
 * component by component.
 */
package app.sales.keys;

import app.color.ColorRegion;
import app.color.IntPair;

public final class TripleKey {

    public final IntPair first;
    public final IntPair second;
    public final ColorRegion region;
    
    @Override
    public final boolean equals(final Object obj) {
        if(!(obj instanceof TripleKey)) return false;
        final TripleKey other = (TripleKey)obj;
        return (first == null ? other.first == null : first.equals(other.first)) && (second == null ? other.second == null : second.equals(other.second)) && (region == null ? other.region == null : region.equals(other.region));
    }
    
    @Override
    public final String toString() {
        // Prints region.key rather than the region object.
        return "[ " + first + " , " + second + " : " + (region == null ? "null" : region.key) + " ]";
    }
    
    public TripleKey(final IntPair x, final IntPair y, final ColorRegion z) {
        first = x;
        second = y;
        region = z;
    }
    
    @Override
    public final int hashCode() {
        // Null parts hash to 0. XOR gives swapped first and second the same hash, but equals still
        // tells them apart.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode()) ^ (region == null ? 0 : region.hashCode());
    }
}
