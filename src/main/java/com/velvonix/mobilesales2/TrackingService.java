/*
 * Stores device locations in the local locations table and uploads them in batches, either in a
 * two-minute session woken by an alarm or continuously under a wake lock. onStartCommand restores
 * the base URL and user session, counts unsent rows, registers listeners through
 * startLocationUpdates and starts uploadRunnable. Each fix goes through onLocationChanged, which
 * stores it, wakes the uploader when no upload is in flight and may post a nearest-customer
 * notice. The handler, both counters and the database opened in onCreate are shared; onDestroy
 * tears them down and, for scheduled tracking, sets the next alarm.
 */
package com.velvonix.mobilesales2;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import alarm.AlarmHelper;
import alarm.AlarmPendingIntentHelper;

import app.invoice.CustomerUtil;
import app.invoice.UserSession;

import app.db.ApiClient;
import app.db.UiUtils;

import app.handlers.TrackingResponseHandler;

import app.util.SoundPlayer;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingService extends Service implements LocationListener {

    /**
     * Number of batches handed to ApiClient.sendRequest; while it is nonzero, a new fix does not
     * repost uploadRunnable.
     */
    public int uploadsInFlight = 0;
    /**
     * Rows believed to be waiting for upload: set from count(*) in onStartCommand, raised by one
     * per stored fix, and reset to 0 when a query finds none; at 0 the uploader only waits.
     */
    public int unsentCount = 0;

    /**
     * Created on the thread that constructs the service, so both runnables run there; onDestroy
     * removes everything still queued on it.
     */
    public final Handler handler = new Handler();

    /**
     * Non-null only in always mode, held without a timeout until onDestroy; its presence also
     * makes onDestroy leave the foreground state.
     */
    public PowerManager.WakeLock wakeLock = null;
    /**
     * When true, onDestroy calls scheduleAlarm to book the next wake-up.
     */
    public boolean scheduledTracking;
    public boolean alwaysTracking;

    /**
     * True once a listener is registered for that provider, so startLocationUpdates never
     * registers it twice; both flags are cleared in onDestroy.
     */
    public boolean networkActive;
    public boolean gpsActive;
    public LocationManager locationManager;

    public int lastLocationId = 0;

    public boolean foregroundShown;

    public NotificationManager notificationManager;
    /**
     * Customer code last broadcast; it starts as null, so the first fix with the NearestCustomers
     * right always broadcasts, even an empty code.
     */
    public String lastNearestCode;

    /**
     * Cancels or books the alarm that restarts this service with action "scheduled". A time is
     * computed only for users who have feature 2 and TrackLocation but not TrackLocationAlways; in
     * every other case no alarm is set.
     */
    @SuppressLint("NewApi")
    public static void scheduleAlarm(Context context, boolean cancel) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent ii = new Intent(context, TrackingService.class).putExtra("action", "scheduled");

        PendingIntent pi;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            pi = AlarmPendingIntentHelper.createPendingIntent(context, ii, UiUtils.withImmutableFlag(0));
        }
        else {
            pi = PendingIntent.getService(context, 2, ii, UiUtils.withImmutableFlag(0));
        }

        // Cancelling returns before any time is computed, so it works whatever the user's rights.
        if (cancel) {
            am.cancel(pi);

            return;
        }

        // Stays 0 when no start time is found, which later skips setting the alarm.
        long startMillis = 0L;

        UserSession session = UserSession.getInstance(context);

        if (session.hasFeature(2) && session.hasRight("TrackLocation") && !session.hasRight("TrackLocationAlways")) {
            Calendar calendar = Calendar.getInstance();

            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // Seconds since local midnight, for example 17:55:00 gives 64500.
            int unixSeconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600
                    + calendar.get(Calendar.MINUTE) * 60
                    + calendar.get(Calendar.SECOND);

            // Defaults are 600 s between wake-ups and a window from 28800 (08:00) to 64800
            // (18:00).
            int interval = session.settings.getInt(600, "tracking.interval");
            int startSeconds = session.settings.getInt(8 * 3600, "tracking.start");
            int endSeconds = session.settings.getInt(18 * 3600, "tracking.end");

            // On a tracking day, the next run is interval seconds away as long as it lands before
            // the end. At 64500 with interval 600, 65100 is not below 64800, so the search moves
            // on to the following days.
            if (session.isTrackingDay(dayOfWeek) && unixSeconds + interval < endSeconds) {
                startMillis = System.currentTimeMillis() + interval * 1000L;
            }
            else {
                // About local midnight today; each loop step below adds one day to it.
                long baseMillis = System.currentTimeMillis() - unixSeconds * 1000L;

                // Look for the next tracking day within a week.
                for (int i = 7; i > 0; --i) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    baseMillis += 86400000L;
                    dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

                    if (session.isTrackingDay(dayOfWeek)) {
                        // The found day's midnight plus the start offset, for example 08:00 on the
                        // next tracking day with the defaults.
                        startMillis = baseMillis + startSeconds * 1000L;

                        break;
                    }
                }
            }
        }

        if (startMillis != 0L) {
            new Date(startMillis).toString();

            // Exact alarms are used on Android 12+ only when the system allows them; otherwise
            // AlarmHelper.setAlarm on Android 6+, or a plain RTC_WAKEUP alarm.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && am.canScheduleExactAlarms()) {
                AlarmHelper.setExact(am, startMillis, pi);
            }
            else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                AlarmHelper.setAlarm(am, startMillis, pi);
            }
            else {
                am.set(AlarmManager.RTC_WAKEUP, startMillis, pi);
            }
        }
    }

    /**
     * Uploads up to 50 of the oldest stored fixes for the current user in one putLocations
     * request. While nothing is pending, no session exists or there is no network, it checks again
     * every 15 s.
     */
    public final Runnable uploadRunnable = new Runnable() {
        @Override
        public final void run() {
            int uploads_in_flight = uploadsInFlight;
            int unsent_count = unsentCount;

            if (unsent_count == 0 || UserSession.getInstance(TrackingService.this) == null || !ApiClient.isNetworkAvailable(TrackingService.this)) {
                // Postpone upload.
                handler.postDelayed(this, 15 * 1000);

                return;
            }

            try {
                JSONObject json = new JSONObject()
                        .put("action", "putLocations");

                JSONArray records = new JSONArray();

                String[] params = new String[] { UserSession.getInstance(TrackingService.this).userCode };
                // The 50-row limit bounds one request; any rows left over are sent by later runs.
                Cursor cursor = ApiClient.database.rawQuery("select * from locations where user_code=? order by date limit 50", params);

                int uncount = 0;

                while (cursor.moveToNext()) {
                    JSONObject record = new JSONObject();
                    record.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
                    record.put("date", cursor.getInt(cursor.getColumnIndex("date")));
                    record.put("lat", cursor.getDouble(cursor.getColumnIndex("lat")));
                    record.put("lon", cursor.getDouble(cursor.getColumnIndex("lon")));
                    record.put("acc", cursor.getDouble(cursor.getColumnIndex("acc")));
                    record.put("alt", cursor.getDouble(cursor.getColumnIndex("alt")));
                    record.put("speed", cursor.getDouble(cursor.getColumnIndex("speed")));
                    record.put("bearing", cursor.getDouble(cursor.getColumnIndex("bearing")));
                    record.put("provider", cursor.getString(cursor.getColumnIndex("provider")));

                    records.put(record);
                    ++uncount;
                }

                cursor.close();

                json.put("records", records);

                // After a send, the runnable does not repost itself, and onLocationChanged reposts
                // it only while uploadsInFlight is 0.
                if (uncount > 0) {
                    uploadsInFlight++;
                    uploadThread = ApiClient.sendRequest(json, 0, handler, new TrackingResponseHandler(TrackingService.this));
                }
                else {
                    // The counter said rows were pending but the query found none, so it is
                    // corrected to 0 before polling again.
                    unsentCount = 0;
                    handler.postDelayed(this, 15 * 1000);
                }
            }
            catch (JSONException e) {}
        }
    };

    /**
     * Thread returned by sendRequest; onDestroy waits up to 4.5 s for it before closing the
     * database.
     */
    public Thread uploadThread = null;

    /**
     * Ends the service, removing the foreground notification first when one was shown.
     */
    public final Runnable stopRunnable = new Runnable() {
        @Override
        public final void run() {
            if (foregroundShown) {
                stopForeground(true);
            }

            stopSelf();
        }
    };

    @SuppressLint("WakelockTimeout")
    @SuppressWarnings("deprecation")
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Drops any pending alarm first; a new one is booked only in onDestroy, when
        // scheduledTracking is set.
        scheduleAlarm(this, true);

        SharedPreferences preferences = getSharedPreferences("Settings", MODE_PRIVATE);

        ApiClient.baseUrl = preferences.getString("context.url", null);

        if (ApiClient.isEmpty(ApiClient.baseUrl)) {
            ApiClient.baseUrl = "https://v2.sales-service.example";
        }

        // A null fallbackRequest means this process has not set up its session yet, which happens
        // on the first start or after the process was recreated.
        if (ApiClient.fallbackRequest == null) {
            ApiClient.fallbackRequest = UserSession.buildLoginRequest(this);

            if (ApiClient.fallbackRequest != null) {
                // The session is rebuilt from the saved settings and installed as the shared
                // instance, replacing any older one.
                UserSession session = new UserSession(this, preferences);

                if (UserSession.instance != null) {
                    UserSession.instance = null;
                }

                UserSession.instance = session;

                if (!UserSession.getInstance(this).hasRight("TrackLocationAlways")) {
                    scheduledTracking = true;
                }

                String[] params = new String[] { UserSession.getInstance(this).userCode };
                // The unsent counter starts from what is already stored for this user, so fixes
                // left from earlier runs get uploaded too.
                Cursor cursor = ApiClient.database.rawQuery("select count(*) from locations where user_code=?", params);

                int count = 0;

                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }

                cursor.close();

                unsentCount = count;

                // If no provider could be registered, stopRunnable is queued to end the service;
                // otherwise the uploader is restarted, and removing it first keeps only one copy
                // queued.
                if (!startLocationUpdates()) {
                    handler.postAtTime(stopRunnable, 1000);
                }
                else {
                    handler.removeCallbacks(uploadRunnable);
                    handler.post(uploadRunnable);
                }
            }
        }
        else if (UserSession.instance != null) {
            String[] params = new String[] { UserSession.getInstance(this).userCode };
            Cursor cursor = ApiClient.database.rawQuery("select count(*) from locations where user_code=?", params);

            int count = 0;

            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }

            cursor.close();

            unsentCount = count;

            if (!startLocationUpdates()) {
                handler.postAtTime(stopRunnable, 1000);
            }
            else {
                handler.removeCallbacks(uploadRunnable);
                handler.post(uploadRunnable);
            }
        }

        Notification notification = null;

        String action;

        // A null intent comes from the system restarting the sticky service; the mode is then
        // chosen from the user's TrackLocationAlways right.
        if (intent != null) {
            action = intent.getStringExtra("action");
        }
        else {
            action = UserSession.getInstance(this).hasRight("TrackLocationAlways") ? "always" : "scheduled";
        }

        if ("scheduled".equals(action)) {
            scheduledTracking = true;

            // A scheduled session always ends two minutes after this start.
            handler.postDelayed(stopRunnable, 2 * 60 * 1000);

            // The foreground notification is built only once, on Android 8+; later scheduled
            // starts reuse it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !foregroundShown) {
                foregroundShown = true;

                String name = getString(R.string.location);

                notification = UiUtils.buildNotification(this, null, R.drawable.baseline_location_on_white_48,
                        getString(R.string.location), getString(R.string.location_description),
                        UiUtils.getOrCreateNotificationChannel(this, "Location", name), 0);
            }
        }
        else if ("always".equals(action)) {
            alwaysTracking = true;

            // The wake lock and notification are set up only on the first always start; later
            // always starts change nothing here.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TrackerService:wakeLock");
                wakeLock.acquire();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // On Android 8+, an existing foreground notification makes this return at
                    // once, since nothing is left to set up.
                    if (foregroundShown) {
                        return START_STICKY;
                    }

                    foregroundShown = true;

                    Intent mainIntent = new Intent(this, MainActivity.class).putExtra("tracking_description",
                            getString(R.string.tracking_description_always));

                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            this, 0, mainIntent, UiUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

                    String name = getString(R.string.location);

                    notification = UiUtils.buildNotification(this, pendingIntent,
                            R.drawable.baseline_location_on_white_48, getString(R.string.tracking),
                            getString(R.string.tracking_description_always),
                            UiUtils.getOrCreateNotificationChannel(this, "Location", name), 0);

                    // Ongoing and no-clear, so the user cannot swipe the notification away while
                    // tracking runs.
                    notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                }
                else {
                    Intent mainIntent = new Intent(this, MainActivity.class);

                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            this, 0, mainIntent, UiUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

                    String name = getString(R.string.location);

                    notification = UiUtils.buildNotification(this, pendingIntent,
                            R.drawable.baseline_location_on_white_48, getString(R.string.tracking),
                            getString(R.string.tracking_description),
                            UiUtils.getOrCreateNotificationChannel(this, "Location", name), 0);

                    notification.flags |= Notification.FLAG_NO_CLEAR;
                }
            }
        }

        if (notification != null) {
            // Id 100 is for the service's own notification; nearest-customer notices use 101.
            startForeground(100, notification);
        }

        return START_STICKY;
    }

    @SuppressLint("NewApi")
    @Override
    public final void onCreate() {
        super.onCreate();

        // Every later step reads and writes ApiClient.database, which onDestroy closes.
        ApiClient.openDatabase(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    /**
     * Registers GPS (every 5 s or 15 m) and network (every 15 s or 30 m) listeners that are not
     * already active. It returns true if either provider is active, counting ones registered on an
     * earlier call.
     */
    public final boolean startLocationUpdates() {
        boolean networkActive = this.networkActive;
        boolean actuallyActive = this.gpsActive;

        // Each provider has its own try, so a failure with GPS still lets the network provider be
        // tried.
        try {
            if (!this.gpsActive) {
                if (ApiClient.hasGps(this)) {
                    this.gpsActive = true;
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 15.0F, this);

                    actuallyActive = true;
                }
            }
        }
        catch (Exception e) {
        }

        try {
            if (!this.networkActive) {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    this.networkActive = true;
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000L, 30.0F, this);

                    networkActive = true;
                }
            }
        }
        catch (Exception e) {
        }

        return networkActive || actuallyActive;
    }

    /**
     * Stores each accepted fix and wakes the uploader. With the NearestCustomers right, it also
     * updates the nearest-customer notification and broadcasts changes of the nearest code. All
     * exceptions are swallowed, so one bad fix does not stop later ones.
     */
    @Override
    public final void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }

        try {
            String provider = location.getProvider();

            if (ApiClient.isEmpty(provider)) {
                provider = "?";
            }
            else {
                // Only the first letter of the provider name is stored, for example "g" for "gps"
                // and "n" for "network".
                provider = provider.substring(0, 1);
            }

            // Fixes whose reported accuracy radius is at or above the setting (default 125 m) are
            // dropped; fixes without an accuracy value are kept.
            if (location.hasAccuracy() && location.getAccuracy() >= UserSession.getInstance(this).settings.getDouble("tracking.location_accuracy", 125.0)) {
                if (location.hasAccuracy()) {
                    return;
                }
            }

            long currentTimeMillis = new Date().getTime();

            if (ApiClient.fallbackRequest == null) {
                ApiClient.fallbackRequest = UserSession.buildLoginRequest(this);
            }

            UserSession session = UserSession.getInstance(this);

            // Fixes older than a day are stored with the current time.
            ContentValues values = new ContentValues();
            // Stored in whole seconds. A fix stamped two days ago gets the current time instead,
            // while one from an hour ago keeps its own time.
            values.put("date", (int) ((location.getTime() < currentTimeMillis - 86400000L
                            ? currentTimeMillis : location.getTime()) / 1000L));
            values.put("lat", location.getLatitude());
            values.put("lon", location.getLongitude());
            values.put("alt", location.getAltitude());
            values.put("acc", location.getAccuracy());
            values.put("speed", location.getSpeed());
            values.put("bearing", location.getBearing());
            values.put("provider", provider);
            values.put("user_code", session.userCode);

            lastLocationId = (int) ApiClient.database.insertOrThrow("locations", null, values);

            unsentCount++;

            // While a batch is in flight, the new row waits for a later run instead of starting a
            // second upload.
            if (uploadsInFlight == 0) {
                handler.removeCallbacks(uploadRunnable);
                handler.post(uploadRunnable);
            }

            session.latitude = location.getLatitude();
            session.longitude = location.getLongitude();

            if (UserSession.getInstance(this).hasRight("NearestCustomers")) {
                List<CustomerUtil> customers = CustomerUtil.findNearbyCustomers(this, location.getLatitude(), location.getLongitude());

                String customerCode = "";
                String contentText;
                Notification notification;

                if (customers != null && customers.size() > 0) {
                    // The first entry in the returned list is taken as the nearest customer.
                    customerCode = customers.get(0).customerCode;

                    PendingIntent pi;

                    // The "route.supported" setting (default true) chooses which screen opens from
                    // the notice; MainActivity is the fallback when no PendingIntent is returned.
                    Class<?> cls = session.settings.getBoolean("route.supported", true) ? RouteActivity.class : CustomersActivity.class;

                    Intent intent = new Intent(this, cls);
                    intent.putExtra("nearest_customers", true);

                    pi = PendingIntent.getActivity(this, 0, intent, UiUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

                    if (pi == null) {
                        pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                                UiUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
                    }

                    contentText = getString(R.string.location_near_customer_fmt, customers.get(0).referenceCode);

                    notification = UiUtils.buildNotification(this, pi, R.drawable.baseline_near_me_white_48,
                            getString(R.string.tracking), contentText,
                            UiUtils.getOrCreateNotificationChannel(this, "Location", getString(R.string.location)), 0);

                    notification.flags |= Notification.FLAG_NO_CLEAR;

                    notificationManager.notify(101, notification);
                }
                else {
                    // With no customer nearby the notice is removed, and customerCode stays empty
                    // for the broadcast check below.
                    notificationManager.cancel(101);
                }

                // Broadcasting only on change avoids repeats; a change to an empty code is also
                // sent, so receivers learn that no customer is near.
                if (!customerCode.equals(lastNearestCode)) {
                    lastNearestCode = customerCode;

                    Intent intent2 = new Intent("com.velvonix.mobilesales2.BACKGROUND_LOCATION")
                            .putExtra("action", "closestCustomers")
                            .putExtra("code", customerCode);

                    sendBroadcast(intent2);

                    // Sound and vibration are used only when a customer is near, and each is on
                    // unless disabled in the settings.
                    if (!ApiClient.isEmpty(customerCode)) {
                        SharedPreferences preferences = getSharedPreferences("Settings", MODE_PRIVATE);

                        if (preferences.getBoolean("general.sounds", true)) {
                            SoundPlayer.play(this, R.raw.message, 5000);
                        }

                        if (preferences.getBoolean("general.vibration", true)) {
                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                            if (vibrator != null) {
                                // No delay, 100 ms on, 250 ms off, 100 ms on; -1 means the pattern
                                // plays once.
                                vibrator.vibrate(new long[] { 0, 100, 250, 100 }, -1);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {}
    }

    @Override
    public final void onProviderDisabled(String provider) {}

    /**
     * Registers only the providers not yet active, so a provider turned on later starts delivering
     * fixes.
     */
    @Override
    public final void onProviderEnabled(String provider) {
        startLocationUpdates();
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public final IBinder onBind(Intent intent) {
        // Used only as a started service; binding is not supported.
        return null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onDestroy() {
        ApiClient.flushTraffic(this, true);

        if (uploadThread != null) {
            try {
                // Gives a running upload up to 4.5 s to finish before the database it uses is
                // closed below.
                uploadThread.join(4500L);
            }
            catch (Exception e) {
            }

            uploadThread = null;
        }

        if (scheduledTracking) {
            scheduleAlarm(this, false);
        }

        // Removes both runnables, including a pending stopRunnable or a delayed uploader run.
        handler.removeCallbacksAndMessages(null);

        locationManager.removeUpdates(this);

        // Cleared so the next startLocationUpdates registers both providers again.
        gpsActive = false;
        networkActive = false;

        if (wakeLock != null) {
            stopForeground(true);

            wakeLock.release();
            wakeLock = null;
        }

        // Closed last, after the listeners and runnables that write to it are gone.
        ApiClient.closeDatabase();

        super.onDestroy();
    }
}
