/*
 * View click handler that closes the given promo-apply activity through finish.
 */
package app.handlers;

import android.view.View;

import com.velvonix.mobilesales2.PromoApplyActivity;

public final class FinishClickListener implements View.OnClickListener {

    public final PromoApplyActivity activity;

    public FinishClickListener(PromoApplyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
