/*
 * Carries the decoded text and identifier of one barcode read as an event whose source is the
 * reader. The constructor also accepts an optional bounds string and splits it into points.
 */
package barcode;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.EventObject;

public final class BarcodeEvent extends EventObject {
    private static final long serialVersionUID = 1;
    public final String data;
    public final String honeywellId;

    public BarcodeEvent(BarcodeReader source, String data, String honeywellId, String boundsString) {
        super(source);
        this.data = data;
        this.honeywellId = honeywellId;
        if (boundsString != null) {
            String[] pointStrings = boundsString.split(";");
            // Only a bounds string with exactly four semicolon-separated corners is parsed, for
            // example "0,0;10,0;10,5;0,5". Anything else is passed over.
            if (pointStrings.length == 4) {
                ArrayList points = new ArrayList();
                for (String pointString : pointStrings) {
                    String[] coordinates = pointString.split(",");
                    // A corner needs exactly two comma-separated integers. A pair that is not
                    // numeric is skipped and does not stop the event from being built.
                    if (coordinates.length == 2) {
                        try {
                            int x = Integer.parseInt(coordinates[0]);
                            int y = Integer.parseInt(coordinates[1]);
                            points.add(new Point(x, y));
                        } catch (NumberFormatException unused) {
                            Object[] objArr = {coordinates[0], coordinates[1]};
                        }
                    }
                }
                points.size();
            }
        }
    }
}
