/*
 * Draws its text reading bottom to top, centred in a fixed 16 x 70 dp box, and picks black or
 * white text from the background color.
 */
package com.velvonix.mobilesales2.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import app.db.ApiClient;

public class VerticalTextView extends TextView {
    public final int measuredHeight;
    public final int measuredWidth;
    public final Rect textBounds = new Rect();
    /**
     * Holds the last color passed to setBackgroundColor. Before any call it is 0, which gives
     * white text.
     */
    public int textColor;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        measuredWidth = ApiClient.dpToPx(context, 16);
        measuredHeight = ApiClient.dpToPx(context, 70);
    }

    public VerticalTextView(Context context) {
        super(context);

        measuredWidth = ApiClient.dpToPx(context, 16);
        measuredHeight = ApiClient.dpToPx(context, 70);
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        measuredWidth = ApiClient.dpToPx(context, 16);
        measuredHeight = ApiClient.dpToPx(context, 70);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // TextView's own onDraw is not called, so only this rotated text is drawn, and save and
        // restore keep the rotation from outlasting the call.
        canvas.save();

        Paint textPaint = this.getPaint();

        canvas.rotate(-90);
        // White text on dark backgrounds, black otherwise
        textPaint.setColor(((textColor >> 16 & 0xff) < 160 &&
                (textColor >> 8 & 0xff) < 160) ? 0xffffffff : 0xff000000);
        String s = this.getText().toString();
        textPaint.getTextBounds(s, 0, s.length(), textBounds);
        // After the rotation, x runs up the view and y runs right. Starting at -(H + w)/2 centres
        // the text vertically, and a baseline at (W + h)/2 centres it horizontally. With H 70 and
        // text width 40, the text spans 15 to 55 from the top.
        canvas.drawText(s, (-(measuredHeight + textBounds.width()) / 2),
                ((measuredWidth + textBounds.height()) / 2), textPaint);

        canvas.restore();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size computed by super is replaced, so layout parameters and text length never
        // change the box.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void setBackgroundColor(int color) {
        textColor = color;

        super.setBackgroundColor(color);
    }
}
