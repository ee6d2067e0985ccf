/*
 * Describes an installment plan by name, month count and grace months, and converts it to JSON and
 * to a Parcel. DetailedTransaction nests it in both forms, and CREATOR rebuilds it from a Parcel.
 */
package payment.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Installment extends JsonModel implements Parcelable {

    public String name;
    public int months;
    public int monthsGrace;

    @Override
    public void populate(final JSONObject json) {
        name = json.optString("name");
        // Missing keys give 0 for both counts and an empty string for name.
        months = json.optInt("months");
        monthsGrace = json.optInt("monthsGrace");
    }

    @Override
    public JSONObject toJson() throws JSONException {

        final JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("months", months);
        json.put("monthsGrace", monthsGrace);
        return json;
    }

    public Installment() {
    }

    /**
     * Reads name, months and monthsGrace in the exact order writeToParcel writes them. Changing
     * one side alone shifts every later field.
     */
    public Installment(final Parcel source) {
        name = source.readString();
        months = source.readInt();
        monthsGrace = source.readInt();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(months);
        dest.writeInt(monthsGrace);
    }

    public static final Creator<Installment> CREATOR = new Creator<Installment>() {

        @Override
        public Installment createFromParcel(final Parcel source) {
            return new Installment(source);
        }

        @Override
        public Installment[] newArray(final int size) {
            return new Installment[size];
        }
    };
}
