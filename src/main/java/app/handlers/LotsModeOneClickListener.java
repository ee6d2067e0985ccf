/*
 * Button handler that sets the lots activity's mode to 1 before calling refresh, so refresh
 * already sees the new mode.
 */
package app.handlers;

import android.view.View;

import com.velvonix.mobilesales2.LotsActivity;

public final class LotsModeOneClickListener implements View.OnClickListener {

	private final LotsActivity activity;

	public LotsModeOneClickListener(LotsActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
		activity.mode = 1;
		activity.refresh();
	}
}
