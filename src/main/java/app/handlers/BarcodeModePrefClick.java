/*
 * Lets the user pick the internal barcode input from a three-row choice dialog: none, Honeywell or
 * Datawedge. The chosen code is saved under the "internalBarcode" preference, and its label
 * becomes that preference's summary. Picking Honeywell also builds a HoneywellScanner on the
 * activity and opens its reader.
 */
package app.handlers;

import android.content.DialogInterface;
import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;
import com.velvonix.mobilesales2.R;

import app.db.UiUtils;
import app.invoice.OptionItem;
import scanner.HoneywellScanner;

import java.util.ArrayList;

public final class BarcodeModePrefClick implements Preference.OnPreferenceClickListener {

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        final AppPreferenceActivity act = activity;
        // The saved code is passed to OptionItem.indexOfCode to choose which row starts checked.
        final String code = this.activity.prefs.getString("internalBarcode", "");
        final ArrayList<OptionItem> options = new ArrayList<OptionItem>();
        options.add(new OptionItem("", act.getString(R.string.none)));
        options.add(new OptionItem("honeywell", "Honeywell"));
        options.add(new OptionItem("datawedge", "Datawedge"));
        UiUtils.createChoiceDialog(act, act.getString(R.string.input), options, OptionItem.indexOfCode(code, options), R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface d, int i) {
                // i is the tapped row's index, so it lines up with options only because the dialog
                // shows the rows in list order.
                final OptionItem option = options.get(i);
                d.dismiss();
                // commit writes the value synchronously, so it is stored before the summary
                // changes.
                act.prefs.edit().putString("internalBarcode", option.code).commit();
                Preference field = act.findPreference("internalBarcode");
                field.setSummary(option.label);
                if ("honeywell".equals(option.code)) {
                    try {
                        // Any exception from building the scanner or opening its reader is
                        // dropped, and the saved preference stays as chosen.
                        act.user = new HoneywellScanner(act, null);
                        act.user.reader.open();
                    } catch (Exception exception) {}
                }
            }
        }, null).show();
        // Returning true marks the click as handled.
        return true;
    }
    public final AppPreferenceActivity activity;
    public BarcodeModePrefClick(AppPreferenceActivity activity) {

        this.activity = activity;
    }
}
