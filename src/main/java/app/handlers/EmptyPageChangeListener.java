package app.handlers;

import androidx.viewpager.widget.ViewPager;

/**
 * Implements every ViewPager.i_2 callback as a no-op.
 */
public final class EmptyPageChangeListener implements ViewPager.i_2 {
    @Override
    public final void b(int i) {}

    @Override
    public final void c(int i) {}

    @Override
    public final void d(final float f, final int i) {}
}
