/*
 * Carries the outcome of a card payment (authorization, lot, reference, total, card BIN and brand,
 * a result code and a status) and converts it to JSON and to a Parcel. Reading from either form
 * normalizes status so that only 1 to 3 survive and anything else becomes 4. Writing passes status
 * through CommonHelpers.paymentStatusCode. The nested TransactionCode is optional on both paths.
 * Subclasses call these four methods first, so the field order here fixes the layout they append
 * to.
 */
package payment.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.CommonHelpers;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import payment.exception.PaymentException;

public class Transaction extends JsonModel implements Parcelable {

    public String authorization;
    public String lot;
    public String reference;
    public BigDecimal totalAmount;
    public String bin;
    public String cardBrand;
    public TransactionCode transactionCode;
    public int status;

    @Override
    public void populate(final JSONObject json) {
        authorization = json.optString("authorization");
        lot = json.optString("lot");
        reference = json.optString("reference");
        // A non-decimal string throws NumberFormatException, which the String constructor turns
        // into PaymentException.
        totalAmount = new BigDecimal(json.optString("totalAmount", "0"));

        // Codes 1 to 3 are kept, anything else becomes 4
        final int statusCode = json.optInt("status");
        // For example, a missing status reads as 0 through optInt and becomes 4.
        status = statusCode == 1 ? 1
            : (statusCode == 2 ? 2
            : (statusCode == 3 ? 3 : 4));

        try {
            transactionCode = new TransactionCode();
            // getString throws when the key is missing, so an absent or unparsable transactionCode
            // leaves the field null.
            transactionCode.populate(new JSONObject(json.getString("transactionCode")));
        } catch (final Exception e) {
            transactionCode = null;
        }

        bin = json.optString("bin");
        cardBrand = json.optString("cardBrand");
    }

    @Override
    public JSONObject toJson() throws JSONException {

        final JSONObject json = new JSONObject();
        json.put("authorization", authorization);
        json.put("lot", lot);
        json.put("reference", reference);
        json.put("totalAmount", totalAmount);
        // Status 0, the value a new Transaction starts with, is written as -1; other values are
        // written as CommonHelpers.paymentStatusCode(status).
        json.put("status", status != 0 ? CommonHelpers.paymentStatusCode(status) : -1);

        if (transactionCode != null) {
            json.put("transactionCode", transactionCode.toJson());
        }

        json.put("bin", bin);
        json.put("cardBrand", cardBrand);
        return json;
    }

    /**
     * Must read the same fields in the same order that writeToParcel writes them; subclasses call
     * this first and then read their own fields.
     */
    public void readFromParcel(final Parcel source) {
        authorization = source.readString();
        lot = source.readString();
        reference = source.readString();
        // The writer substitutes "0" for a null total, so a parcel from writeToParcel never holds
        // null here.
        totalAmount = new BigDecimal(source.readString());

        final int statusCode = source.readInt();
        // Status 0 is written as -1 and comes back here as 4.
        status = statusCode == 1 ? 1
            : (statusCode == 2 ? 2
            : (statusCode == 3 ? 3 : 4));

        transactionCode = source.readParcelable(TransactionCode.class.getClassLoader());
        bin = source.readString();
        cardBrand = source.readString();
    }

    /**
     * Starts with a zero total; the strings and transactionCode start null.
     */
    public Transaction() {
        totalAmount = new BigDecimal(0);
    }

    public Transaction(final String data) throws PaymentException {
        super(data);
    }

    /**
     * readFromParcel can be overridden, so for a DetailedTransaction this call also reads the
     * subclass fields.
     */
    public Transaction(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authorization);
        dest.writeString(lot);
        dest.writeString(reference);
        dest.writeString(totalAmount != null ? totalAmount.toPlainString() : "0");
        dest.writeInt(status != 0 ? CommonHelpers.paymentStatusCode(status) : -1);
        dest.writeParcelable(transactionCode, flags);
        dest.writeString(bin);
        dest.writeString(cardBrand);
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {

        @Override
        public Transaction createFromParcel(Parcel source) {
            return new Transaction(source);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
