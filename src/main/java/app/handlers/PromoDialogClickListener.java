/*
 * View click handler that asks the promo-apply activity to show its managed dialog with id 101.
 */
package app.handlers;

import android.view.View;

import com.velvonix.mobilesales2.PromoApplyActivity;

public final class PromoDialogClickListener implements View.OnClickListener {

    public final PromoApplyActivity activity;

    public PromoDialogClickListener(PromoApplyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showDialog(101);
    }
}
