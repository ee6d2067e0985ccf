/*
 * Holds a result code and its description, convertible to JSON and to a Parcel. Transaction nests
 * it under the "transactionCode" key and as a parcelable field, and CREATOR rebuilds it from a
 * Parcel.
 */
package payment.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionCode extends JsonModel implements Parcelable {

    public String code;
    public String description;

    @Override
    public void populate(final JSONObject json) {
        // Missing keys leave empty strings rather than null.
        code = json.optString("code");
        description = json.optString("description");
    }

    @Override
    public JSONObject toJson() throws JSONException {

        final JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("description", description);
        return json;
    }

    public TransactionCode() {

    }

    /**
     * Reads code and then description, the order in which writeToParcel writes them.
     */
    public TransactionCode(final Parcel source) {
        code = source.readString();
        description = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(code);
        dest.writeString(description);
    }

    /**
     * Found by readParcelable in Transaction when it restores the nested code.
     */
    public static final Creator<TransactionCode> CREATOR = new Creator<TransactionCode>() {

        @Override
        public TransactionCode createFromParcel(final Parcel source) {
            return new TransactionCode(source);
        }

        @Override
        public TransactionCode[] newArray(final int size) {
            return new TransactionCode[size];
        }
    };
}
