/*
 * Lets the user pick a route, week and day, shows how many visits that choice gives, and on
 * confirmation builds that day's visit rows and stores the choice. onCreate builds three spinners
 * and a limit/offset panel. Picking a route reloads the week and day lists, and every change calls
 * updateSummary to recount the visits. The confirm button opens dialog 101, whose
 * ConfirmClickListener calls saveRoute either at once or after a server check. saveRoute writes to
 * ApiClient.database, records the choice in UserSession and in the "Settings" shared preferences,
 * returns it as the activity result and finishes.
 */
package com.velvonix.mobilesales2;

import android.text.InputType;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.DocumentSequence;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import config.Preferences;
import app.util.SoundPlayer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONObject;

public class SelectRouteWeekDayActivity extends DatabaseViewActivity {
    /**
     * Week to preselect when none is saved: the route.default_week setting, or, when that is 0, a
     * value derived in onCreate from lastWeek.
     */
    public int defaultWeek;
    public EditText cashEdit;
    /**
     * Week of the last started route, read from route.week.last; saveRoute writes it.
     */
    public int lastWeek;
    public Spinner routeSpinner;
    /**
     * Random visit count from the route.random_visits setting. When it is above 0 and the limit is
     * above 0, saveRoute picks random customers and then overwrites this field with the number it
     * actually picked. While it is above 0, the limit field is also locked.
     */
    public int randomVisits;
    /**
     * Code to preselect in the route spinner. It comes from preferences or the user's default
     * route, and is forced to "POS" in POS mode.
     */
    public String routeCode;
    /**
     * Day code to reselect each time the route listener rebuilds the day list.
     */
    public String savedDay;
    /**
     * Week code to reselect each time the route listener rebuilds the week list.
     */
    public String savedWeek;
    public Spinner weekSpinner;
    public static final int DEFAULT_INDEX = 0;
    public Spinner daySpinner;
    public View visitLimitView;
    /**
     * Calendar day of the week at creation. It is the default day and the only day offered for
     * ENTREGA and POS.
     */
    public int today;
    /**
     * Set for the length of one updateSummary pass so that a nested call returns at once.
     */
    public boolean refreshing = false;
    /**
     * Taken from the intent extra "pos". It limits the route list to POS, adds a cash field and
     * makes saveRoute store route.pos.
     */
    public boolean posMode;
    /**
     * Recounts the visits after every edit of the limit or offset field, since both feed the CALC
     * count.
     */
    public final TextWatcher limitWatcher = new TextWatcher() {
        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
            updateSummary();
        }
    };

    /**
     * Static so that both ConfirmClickListener and DayStatusCallback can call it. It returns
     * without any change when a spinner has no selection, and also when parsing the cash field
     * throws, in which case an error dialog shows the message first. Session and preference
     * changes happen only after the route-specific step succeeds.
     */
    public static void saveRoute(SelectRouteWeekDayActivity activity) {
        OptionItem routeItem = (OptionItem) activity.routeSpinner.getSelectedItem();
        OptionItem weekItem = (OptionItem) activity.weekSpinner.getSelectedItem();
        OptionItem dayItem = (OptionItem) activity.daySpinner.getSelectedItem();
        if (routeItem == null || weekItem == null || dayItem == null) {
            return;
        }
        // Only POS mode creates cashEdit, so every other route starts with 0 cash.
        double startingCash = 0.0D;
        if (activity.cashEdit != null) {
            try {
                startingCash = UiUtils.getDoubleOrDefault(activity.cashEdit, 0.0D);
            } catch (Exception ex) {
                UiUtils.showErrorDialog(activity, ex.getMessage());
                return;
            }
        }
        // Limit and offset are read for every route, but only the CALC slicing and random mode use
        // them.
        int limit = UiUtils.getIntOrZero((EditText) activity.visitLimitView.findViewById(R.id.limitEdit));
        int offset = UiUtils.getIntOrZero((EditText) activity.visitLimitView.findViewById(R.id.offsetEdit));
        Date now = new Date();
        UserSession userSession = UserSession.getInstance(activity);
        // Random mode needs both values above 0. For example, randomVisits 3 with a limit field of
        // 0 takes the normal path.
        boolean randomMode = activity.randomVisits > 0 && limit > 0;
        // Only CALC and ENTREGA rebuild their route_details here. Other routes skip to the common
        // step with no count check.
        if (!randomMode) {
            int count = 0;
            if ("CALC".equals(routeItem.code)) {
                // The calculated route collects the limited, offset slice of every other active route of the user
                String week = weekItem.code;
                String day = dayItem.code;
                // Seeds the row codes from the clock. Each row takes id and then moves id on by 2,
                // so a start of 1000 gives codes 1000, 1002, 1004.
                long id = System.currentTimeMillis();
                // The slice is applied to each source route, not to the combined list. Limit 10
                // with offset 5 takes rows 6 to 15 of every route, ordered by sequence.
                String limitOffset = " limit " + limit + " offset " + offset;
                String userCode = UserSession.getInstance(activity).userCode;
                ApiClient.database.beginTransaction();
                try {
                    // The old CALC rows are removed inside the same transaction as the inserts, so
                    // an exception before setTransactionSuccessful keeps them.
                    ApiClient.database.execSQL("delete from route_details where route_code=?", new Object[]{"CALC"});
                    Cursor routeCursor = ApiClient.database.rawQuery("select code from routes where status=1 and user_code=? and code!=?", new String[]{userCode, "CALC"});
                    // seq runs across all source routes, so the CALC sequence is continuous from 0
                    // and its final value is the row count.
                    int seq = 0;
                    while (routeCursor.moveToNext()) {
                        String routeCode = routeCursor.getString(0);
                        Cursor detailCursor = ApiClient.database.rawQuery("select customer_code,customer_address_code from route_details where route_code=? and week=? and day=? and status=1 order by sequence " + limitOffset, new String[]{routeCode, week, day});
                        while (detailCursor.moveToNext()) {
                            ContentValues values = new ContentValues();
                            long nextId = id + 1;
                            values.put("code", String.valueOf(id));
                            values.put("route_code", "CALC");
                            values.put("customer_code", detailCursor.getString(0));
                            values.put("customer_address_code", detailCursor.getString(1));
                            values.put("week", week);
                            values.put("day", day);
                            values.put("status", 1);
                            values.put("sequence", seq);
                            ApiClient.database.insert("route_details", null, values);
                            seq++;
                            id = nextId + 1;
                        }
                        detailCursor.close();
                    }
                    routeCursor.close();
                    ApiClient.database.setTransactionSuccessful();
                    count = seq;
                } finally {
                    ApiClient.database.endTransaction();
                }
                // An empty result shows "visits: 0" and stops before any session or preference
                // change. The CALC rows were still replaced, by an empty set, in the committed
                // transaction.
                if (count <= 0) {
                    UiUtils.showErrorDialog(activity, activity.getString(R.string.visits) + ": " + count);
                    return;
                }
            } else if ("ENTREGA".equals(routeItem.code)) {
                // The delivery route is built from today's undelivered invoices in the user's waybills
                int dayOfWeek = Calendar.getInstance().get(7);
                // Start of today in epoch seconds.
                int time = ApiClient.toEpochSeconds(ApiClient.startOfDay(new Date()));
                long id = System.currentTimeMillis();
                String userCode = UserSession.getInstance(activity).userCode;
                ApiClient.database.beginTransaction();
                try {
                    ApiClient.database.execSQL("delete from route_details where route_code=?", new Object[]{"ENTREGA"});
                    // Matches waybills of this user dispatched from 10 seconds before the start of
                    // today up to, but not including, 86400 seconds after it. distinct turns
                    // several open invoices for one customer address into a single visit.
                    Cursor deliveryCursor = ApiClient.database.rawQuery("select distinct c.customer_code,c.customer_address_code from invoices_in_waybills a inner join waybills b on b._id=a.waybill_id inner join invoices c on c._id=a.invoice_id where a.status=0 and b.user_code=? and b.dispatch_date>=? and b.dispatch_date<?", new String[]{userCode, String.valueOf(time - 10), String.valueOf(time + 86400)});
                    int seq = 0;
                    while (deliveryCursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        long nextId = id + 1;
                        values.put("code", String.valueOf(id));
                        values.put("route_code", "ENTREGA");
                        values.put("customer_code", deliveryCursor.getString(0));
                        values.put("customer_address_code", deliveryCursor.getString(1));
                        values.put("week", 1);
                        values.put("day", dayOfWeek);
                        values.put("status", 1);
                        values.put("sequence", seq);
                        ApiClient.database.insert("route_details", null, values);
                        seq++;
                        id = nextId + 1;
                    }
                    deliveryCursor.close();
                    // The route start is recorded only when at least one delivery visit was built.
                    if (seq > 0) {
                        SoundPlayer.startRoute(activity, userCode, "ENTREGA", 1, dayOfWeek);
                    }
                    ApiClient.database.setTransactionSuccessful();
                    count = seq;
                } finally {
                    ApiClient.database.endTransaction();
                }
                if (count <= 0) {
                    UiUtils.showErrorDialog(activity, activity.getString(R.string.visits) + ": " + count);
                    return;
                }
            }
        } else {
            // Pick up to "limit" random customers of the route as visits
            String route = routeItem.code;
            String week = weekItem.code;
            String day = dayItem.code;
            String userCode = UserSession.getInstance(activity).userCode;
            // Only details whose customer is active and whose address exists for that customer are
            // eligible. Below, each item's code is used as the customer code and its label as the
            // address code.
            ArrayList<OptionItem> optionItems = OptionItem.queryItems("select a.customer_code,a.customer_address_code from route_details a inner join customer_addresses b on b.code=a.customer_address_code and b.customer_code=a.customer_code inner join customers c on c.code=a.customer_code where a.route_code=? and a.week=? and a.day=? and a.status=1 and c.status=1", new String[]{route, String.valueOf(week), String.valueOf(day)});
            Random random = new Random();
            int count = 0;
            ApiClient.database.beginTransaction();
            try {
                int attempt = 0;
                while (attempt < limit) {
                    // The index is spread over the current list. With 5 items it is the rounded
                    // value of nextFloat*4, so 0 to 4. With an empty list the factor is -1, which
                    // gives 0 or -1; both are out of range, so the loop stops.
                    int index = Math.round(random.nextFloat() * (((float) optionItems.size()) - 1.0f));
                    if (index < 0 || index >= optionItems.size()) {
                        break;
                    }
                    String customerCode = optionItems.get(index).code;
                    String addressCode = optionItems.get(index).label;
                    ContentValues values = new ContentValues();
                    values.put("_id", Integer.valueOf(DatabaseHelper.minTempId("route_detail_visits")));
                    values.put("user_code", userCode);
                    values.put("customer_code", customerCode);
                    values.put("customer_address_code", addressCode);
                    values.put("week", week);
                    values.put("day", day);
                    values.put("date", 0);
                    values.put("comment_code", "");
                    values.put("comment", "");
                    values.put("invoices", 0);
                    values.put("payments", 0);
                    ApiClient.database.insertOrThrow("route_detail_visits", null, values);
                    // Removing the picked item means no customer address is chosen twice. The loop
                    // ends after `limit` picks or when the list runs out.
                    optionItems.remove(index);
                    count++;
                    attempt++;
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
            // No eligible customers leaves no random visits, so the route is not started.
            if (count <= 0) {
                UiUtils.showErrorDialog(activity, activity.getString(R.string.visits) + ": " + count);
                return;
            }
            // Keeps the number actually inserted. A limit of 10 with 4 eligible customers stores
            // 4, which is passed on in preferences and in the result.
            activity.randomVisits = count;
        }
        // This second transaction runs for every kind of route, after any route-specific build.
        ApiClient.database.beginTransaction();
        try {
            // Routes of type 3 record a route start. Week and day codes must be numeric here, or
            // Integer.parseInt throws.
            if (DatabaseHelper.queryInt("select type from routes where code=?", new String[]{routeItem.code}) == 3) {
                SoundPlayer.startRoute(activity, userSession.userCode, routeItem.code, Integer.parseInt(weekItem.code), Integer.parseInt(dayItem.code));
            }
            // Route details carrying a comment in their data become visits with that comment
            Cursor commentCursor = ApiClient.database.rawQuery("select code,data,week,day,customer_code,customer_address_code from route_details where route_code=? and week=? and day=? and data is not null", new String[]{routeItem.code, weekItem.code, dayItem.code});
            while (commentCursor.moveToNext()) {
                try {
                    // A row whose data is not valid JSON, or whose insert fails, is caught by the
                    // surrounding handlers. That row is skipped and the loop goes on, so one bad
                    // row never rolls back the others.
                    JSONObject data = new JSONObject(commentCursor.getString(commentCursor.getColumnIndex("data")));
                    try {
                        if (data.has("comment")) {
                            ContentValues values = new ContentValues();
                            Integer visitId = DatabaseHelper.minTempId("route_detail_visits");
                            try {
                                values.put("_id", visitId);
                                try {
                                    values.put("user_code", userSession.userCode);
                                    try {
                                        values.put("customer_code", commentCursor.getString(commentCursor.getColumnIndex("customer_code")));
                                        try {
                                            values.put("customer_address_code", commentCursor.getString(commentCursor.getColumnIndex("customer_address_code")));
                                            try {
                                                values.put("week", Integer.valueOf(commentCursor.getInt(commentCursor.getColumnIndex("week"))));
                                                try {
                                                    values.put("day", Integer.valueOf(commentCursor.getInt(commentCursor.getColumnIndex("day"))));
                                                    try {
                                                        Integer visitDate = 0;
                                                        try {
                                                            values.put("date", visitDate);
                                                            try {
                                                                values.put("comment_code", "");
                                                                try {
                                                                    values.put("comment", data.getString("comment"));
                                                                    try {
                                                                        Integer zero = 0;
                                                                        try {
                                                                            values.put("invoices", zero);
                                                                            try {
                                                                                values.put("payments", zero);
                                                                                try {
                                                                                    SQLiteDatabase database = ApiClient.database;
                                                                                    try {
                                                                                        database.insertOrThrow("route_detail_visits", null, values);
                                                                                    } catch (Exception ignored) {
                                                                                    }
                                                                                } catch (Exception ignored) {
                                                                                }
                                                                            } catch (Exception ignored) {
                                                                            }
                                                                        } catch (Exception ignored) {
                                                                        }
                                                                    } catch (Exception ignored) {
                                                                    }
                                                                } catch (Exception ignored) {
                                                                }
                                                            } catch (Exception ignored) {
                                                            }
                                                        } catch (Exception ignored) {
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                } catch (Exception ignored) {
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    } catch (Exception ignored) {
                                    }
                                } catch (Exception ignored) {
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                }
            }
            // The cursor is closed only after every row has been handled, inside the transaction.
            commentCursor.close();
            ApiClient.database.setTransactionSuccessful();
        } finally {
            ApiClient.database.endTransaction();
        }
        // The session is updated only after both database steps have finished.
        userSession.routeCode = routeItem.code;
        userSession.week = Integer.parseInt(weekItem.code);
        userSession.day = Integer.parseInt(dayItem.code);
        DateFormat dateFormat = ApiClient.dateFormatDmy;
        // Logs a day_start entry with today's date in day-month-year form and the starting cash.
        SoundPlayer.addHistory(activity, "day_start", dateFormat.format(now), "", "", startingCash, null, null);
        SharedPreferences.Editor editor = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
        // A new payment document code is created and stored only when the session uses route
        // payment documents.
        if (userSession.usesRoutePaymentDoc()) {
            editor.putString("route.payment.doc", DocumentSequence.create(activity, 4, null).code);
        }
        editor.putString("route.code", routeItem.code);
        editor.putString("route.week", weekItem.code);
        editor.putString("route.day", dayItem.code);
        editor.putString("route.date", dateFormat.format(now));
        editor.putInt("route.week.last", Integer.parseInt(weekItem.code));
        // Start time in epoch seconds, for example 1000000000000 ms becomes 1000000000.
        editor.putInt("route.started", (int) (now.getTime() / 1000));
        editor.putFloat("route.startedCash", (float) startingCash);
        // Closing cash starts equal to the opening cash.
        editor.putFloat("route.closedCash", (float) startingCash);
        editor.putInt("route.random_visits", activity.randomVisits);
        // Limit and offset are kept only for CALC. onCreate reads them back to prefill the fields.
        if ("CALC".equals(routeItem.code)) {
            editor.putInt("route.calculated.limit", limit);
            editor.putInt("route.calculated.offset", offset);
        }
        if (activity.posMode) {
            editor.putBoolean("route.pos", true);
        }
        // commit writes synchronously, so the saved route is in place before the result reaches
        // the caller.
        editor.commit();
        activity.setResult(Activity.RESULT_OK, new Intent()
                .putExtra("route", routeItem.code)
                .putExtra("week", weekItem.code)
                .putExtra("day", dayItem.code)
                .putExtra("random_visits", activity.randomVisits));
        // Callers read the route, week, day and random_visits extras from the RESULT_OK result.
        activity.finish();
    }

    /**
     * Builds the form, then wires the spinner listeners and the confirm button. Week and day lists
     * are filled only by the route listener, once the route spinner reports its selection.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_route);
        if (getIntent() != null) {
            posMode = getIntent().getBooleanExtra("pos", false);
        }
        Calendar calendar = Calendar.getInstance();
        this.randomVisits = UserSession.getInstance(this).settings.getInt(0, "route.random_visits");
        SharedPreferences preferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // A nonzero default week from the settings wins over the value derived below.
        this.defaultWeek = UserSession.getInstance(this).settings.getInt(0, "route.default_week");
        this.lastWeek = preferences.getInt("route.week.last", 0);
        this.today = calendar.get(Calendar.DAY_OF_WEEK);
        if (this.defaultWeek == 0) {
            // A new week starts on Monday
            if (this.today == Calendar.MONDAY) {
                // For example, a lastWeek of 2 gives 3 on a Monday and 2 on any other day.
                this.defaultWeek = this.lastWeek + 1;
            } else {
                this.defaultWeek = this.lastWeek;
            }
        }
        // A saved route.code wins. The user's default_route_code is only the fallback, and an
        // empty result becomes "".
        this.routeCode = preferences.getString("route.code", DatabaseHelper.queryString("select default_route_code from users where code=?", new String[]{UserSession.getInstance(this).userCode}));
        if (ApiClient.isEmpty(this.routeCode)) {
            this.routeCode = "";
        }
        if (posMode) {
            this.routeCode = "POS";
        }
        // Without saved values, the week falls back to defaultWeek and the day to today.
        this.savedWeek = preferences.getString("route.week", String.valueOf(this.defaultWeek));
        this.savedDay = preferences.getString("route.day", String.valueOf(this.today));
        // Active routes of the user, with the preselected code sorted first and the rest ordered
        // by description.
        ArrayAdapter adapter = OptionItem.createSpinnerAdapter(17367048, this, OptionItem.queryItems("select code,description from routes where user_code=? and status=1 order by code=? desc,description", new String[]{UserSession.getInstance(this).userCode, this.routeCode}));
        for (int i = 0; i < adapter.getCount(); i++) {
            OptionItem routeItem = (OptionItem) adapter.getItem(i);
            String waybillCode = DatabaseHelper.queryString("select code from waybills where route_code=?", new String[]{routeItem.code});
            if (!ApiClient.isEmpty(waybillCode)) {
                // A route that has a waybill shows its code in parentheses after the description.
                routeItem.label += " (" + waybillCode + ")";
            }
        }
        // POS mode replaces the whole list with one POS entry. Otherwise users with the Dispatcher
        // right get ENTREGA appended at the end.
        if (posMode) {
            adapter.clear();
            this.routeCode = "POS";
            adapter.add(new OptionItem("POS", getString(R.string.pos)));
        } else if (UserSession.getInstance(this).hasRight("Dispatcher")) {
            adapter.add(new OptionItem("ENTREGA", getString(R.string.delivery)));
        }
        this.routeSpinner = addSpinner(getString(R.string.route));
        this.routeSpinner.setAdapter(adapter);
        this.routeSpinner.setSelection(OptionItem.indexOfCodeInAdapter(adapter, this.routeCode));
        // The spinner is locked when there is only one route to choose.
        this.routeSpinner.setEnabled(adapter.getCount() > 1);
        this.weekSpinner = addSpinner(getString(R.string.week));
        // Week and day stay locked until the route listener fills them and decides whether a
        // choice is allowed.
        this.weekSpinner.setEnabled(false);
        this.daySpinner = addSpinner(getString(R.string.day));
        this.daySpinner.setEnabled(false);
        if (posMode) {
            this.cashEdit = addEditText(getString(R.string.cash));
            this.cashEdit.setText("0");
            this.cashEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        this.visitLimitView = LayoutInflater.from(this).inflate(R.layout.visit_limit_offset, null);
        addToContent(this.visitLimitView);
        EditText limitEdit = (EditText) this.visitLimitView.findViewById(R.id.limitEdit);
        EditText offsetEdit = (EditText) this.visitLimitView.findViewById(R.id.offsetEdit);
        // The limit field is prefilled with randomVisits when that is above 0, otherwise with the
        // stored CALC limit, which defaults to 10.
        limitEdit.setText(String.valueOf(this.randomVisits > 0 ? this.randomVisits : preferences.getInt("route.calculated.limit", 10)));
        offsetEdit.setText(String.valueOf(preferences.getInt("route.calculated.offset", 0)));
        limitEdit.addTextChangedListener(this.limitWatcher);
        offsetEdit.addTextChangedListener(this.limitWatcher);
        // At this point the week and day spinners are empty, so this first pass hides the
        // limit/offset panel.
        updateSummary();
        this.routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<OptionItem> weeks;
                ArrayList<OptionItem> days;
                OptionItem routeItem = (OptionItem) SelectRouteWeekDayActivity.this.routeSpinner.getSelectedItem();
                // For CALC, the weeks and days are the distinct values across all routes of the
                // user.
                if ("CALC".equals(routeItem.code)) {
                    String userCode = UserSession.getInstance(SelectRouteWeekDayActivity.this).userCode;
                    weeks = OptionItem.queryItems("select distinct a.week as id,a.week as name from route_details a inner join routes b on b.code=a.route_code and b.user_code=? order by a.week", new String[]{userCode});
                    days = OptionItem.queryItems("select distinct a.day as id,a.day as name from route_details a inner join routes b on b.code=a.route_code and b.user_code=? order by a.day", new String[]{userCode});
                } else if ("ENTREGA".equals(routeItem.code) || "POS".equals(routeItem.code)) {
                    days = new ArrayList<>();
                    weeks = new ArrayList<>();
                    weeks.add(new OptionItem("1", "1"));
                    days.add(new OptionItem(String.valueOf(SelectRouteWeekDayActivity.this.today), ApiClient.weekdayName(SelectRouteWeekDayActivity.this.today)));
                } else {
                    weeks = OptionItem.queryItems("select distinct week as id,week as name from route_details where route_code=? order by week", new String[]{routeItem.code});
                    days = OptionItem.queryItems("select distinct day as id,day as name from route_details where route_code=? order by day", new String[]{routeItem.code});
                }
                Iterator<OptionItem> it = days.iterator();
                while (it.hasNext()) {
                    OptionItem item = it.next();
                    // Day labels become weekday names; a non-numeric day code would make parseInt
                    // throw here.
                    item.label = ApiClient.weekdayName(Integer.parseInt(item.code));
                }
                Preferences settings = UserSession.getInstance(SelectRouteWeekDayActivity.this).settings;
                SelectRouteWeekDayActivity.this.weekSpinner.setAdapter(OptionItem.createSpinnerAdapter(17367048, SelectRouteWeekDayActivity.this, weeks));
                SelectRouteWeekDayActivity.this.weekSpinner.setSelection(OptionItem.indexOfCode(String.valueOf(SelectRouteWeekDayActivity.this.savedWeek), weeks));
                // The week spinner can be changed only when there are at least two weeks and
                // route.allow_choose_week is not false; the day spinner follows the same rule with
                // route.allow_choose_day.
                SelectRouteWeekDayActivity.this.weekSpinner.setEnabled(SelectRouteWeekDayActivity.this.weekSpinner.getCount() > 1 && settings.getBoolean("route.allow_choose_week", true));
                SelectRouteWeekDayActivity.this.daySpinner.setAdapter(OptionItem.createSpinnerAdapter(17367048, SelectRouteWeekDayActivity.this, days));
                SelectRouteWeekDayActivity.this.daySpinner.setSelection(OptionItem.indexOfCode(String.valueOf(SelectRouteWeekDayActivity.this.savedDay), days));
                SelectRouteWeekDayActivity.this.daySpinner.setEnabled(SelectRouteWeekDayActivity.this.daySpinner.getCount() > 1 && settings.getBoolean("route.allow_choose_day", true));
                // The new adapters change the selection, so the visit count is refreshed.
                SelectRouteWeekDayActivity.this.updateSummary();
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.weekSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SelectRouteWeekDayActivity.this.updateSummary();
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SelectRouteWeekDayActivity.this.updateSummary();
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        createBottomLayout();
        addButton(getString(R.string.confirm), 1.0f, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                OptionItem routeItem = (OptionItem) SelectRouteWeekDayActivity.this.routeSpinner.getSelectedItem();
                OptionItem weekItem = (OptionItem) SelectRouteWeekDayActivity.this.weekSpinner.getSelectedItem();
                OptionItem dayItem = (OptionItem) SelectRouteWeekDayActivity.this.daySpinner.getSelectedItem();
                // With any selection missing, the activity closes without saving.
                if (routeItem == null || weekItem == null || dayItem == null) {
                    SelectRouteWeekDayActivity.this.finish();
                    return;
                }
                // Dialog 101 is built once by onCreateDialog, and onPrepareDialog refreshes its
                // message before each showing.
                SelectRouteWeekDayActivity.this.showDialog(101);
            }
        });
    }

    /**
     * Shows the number of visits the current selection would give and sets up the limit/offset
     * panel. The panel is hidden while any spinner is empty.
     */
    public final void updateSummary() {
        if (!this.refreshing) {
            boolean limitEnabled = true;
            this.refreshing = true;
            OptionItem routeItem = (OptionItem) this.routeSpinner.getSelectedItem();
            OptionItem weekItem = (OptionItem) this.weekSpinner.getSelectedItem();
            OptionItem dayItem = (OptionItem) this.daySpinner.getSelectedItem();
            if (routeItem == null || weekItem == null || dayItem == null) {
                this.visitLimitView.setVisibility(View.GONE);
            } else {
                this.visitLimitView.setVisibility(View.VISIBLE);
                int limit = UiUtils.getIntOrZero((EditText) this.visitLimitView.findViewById(R.id.limitEdit));
                int offset = UiUtils.getIntOrZero((EditText) this.visitLimitView.findViewById(R.id.offsetEdit));
                TextView visitsView = (TextView) this.visitLimitView.findViewById(R.id.visitsView);
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.visits));
                sb.append(": ");
                String route = routeItem.code;
                String week = weekItem.code;
                String day = dayItem.code;
                int count;
                // Follows the CALC build in saveRoute: each active source route adds min(limit,
                // rows - offset) when it has more than offset rows. With 12 and 3 rows, limit 10
                // and offset 5, the first adds 7 and the second adds 0, for 7 in all.
                if ("CALC".equals(route)) {
                    count = 0;
                    Cursor cursor = ApiClient.database.rawQuery("select code from routes where status=1 and user_code=? and code!=?", new String[]{UserSession.getInstance(this).userCode, "CALC"});
                    while (cursor.moveToNext()) {
                        String sourceRouteCode = cursor.getString(0);
                        int rowCount = DatabaseHelper.queryInt("select count(*) from route_details where route_code=? and week=? and day=? and status=1", new String[]{sourceRouteCode, week, day});
                        if (rowCount > offset) {
                            count += Math.min(limit, rowCount - offset);
                        }
                    }
                    cursor.close();
                } else if ("ENTREGA".equals(route)) {
                    String userCode = UserSession.getInstance(this).userCode;
                    int time = ApiClient.toEpochSeconds(ApiClient.startOfDay(new Date()));
                    // Uses the same query and dispatch window as the ENTREGA build, so the count
                    // is the number of distinct customer addresses that would become visits.
                    StringBuilder sql = new StringBuilder("select distinct c.customer_code,c.customer_address_code from invoices_in_waybills a inner join waybills b on b._id=a.waybill_id inner join invoices c on c._id=a.invoice_id where a.status=0 and b.user_code=? and b.dispatch_date>=? and b.dispatch_date<?");
                    ArrayList args = new ArrayList();
                    args.add(userCode);
                    args.add(String.valueOf(time - 10));
                    args.add(String.valueOf(time + 86400));
                    String customerCode = null;
                    if (!ApiClient.isEmpty(customerCode)) {
                        sql.append(" and a.customer_code=?");
                        args.add(customerCode);
                    }
                    Cursor cursor = ApiClient.database.rawQuery(sql.toString(), (String[]) args.toArray(new String[args.size()]));
                    count = cursor.getCount();
                    cursor.close();
                } else {
                    // Counts active details with an active customer and a matching address, which
                    // is also the pool random mode draws from.
                    count = DatabaseHelper.queryInt("select count(a.code) from route_details a inner join customers b on b.code=a.customer_code inner join customer_addresses c on c.code=a.customer_address_code and c.customer_code=a.customer_code where a.route_code=? and a.week=? and a.day=? and a.status=1 and b.status=1", new String[]{route, week, day});
                }
                sb.append(count);
                visitsView.setText(sb.toString());
                // The first limit/offset layout changes with CALC or a random visit count above 0;
                // the second changes with CALC alone.
                int layout1Visibility = (!"CALC".equals(routeItem.code) && this.randomVisits <= 0) ? 8 : 0;
                int layout2Visibility = "CALC".equals(routeItem.code) ? 0 : 8;
                this.visitLimitView.findViewById(R.id.limitOffsetLayout1).setVisibility(layout1Visibility);
                this.visitLimitView.findViewById(R.id.limitOffsetLayout2).setVisibility(layout2Visibility);
                View limitEdit = this.visitLimitView.findViewById(R.id.limitEdit);
                // In random mode the limit is fixed to the configured random visit count.
                if (this.randomVisits > 0) {
                    limitEnabled = false;
                }
                limitEdit.setEnabled(limitEnabled);
            }
            this.refreshing = false;
        }
    }

    @Override
    public final void onBackPressed() {
        // Leaving through back reports RESULT_CANCELED, so no route is returned.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public final Dialog onCreateDialog(int id) {
        // The message is empty here because onPrepareDialog fills it with the current selection.
        if (id == 101) {
            return UiUtils.createSimpleDialog(this, getString(R.string.confirmation), "", R.string.yes,
                    R.string.no, new ConfirmClickListener(this), null, true);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public final void onPrepareDialog(int id, Dialog dialog) {
        if (id == 101) {
            OptionItem routeItem = (OptionItem) this.routeSpinner.getSelectedItem();
            OptionItem weekItem = (OptionItem) this.weekSpinner.getSelectedItem();
            OptionItem dayItem = (OptionItem) this.daySpinner.getSelectedItem();
            AlertDialog alertDialog = (AlertDialog) dialog;
            StringBuilder sb = new StringBuilder();
            // The spinners were checked for null before showDialog. The day part reads, for
            // example, "2 " followed by that day's weekday name.
            sb.append(dayItem.code);
            sb.append(" ");
            sb.append(ApiClient.weekdayName(Integer.parseInt(dayItem.code)));
            alertDialog.setMessage(String.format(getString(R.string.select_route_confirm), new Object[]{routeItem.code, weekItem.code, sb.toString()}));
        }
        super.onPrepareDialog(id, dialog);
    }
}
