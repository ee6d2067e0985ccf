package app.color;

/**
 * An {@link IntPair} that refers to a {@link app.color.ColorRegion} and
 * carries a mutable count.
 */
public final class CountedRegion extends IntPair {
    public final ColorRegion region;
    /**
     * The inherited final equals and hashCode ignore this field and compare position only.
     */
    public int count;

    /**
     * Creates a new counted region with given position.
     *
     * @param x the x position
     * @param y the y position
     * @param p the color region this entry refers to
     */
    public CountedRegion(final int x, final int y, final ColorRegion p) {
        super(x, y);
        this.region = p;
    }
}
