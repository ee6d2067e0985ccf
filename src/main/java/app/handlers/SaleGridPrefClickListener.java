/*
 * Lets the user pick how many image columns the sale grid uses: none, 3, 4 or 5, offered in a
 * single-choice dialog. The dialog opens only when the sale_grid feature is on. The current choice
 * is read from sale.images in activity.prefs. A pick writes the option code back to sale.images in
 * the Settings preferences and updates the sale.grid summary.
 */
package app.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;
import com.velvonix.mobilesales2.R;

import app.db.UiUtils;
import app.invoice.OptionItem;

import java.util.ArrayList;
import java.util.List;

public final class SaleGridPrefClickListener implements Preference.OnPreferenceClickListener {

	private final AppPreferenceActivity activity;
	
	public SaleGridPrefClickListener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

	public boolean onPreferenceClick(final Preference pref) {
		// With the feature off, the method returns false, so the click is reported unhandled and
		// no dialog opens.
		if (!activity.features.getBoolean("mobilvendor.sale_grid", false))
			return false;

		final List<OptionItem> options = new ArrayList<OptionItem>();
		options.add(new OptionItem("0", activity.getString(R.string.none)));
		options.add(new OptionItem("3", activity.getString(R.string.columns_fmt, "3")));
		options.add(new OptionItem("4", activity.getString(R.string.columns_fmt, "4")));
		options.add(new OptionItem("5", activity.getString(R.string.columns_fmt, "5")));
		int images = activity.prefs.getInt("sale.images", 0);
		// The stored int is turned back into a code string to find the checked row; for example 4
		// matches the third option, at index 2.
		int index = OptionItem.indexOfCode(String.valueOf(images), options);

        DialogInterface.OnClickListener applyFun = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int value) {
				dialog.dismiss();
				OptionItem item = options.get(value);
				SharedPreferences.Editor editor = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
		        // Codes are numeric strings, so parseInt turns row 3's code back into 5 for
		        // storage, and row 0 into 0.
		        editor.putInt("sale.images", Integer.parseInt(item.code));
		        editor.commit();
				activity.findPreference("sale.grid").setSummary(item.label);
			}
		};
		AlertDialog dialog = UiUtils.createChoiceDialog(activity, activity.getString(R.string.images_for_sale),
				options, index, R.string.cancel, applyFun, null);
		dialog.show();

		return true;
	}

}
