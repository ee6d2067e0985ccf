/*
 * An Invocation is written as the json string, the binder count, then name and strong binder
 * pairs. The Parcel constructor reads these back in that same order. The binders map is how
 * listener objects travel with a call.
 */
package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One JSON-RPC style call or reply passed over the scanner service binder: the JSON text and the
 * binders (listeners) sent along with it, by name.
 */
public final class Invocation implements Parcelable {
    public final String json;
    /**
     * Callers add binders after construction, keyed by name.
     */
    public final HashMap<String, IBinder> binders = new HashMap<String, IBinder>();

    public static final Parcelable.Creator<Invocation> CREATOR = new Parcelable.Creator<Invocation>() {
        @Override
        public Invocation createFromParcel(Parcel source) {
            return new Invocation(source);
        }

        @Override
        public Invocation[] newArray(int size) {
            return new Invocation[size];
        }
    };

    public Invocation(String json) {
        this.json = json;
    }

    public Invocation(Parcel source) {
        json = source.readString();
        int count = source.readInt();
        for (int i = 0; i < count; i++) {
            String name = source.readString();
            // A repeated name on the wire keeps only the last binder.
            binders.put(name, source.readStrongBinder());
        }
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json);
        dest.writeInt(binders.size());
        // HashMap order is unspecified. Each name is written right before its binder, so the
        // reader does not depend on order.
        for (Map.Entry<String, IBinder> entry : binders.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeStrongBinder(entry.getValue());
        }
    }

    @Override
    public final int describeContents() {
        // 0 marks that the parcel holds no file descriptors.
        return 0;
    }
}
