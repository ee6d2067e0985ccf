/*
 * Counts how often cell values in a ZXing BitMatrix change along the straight line between two
 * points, using Bresenham's integer line walk. TraceResult holds the endpoints and that count, and
 * CountComparator orders results by count so traced lines can be sorted. The constructor also
 * builds a WhiteRectangleDetector on the same grid, which can throw NotFoundException if the grid
 * is too small. isInside and increment are helpers for bounds checks and for tallying points in a
 * map.
 */
package visibility;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.WhiteRectangleDetector;

public final class LineTracer {
	/**
	 * This is a raw Comparator, so both arguments must be TraceResult or the casts throw; fewer
	 * crossings sort first.
	 */
	public static final class CountComparator implements Comparator, Serializable {
		@Override
		public final int compare (final Object a, final Object b) {
			final TraceResult ta = (TraceResult) a;
			final TraceResult tb = (TraceResult) b;
			return ta.crossings - tb.crossings;
		}
	}
	public static final class TraceResult
	{
		public final ResultPoint from;
		public final ResultPoint to;
		public final int crossings;
		public TraceResult(final ResultPoint from, final ResultPoint to, final int crossings) {
			this.from = from;
			this.to = to;
			this.crossings = crossings;
		}
		
		@Override
		public final String toString() {
			return from+"/"+to+"/"+crossings;
		}
	}
	
	public final BitMatrix grid;
	public final WhiteRectangleDetector walker;
	
	public final boolean isInside (final ResultPoint p)
	{
		// The coordinates are compared as floats, so a fractional x such as 9.5 still passes on a
		// grid 10 wide.
		return p.getX() >= 0 && p.getX() < grid.getWidth() && p.getY() >= 0 && p.getY() < grid.getHeight();
	}
	
	public static void increment (final HashMap<ResultPoint, Integer> counts, final ResultPoint p) {
		final Integer count = counts.get(p);
		// The first time a point is seen it gets a count of 1; each later sighting adds 1.
		counts.put(p, count != null ? count+1 : 1);
	}
	
	// Walks the line between the two points (Bresenham) and counts how often the cell value changes.
	public final TraceResult trace (final ResultPoint fromPoint, final ResultPoint toPoint)
	{
		// Points are truncated to whole cells, so 3.9 becomes 3.
		int iFrom = (int) fromPoint.getX();
		int iTo = (int) toPoint.getX();
		int jFrom = (int) fromPoint.getY();
		int jTo = (int) toPoint.getY();
	
		// For steep lines the axes are swapped so that x is the axis that moves on every step,
		// which keeps the walk from skipping cells.
		final boolean steep = Math.abs(jTo - jFrom) > Math.abs(iTo - iFrom);
		if (steep) {
			int temp = iFrom;
			iFrom = jFrom;
			jFrom = temp;
			temp = iTo;
			iTo = jTo;
			jTo = temp;
		}
	
		int dx = Math.abs(iTo - iFrom);
		int dy = Math.abs(jTo - jFrom);
		// err starts at -dx/2 so y steps near the midpoint; from (0,0) to (4,2), dx is 4, dy is 2,
		// err starts at -2, and the cells visited are (0,0), (1,0), (2,1), (3,1).
		int err = -dx / 2;
		int ystep;
		int xstep = iFrom < iTo ? 1 : -1;
		int x = iFrom;
		int y = jFrom;
		if (jFrom < jTo) {
			ystep = 1;
		} else {
			ystep = -1;
		}
		// Coordinates swapped for steep lines are swapped back before each grid read, since
		// BitMatrix.get takes x then y.
		int firstI = steep ? y : x;
		int firstJ = steep ? x : y;
		// prev starts at the first cell, which the first pass reads again, so only changes between
		// visited cells are counted.
		boolean prev = grid.get(firstI, firstJ);
		int crossings = 0;
		
		// The loop stops before reaching the end cell, so that cell is never compared, and a line
		// from a point to itself returns 0 crossings.
		while (x != iTo)
		{
			final int countI = steep ? y : x;
			final int countJ = steep ? x : y;
			boolean current = grid.get(countI, countJ);
			
			if (current != prev)
			{
				crossings++;
				prev = current;
			}
			err += dy;
			if (err > 0) {
				// This guard ends the walk if y has already reached its target even though err
				// calls for another step.
				if (y == jTo)
					break;
				y += ystep;
				err -= dx;
			}
			x += xstep;
		}
		return new TraceResult(fromPoint, toPoint, crossings);
	}

	public LineTracer(final BitMatrix grid) throws NotFoundException
	{
		this.grid = grid;
		this.walker = new WhiteRectangleDetector(grid);
	}
}
