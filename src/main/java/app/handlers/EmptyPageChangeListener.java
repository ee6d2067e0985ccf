/*
 * Lets a caller register a page change listener on a ViewPager while ignoring every scroll,
 * selection and scroll-state event.
 */
package app.handlers;

import androidx.viewpager.widget.ViewPager;

/**
 * Implements every ViewPager.OnPageChangeListener callback as a no-op.
 */
public final class EmptyPageChangeListener implements ViewPager.OnPageChangeListener {
    @Override
    public final void onPageScrollStateChanged(int i) {}

    @Override
    public final void onPageSelected(int i) {}

    @Override
    public final void onPageScrolled(final int i, final float f, final int i2) {}
}
