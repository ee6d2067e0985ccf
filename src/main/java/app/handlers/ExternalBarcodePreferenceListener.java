/*
 * On click, sets the summary of the "externalBarcode" preference from the activity's current
 * externalBarcodeMode flag, then passes the inverted flag to the activity's
 * updateExternalBarcodeSummary.
 */
package app.handlers;

import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;
import com.velvonix.mobilesales2.R;

public final class ExternalBarcodePreferenceListener implements Preference.OnPreferenceClickListener {

    public final AppPreferenceActivity activity;

    public ExternalBarcodePreferenceListener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AppPreferenceActivity activity = this.activity;
        activity.findPreference("externalBarcode").setSummary(
                activity.externalBarcodeMode ? R.string.external_barcode_scanner_hint
                        : R.string.external_barcode_scanner_read_hint_ell);

        // The summary chosen above reads the flag before this call runs, so it reflects the mode
        // as it stood at the moment of the click.
        activity.updateExternalBarcodeSummary(!activity.externalBarcodeMode);
        return true;
    }
}
