/*
 * Runs the signed-in home screen. It builds a menu whose entries depend on the session's rights,
 * features and settings, places it as the only page of a ViewPager, and sends taps to other
 * activities or to numbered dialogs that are filled in onPrepareDialog. It also forwards a
 * messaging registration token to the server, asks the server for its clock about once a day,
 * starts the tracking service, and tears the session down on logout or exit. Runtime permissions
 * are requested in a chain (stage 0, then 1, then 2) that is advanced from
 * onRequestPermissionsResult. A first-launch sync started in onResume sets awaitingSync, which
 * holds the chain back until onActivityResult sees request 1001 return.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.StrictMode;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.CommonHelpers;
import androidx.viewpager.widget.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quarenia.api.SmrApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velvonix.mobilesales2.agenda.UserAgendaActivity;
import com.velvonix.mobilesales2.insurehero.IncidentActivity;
import com.velvonix.mobilesales2.map.TrackingActivity;
import com.velvonix.mobilesales2.supervising.ActionsActivity;



import app.invoice.CustomerUtil;
import app.invoice.DocumentSequence;
import app.invoice.IdItem;
import app.invoice.OptionItem;
import app.invoice.PageListAdapter;
import app.invoice.UserSession;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.ImageLoader;
import app.db.MemoryCache;
import app.db.UiUtils;

import app.handlers.FirebaseTokenRefreshTask;
import app.handlers.RegistrationTokenCompleteListener;
import app.handlers.ReportResponseHandler;
import app.handlers.ServerDateCheckHandler;

import app.print3.PrintManager;

import barcode.Invocations;
import barcode.BarcodeReader;
import barcode.ScannerService;

import app.util.SoundPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state for the dialogs lives in fields here: the clock pair for dialog 101, historyOptions
 * for 102, and statusOptions and status for 103.
 */
public class MainActivity extends DatabaseLockActivity {
   /**
    * Built in onCreate and added as the single page of pagerAdapter, so the pager shows only this
    * list.
    */
   public ListView menuList;
   private ArrayList<MainActivity.MenuEntry> menuEntries = new ArrayList();
   public ViewPager pager;
   public MainActivity.MenuAdapter menuAdapter;
   public PageListAdapter pagerAdapter;
   public SmrApiClient apiClient;
   private Handler serverDateHandler = new Handler();
   /**
    * The server pair and the local pair are all in seconds and are compared in dialog 101;
    * onCreate fills the local pair only when the network is available.
    */
   public int serverDateSeconds = 0;
   public int serverTimeZoneOffset = 0;
   public int localDateSeconds = 0;
   public int localTimeZoneOffset = 0;
   /**
    * Rebuilt on every preparation of dialog 102; a click's index is looked up here, so its order
    * must match the adapter built from it.
    */
   public final ArrayList<IdItem> historyOptions = new ArrayList();
   /**
    * Stays null until dialog 103 is first prepared; it is then loaded once and kept for the life
    * of the activity.
    */
   public ArrayList<OptionItem> statusOptions = null;
   /**
    * Holds the current status code and label; dialog 103 compares a pick against code to decide
    * whether anything must be recorded.
    */
   public OptionItem status = null;
   /**
    * Set in onCreate only for one internalBarcode value, and stays null if binding throws;
    * onDestroy unbinds it and clears it.
    */
   public ScannerService scanner;
   /**
    * True only between starting the first-launch sync in onResume and that sync's result arriving
    * in onActivityResult.
    */
   public boolean awaitingSync;
   /**
    * Static guard: once set, requestLocationPermission does nothing until logout or the exit menu
    * item sets it back to false. A denied location request therefore is not asked again in the
    * same process.
    */
   public static boolean permissionFlowActive;
   /**
    * Static, so it outlives this instance; onDestroy sends it a disconnect and sets it to null.
    */
   public static BarcodeReader barcodeReader;
   /**
    * Handles REGISTRATION_ID_EVENT broadcasts. Action "token" posts the token to the server, and
    * action "error" shows a toast. It is registered in onCreate and unregistered in onDestroy.
    */
   public final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
      public final void onReceive(Context context, Intent intent) {
         final String action = intent.getStringExtra("action");
         if ("token".equals(action)) {
            try {
               // The 0 argument differs from the string resource that other calls pass here. The
               // callback runs only when the request completes.
               ApiClient.sendRequest((new JSONObject()).put("action", "setGcmRegistration").put("data", intent.getStringExtra("data")), 0, MainActivity.this, new ApiClient.ResponseCallback() {
                  public final void onResult(JSONObject response) {
                     // An error reply leaves rememberMe.gcm false, so the next onCreate resends
                     // the stored token.
                     if (response.has("error")) {
                        return;
                     }

                     // With rememberMe.gcm true, neither token condition in onCreate holds again,
                     // so the token is neither fetched nor rebroadcast.
                     Editor editor = MainActivity.this.getSharedPreferences("Settings", 0).edit();
                     editor.putBoolean("rememberMe.gcm", true);
                     editor.commit();
                     response.toString();
                  }
               });
            } catch (JSONException e) {
            }
         }

         // The toast joins the localized error text with the data extra, for example "<error> Gcm
         // Token: <data>".
         if ("error".equals(action)) {
            String message = MainActivity.this.getString(R.string.error);
            message += " Gcm Token: " + intent.getStringExtra("data");
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
         }

      }
   };
   /**
    * Debug aid that overwrites the labels of the first four menu positions with a time, a text,
    * the latitude and the longitude. onCreate always adds at least six entries (customers,
    * articles, history, specific functions, messages, sync), so positions 0 to 3 exist.
    */
   private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
      public final void onReceive(Context context, Intent intent) {
         if ("debugLocation".equals(intent.getStringExtra("action"))) {
            ((MenuEntry)MainActivity.this.menuAdapter.getItem(0)).label = (new Date()).toString();
            ((MenuEntry)MainActivity.this.menuAdapter.getItem(1)).label = intent.getStringExtra("text");
            ((MenuEntry)MainActivity.this.menuAdapter.getItem(2)).label = String.valueOf(intent.getDoubleExtra("lat", (double)0.0F));
            ((MenuEntry)MainActivity.this.menuAdapter.getItem(3)).label = String.valueOf(intent.getDoubleExtra("lon", (double)0.0F));
            // The entries are changed in place, so the list redraws only after this notify.
            MainActivity.this.menuAdapter.notifyDataSetChanged();
         }

      }
   };

   // Shows the counter stored under counterId as a "+n" badge on the menu entry with entryId.
   public static void applyBadge(MenuAdapter adapter, int entryId, int counterId, SparseIntArray counters) {
      // Linear search by entry id, not by position, because which entries exist depends on rights
      // and features. An id that is absent leaves entry null.
      int index = 0;

      MenuEntry entry;
      while(true) {
         if (index >= adapter.getCount()) {
            entry = null;
            break;
         }

         entry = (MenuEntry)adapter.getItem(index);
         if (entry.id == entryId) {
            break;
         }

         ++index;
      }

      // A missing entry makes the call do nothing. The agenda badge relies on this when entry 12
      // was not added.
      if (entry != null) {
         int count = counters.get(counterId, 0);
         String badge;
         // Zero, negative or missing counts give a single space instead of clearing the value.
         // Count 3 gives "+3".
         if (count <= 0) {
            badge = " ";
         } else {
            badge = "+" + String.valueOf(count);
         }

         entry.value = badge;
      }

   }

   /**
    * Hours use Java's truncating division and minutes take the absolute remainder. 19800 gives
    * hours 5 and minutes 0, so "GMT+5:00". -16200 gives hours -4, a remainder of -1800, and
    * minutes 30, so "GMT-4:30". Zero gives "GMT0:00", because "+" is added only for positive
    * hours.
    */
   public static String formatGmtOffset(int seconds) {
      int hours = seconds / 3600;
      int minutes = Math.abs((seconds - hours * 3600) / 60);
      StringBuilder builder = new StringBuilder("GMT");
      if (hours > 0) {
         builder.append("+");
      }

      builder.append(hours);
      builder.append(':');
      if (minutes < 10) {
         builder.append('0');
      }

      builder.append(minutes);
      return builder.toString();
   }

   /**
    * Ends the session locally. It stops tracking when allowed, clears static session state and
    * stored profile, route and login values, empties the versions table, reschedules alarms and
    * opens LoginActivity.
    */
   public final void logout() {
      SharedPreferences preferences = this.getSharedPreferences("Settings", 0);
      // Read before UserSession.instance is set to null below, so the rights checked are those of
      // the session being closed.
      if (UserSession.getInstance(this).hasRight("TrackLocationAlways")) {
         this.stopService(new Intent(this, TrackingService.class));
      }

      CustomerUtil.clearBalanceCache();
      if (UserSession.instance != null) {
         UserSession.instance = null;
      }

      UserSession.instance = null;
      // The static request and cookie are cleared so later ApiClient calls carry nothing from this
      // session.
      ApiClient.fallbackRequest = null;
      ApiClient.sessionCookie = null;
      permissionFlowActive = false;
      int messagingState = MyFirebaseMessagingService.state;
      (new Thread(new FirebaseTokenRefreshTask())).start();
      // first_launch is removed too, so it reads as true again after the next login and onResume
      // starts a fresh first sync. commit() writes synchronously, so LoginActivity sees the
      // cleared values.
      Editor editor = preferences.edit();
      editor.remove("profile.code");
      editor.remove("profile.name");
      editor.remove("profile.branch");
      editor.remove("profile.rights");
      editor.remove("profile.role_code");
      editor.remove("profile.group_code");
      editor.remove("profile.context_name");
      editor.remove("profile.context_short_name");
      editor.remove("profile.context_type");
      editor.remove("profile.context_features");
      editor.remove("profile.status.code");
      editor.remove("profile.status.description");
      editor.remove("profile.online");
      editor.remove("profile.super");
      editor.remove("route.payment.doc");
      editor.remove("route.code");
      editor.remove("route.week");
      editor.remove("route.day");
      editor.remove("route.date");
      editor.remove("route.started");
      editor.remove("route.pos");
      editor.remove("profile.insurehero");
      editor.remove("rememberMe.email");
      editor.remove("rememberMe.password");
      editor.remove("rememberMe.gcm");
      editor.remove("rememberMe");
      editor.remove("first_launch");
      editor.commit();

      // Any failure here is swallowed, so logout always reaches the alarm rescheduling and the
      // login screen.
      try {
         ApiClient.database.execSQL("delete from versions");
      } catch (Exception e) {
      }

      TrackingService.scheduleAlarm(this, true);
      EraseHistoryService.scheduleNextErase(this, false, true);
      // finish() removes this screen, so Back from the login screen does not come back to a
      // logged-out menu.
      this.startActivity(new Intent(this, LoginActivity.class));
      this.finish();
   }

   /**
    * Starts the permission chain at most once while permissionFlowActive stays set. If fine
    * location is already granted, stage 0 runs at once; otherwise an explanation dialog runs stage
    * 0 when the user taps its button. Below API 23 the flag is still set but nothing is requested.
    */
   @SuppressLint({"NewApi"})
   public final void requestLocationPermission() {
      if (!permissionFlowActive) {
         permissionFlowActive = true;
         if (VERSION.SDK_INT >= 23) {
            if (this.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
               this.requestPermissionStage(0);
            } else {
               UiUtils.createSimpleDialog(this, this.getString(R.string.tracking), this.getString(R.string.tracking_description_hint), R.string.understood, 0, new OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                     MainActivity.this.requestPermissionStage(0);
                  }
               }, (OnClickListener)null, false).show();
            }
         }

      }
   }

   /**
    * Stage 0 asks for the foreground batch (request 99121), and stage 1 asks for background
    * location on API 29+ (99122). Stage 2, on API 31+, opens the exact-alarm settings only when
    * exact alarms are not allowed (result 1123). Any other stage or API level does nothing, and
    * the chain stops there.
    */
   @SuppressLint({"NewApi"})
   public final void requestPermissionStage(int stage) {
      if (stage == 0) {
         ArrayList<String> permissions = new ArrayList();
         permissions.add("android.permission.CAMERA");
         permissions.add("android.permission.ACCESS_FINE_LOCATION");
         permissions.add("android.permission.ACCESS_COARSE_LOCATION");
         // From API 33 media images are requested instead of the external-storage read permission.
         if (VERSION.SDK_INT >= 33) {
            permissions.add("android.permission.READ_MEDIA_IMAGES");
         } else {
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
         }

         permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
         if (VERSION.SDK_INT >= 31) {
            permissions.add("android.permission.BLUETOOTH_CONNECT");
            permissions.add("android.permission.BLUETOOTH_SCAN");
            permissions.add("android.permission.POST_NOTIFICATIONS");
         }

         if (VERSION.SDK_INT >= 33) {
            permissions.add("android.permission.POST_NOTIFICATIONS");
         }

         // requestPermissions needs an array, so the list is copied into one sized to match.
         this.requestPermissions((String[])permissions.toArray(new String[permissions.size()]), 99121);
      } else if (stage == 1 && VERSION.SDK_INT >= 29) {
         this.requestPermissions(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 99122);
      } else if (stage == 2 && VERSION.SDK_INT >= 31) {
         AlarmManager alarmManager = (AlarmManager)this.getSystemService("alarm");
         // When exact alarms are already allowed, or the service is unavailable, stage 2 ends with
         // no prompt.
         if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
            UiUtils.createSimpleDialog(this, this.getString(R.string.alarms), this.getString(R.string.grand_exact_alarm_hint), R.string.ok, 0, new OnClickListener() {
               public final void onClick(DialogInterface dialog, int which) {
                  Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                  boolean active = MainActivity.permissionFlowActive;
                  // The user returns through onActivityResult with 1123, which reschedules the
                  // alarms whatever was chosen.
                  MainActivity.this.startActivityForResult(intent, 1123);
               }
            }, (OnClickListener)null, false).show();
         }
      }

   }

   /**
    * Request codes: 1001 is sync or statistics, 1002 is route or POS, and 1123 is the exact-alarm
    * settings screen.
    */
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
         // After a successful sync or statistics run, the document sequences are shown only when
         // the session setting SYNC_SHOW_SEQUENCES is true.
         if (UserSession.getInstance(this).settings.getBoolean("SYNC_SHOW_SEQUENCES", false)) {
            ApiClient.buildErrorDialog(this, 17301659, DocumentSequence.describeSequences(this)).show();
         }

      } else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
         // A route or POS screen that returns action "close" leads straight into a sync, whose own
         // result comes back here as 1001.
         if (data != null && "close".equals(data.getStringExtra("action"))) {
            this.startActivityForResult(new Intent(this, SyncActivity.class), 1001);
         }
      } else if (requestCode == 1123) {
         // Both alarm variants are rescheduled after the settings screen, whether or not the user
         // granted exact alarms.
         TrackingService.scheduleAlarm(this, true);
         TrackingService.scheduleAlarm(this, false);
      }

      // Separate from the branches above, so it runs for any result code of 1001. Only the
      // first-launch sync sets awaitingSync, so a statistics return does not start the chain on
      // its own.
      if (requestCode == 1001 && this.awaitingSync) {
         this.awaitingSync = false;
         this.requestLocationPermission();
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @SuppressLint({"NewApi"})
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.main);
      UserSession session = UserSession.getInstance(this);
      // The title joins the app name, the version name and the session's context name.
      this.setTitle(this.getString(R.string.app_name) + " " + ApiClient.getVersionName(this) + " - " + session.contextName);
      SharedPreferences preferences = this.getSharedPreferences("Settings", 0);
      // An optional context.title preference is shown in titleView, which is made visible only
      // when the text is not empty.
      String text = preferences.getString("context.title", (String)null);
      if (!ApiClient.isEmpty(text)) {
         ((TextView)this.findViewById(R.id.titleView)).setText(text);
         ((TextView)this.findViewById(R.id.titleView)).setVisibility(View.VISIBLE);
      }

      text = session.contextType;
      int logoRes;
      ImageView banner;
      // Two context prefixes pick alternate banner images, the type checked first and then the
      // short name; otherwise the layout's default image stays.
      if (!ApiClient.isEmpty(text) && text.startsWith("confiteca12")) {
         banner = (ImageView)this.findViewById(R.id.topBannerView);
         logoRes = R.drawable.logo_confiteca;
         banner.setImageResource(logoRes);
      } else {
         text = session.contextShortName;
         if (!ApiClient.isEmpty(text) && text.startsWith("kubiec")) {
            banner = (ImageView)this.findViewById(R.id.topBannerView);
            logoRes = R.drawable.logo_kubiec;
            banner.setImageResource(logoRes);
         }
      }

      // hasSettingsFlag acts as the online/offline switch. Its default is true, menu entry 11
      // toggles it, and dialog 103 syncs only while it is true.
      session.hasSettingsFlag = preferences.getBoolean("profile.online", true);
      ((TextView)this.findViewById(R.id.nameView)).setText(session.userCode.trim() + " " + session.userName);
      this.menuList = new ListView(this);
      // Dispatch is on entry.id rather than position, because the set and order of entries change
      // with rights, features and settings.
      this.menuList.setOnItemClickListener(new OnItemClickListener() {
         public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MenuEntry entry = (MenuEntry)MainActivity.this.menuAdapter.getItem(position);
            SharedPreferences settings = MainActivity.this.getSharedPreferences("Settings", 0);
            switch(entry.id) {
            case 0:
               // Once a day is started, route and POS exclude each other: route is refused while
               // route.pos is true, and case 13 refuses POS while it is false.
               if (settings.getInt("route.started", 0) != 0 && settings.getBoolean("route.pos", false)) {
                  UiUtils.showErrorDialog(MainActivity.this, MainActivity.this.getString(R.string.close_day_legend) + "/" + MainActivity.this.getString(R.string.pos));
               } else {
                  MainActivity.this.startActivityForResult(new Intent(MainActivity.this, RouteActivity.class), 1002);
               }
               break;
            case 1:
               MainActivity.this.startActivity(new Intent(MainActivity.this, CustomersActivity.class));
               break;
            case 2:
               MainActivity.this.startActivity(new Intent(MainActivity.this, ArticlesActivity.class));
               break;
            case 3:
               MainActivity.this.startActivity(new Intent(MainActivity.this, CatalogActivity.class));
               break;
            case 4:
               MainActivity.this.startActivity(new Intent(MainActivity.this, PromosActivity.class));
               break;
            case 5:
               // showDialog creates dialog 102 once and then calls onPrepareDialog on each show,
               // which refills the history list.
               MainActivity.this.showDialog(102);
               break;
            case 6:
               MainActivity.this.startActivity(new Intent(MainActivity.this, MessagesActivity.class));
               break;
            case 7:
               MainActivity.this.startActivityForResult(new Intent(MainActivity.this, SyncActivity.class), 1001);
               break;
            case 8:
               MainActivity.this.showDialog(104);
               break;
            case 9:
               // Statistics shares request code 1001 with sync, so its successful return can also
               // show the sequences dialog.
               MainActivity.this.startActivityForResult(new Intent(MainActivity.this, StatsActivity.class), 1001);
               break;
            case 10:
               MainActivity.this.startActivity(new Intent(MainActivity.this, WebViewActivity.class));
               break;
            // Flips online/offline mode, then updates the entry's text and icon, saves
            // profile.online and redraws. Starting online with red icons, one tap gives offline,
            // connection_offline_red, and profile.online false.
            case 11:
               UserSession current = UserSession.getInstance(MainActivity.this);
               boolean redIcons = current.usesRedIcons();
               boolean online;
               if (!current.hasSettingsFlag) {
                  online = true;
               } else {
                  online = false;
               }

               current.hasSettingsFlag = online;
               String stateText = MainActivity.this.getString(R.string.online);
               if (!current.hasSettingsFlag) {
                  stateText = MainActivity.this.getString(R.string.offline);
               }

               entry.value = stateText;
               // The default covers the online, non-red case; each other case replaces it.
               int icon = R.drawable.connection_online;
               if (current.hasSettingsFlag) {
                  if (redIcons) {
                     icon = R.drawable.connection_online_red;
                  }
               } else if (redIcons) {
                  icon = R.drawable.connection_offline_red;
               } else {
                  icon = R.drawable.connection_offline;
               }

               entry.iconRes = icon;
               Editor editor = MainActivity.this.getSharedPreferences("Settings", 0).edit();
               editor.putBoolean("profile.online", current.hasSettingsFlag);
               editor.commit();
               MainActivity.this.menuAdapter.notifyDataSetChanged();
               break;
            case 12:
               MainActivity.this.startActivity(new Intent(MainActivity.this, UserAgendaActivity.class));
               break;
            case 13:
               if (settings.getInt("route.started", 0) != 0 && !settings.getBoolean("route.pos", false)) {
                  UiUtils.showErrorDialog(MainActivity.this, MainActivity.this.getString(R.string.close_day_legend) + "/" + MainActivity.this.getString(R.string.route));
               } else {
                  MainActivity.this.startActivityForResult(new Intent(MainActivity.this, PosActivity.class), 1002);
               }
            }

         }
      });
      // Entries are added in this order when enabled: route, agenda, POS, customers, articles,
      // catalog, promotions, history, supervising, statistics, specific functions, messages,
      // connection, sync. Ids differ from positions.
      boolean redIcons = session.usesRedIcons();
      this.menuAdapter = new MenuAdapter(this);
      // Route appears unless the session setting route.supported is false.
      if (session.settings.getBoolean("route.supported", true)) {
         this.menuAdapter.add(new MenuEntry(0, this.getString(R.string.route), redIcons ? R.drawable.route_red : R.drawable.route));
      }

      // Agenda also needs icons that are not red. onResume does not check that, so there its badge
      // call finds no entry 12 and does nothing.
      if (session.hasFeature(524288) && session.hasRight("Agenda") && !session.usesRedIcons()) {
         this.menuAdapter.add(new MenuEntry(12, this.getString(R.string.agenda), R.drawable.agenda));
      }

      if (session.hasFeature(65536) && session.hasRight("Pos")) {
         this.menuAdapter.add(new MenuEntry(13, this.getString(R.string.pos), redIcons ? R.drawable.pos_red : R.drawable.pos));
      }

      this.menuAdapter.add(new MenuEntry(1, this.getString(R.string.customers), redIcons ? R.drawable.customer_red : R.drawable.customer));
      this.menuAdapter.add(new MenuEntry(2, this.getString(R.string.articles), redIcons ? R.drawable.articles_red : R.drawable.articles));
      if (session.hasFeature(4)) {
         this.menuAdapter.add(new MenuEntry(3, this.getString(R.string.catalog), redIcons ? R.drawable.catalog_red : R.drawable.catalog));
      }

      if (session.hasFeature(16)) {
         this.menuAdapter.add(new MenuEntry(4, this.getString(R.string.promotions), redIcons ? R.drawable.promo_red : R.drawable.promo));
      }

      this.menuAdapter.add(new MenuEntry(5, this.getString(R.string.history), redIcons ? R.drawable.history_red : R.drawable.history));
      if (session.hasRight("Supervisor")) {
         this.menuAdapter.add(new MenuEntry(8, this.getString(R.string.supervising), redIcons ? R.drawable.supervising_red : R.drawable.supervising));
      }

      // Statistics shows when either the invoice right or the order right is held.
      if (session.hasRight("CreateInvoice") || session.hasRight("CreateOrder")) {
         this.menuAdapter.add(new MenuEntry(9, this.getString(R.string.statistics), redIcons ? R.drawable.statistics_red : R.drawable.statistics));
      }

      this.menuAdapter.add(new MenuEntry(10, this.getString(R.string.specific_functions), redIcons ? R.drawable.other_functions_red : R.drawable.other_functions));
      this.menuAdapter.add(new MenuEntry(6, this.getString(R.string.messages), redIcons ? R.drawable.message_red : R.drawable.message));
      // The connection toggle is added only when this session setting is true, its default. Its
      // icon and text follow the same mapping as case 11.
      if (session.settings.getBoolean("mobilvendor.work.offline", true)) {
         String label = this.getString(R.string.connection);
         boolean online;
         if (session.hasSettingsFlag) {
            online = true;
         } else {
            online = false;
         }

         int icon;
         if (online) {
            if (redIcons) {
               icon = R.drawable.connection_online_red;
            } else {
               icon = R.drawable.connection_online;
            }
         } else if (redIcons) {
            icon = R.drawable.connection_offline_red;
         } else {
            icon = R.drawable.connection_offline;
         }

         MenuEntry connectionEntry = new MenuEntry(11, label, icon);
         String stateText = this.getString(R.string.online);
         if (!online) {
            stateText = this.getString(R.string.offline);
         }

         connectionEntry.value = stateText;
         this.menuAdapter.add(connectionEntry);
      }

      // Sync is always added last, so it is always the bottom entry.
      this.menuAdapter.add(new MenuEntry(7, this.getString(R.string.sync), redIcons ? R.drawable.sync_red : R.drawable.sync));
      this.menuList.setAdapter(this.menuAdapter);
      this.pager = (ViewPager)this.findViewById(R.id.viewPager);
      this.pagerAdapter = new PageListAdapter();
      this.pagerAdapter.pages.add(this.menuList);
      this.pager.setAdapter(this.pagerAdapter);
      // Missing preferences give empty strings. An empty description shows "<" plus the set-status
      // text plus ">", while the code stays as stored.
      this.status = new OptionItem(preferences.getString("profile.status.code", ""), preferences.getString("profile.status.description", ""));
      if (ApiClient.isEmpty(this.status.label)) {
         text = this.getString(R.string.set_status);
         this.status.label = "<" + text + ">";
      }

      ((TextView)this.findViewById(R.id.statusView)).setText(this.status.label);
      ((TextView)this.findViewById(R.id.statusView)).setOnClickListener(new View.OnClickListener() {
         public final void onClick(View view) {
            MainActivity.this.showDialog(103);
         }
      });
      // Called by hand so the banner's visibility matches the starting orientation, not only later
      // changes.
      this.onConfigurationChanged(this.getResources().getConfiguration());
      // A token is requested only when none has been confirmed, none is stored, and gcm_is_off is
      // not set. The completion listener receives this activity.
      if (!preferences.getBoolean("rememberMe.gcm", false) && !preferences.getBoolean("gcm_is_off", false) && ApiClient.isEmpty(preferences.getString("rememberMe.gcm.value", ""))) {
         int messagingState = MyFirebaseMessagingService.state;
         FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
         instanceId.getInstanceId().addOnCompleteListener(new RegistrationTokenCompleteListener(this));
      }

      if (ApiClient.isNetworkAvailable(this)) {
         SharedPreferences settings = this.getSharedPreferences("Settings", 0);
         this.localDateSeconds = (int)CommonHelpers.currentTimeDividedBy(1000L);
         this.localTimeZoneOffset = (int)((long)Calendar.getInstance().get(15) / 1000L);
         // Asks the server for its date and time at most about once a day.
         if (this.localDateSeconds - settings.getInt("server_date_check", 0) >= 80000) {
            try {
               ApiClient.sendRequest((new JSONObject()).put("action", "getDateAndTime").put("date", this.localDateSeconds).put("time_zone", this.localTimeZoneOffset), 0, this, new ServerDateCheckHandler(this));
            } catch (JSONException e) {
            }
         }
      }

      // Tracking starts only with the right and either location permission. API 26+ needs
      // startForegroundService for this start.
      if (session.hasRight("TrackLocationAlways")) {
         boolean granted = false;
         if (this.checkPermission("android.permission.ACCESS_COARSE_LOCATION", Process.myPid(), Process.myUid()) == 0 || this.checkPermission("android.permission.ACCESS_FINE_LOCATION", Process.myPid(), Process.myUid()) == 0) {
            granted = true;
         }

         if (granted) {
            if (VERSION.SDK_INT >= 26) {
               this.startForegroundService((new Intent(this, TrackingService.class)).putExtra("action", "always"));
            } else {
               this.startService((new Intent(this, TrackingService.class)).putExtra("action", "always"));
            }
         }
      }

      // Binding errors are ignored, so scanner stays null and onDestroy skips it.
      if ("honeywell".equals(preferences.getString("internalBarcode", ""))) {
         try {
            this.scanner = ScannerService.bind(this, new ScannerService.ServiceListener() {
            });
         } catch (Exception e) {
         }
      }

      if (VERSION.SDK_INT >= 24) {
         try {
            // The method is looked up by name at run time; if the lookup or call fails, the stack
            // trace is printed and startup continues.
            StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke((Object)null);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      IntentFilter filter = new IntentFilter("com.velvonix.mobilesales2.REGISTRATION_ID_EVENT");
      // Registered before the broadcast below so this activity's receiver is listening when the
      // stored token is resent.
      ApiClient.registerReceiverCompat(this, this.registrationReceiver, filter);
      // A token that is stored but not yet confirmed goes through registrationReceiver, which
      // posts it to the server.
      if (!preferences.getBoolean("rememberMe.gcm", false) && !ApiClient.isEmpty(preferences.getString("rememberMe.gcm.value", ""))) {
         this.sendBroadcast((new Intent("com.velvonix.mobilesales2.REGISTRATION_ID_EVENT")).putExtra("action", "token").putExtra("data", preferences.getString("rememberMe.gcm.value", "")));
      }

      // The same extra is handled in onNewIntent for intents delivered after creation.
      if (this.getIntent() != null && !ApiClient.isEmpty(this.getIntent().getStringExtra("tracking_description"))) {
         UiUtils.showInfoDialog(this, this.getIntent().getStringExtra("tracking_description"));
      }

   }

   /**
    * Item ids 101 to 105 are handled in onOptionsItemSelected. They share numbers with the dialog
    * ids but are separate: menu 101 is a support case, while dialog 101 is the clock dialog.
    */
   public final boolean onCreateOptionsMenu(Menu menu) {
      menu.add(0, 103, 0, R.string.preferences).setShowAsAction(8);
      // Support shows unless app.support is false; personal accidents needs the session's
      // insureHero flag.
      if (UserSession.getInstance(this).settings.getBoolean("app.support", true)) {
         menu.add(0, 101, 0, R.string.open_support_ticket).setShowAsAction(8);
      }

      if (UserSession.getInstance(this).insureHero) {
         menu.add(0, 102, 0, R.string.personal_accidents).setShowAsAction(8);
      }

      menu.add(0, 104, 0, R.string.log_out).setShowAsAction(8);
      menu.add(0, 105, 0, R.string.exit).setShowAsAction(8);
      return true;
   }

   /**
    * Dialogs 102 and 103 are created with empty item arrays; onPrepareDialog installs the real
    * adapters before each show.
    */
   public final Dialog onCreateDialog(int id) {
      if (id == 101) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         // Dialog 101 shows server and local date and time zone side by side and colors the local
         // values to show agreement.
         View view = LayoutInflater.from(this).inflate(R.layout.correct_date_and_time_dlg, (ViewGroup)null);
         SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
         ((TextView)view.findViewById(R.id.serverDateView)).setText(format.format(ApiClient.dateFromTimestamp(this.serverDateSeconds)));
         ((TextView)view.findViewById(R.id.serverTimeZoneView)).setText(formatGmtOffset(this.serverTimeZoneOffset));
         ((TextView)view.findViewById(R.id.localDateView)).setText(format.format(ApiClient.dateFromTimestamp(this.localDateSeconds)));
         TextView textView = (TextView)view.findViewById(R.id.localDateView);
         int color;
         // Green when the local clock is within five minutes of the server, red otherwise.
         if (Math.abs(this.serverDateSeconds - this.localDateSeconds) <= 300) {
            color = -16711936;
         } else {
            color = -65536;
         }

         textView.setTextColor(color);
         ((TextView)view.findViewById(R.id.localTimeZoneView)).setText(formatGmtOffset(this.localTimeZoneOffset));
         textView = (TextView)view.findViewById(R.id.localTimeZoneView);
         // The time zones must match exactly to get the first color; any difference in seconds
         // gets the second.
         if (this.localTimeZoneOffset == this.serverTimeZoneOffset) {
            color = -16711936;
         } else {
            color = -65536;
         }

         textView.setTextColor(color);
         builder.setIcon(17301543);
         builder.setTitle(R.string.date_and_time_correction);
         builder.setView(view);
         builder.setPositiveButton(R.string.open_date_time_settings, new OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
               // The positive button opens the system date and time settings; the negative one
               // only closes.
               Intent intent = new Intent("android.settings.DATE_SETTINGS");
               MainActivity.this.startActivity(intent);
            }
         });
         builder.setNegativeButton(R.string.ignore, (OnClickListener)null);
         return builder.create();
      } else if (id == 102) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.history);
         builder.setItems(new CharSequence[0], new OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
               final IdItem item = (IdItem)MainActivity.this.historyOptions.get(which);
               int itemId = item.id;
               // Id 996 requests a schema configuration handled by ReportResponseHandler, and 999
               // opens temperature entry. Any other id opens HistoryActivity with view_type set to
               // the id, so 1000 gives view_type 1000.
               if (itemId != 996) {
                  Intent intent;
                  if (itemId != 999) {
                     intent = new Intent(MainActivity.this, HistoryActivity.class);
                     intent.putExtra("view_type", item.id);
                     MainActivity.this.startActivity(intent);
                  } else {
                     intent = new Intent(MainActivity.this, TemperatureEditActivity.class);
                     MainActivity.this.startActivity(intent);
                  }
               } else {
                  try {
                     ApiClient.sendRequest((new JSONObject()).put("action", "getSchemaConfig").put("schema", "micropagos").put("app", "mobilvendor"), R.string.receiving_data_ell, MainActivity.this, new ReportResponseHandler(MainActivity.this));
                  } catch (JSONException e) {
                     // Only a JSON build failure is shown here; request failures are left to
                     // ApiClient and the handler.
                     UiUtils.showErrorDialog(MainActivity.this, e.getMessage());
                  }
               }

            }
         });
         return builder.create();
      } else if (id == 103) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.set_status);
         builder.setSingleChoiceItems(new CharSequence[0], -1, new OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
               final OptionItem option = (OptionItem)MainActivity.this.statusOptions.get(which);
               // Picking the current status again skips recording, saving and syncing; the fields
               // below are still set and the dialog closes.
               if (!option.code.equals(MainActivity.this.status.code)) {
                  SharedPreferences settings = MainActivity.this.getSharedPreferences("Settings", 0);
                  SoundPlayer.addHistory(MainActivity.this, "status", "", option.code, option.label, (double)0.0F, null, null);
                  // The history row with SoundPlayer.lastHistoryId gets the route code, week and
                  // day only when it is nonzero and all three preferences are set.
                  if (SoundPlayer.lastHistoryId != 0L) {
                     String routeCode = settings.getString("route.code", "");
                     String week = settings.getString("route.week", "");
                     String day = settings.getString("route.day", "");
                     if (!ApiClient.isEmpty(routeCode) && !ApiClient.isEmpty(week) && !ApiClient.isEmpty(day)) {
                        ApiClient.database.execSQL("update user_history set route_code=?,week=?,day=? where _id=?", new Object[]{routeCode, week, day, SoundPlayer.lastHistoryId});
                     }
                  }

                  ((TextView)MainActivity.this.findViewById(R.id.statusView)).setText(option.label);
                  Editor editor = MainActivity.this.getSharedPreferences("Settings", 0).edit();
                  editor.putString("profile.status.code", option.code);
                  editor.putString("profile.status.description", option.label);
                  editor.commit();
                  // The sync starts only with a network and with online mode on, so offline mode
                  // keeps the change local until a later sync.
                  if (ApiClient.isNetworkAvailable(MainActivity.this) && UserSession.getInstance(MainActivity.this).hasSettingsFlag) {
                     MainActivity.this.startActivity(new Intent(MainActivity.this, SyncActivity.class));
                  }
               }

               MainActivity.this.status.code = option.code;
               MainActivity.this.status.label = option.label;
               dialog.dismiss();
            }
         });
         builder.setNegativeButton(R.string.close, (OnClickListener)null);
         return builder.create();
      } else if (id == 104) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.supervising);
         // Fixed choices: position 0 opens actions and position 1 opens tracking.
         builder.setItems(new CharSequence[]{this.getString(R.string.actions), this.getString(R.string.tracking)}, new OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
               Context context;
               switch(which) {
               case 0:
                  context = MainActivity.this;
                  context.startActivity(new Intent(context, ActionsActivity.class));
                  return;
               case 1:
                  context = MainActivity.this;
                  context.startActivity(new Intent(context, TrackingActivity.class));
                  return;
               default:
               }
            }
         });
         builder.setNegativeButton(R.string.close, (OnClickListener)null);
         return builder.create();
      } else {
         return super.onCreateDialog(id);
      }
   }

   /**
    * Teardown order: unregister the receiver added in onCreate, empty the image memory cache,
    * close the barcode reader, unbind the scanner, then release printing if offlineMode is set.
    */
   public final void onDestroy() {
      this.unregisterReceiver(this.registrationReceiver);
      boolean hasLoader;
      if (ImageLoader.instance != null) {
         hasLoader = true;
      } else {
         hasLoader = false;
      }

      if (hasLoader) {
         MemoryCache cache = ImageLoader.getInstance(this.getApplicationContext()).memoryCache;

         // The cache is locked so no other thread sees the entries cleared while the size is still
         // old. A NullPointerException inside is ignored.
         synchronized (cache) {
            try {
               cache.entries.clear();
               cache.size = 0L;
            } catch (NullPointerException e) {
            }
         }
      }

      BarcodeReader reader = barcodeReader;
      if (reader != null) {
         try {
            // A reader that is already closed throws and is caught just below, so barcodeReader is
            // still set to null.
            if (reader.closed) {
               throw new IllegalStateException("BarcodeReader is closed");
            }

            reader.closed = true;
            Invocations.checkResult(reader.send(Invocations.create("scanner.disconnect")));
         } catch (Exception e) {
         }

         barcodeReader = null;
      }

      ScannerService service = this.scanner;
      if (service != null) {
         try {
            ServiceConnection connection = service.connection;
            // connection is nulled after unbinding, so a second teardown of the same service does
            // not unbind twice.
            if (connection != null) {
               service.context.unbindService(connection);
               service.connection = null;
            }
         } catch (Exception e) {
         }

         this.scanner = null;
      }

      if (ApiClient.offlineMode) {
         try {
            PrintManager.getInstance().release();
         } catch (Exception e) {
         } finally {
            // In the finally block, so offlineMode goes back to false even when release throws.
            ApiClient.offlineMode = false;
         }
      }

      super.onDestroy();
   }

   /**
    * Id 101 opens a support case with empty text, 102 incidents, 103 preferences, 104 logout and
    * 105 exit. Every id is passed to super afterwards.
    */
   public final boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;
      String message;
      switch(item.getItemId()) {
      case 101:
         intent = (new Intent(this, SupportCaseActivity.class)).putExtra("text", "");
         this.startActivity(intent);
         break;
      case 102:
         intent = new Intent(this, IncidentActivity.class);
         this.startActivity(intent);
         break;
      case 103:
         intent = new Intent(this, AppPreferenceActivity.class);
         this.startActivity(intent);
         break;
      case 104:
         SharedPreferences preferences = this.getSharedPreferences("Settings", 0);
         // Unless ALLOW_LOGOUT_WHEN_ROUTE_STARTED is true, logout is refused while a route is
         // started or unsent documents remain for this user.
         if (!UserSession.getInstance(this).settings.getBoolean("ALLOW_LOGOUT_WHEN_ROUTE_STARTED", false)) {
            if (preferences.getInt("route.started", 0) != 0) {
               message = this.getString(R.string.close_day_legend);
               UiUtils.showErrorDialog(this, message);
               break;
            }

            if (DatabaseHelper.hasPendingRecords(UserSession.getInstance(this).userCode, (String)null)) {
               message = this.getString(R.string.have_not_sent_documents);
               UiUtils.showErrorDialog(this, message);
               break;
            }
         }

         // With a network, the server logout goes first and local logout runs in its callback
         // whatever the reply holds. A JSON build error does nothing, and without a network only
         // the local logout runs.
         if (ApiClient.isNetworkAvailable(this)) {
            try {
               ApiClient.sendRequest((new JSONObject()).put("action", "logout"), R.string.sending_data_ell, this, new ApiClient.ResponseCallback() {
                  public final void onResult(JSONObject response) {
                     boolean active = MainActivity.permissionFlowActive;
                     MainActivity.this.logout();
                  }
               });
            } catch (JSONException e) {
            }
         } else {
            this.logout();
         }
         break;
      // Exit stops tracking with action "close" and clears the same static session state as
      // logout. Unlike logout, it keeps the preferences and the versions table and does not open
      // LoginActivity.
      case 105:
         this.finish();

         try {
            this.stopService((new Intent(this, TrackingService.class)).putExtra("action", "close"));
         } catch (Exception e) {
         }

         CustomerUtil.clearBalanceCache();
         if (UserSession.instance != null) {
            UserSession.instance = null;
         }

         UserSession.instance = null;
         ApiClient.fallbackRequest = null;
         ApiClient.sessionCookie = null;
         permissionFlowActive = false;
      }

      return super.onOptionsItemSelected(item);
   }

   public final void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Shows the tracking_description text the same way onCreate does.
      if (intent != null && !ApiClient.isEmpty(intent.getStringExtra("tracking_description"))) {
         UiUtils.showInfoDialog(this, intent.getStringExtra("tracking_description"));
      }

   }

   /**
    * Runs before each show. Dialog 102 rebuilds its choices from the current rights and settings,
    * and dialog 103 loads statuses once and checks the current one.
    */
   public final void onPrepareDialog(int id, final Dialog dialog) {
      String label;
      if (id == 102) {
         // Cleared first so repeated shows do not pile up duplicates.
         this.historyOptions.clear();
         UserSession session = UserSession.getInstance(this);
         if (session.hasRight("CreateInvoice")) {
            this.historyOptions.add(new IdItem(1, this.getString(R.string.invoices)));
         }

         if (session.hasRight("CreateOrder")) {
            this.historyOptions.add(new IdItem(2, this.getString(R.string.orders)));
         }

         if (session.hasRight("CreateQuote")) {
            this.historyOptions.add(new IdItem(17, this.getString(R.string.quotes)));
         }

         if (session.hasRight("CreateRefund")) {
            this.historyOptions.add(new IdItem(6, this.getString(R.string.refunds)));
         }

         if (session.hasRight("CreateRefundOrder")) {
            this.historyOptions.add(new IdItem(31, this.getString(R.string.refund_orders)));
         }

         if (session.hasRight("CreateTransfer")) {
            this.historyOptions.add(new IdItem(3, this.getString(R.string.transfers)));
         }

         if (session.hasRight("CreatePayment")) {
            this.historyOptions.add(new IdItem(4, this.getString(R.string.payments)));
         }

         // Forms show when any one of the four rights is held.
         if (session.hasRight("TakeQuiz") || session.hasRight("Merchandising") || session.hasRight("Censoring") || session.hasRight("Agenda")) {
            this.historyOptions.add(new IdItem(11, this.getString(R.string.forms)));
         }

         // Merchandising adds installs (8) and inventories (10); movements (29) also needs
         // MERCH.MOVEMENTS.
         if (session.hasRight("Merchandising")) {
            this.historyOptions.add(new IdItem(8, this.getString(R.string.installs)));
         }

         if (session.hasRight("Merchandising")) {
            this.historyOptions.add(new IdItem(10, this.getString(R.string.inventories)));
         }

         if (session.hasRight("Merchandising") && session.settings.getBoolean("MERCH.MOVEMENTS", false)) {
            this.historyOptions.add(new IdItem(29, this.getString(R.string.inventory_movements)));
         }

         if (session.hasRight("RegisterTemperature")) {
            this.historyOptions.add(new IdItem(999, this.getString(R.string.register_temperature)));
         }

         // Messages (1000) is always listed, so the list is never empty.
         this.historyOptions.add(new IdItem(1000, this.getString(R.string.messages)));
         // Id 996 appears only when this session setting is true, and onCreateDialog handles it
         // specially.
         if (session.settings.getBoolean("micropagos.installed", false)) {
            label = this.getString(R.string.microcobros_consulta_de_contrapartidos);
            this.historyOptions.add(new IdItem(996, label));
         }

         ((AlertDialog)dialog).getListView().setAdapter(IdItem.createSpinnerAdapter(17367043, this, this.historyOptions));
      } else if (id == 103) {
         if (this.statusOptions == null) {
            // Statuses are rows of the comments table whose list_code is "user", sorted by
            // description.
            this.statusOptions = OptionItem.queryItems("select code,description from comments where list_code=? order by description", new String[]{"user"});
         }

         ListView listView = ((AlertDialog)dialog).getListView();
         // When the current code is not in the list, the result is -1 and nothing is checked.
         int selected = OptionItem.indexOfCode(this.status.code, this.statusOptions);
         listView.setAdapter(OptionItem.createSpinnerAdapter(17367057, this, this.statusOptions));
         if (selected != -1) {
            listView.setItemChecked(selected, true);
         }
      }

   }

   /**
    * Request 99121 advances to stage 1 only if either location permission was granted, so a denial
    * ends the chain. Request 99122 always advances to stage 2, whatever the result.
    */
   @SuppressLint({"NewApi"})
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode == 99121) {
         boolean locationGranted = false;

         for(int index = 0; index < permissions.length; ++index) {
            // The index check covers a grantResults array shorter than permissions, such as the
            // empty arrays of a cancelled request; a result of 0 counts as granted here.
            if (("android.permission.ACCESS_FINE_LOCATION".equals(permissions[index]) || "android.permission.ACCESS_COARSE_LOCATION".equals(permissions[index])) && index < grantResults.length && grantResults[index] == 0) {
               locationGranted = true;
            }
         }

         if (locationGranted) {
            SharedPreferences preferences = this.getSharedPreferences("Settings", 0);
            // The location.granted flag makes the tracking start and alarm scheduling happen only
            // on the first grant, but stage 1 is still requested every time.
            if (!preferences.getBoolean("location.granted", false)) {
               Editor editor = preferences.edit();
               editor.putBoolean("location.granted", true);
               editor.commit();
               if (UserSession.getInstance(this).hasRight("TrackLocationAlways")) {
                  if (VERSION.SDK_INT >= 26) {
                     this.startForegroundService((new Intent(this, TrackingService.class)).putExtra("action", "always"));
                  } else {
                     this.startService((new Intent(this, TrackingService.class)).putExtra("action", "always"));
                  }
               }

               TrackingService.scheduleAlarm(this, false);
            }

            this.requestPermissionStage(1);
         }
      } else if (requestCode == 99122) {
         this.requestPermissionStage(2);
      }

      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   /**
    * Refreshes the badges, then resumes work in priority order: a pending obligated payment, then
    * an open customer visit, then the first-launch sync. Last, it starts the permission chain
    * unless a sync is being awaited.
    */
   public final void onResume() {
      super.onResume();
      UserSession session = UserSession.getInstance(this);
      SparseIntArray counters = new SparseIntArray();
      // Each row of counters for this user maps counter_id to value; counter 1000 becomes the
      // messages badge.
      Cursor cursor = ApiClient.database.rawQuery("select counter_id,value from counters where user_code=?", new String[]{session.userCode});

      while(cursor.moveToNext()) {
         counters.append(cursor.getInt(0), cursor.getInt(1));
      }

      cursor.close();
      applyBadge(this.menuAdapter, 6, 1000, counters);
      boolean agendaEnabled;
      // Matches the agenda entry's feature and right checks but not its icon check; a missing
      // entry makes applyBadge do nothing.
      if (session.hasFeature(524288) && session.hasRight("Agenda")) {
         agendaEnabled = true;
      } else {
         agendaEnabled = false;
      }

      if (agendaEnabled) {
         Calendar today = Calendar.getInstance();
         // Four Calendar fields are zeroed to get dayStart. The query counts agenda rows with
         // status 0 whose start_date lies in [dayStart, dayStart + 86400).
         today.set(11, 0);
         today.set(12, 0);
         today.set(13, 0);
         today.set(14, 0);
         int dayStart = ApiClient.toEpochSeconds(today.getTime());
         int pending = DatabaseHelper.queryInt("select count(*) from user_agenda where start_date>=? and start_date<? and user_code=? and status=?", new String[]{String.valueOf(dayStart), String.valueOf(dayStart + 86400), session.userCode, String.valueOf(0)});
         // Key 997 is used only to carry this count to applyBadge for entry 12.
         counters.append(997, pending);
         applyBadge(this.menuAdapter, 12, 997, counters);
      }

      this.menuAdapter.notifyDataSetChanged();
      counters.clear();
      SharedPreferences preferences = this.getSharedPreferences("Settings", 0);
      String customerCode = preferences.getString("obligatedPayment.customerCode", "");
      int invoiceId = preferences.getInt("obligatedPayment.invoiceId", 0);
      // A pending payment needs both a customer code and a nonzero invoice id. It opens
      // PaymentEditActivity for that single invoice and skips the visit and first-launch checks
      // this time.
      if (!ApiClient.isEmpty(customerCode) && invoiceId != 0) {
         Intent intent = (new Intent(this, PaymentEditActivity.class)).putExtra("id", 0).putExtra("oldest", true);
         intent.putExtra("invoice_ids", new int[]{invoiceId});
         intent.putExtra("customer_code", customerCode);
         this.startActivity(intent);
      } else {
         // restoreVisit fills the session from preferences. A visit counts as open only when both
         // the customer code and the address code are set, and the address code is sent under two
         // keys.
         session.restoreVisit(preferences);
         if (!ApiClient.isEmpty(session.customerCode) && !ApiClient.isEmpty(session.customerAddressCode)) {
            Intent intent = new Intent(this, CustomerVisitActivity.class);
            intent.putExtra("user_agenda_id", session.agendaId);
            intent.putExtra("route_detail_code", session.routeDetailCode);
            intent.putExtra("route_code", session.routeCode);
            intent.putExtra("customer_code", session.customerCode);
            intent.putExtra("customer_address_code", session.customerAddressCode);
            intent.putExtra("route_customer_address_code", session.customerAddressCode);
            intent.putExtra("week", session.week).putExtra("day", session.day);
            intent.putExtra("is_sequence_break", session.sequenceBroken);
            intent.putExtra("lat", session.latitude);
            intent.putExtra("lon", session.longitude);
            this.startActivity(intent);
            LocationService.recordLocation(this, 0, null);
         } else if (preferences.getBoolean("first_launch", true)) {
            // first_launch is cleared before the sync starts, so the sync runs once. awaitingSync
            // then holds back the permission flow until onActivityResult sees the sync return.
            preferences.edit().putBoolean("first_launch", false).commit();
            this.startActivityForResult(new Intent(this, SyncActivity.class), 1001);
            this.awaitingSync = true;
         }
      }

      // This runs on every resume, but after the first run permissionFlowActive makes it return at
      // once.
      if (!this.awaitingSync) {
         this.requestLocationPermission();
      }

   }

   /**
    * Hides the top banner when orientation is 2 and shows it otherwise; onCreate also calls it.
    */
   public final void onConfigurationChanged(Configuration configuration) {
      int visibility;
      if (configuration.orientation == 2) {
         visibility = 8;
      } else {
         visibility = 0;
      }

      this.findViewById(R.id.topBannerView).setVisibility(visibility);
      super.onConfigurationChanged(configuration);
   }

   /**
    * Each row uses its own item_for_menu layout in getView. getItemId returns the entry id, so ids
    * follow entries rather than positions.
    */
   public final class MenuAdapter extends ArrayAdapter<MenuEntry> {
      public MenuAdapter(Context context) {
         super(context, R.layout.item_with_image);
      }

      public final long getItemId(int position) {
         return (long)((MenuEntry)this.getItem(position)).id;
      }

      /**
       * A recycled view keeps its ViewHolder tag, so every field is set again on each call: name,
       * value, value visibility and icon.
       */
      public final View getView(int position, View view, ViewGroup parent) {
         MenuEntry entry = (MenuEntry)this.getItem(position);
         if (view == null) {
            view = ((LayoutInflater)this.getContext().getSystemService("layout_inflater")).inflate(R.layout.item_for_menu, (ViewGroup)null);
            ViewHolder newHolder = new ViewHolder();
            newHolder.nameText = (TextView)view.findViewById(R.id.nameView);
            newHolder.valueText = (TextView)view.findViewById(R.id.valueView);
            newHolder.icon = (ImageView)view.findViewById(R.id.imageView);
            view.setTag(newHolder);
         }

         ViewHolder holder = (ViewHolder)view.getTag();
         holder.nameText.setText(entry.label);
         holder.valueText.setText(entry.value);
         TextView valueView = holder.valueText;
         int visibility;
         // An empty value hides the value text with visibility 4 and fills it with a space, so a
         // recycled row does not show an old badge.
         if (ApiClient.isEmpty(entry.value)) {
            visibility = 4;
         } else {
            visibility = 0;
         }

         valueView.setVisibility(visibility);
         if (ApiClient.isEmpty(entry.value)) {
            holder.valueText.setText(" ");
         }

         // iconRes 0 means no icon, and the image view is removed from the layout.
         if (entry.iconRes == 0) {
            holder.icon.setVisibility(View.GONE);
         } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(entry.iconRes);
         }

         return view;
      }

      /**
       * Keeps the three child views found once at inflation, so rebinding a recycled row needs no
       * further lookups.
       */
      public final class ViewHolder {
         public ImageView icon;
         public TextView nameText;
         public TextView valueText;
      }
   }

   /**
    * id is fixed and drives click dispatch and badge lookup. label, value and iconRes can change
    * after creation through the debug receiver, the connection toggle and applyBadge, and value
    * stays null until one of them sets it.
    */
   public final class MenuEntry {
      public String value;
      public final int id;
      public String label;
      public int iconRes;

      public MenuEntry(int id, String label, int iconRes) {
         this.id = id;
         this.label = label;
         this.iconRes = iconRes;
      }
   }
}
