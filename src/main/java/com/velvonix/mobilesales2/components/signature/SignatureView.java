/*
 * Draws a finger signature into an offscreen bitmap that onDraw copies to the screen. A touch down
 * records the start point and stamps a round dot. Each later move or up event draws a line from
 * the previous point, with a width taken from a smoothed speed. A size change creates a new white
 * bitmap, which wipes any strokes already drawn. getSignatureBitmap hands out a copy of the
 * bitmap.
 */
package com.velvonix.mobilesales2.components.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Canvas for a finger-drawn signature. The stroke gets thinner the faster the finger moves; the
 * drawing is kept in a bitmap on a white background.
 */
public class SignatureView extends View {

	/**
	 * A touch position with the time it was seen.
	 */
	public static final class TimedPoint {
		public final float x;
		public final float y;
		public final long time;

		public TimedPoint(float x, float y, long time) {
			this.x = x;
			this.y = y;
			this.time = time;
		}

		/**
		 * Pixels per millisecond from start to this point.
		 */
		public final float velocityFrom(TimedPoint start) {
			// Clamping to 1 ms avoids dividing by zero when two events share a timestamp.
			long elapsed = Math.max(time - start.time, 1);
			return (float) Math.hypot(x - start.x, y - start.y) / elapsed;
		}
	}

	/**
	 * This is the weight of the newest speed reading, so the previous smoothed speed keeps only
	 * the remaining 0.1.
	 */
	private static final float VELOCITY_FILTER_WEIGHT = 0.9F;

	public TimedPoint lastPoint;
	public TimedPoint startPoint;
	public TimedPoint currentPoint;
	public float lastVelocity;
	public float lastWidth;
	public float viewLeft;
	public float viewTop;
	public float viewRight;
	public float viewBottom;
	public final float minWidth;
	public final float maxWidth;
	public final Paint paint = new Paint();
	public Bitmap bitmap;
	public Canvas bitmapCanvas;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// The widths are in dp. At density 2 they run from 3 px to 9 px.
		minWidth = 1.5F * density;
		maxWidth = 4.5F * density;
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewLeft = 0;
		viewTop = 0;
		viewRight = w;
		viewBottom = h;
		resetBitmap(viewLeft, viewTop, viewRight, viewBottom);
	}

	/**
	 * Starts an empty white drawing of the given bounds.
	 */
	public final void resetBitmap(float left, float top, float right, float bottom) {
		// Each side is kept at least 1 px, because Bitmap.createBitmap rejects zero sizes, as
		// happens before layout.
		int width = Math.max((int) (right - left), 1);
		int height = Math.max((int) (bottom - top), 1);
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
		bitmapCanvas.drawColor(Color.WHITE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This covers a touch that arrives before onSizeChanged has created the bitmap.
		if (bitmap == null) {
			resetBitmap(0, 0, getWidth(), getHeight());
		}
		TimedPoint point = new TimedPoint(event.getX(), event.getY(), event.getEventTime());
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// This stops a scrolling parent from taking over the gesture mid-stroke.
				getParent().requestDisallowInterceptTouchEvent(true);
				startPoint = point;
				lastPoint = point;
				currentPoint = point;
				lastVelocity = 0.0F;
				// A stroke starts at the middle width, for example 6 px at density 2, which gives
				// a dot of radius 3.
				lastWidth = (minWidth + maxWidth) / 2;
				// FILL gives a solid dot. STROKE is restored afterwards for the line segments.
				paint.setStyle(Paint.Style.FILL);
				bitmapCanvas.drawCircle(point.x, point.y, lastWidth / 2, paint);
				paint.setStyle(Paint.Style.STROKE);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// A move without a preceding down has no segment start, so it is refused.
				if (lastPoint == null) {
					return false;
				}
				addPoint(point);
				break;
			default:
				// Other actions, such as a cancel, are reported as not handled and draw nothing.
				return false;
		}
		invalidate();
		return true;
	}

	/**
	 * Draws the segment from the last point, its width following the smoothed velocity.
	 */
	public final void addPoint(TimedPoint point) {
		currentPoint = point;
		float velocity = point.velocityFrom(lastPoint);
		// For example, a raw speed of 2 px/ms after a previous value of 0 gives 1.8.
		velocity = VELOCITY_FILTER_WEIGHT * velocity + (1 - VELOCITY_FILTER_WEIGHT) * lastVelocity;
		// Faster strokes are thinner. At density 2 a speed of 1.8 gives 9 / 2.8 ≈ 3.2 px, which is
		// above the 3 px floor. A speed of 0 gives the full 9 px.
		float width = Math.max(maxWidth / (velocity + 1), minWidth);
		// Averaging the old and new widths softens the step between neighbouring segments.
		paint.setStrokeWidth((lastWidth + width) / 2);
		bitmapCanvas.drawLine(lastPoint.x, lastPoint.y, point.x, point.y, paint);
		lastVelocity = velocity;
		lastWidth = width;
		lastPoint = point;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}

	/**
	 * A copy of the drawing, white where nothing was drawn.
	 */
	public final Bitmap getSignatureBitmap() {
		if (bitmap == null) {
			resetBitmap(0, 0, getWidth(), getHeight());
		}
		// The copy is immutable, so strokes drawn later do not change the returned image.
		return bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}
}
