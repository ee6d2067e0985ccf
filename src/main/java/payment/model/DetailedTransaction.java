/*
 * Extends Transaction with a payment type, an optional installment plan, a reference number and a
 * card number. Each conversion runs the base version first and then handles these fields, so the
 * JSON and Parcel layouts append to Transaction's.
 */
package payment.model;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import payment.exception.PaymentException;
import payment.type.PaymentType;

public final class DetailedTransaction extends Transaction {

    public PaymentType type;
    public Installment deferred;
    public String referenceNumber;
    public String cardNumber;

    @Override
    public void populate(JSONObject json) {
        super.populate(json);
        final int typeCode = json.optInt("type");
        // Code 1 maps to DEFERRED and 2 to STANDAR; anything else maps to UNKNOWN, including a
        // missing key, which optInt reads as 0.
        type = typeCode == 1 ? PaymentType.DEFERRED
                : typeCode == 2 ? PaymentType.STANDAR
                : PaymentType.UNKNOWN;

        if (json.has("deferred")) {
            try {
                deferred = new Installment();
                // The value is read as a string and parsed as its own JSON object. Any failure
                // leaves deferred null instead of failing the whole populate.
                deferred.populate(new JSONObject(json.getString("deferred")));
            } catch (final Exception e) {
                deferred = null;
            }

        }
        referenceNumber = json.optString("referenceNumber");
        cardNumber = json.optString("cardNumber");
    }

    @Override
    public JSONObject toJson() throws JSONException {

        final JSONObject json = super.toJson();
        // A null type is written as -1, which populate and readFromParcel both map back to
        // UNKNOWN.
        json.put("type", type != null ? type.code : -1);
        // The key is omitted when deferred is null, so populate's has check leaves deferred null
        // on the way back.
        if (deferred != null) {
            json.put("deferred", deferred.toJson());
        }
        json.put("referenceNumber", referenceNumber);
        json.put("cardNumber", cardNumber);
        return json;
    }

    @Override
    public void readFromParcel(final Parcel source) {
        // Must read exactly what writeToParcel writes, in order: base fields, type code, deferred,
        // referenceNumber, cardNumber.
        super.readFromParcel(source);
        final int typeCode = source.readInt();
        type = typeCode == 1 ? PaymentType.DEFERRED
                : typeCode == 2 ? PaymentType.STANDAR
                : PaymentType.UNKNOWN;
        deferred = source.readParcelable(Installment.class.getClassLoader());
        referenceNumber = source.readString();
        cardNumber = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(type != null ? type.code : -1);
        dest.writeParcelable(deferred, flags);
        dest.writeString(referenceNumber);
        dest.writeString(cardNumber);
    }

    /**
     * super(source) calls readFromParcel, which dispatches to this class's override, so the
     * subclass fields are read during the base constructor. A field initializer here would run
     * afterwards and overwrite them.
     */
    public DetailedTransaction(Parcel source) {
        super(source);
    }

    /**
     * The base constructor decrypts the data and calls populate, which dispatches to the override
     * above.
     */
    public DetailedTransaction(String data) throws PaymentException {
        super(data);
    }

    public static final Creator<DetailedTransaction> CREATOR = new Creator<DetailedTransaction>() {

        @Override
        public DetailedTransaction createFromParcel(final Parcel source) {
            return new DetailedTransaction(source);
        }

        @Override
        public DetailedTransaction[] newArray(final int size) {
            return new DetailedTransaction[size];
        }
    };
}
