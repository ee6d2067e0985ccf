/*
 * Warps a binary mask through a ZXing PerspectiveTransform into a new w by h BitMatrix, one row at
 * a time. Each row's pixel centres are mapped into input coordinates, and points landing one pixel
 * outside the input are pulled onto its edge. Each set input pixel then sets the matching output
 * pixel. Coordinates out of range end in ZXing's NotFoundException. The class also holds attribute
 * id arrays that a static block builds once.
 */
package app.handlers;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.PerspectiveTransform;
import com.velvonix.mobilesales2.R;

/**
 * Maps each output pixel centre through a perspective transform into input coordinates and passes
 * the truncated result to input.get. When that returns true, output.set is called for the pixel.
 */
public final class MaskWarper {
    public static final int[] cropImageAttrs;
    public static final int[] editableAttrs;
    public static final int[] listAttrs;
    public static final int[] signatureAttrs;

    static {
        // Each array lists attribute resource ids in a fixed order and is built once, when the
        // class loads.
        cropImageAttrs = new int[] { R.attr.cropAspectRatioX, R.attr.cropAspectRatioY, R.attr.cropBackgroundColor, R.attr.cropBorderCornerColor, R.attr.cropBorderCornerLength, R.attr.cropBorderCornerOffset,
                R.attr.cropBorderCornerThickness, R.attr.cropBorderLineColor, R.attr.cropBorderLineThickness, R.attr.cropFixAspectRatio, R.attr.cropGuidelines, R.attr.cropGuidelinesColor, R.attr.cropGuidelinesThickness,
                R.attr.cropInitialCropWindowPaddingRatio, R.attr.cropMaxCropResultHeightPX, R.attr.cropMaxCropResultWidthPX, R.attr.cropMinCropResultHeightPX, R.attr.cropMinCropResultWidthPX, R.attr.cropMinCropWindowHeight,
                R.attr.cropMinCropWindowWidth, R.attr.cropScaleType, R.attr.cropShape, R.attr.cropShowCropOverlay, R.attr.cropShowProgressBar, R.attr.cropSnapRadius, R.attr.cropTouchRadius };
        editableAttrs = new int[] { R.attr.editable, R.attr.nobackground, R.attr.object };
        listAttrs = new int[] { R.attr.list };
        signatureAttrs = new int[] { R.attr.backgroundColor, R.attr.enableSignature, R.attr.penColor, R.attr.penSize };
    }

    /**
     * Throws the NotFoundException instance when w or h is not positive, or when a checked point falls outside the range
     * tested below. Every throwable, checked or not, leaves through sneakyThrow unchanged.
     */
    public static BitMatrix warpMask(BitMatrix input, int w, int h, PerspectiveTransform pt) {
        try {
            // The size check comes before allocation, so a zero or negative size never reaches new
            // BitMatrix or the w * 2 point array.
            if (w <= 0 || h <= 0) {
                throw NotFoundException.getNotFoundInstance();
            }
            BitMatrix output = new BitMatrix(w, h);
            // Holds the x,y pairs of one output row and is reused for every row; for example, w =
            // 3 gives 6 floats.
            float[] points = new float[w * 2];
            for (int y = 0; y < h; y++) {
                // Uses the pixel centre rather than its corner; for example, row y = 2 is sampled
                // at 2.5.
                float rowCenter = y + 0.5f;
                // Pixel centres of this output row
                for (int k = 0; k < points.length; k += 2) {
                    // k / 2 is the output column; for example, k = 4 gives column 2 at x = 2.5.
                    points[k] = (k / 2) + 0.5f;
                    points[k + 1] = rowCenter;
                }
                // Map them through the perspective transform
                for (int k = 0; k < points.length; k += 2) {
                    float centerX = points[k];
                    float centerY = points[k + 1];
                    float[] point = {centerX, centerY};
                    // Each point is mapped through its own two-element array, because
                    // transformPoints changes the values it is given in place.
                    pt.transformPoints(point);
                    points[k] = point[0];
                    points[k + 1] = point[1];
                }
                int maxX = input.getWidth();
                int maxY = input.getHeight();
                // Pull points lying one pixel outside the image back onto its edge, from the start
                boolean hasChanged = true;
                // The cast truncates toward zero, so an x in (-1, 0) already becomes 0 and only
                // (-2, -1] gives -1. With input width 10: x 10.3 becomes 10, equals maxX and is
                // set to 9; x -1.4 becomes -1 and is set to 0; x 11.2 becomes 11 and throws. The
                // loop stops at the first point that needs no change, so points after it are not
                // checked here.
                for (int k = 0; k < points.length && hasChanged; k += 2) {
                    int pointX = (int) points[k];
                    int pointY = (int) points[k + 1];
                    if (pointX >= -1 && pointX <= maxX && pointY >= -1 && pointY <= maxY) {

                        if (pointX == -1) {
                            points[k] = 0;
                            hasChanged = true;
                        } else if (pointX == maxX) {
                            points[k] = maxX - 1;
                            hasChanged = true;
                        } else {
                            // x lies strictly inside, but a y on -1 or maxY below sets the flag
                            // back to true and the scan goes on.
                            hasChanged = false;
                        }
                        if (pointY == -1) {
                            points[k + 1] = 0;
                            hasChanged = true;
                        } else if (pointY == maxY) {
                            points[k + 1] = maxY - 1;
                            hasChanged = true;
                        }
                    } else {
                        throw NotFoundException.getNotFoundInstance();
                    }
                }
                // ... and from the end
                boolean hasChangedBack = true;
                // Makes the same check from the last point backwards and stops at the first point
                // from the right that needs no change, so both ends of the row are clamped.
                for (int k = points.length - 2; k >= 0 && hasChangedBack; k -= 2) {
                    int pointX = (int) points[k];
                    int pointY = (int) points[k + 1];
                    if (pointX >= -1 && pointX <= maxX && pointY >= -1 && pointY <= maxY) {
                        if (pointX == -1) {
                            points[k] = 0;
                            hasChangedBack = true;
                        } else if (pointX != maxX) {
                            hasChangedBack = false;
                        } else {
                            points[k] = maxX - 1;
                            hasChangedBack = true;
                        }
                        if (pointY == -1) {
                            points[k + 1] = 0;
                            hasChangedBack = true;
                        } else if (pointY == maxY) {
                            points[k + 1] = maxY - 1;
                            hasChangedBack = true;
                        }
                    }
                    else {
                        throw NotFoundException.getNotFoundInstance();
                    }
                }
                // The middle points were not range-checked by either pass. An
                // ArrayIndexOutOfBoundsException from input.get while sampling them becomes the
                // NotFoundException.
                for (int k = 0; k < points.length; k += 2) {
                    try {
                        if (input.get((int) points[k], (int) points[k + 1])) {
                            output.set(k / 2, y);
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        throw NotFoundException.getNotFoundInstance();
                    }
                }
            }
            return output;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the erased cast checks nothing
        // and the original throwable is thrown, even the checked NotFoundException. The declared
        // return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
