/*
 * Applies a discount typed into a dialog to a promo action: the value is checked against the
 * action's original discount and a minimum of 0.01, stored on the action, shown as HTML in the
 * given text view, and the activity's summary is refreshed.
 */
package app.handlers;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.Promo;
import com.velvonix.mobilesales2.PromoApplyActivity;
import com.velvonix.mobilesales2.R;

public final class PromoDiscountDialogListener implements DialogInterface.OnClickListener {

    public final View view;
    public final Promo.PromoAction promoItem;
    public final TextView textView;
    public final PromoApplyActivity activity;

    public PromoDiscountDialogListener(PromoApplyActivity activity, View view, Promo.PromoAction item, TextView textView) {
        this.activity = activity;
        this.view = view;
        this.promoItem = item;
        this.textView = textView;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        double discountAmount;
        Promo.PromoAction promoItem = this.promoItem;
        PromoApplyActivity activity = this.activity;
        try {
            // If the 0.0 default is returned for the field, the minimum check below rejects it.
            discountAmount = UiUtils.getDoubleOrDefault((EditText) view.findViewById(R.id.valueEdit), 0.0);
            // Both bounds are inclusive: with an original discount of 10, entering 10 passes, 10.5
            // fails with the max message and 0.005 fails with the min message.
            if (discountAmount > promoItem.originalDiscount)
                throw new Exception(activity.getString(R.string.max_discount_fmt, String.valueOf(promoItem.originalDiscount)));
            if (discountAmount < 0.01)
                throw new Exception(activity.getString(R.string.min_discount_fmt, String.valueOf(0.01)));

        } catch (Exception ex) {
            // Either failure shows its message and returns, leaving the action's discountAmount,
            // the text view and the summary unchanged.
            UiUtils.showErrorDialog(activity, ex.getMessage());
            return;
        }

        promoItem.discountAmount = discountAmount;

        // Action 0 uses the "discount" label and any other action "with discount"; the amount is
        // formatted with the shared percent format and appended after the action's notes.
        String discountStr = promoItem.notes + "<font color='blue'><u><strong>" + activity.getString(promoItem.action == 0 ? R.string.discount : R.string.with_discount) +
                " " + ApiClient.percentFormat.format(promoItem.discountAmount) + "</strong></u></font>";
        TextView textView = this.textView;
        textView.setText(ApiClient.fromHtml(discountStr));

        activity.updateSummary();
    }
}
