/*
 * When a broadcast arrives and "rememberMe" is set in the "Settings" preferences, a new
 * UserSession is built from them and installed as the singleton. With the TrackLocationAlways
 * right, TrackingService then starts in "always" mode; without it, only the service's alarm is
 * scheduled.
 */
package com.velvonix.mobilesales2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import alarm.AlarmPendingIntentHelper;

import app.invoice.UserSession;

public class BootBroadcastReceiver extends BroadcastReceiver
{
    @SuppressLint("NewApi")
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        SharedPreferences preferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        
        // Without a remembered login nothing happens, so no session is created and tracking is not
        // started.
        if (preferences.getBoolean("rememberMe", false))
        {
            UserSession session = new UserSession(context, preferences);
            
            if (UserSession.instance != null)
            {
                UserSession.instance = null;
            }
            
            // Replacing the singleton makes the getInstance call below use the session just built
            // from the stored preferences.
            UserSession.instance = session;
            
            if (UserSession.getInstance(context).hasRight("TrackLocationAlways"))
            {
                // On API 26 and later a background service cannot simply be started, so a
                // foreground start goes through AlarmPendingIntentHelper.
                if (android.os.Build.VERSION.SDK_INT >= 26)
                {
                    AlarmPendingIntentHelper.startForegroundService(context, new Intent(context, TrackingService.class)
                            .putExtra("action", "always"));
                }
                else
                {
                    context.startService(new Intent(context, TrackingService.class)
                            .putExtra("action", "always"));
                }
            }
            else
            {
                TrackingService.scheduleAlarm(context, false);
            }
        }
    }
}
