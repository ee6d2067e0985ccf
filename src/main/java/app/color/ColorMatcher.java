/*
 * Holds static helpers and scratch arrays for a ZXing one-dimensional reader subclass. matchIndex
 * compares a counter vector with candidate patterns through OneDReader.patternMatchVariance and
 * returns the first that fits. sum, decrementMinIndex and incrementMaxIndex adjust counts by their
 * distance values. isValidRatio screens a set of bins by the share of its first two bins and by
 * how far apart its largest and smallest bins are.
 */
package app.color;

import com.google.zxing.NotFoundException;
import com.google.zxing.oned.OneDReader;

/**
 * Matches a hit vector against bin configurations.
 */
public abstract class ColorMatcher extends OneDReader {
    /**
     * ZOOM is the per-element variance cap passed to patternMatchVariance, and EDGE_THRESHOLD is
     * the total variance below which a pattern counts as a match.
     */
    private static final float ZOOM = 0.45F;
    private static final float EDGE_THRESHOLD = 0.2F;
    /**
     * Bounds for isValidRatio: (bins[0]+bins[1]) over the sum of the first four bins must lie in
     * this closed range, roughly 0.792 to 0.893.
     */
    private static final float MIN_SYMBOL_SIZE = 0.7916667F;
    private static final float MAX_SYMBOL_SIZE = 0.89285713F;
    /**
     * The largest bin must be less than this many times the smallest one.
     */
    private static final int MAX_COLOR_FREQ = 10;

    /**
     * These are per-instance scratch arrays of fixed size: eight bin counts and four-element
     * arrays for hits, distances and weights; lowBins and highBins each take half of binCounts'
     * length, which is four.
     */
    public final int[] hitCounts = new int[4];
    public final int[] binCounts = new int[8];
    public final float[] distances = new float[4];
    public final float[] weights = new float[4];
    public final int[] lowBins = new int[binCounts.length / 2];
    public final int[] highBins = new int[binCounts.length / 2];

    /**
     * Finds the first matching bin configuration index.
     */
    public static int matchIndex(final int[] values, final int[][] configs) throws NotFoundException {
        // Configs are tried in order, so an earlier config wins when several fit.
        for (int i = 0; i < configs.length; ++i) {
            if (OneDReader.patternMatchVariance(values, configs[i], ColorMatcher.ZOOM) < EDGE_THRESHOLD) {
                return i;
            }
        }

        // Reached when no config scores under the threshold, which includes an empty configs
        // array.
        throw NotFoundException.getNotFoundInstance();
    }

    /**
     * Sums all values in the array.
     */
    public static int sum(final int[] values) {
        int total = 0;
        for (final int val : values) {
            total += val;
        }
        return total;
    }

    /**
     * Decrements the count at the index with the minimum distance.
     */
    public static void decrementMinIndex(final int[] counts, final float[] distances) {
        int minIndex = 0;
        float minVal = distances[0];
        // The strict comparison keeps the lowest index on ties, and distances must be at least as
        // long as counts.
        for (int i = 1; i < counts.length; ++i) {
            if (distances[i] < minVal) {
                minIndex = i;
                minVal = distances[i];
            }
        }
        --counts[minIndex];
    }

    /**
     * Increments the count at the index with the maximum distance.
     */
    public static void incrementMaxIndex(final int[] counts, final float[] distances) {
        int maxIndex = 0;
        float maxVal = distances[0];
        for (int i = 1; i < counts.length; ++i) {
            if (distances[i] > maxVal) {
                maxIndex = i;
                maxVal = distances[i];
            }
        }
        ++counts[maxIndex];
    }

    /**
     * Checks if the bin ratios are consistent enough to be a valid symbol.
     */
    public static boolean isValidRatio(final int[] bins) {
        final int sumFirst = bins[0] + bins[1];
        // Example: bins {4,4,1,1} give 8/10 = 0.8, which is in range; if all four bins are zero
        // the ratio is NaN, and the range check then returns false.
        final float ratio = (float) sumFirst / (sumFirst + bins[2] + bins[3]);
        if (!(ratio >= MIN_SYMBOL_SIZE && ratio <= MAX_SYMBOL_SIZE)) {
            return false;
        }

        int maxVal = Integer.MIN_VALUE;
        int minVal = Integer.MAX_VALUE;
        for (final int bin : bins) {
            if (bin > maxVal) {
                maxVal = bin;
            }
            if (bin < minVal) {
                minVal = bin;
            }
        }
        // With {4,4,1,1} the test is 4 < 1*10, which is true; any zero bin makes the right side 0,
        // so the result is false.
        return maxVal < minVal * MAX_COLOR_FREQ;
    }
}
