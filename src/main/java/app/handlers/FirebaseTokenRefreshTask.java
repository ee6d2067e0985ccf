package app.handlers;

import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public final class FirebaseTokenRefreshTask implements Runnable {

    @Override
    public void run() {
        try {
            FirebaseInstanceId id = FirebaseInstanceId.getInstance();
            // the instance id may not be reset on the main thread
            if (Looper.getMainLooper() == Looper.myLooper())
                throw new IOException("MAIN_THREAD");
            id.deleteInstanceId();
        } catch (Exception e) {
        }
    }
}
