/*
 * Turns the outcome of a Firebase instance id task into a broadcast: action "error" with the
 * exception message on failure, or action "token" with the token on success, both under the "data"
 * extra of the same intent action.
 */
package app.handlers;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.iid.InstanceIdResult;

public final class RegistrationTokenCompleteListener implements OnCompleteListener<InstanceIdResult> {

    public final Context context;

    public RegistrationTokenCompleteListener(Context context) {
        this.context = context;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        Context context = this.context;

        String data;
        Intent intent;
        if (!task.isSuccessful()) {
            intent = new Intent("com.velvonix.mobilesales2.REGISTRATION_ID_EVENT").putExtra("action", "error");
            data = task.getException().getMessage();
        } else {
            intent = new Intent("com.velvonix.mobilesales2.REGISTRATION_ID_EVENT").putExtra("action", "token");
            data = task.getResult().getToken();
        }

        // Both branches share this one send, so each completed task produces exactly one
        // broadcast.
        context.sendBroadcast(intent.putExtra("data", data));
    }
}
