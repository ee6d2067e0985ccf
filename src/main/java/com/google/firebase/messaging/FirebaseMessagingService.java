/*
 * Receives push message intents, drops repeats, and either posts a system notification itself or
 * passes the message to onMessageReceived. d() branches on the intent action: RECEIVE messages are
 * acknowledged through MessageDispatcher, checked against a shared list of recent ids, then routed
 * by message_type, while NOTIFICATION_DISMISS and NEW_TOKEN are handled inline. showNotification
 * builds and posts the notification. When analytics is enabled it wraps the tap and dismiss
 * actions in broadcasts that come back as NOTIFICATION_OPEN, handled by c(), and
 * NOTIFICATION_DISMISS. NotificationHelper is a lazily created shared instance whose request-code
 * counter and cached reflective methods persist across messages.
 */
package com.google.firebase.messaging;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.PlatformVersion;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.google.firebase.iid.zzb;
import com.velvonix.mobilesales2.R;

import app.AppContainer;

import androidx.core.content.ContextCompat;

import dispatch.MessageDispatcher;
import dispatch.MessageTask;
import dispatch.PendingIntentQueue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import analytics.AnalyticsBridge;

import push.NotificationHelper;
import push.SendErrorException;

import events.NotificationEvents;

/**
 * Subclasses override onNewToken and onMessageReceived; b, c and d are final, so their routing
 * cannot be changed by a subclass.
 */
public class FirebaseMessagingService extends zzb {

    // Ids of the last received messages, used to drop duplicates.
    public static final ArrayDeque recentlyReceivedMessageIds = new ArrayDeque<>(10);

    /**
     * Empty by default; d() calls it with the token extra of a NEW_TOKEN intent.
     */
    public void onNewToken(String token) {}

    /**
     * Empty by default; d() calls it for gcm messages that were not shown as a notification here,
     * including those arriving while the app is in the foreground.
     */
    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public final Intent b(Intent intent) {
        // b ignores its argument and returns whatever intent sits at the head of the shared
        // PendingIntentQueue, taking it off that queue.
        PendingIntentQueue pendingIntentQueue = PendingIntentQueue.getInstance();
        return (Intent)pendingIntentQueue.queue.poll();
    }

    @Override
    public final boolean c(Intent intent) {
        // Only NOTIFICATION_OPEN is consumed here, with a true result; any other action returns
        // false.
        if ("com.google.firebase.messaging.NOTIFICATION_OPEN".equals(intent.getAction())) {
            // The pending_intent extra is the content intent that showNotification stored in the
            // open broadcast, so sending it performs the user's original tap target.
            PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("pending_intent");

            if (pendingIntent != null) {
                try {
                    // A cancelled PendingIntent is ignored so the analytics logging below still
                    // runs.
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException cancelException4) {}
            }
            // Analytics only runs when g() finds google.c.a.e set to "1" in the extras.
            if (g(intent.getExtras())) {
                String cId = intent.getStringExtra("google.c.a.tc");
                // Campaign attribution is only attempted when google.c.a.tc is "1"; the open event
                // "_no" is logged either way.
                if ("1".equals(cId)) {
                    AppContainer appContainer = AppContainer.getInstance();
                    // ensureInitialized is called before reading components so the lookup sees a
                    // populated container; a missing AnalyticsBridge just skips attribution.
                    appContainer.ensureInitialized();
                    AnalyticsBridge analyticsBridge = (AnalyticsBridge)appContainer.components.get(AnalyticsBridge.class);
                    Log.isLoggable("FirebaseMessaging", 3);
                    if (analyticsBridge != null) {
                        String cId1 = intent.getStringExtra("google.c.a.c_id");
                        analyticsBridge.startSession();
                        Bundle bundle = new Bundle();
                        bundle.putString("source", "Firebase");
                        bundle.putString("medium", "notification");
                        // The campaign value is the google.c.a.c_id extra and is null if the
                        // message carried none.
                        bundle.putString("campaign", cId1);
                        analyticsBridge.endSession();
                    }
                } else {
                    Log.isLoggable("FirebaseMessaging", 3);
                }
                NotificationEvents.log(intent, "_no");
            }
            return true;
        }
        return false;
    }

    @Override
    public final void d(Intent intent) {
        Task task;
        // d dispatches on the action; an unrecognised action reaches the last branch and nothing
        // further is done with it.
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            String messageId = intent.getStringExtra("google.message_id");
            // A message without an id has nothing to acknowledge, so an already completed task
            // stands in and the await below returns at once.
            if (TextUtils.isEmpty(messageId)) {
                task = Tasks.forResult(null);
            } else {
                // The acknowledgement carries only the message id and is enqueued before the
                // duplicate check, so repeated deliveries are acknowledged too.
                Bundle extras = new Bundle();
                extras.putString("google.message_id", messageId);
                MessageDispatcher messageDispatcher =
                        MessageDispatcher.getInstance(this);
                task = messageDispatcher.enqueue(new MessageTask(messageDispatcher.getSenderId(), extras, 0));
            }
            boolean isDuplicate = false;
            // Duplicate detection compares against the last 10 distinct ids. Example: with m1 to
            // m10 stored, m11 evicts m1, after which a redelivered m1 counts as new while a
            // redelivered m5 is still dropped.
            if (!TextUtils.isEmpty(messageId)) {
                if (recentlyReceivedMessageIds.contains(messageId)) {
                    isDuplicate = true;
                    if (Log.isLoggable("FirebaseMessaging", 3)) {
                        if (String.valueOf(messageId).length() != 0) {
                            "Received duplicate message: ".concat(String.valueOf(messageId));
                        }
                    }
                } else {
                    if (recentlyReceivedMessageIds.size() >= 10) {
                        recentlyReceivedMessageIds.remove();
                    }
                    recentlyReceivedMessageIds.add(messageId);
                }
            }
            // Duplicates skip all routing but still reach the await below.
            if (!isDuplicate) {
                String messageType = intent.getStringExtra("message_type");
                // An absent message_type is handled as an ordinary gcm data message.
                if (messageType == null) {
                    messageType = "gcm";
                }
                switch (messageType) {
                    case "gcm":
                        // Event "_nr" records receipt before any display decision is made.
                        if (g(intent.getExtras())) {
                            NotificationEvents.log(intent, "_nr");
                        }
                        Bundle bundle = intent.getExtras();
                        if (bundle == null) {
                            bundle = new Bundle();
                        }
                        // The wake lock id is stripped so it never reaches RemoteMessage or the
                        // notification extras.
                        bundle.remove("androidx.contentpager.content.wakelockid");
                        // A message is treated as a notification when gcm.n.e is "1" or it names
                        // an icon; otherwise it goes straight to onMessageReceived.
                        if ("1".equals(NotificationHelper.getValue(bundle, "gcm.n.e")) ||
                                NotificationHelper.getValue(bundle, "gcm.n.icon") != null) {
                            // A true result finishes the message here and onMessageReceived is not
                            // called. False means the app was in the foreground, so "_nf" is
                            // logged and the app receives the message instead.
                            if (showNotification(bundle)) {
                                break;
                            }
                            if (g(bundle)) {
                                NotificationEvents.log(intent, "_nf");
                            }
                        }
                        onMessageReceived(new RemoteMessage(bundle));
                        break;
                    case "deleted_messages":
                        break;
                    case "send_event":
                        intent.getStringExtra("google.message_id");
                        break;
                    case "send_error":
                        // Send errors fall back to the message_id extra when google.message_id is
                        // missing.
                        String sendErrorMessageId = intent.getStringExtra("google.message_id");
                        if (sendErrorMessageId == null) {
                            sendErrorMessageId = intent.getStringExtra("message_id");
                        }
                        new SendErrorException(intent.getStringExtra("error"));
                        break;
                    default:
                        if (messageType.length() != 0) {
                            "Received message with unknown type: ".concat(messageType);
                        }
                        break;
                }
            }
            try {
                // Waits at most one second for the acknowledgement; failures, interrupts and
                // timeouts are all swallowed so intent handling still completes.
                Tasks.await(task, 1L, TimeUnit.SECONDS);
            } catch (ExecutionException e2) {
            } catch (InterruptedException e3) {
            } catch (TimeoutException e4) {
            }
        } else if ("com.google.firebase.messaging.NOTIFICATION_DISMISS".equals(action)) {
            // Dismissals only log "_nd", and only when analytics is enabled.
            if (g(intent.getExtras())) {
                NotificationEvents.log(intent, "_nd");
            }
        } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) {
            // The token is null if the intent lacked the extra; the hook receives it unchanged.
            onNewToken(intent.getStringExtra("token"));
        } else if (String.valueOf(intent.getAction()).length() != 0) {
            "Unknown intent action: ".concat(String.valueOf(intent.getAction()));
        }
    }

    /**
     * Analytics gate shared by every event log: true only for a non-null bundle whose google.c.a.e
     * string equals "1", so any other value, such as "true", gives false.
     */
    public static boolean g(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        return "1".equals(bundle.getString("google.c.a.e"));
    }

    // Posts the notification unless the app is in the foreground; returns true when the message was handled here.
    private boolean showNotification(Bundle bundle) {
        NotificationHelper helper;
        // Creation is locked on the class so concurrent messages share one NotificationHelper, and
        // with it one request-code counter.
        synchronized (NotificationHelper.class) {
            if (NotificationHelper.instance == null) {
                NotificationHelper.instance = new NotificationHelper(this);
            }
            helper = NotificationHelper.instance;
        }
        // A gcm.n.noui value of "1" reports the message as handled without posting anything, so
        // onMessageReceived is not called for it.
        if ("1".equals(NotificationHelper.getValue(bundle, "gcm.n.noui"))) {
            return true;
        }
        Context context = helper.context;
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The foreground check is skipped while the keyguard is active, so a locked device always
        // gets the notification.
        if (!keyguardManager.inKeyguardRestrictedInputMode()) {
            if (!PlatformVersion.isAtLeastLollipop()) {
                // Before Lollipop the thread pauses 10 ms before reading the process list.
                SystemClock.sleep(10L);
            }
            int myPid = android.os.Process.myPid();
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            if (runningAppProcesses != null) {
                // Only this process's own entry matters. An importance of 100 returns false so d()
                // hands the message to the app, and any other importance breaks out and posts. A
                // null list or a missing entry also posts.
                for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                    if (processInfo.pid == myPid) {
                        if (processInfo.importance == 100) {
                            return false;
                        }
                        break;
                    }
                }
            }
        }

        CharSequence title = helper.getLocalizedString(bundle, "gcm.n.title");
        if (TextUtils.isEmpty(title)) {
            // An empty or missing title falls back to the application label.
            title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        }
        String body = helper.getLocalizedString(bundle, "gcm.n.body");
        String iconName = NotificationHelper.getValue(bundle, "gcm.n.icon");
        int iconId = 0;
        // Icon lookup order is named drawable, then named mipmap, then the manifest default icon,
        // then the app icon, then the platform default. Example: a gcm.n.icon of "ic_push" that
        // exists only as a mipmap resolves at the second step.
        if (!TextUtils.isEmpty(iconName)) {
            Resources resources = context.getResources();
            iconId = resources.getIdentifier(iconName, "drawable", context.getPackageName());
            // getIdentifier returns 0 for an unknown name, and isValidResource must also accept
            // the id before it is used.
            if (iconId == 0 || !helper.isValidResource(iconId)) {
                iconId = resources.getIdentifier(iconName, "mipmap", context.getPackageName());
                if (iconId == 0 || !helper.isValidResource(iconId)) {
                    new StringBuilder(String.valueOf(iconName).length() + 61);
                    iconId = 0;
                }
            }
        }
        if (iconId == 0) {
            // The manifest default is only taken when it is nonzero and valid; otherwise the app
            // icon is tried.
            int defaultIcon = helper.getMetaData().getInt("com.google.firebase.messaging.default_notification_icon", 0);
            iconId = (defaultIcon == 0 || !helper.isValidResource(defaultIcon)) ? context.getApplicationInfo().icon : defaultIcon;
            if (iconId == 0 || !helper.isValidResource(iconId)) {
                iconId = android.R.drawable.sym_def_app_icon;
            }
        }
        Integer color = null;
        // Colour is only applied from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            String colorValue = NotificationHelper.getValue(bundle, "gcm.n.color");
            if (!TextUtils.isEmpty(colorValue)) {
                try {
                    // parseColor throws IllegalArgumentException for an unparseable string, which
                    // leaves color null and moves on to the manifest default.
                    color = Integer.valueOf(Color.parseColor(colorValue));
                } catch (IllegalArgumentException e) {
                    new StringBuilder(String.valueOf(colorValue).length() + 54);
                }
            }
            if (color == null) {
                int defaultColor = helper.getMetaData().getInt("com.google.firebase.messaging.default_notification_color", 0);
                if (defaultColor != 0) {
                    try {
                        // The default is a colour resource id; a missing resource leaves the
                        // notification uncoloured.
                        color = Integer.valueOf(ContextCompat.getColor(context, defaultColor));
                    } catch (Resources.NotFoundException e2) {
                    }
                }
            }
        }
        String soundName = NotificationHelper.getValue(bundle, "gcm.n.sound2");
        // gcm.n.sound2 wins over gcm.n.sound when both are set.
        if (TextUtils.isEmpty(soundName)) {
            soundName = NotificationHelper.getValue(bundle, "gcm.n.sound");
        }
        Uri uri = null;
        if (!TextUtils.isEmpty(soundName)) {
            // "default" or a name with no raw resource both use the system default sound URI; only
            // an existing raw resource gets an android.resource URI.
            if ("default".equals(soundName) || context.getResources().getIdentifier(soundName, "raw", context.getPackageName()) == 0) {
                uri = RingtoneManager.getDefaultUri(2);
            } else {
                String packageName = context.getPackageName();
                uri = Uri.parse("android.resource://" + packageName + "/raw/" + soundName);
            }
        }
        PendingIntent contentIntent = null;
        PendingIntent deleteIntent = null;
        Intent intent = null;
        String clickAction = NotificationHelper.getValue(bundle, "gcm.n.click_action");
        // The tap target is chosen in order: click_action as an action in this package, then
        // link_android or link as a VIEW intent in this package, then the launch intent. A null
        // launch intent leaves no content intent.
        if (!TextUtils.isEmpty(clickAction)) {
            intent = new Intent(clickAction);
            intent.setPackage(context.getPackageName());
            intent.setFlags(268435456);
        } else {
            String link = NotificationHelper.getValue(bundle, "gcm.n.link_android");
            if (TextUtils.isEmpty(link)) {
                link = NotificationHelper.getValue(bundle, "gcm.n.link");
            }
            Uri linkUri = !TextUtils.isEmpty(link) ? Uri.parse(link) : null;
            if (linkUri != null) {
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                viewIntent.setPackage(context.getPackageName());
                viewIntent.setData(linkUri);
                intent = viewIntent;
            } else {
                intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            }
        }
        AtomicInteger requestCodes = helper.requestCodes;
        if (intent != null) {
            intent.addFlags(67108864);
            // The copied extras drop google.c. analytics keys, and once they are set the gcm.n.
            // and gcm.notification. display keys are removed, so the launched activity receives
            // the rest of the payload.
            Bundle extrasCopy = new Bundle(bundle);
            Iterator<String> iterator = extrasCopy.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key != null && key.startsWith("google.c.")) {
                    iterator.remove();
                }
            }
            intent.putExtras(extrasCopy);
            for (String str : extrasCopy.keySet()) {
                if (str.startsWith("gcm.n.") || str.startsWith("gcm.notification.")) {
                    intent.removeExtra(str);
                }
            }
            // Each PendingIntent takes a fresh request code from the shared counter, so those
            // built for different notifications do not match one another or replace each other's
            // extras.
            contentIntent = PendingIntent.getActivity(context, requestCodes.incrementAndGet(), intent, 1073741824);
        }
        // With analytics on, the tap and dismiss actions are wrapped as broadcasts to
        // FirebaseInstanceIdReceiver carrying wrapped_intent. The tap wrapper also carries the
        // original content intent, which c() later sends; that intent may be null. The wrapper
        // then replaces the content intent.
        if (g(bundle)) {
            Intent openIntent = new Intent("com.google.firebase.messaging.NOTIFICATION_OPEN");
            NotificationHelper.copyExtras(openIntent, bundle);
            openIntent.putExtra("pending_intent", contentIntent);
            int openRequestCode = requestCodes.incrementAndGet();
            Intent openWrapper = new Intent(context, FirebaseInstanceIdReceiver.class);
            openWrapper.setAction("com.google.firebase.MESSAGING_EVENT");
            openWrapper.putExtra("wrapped_intent", openIntent);
            contentIntent = PendingIntent.getBroadcast(context, openRequestCode, openWrapper, 1073741824);
            Intent dismissIntent = new Intent("com.google.firebase.messaging.NOTIFICATION_DISMISS");
            NotificationHelper.copyExtras(dismissIntent, bundle);
            int dismissRequestCode = requestCodes.incrementAndGet();
            Intent dismissWrapper = new Intent(context, FirebaseInstanceIdReceiver.class);
            dismissWrapper.setAction("com.google.firebase.MESSAGING_EVENT");
            dismissWrapper.putExtra("wrapped_intent", dismissIntent);
            deleteIntent = PendingIntent.getBroadcast(context, dismissRequestCode, dismissWrapper, 1073741824);
        }
        Notification notification;
        // NotificationCompat is used below Android O or when the app targets 25 or lower;
        // otherwise the platform builder is used so a channel can be attached.
        if (!PlatformVersion.isAtLeastO() || context.getApplicationInfo().targetSdkVersion <= 25) {
            NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(context);
            compatBuilder.setAutoCancel(true);
            compatBuilder.setSmallIcon(iconId);
            if (!TextUtils.isEmpty(title)) {
                compatBuilder.setContentTitle(title);
            }
            if (!TextUtils.isEmpty(body)) {
                // The body is also set as BigTextStyle so long text can expand.
                compatBuilder.setContentText(body);
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(body);
                compatBuilder.setStyle(style);
            }
            if (color != null) {
                compatBuilder.setColor(color);
            }
            if (uri != null) {
                compatBuilder.setSound(uri);
            }
            if (contentIntent != null) {
                compatBuilder.setContentIntent(contentIntent);
            }
            if (deleteIntent != null) {
                compatBuilder.setDeleteIntent(deleteIntent);
            }
            notification = compatBuilder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(context).setAutoCancel(true).setSmallIcon(iconId);
            if (!TextUtils.isEmpty(title)) builder.setContentTitle(title);
            if (!TextUtils.isEmpty(body)) {
                builder.setContentText(body);
                builder.setStyle(new Notification.BigTextStyle().bigText(body));
            }
            if (color != null) {
                builder.setColor(color);
            }
            if (uri != null) {
                builder.setSound(uri);
            }
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }
            if (deleteIntent != null) {
                builder.setDeleteIntent(deleteIntent);
            }
            // The channel is chosen in order: the message's channel if it exists, else the
            // manifest default if it exists, else the fallback channel, which is created on first
            // use.
            String channelId = NotificationHelper.getValue(bundle, "gcm.n.android_channel_id");
            if (PlatformVersion.isAtLeastO()) {
                NotificationManager notificationManager = ContextCompat.getSystemService(context, NotificationManager.class);
                try {
                    // getNotificationChannel is looked up once and cached on the shared helper.
                    if (helper.getChannelMethod == null) {
                        helper.getChannelMethod = notificationManager.getClass().getMethod("getNotificationChannel", String.class);
                    }
                    boolean channelFound = false;
                    if (!TextUtils.isEmpty(channelId)) {
                        // A null result from the lookup means the channel does not exist.
                        if (helper.getChannelMethod.invoke(notificationManager, channelId) != null) {
                            channelFound = true;
                        } else {
                            new StringBuilder(String.valueOf(channelId).length() + 122);
                        }
                    }
                    if (!channelFound) {
                        channelId = helper.getMetaData().getString("com.google.firebase.messaging.default_notification_channel_id");
                        if (TextUtils.isEmpty(channelId) || helper.getChannelMethod.invoke(notificationManager, channelId) == null) {
                            // Fall back to a channel of our own, creating it on first use.
                            if (helper.getChannelMethod.invoke(notificationManager, "fcm_fallback_notification_channel") == null) {
                                Class<?> channelClass = Class.forName("android.app.NotificationChannel");
                                // The fallback channel uses the app's fallback label string and
                                // importance 3.
                                Object channel = channelClass.getConstructor(String.class, CharSequence.class, int.class)
                                        .newInstance("fcm_fallback_notification_channel", context.getString(R.string.fcm_fallback_notification_channel_label), 3);
                                notificationManager.getClass().getMethod("createNotificationChannel", channelClass).invoke(notificationManager, channel);
                            }
                            channelId = "fcm_fallback_notification_channel";
                        }
                    }
                } catch (InstantiationException | InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassNotFoundException | SecurityException | IllegalArgumentException | LinkageError e3) {
                    // Any reflection failure leaves channelId null, so no channel is set on the
                    // builder.
                    channelId = null;
                }
            } else {
                channelId = null;
            }
            if (channelId != null) {
                // setChannelId is tried first and setChannel second; whichever is found is cached
                // on the helper, and if neither exists no channel is set.
                if (helper.setChannelMethod == null) {
                    Method method = null;
                    try {
                        method = Notification.Builder.class.getMethod("setChannelId", String.class);
                    } catch (NoSuchMethodException e4) {
                    } catch (SecurityException e5) {
                    }
                    helper.setChannelMethod = method;
                }
                if (helper.setChannelMethod == null) {
                    Method method2 = null;
                    try {
                        method2 = Notification.Builder.class.getMethod("setChannel", String.class);
                    } catch (NoSuchMethodException e6) {
                    } catch (SecurityException e7) {
                    }
                    helper.setChannelMethod = method2;
                }
                Method setChannelMethod = helper.setChannelMethod;
                if (setChannelMethod != null) {
                    try {
                        // Invocation failures are ignored, leaving the notification without an
                        // explicit channel.
                        setChannelMethod.invoke(builder, channelId);
                    } catch (IllegalAccessException | InvocationTargetException | SecurityException | IllegalArgumentException e8) {
                    }
                }
            }
            notification = builder.build();
        }
        String value = NotificationHelper.getValue(bundle, "gcm.n.tag");
        Log.isLoggable("FirebaseMessaging", 3);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without gcm.n.tag the tag is built from uptime, such as "FCM-Notification:123456", so
        // untagged notifications normally get separate slots, while a repeated gcm.n.tag with id 0
        // replaces the earlier notification.
        if (TextUtils.isEmpty(value)) {
            long uptimeMillis = SystemClock.uptimeMillis();
            value = new StringBuilder(37).append("FCM-Notification:").append(uptimeMillis).toString();
        }
        notificationManager.notify(value, 0, notification);
        // True tells d() the message was consumed here.
        return true;
    }
}
