package barcode;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.EventObject;

/**
 * Carries the data and honeywellId of one scan, with the reader as source.
 */
public final class BarcodeEvent extends EventObject {
    private static final long serialVersionUID = 1;
    public final String data;
    public final String honeywellId;

    /**
     * boundsString may be null. A coordinate pair that is not two integers is skipped, so
     * malformed bounds never make construction fail.
     */
    public BarcodeEvent(BarcodeReader source, String data, String honeywellId, String boundsString) {
        super(source);
        this.data = data;
        this.honeywellId = honeywellId;
        if (boundsString != null) {
            String[] split = boundsString.split(";");
            if (split.length == 4) {
                ArrayList arrayList = new ArrayList();
                for (String str : split) {
                    String[] split2 = str.split(",");
                    if (split2.length == 2) {
                        try {
                            int parseInt = Integer.parseInt(split2[0]);
                            int parseInt2 = Integer.parseInt(split2[1]);
                            arrayList.add(new Point(parseInt, parseInt2));
                        } catch (NumberFormatException unused) {
                            Object[] objArr = {split2[0], split2[1]};
                        }
                    }
                }
                arrayList.size();
            }
        }
    }
}
