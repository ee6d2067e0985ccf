/*
 * A text field whose right icon is set by setRightDrawable; taps on that icon go to a separate
 * click listener instead of the text. Presses and releases on the icon are consumed here, and all
 * other touches reach the normal EditText handling.
 */
package com.velvonix.mobilesales2.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velvonix.mobilesales2.R;

import androidx.core.content.ContextCompat;

public class RightDrawableEditText extends EditText {
    public Drawable iconDrawable;
    public View.OnClickListener clickListener;

    public RightDrawableEditText(Context context) {
        super(context);
    }

    public RightDrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RightDrawableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The icon is a square of text size plus 10 px. Until this is called there is no icon, and
     * every touch goes to the EditText.
     */
    public void setRightDrawable(int drawableId) {
        final float sz = getTextSize() + 10;

        iconDrawable = ContextCompat.getDrawable(getContext(), drawableId);
        iconDrawable.setBounds(0, 0, (int) sz, (int) sz);

        setCompoundDrawables(null, null, iconDrawable, null);
    }

    public void setRightDrawableClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public final boolean isTouchOnIcon(float x, float y) {
        // The margin is a dimension resource already converted to pixels. It widens the box on the
        // left, right, top and bottom.
        float accuracy = getContext().getResources().getDimension(R.dimen.calendar_accuracy);
        int rx = (int) x, ry = (int) y;

        if (iconDrawable != null) {
            Rect rect = iconDrawable.getBounds();

            if (rx >= (getWidth() - rect.width() - accuracy) &&
                    rx <= (getWidth() - getPaddingRight() + accuracy) &&
                    ry >= (getPaddingTop() - accuracy) &&
                    ry <= (getHeight() - getPaddingBottom() + accuracy)) {
                return true;
            }
        }

        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The listener fires on release. With no listener set, a release on the icon is still
        // consumed.
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            if (isTouchOnIcon(event.getX(), event.getY())) {
                if (clickListener != null) {
                    clickListener.onClick(this);
                }

                return true;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled()) {
            // Consuming the press on the icon keeps the gesture's later events coming to this
            // view, so the matching release reaches the branch above. It also stops the EditText
            // from moving the cursor.
            if (isTouchOnIcon(event.getX(), event.getY())) {
                return true;
            }
        }

        return super.onTouchEvent(event);
    }
}
