/*
 * Subclasses the osmdroid MapView so that its parent cannot intercept touches during a gesture. It
 * also sets isShortTap when the last finger lifts within 250 ms of a secondary finger, so callers
 * can ignore taps that end a multi-finger gesture.
 */
package com.velvonix.mobilesales2.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;

public class MapView1 extends MapView
{
    public boolean isShortTap;
    public long lastEventTime;

    public MapView1(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            getParent().requestDisallowInterceptTouchEvent(false);
            /* The last finger went up within 250 ms after a secondary pointer was lifted */
            isShortTap = event.getEventTime() - lastEventTime < 250;
            lastEventTime = 0;
        }
        else if (event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP)
        {
            lastEventTime = event.getEventTime();
        }
        return false;
    }

    public static abstract class MapEventListener {
    }

    public void setEventListener(MapEventListener listener) {
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
}
