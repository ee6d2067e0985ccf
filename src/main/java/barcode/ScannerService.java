package barcode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;

/**
 * Binds to the scanner service of the device and hands a BarcodeReader over it to the listener.
 */
public final class ScannerService {
    /**
     * Told when the service connects (with a reader over it) and when it goes away.
     */
    public interface ServiceListener {
        default void onConnected(BarcodeReader reader) {
        }

        default void onDisconnected() {
        }
    }

    public static final String ACTION_SCANNER_SERVICE = "barcode.action.SCANNER_SERVICE";

    public final Context context;
    public ServiceConnection connection;

    public ScannerService(Context context) {
        this.context = context;
    }

    public static ScannerService bind(Context context, final ServiceListener listener) {
        ScannerService service = new ScannerService(context);
        service.connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ipc.IInvocationHandler handler = ipc.IInvocationHandler.Stub.asInterface(binder);
                // Without a binder there is no scanner on this device.
                if (handler != null)
                    listener.onConnected(new BarcodeReader(handler));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                listener.onDisconnected();
            }
        };
        Intent intent = new Intent(ACTION_SCANNER_SERVICE);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null && !services.isEmpty())
            intent.setPackage(services.get(0).serviceInfo.packageName);
        context.bindService(intent, service.connection, Context.BIND_AUTO_CREATE);
        return service;
    }
}
