/*
 * Dialog click handler that only closes the dialog, whatever button was pressed.
 */
package com.velvonix.mobilesales2.map;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dlg, int which) {
		dlg.dismiss();
	}
}
