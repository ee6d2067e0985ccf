package printservice;

import android.os.Binder;

/**
 * Callback side of the print service: the binder a client hands over to receive results.
 */
public class PrintServiceBinder extends Binder {
}
