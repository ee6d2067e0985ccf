/*
 * Drives the screen for the day's sales route: it picks the selected route, week and day, lists
 * that route's customer addresses with visit status and totals, and starts a visit for the
 * customer the user taps. The inherited list machinery builds its SQL through buildQueryPart and
 * appendSearchCondition, draws rows through bindView, and calls onDataLoaded after each load,
 * which fills the footer and works out the next customer to visit. Tapping a row or scanning a
 * barcode goes through loadCustomer, which fills the current-customer fields and opens a dialog;
 * startVisit and applyRouteState then pass those fields on. Two view modes, a broken sequence and
 * a free filter, share one filter panel and change the query. Closing the day goes through a
 * dialog whose action is chosen each time it is shown.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.CommonHelpers;

import com.actionbarsherlock.view.Menu;
import com.velvonix.mobilesales2.map.Map1Activity;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.handlers.RouteCloseClickListener;
import app.invoice.CustomerUtil;
import app.invoice.DayEndReport;
import app.invoice.DocumentSequence;
import app.invoice.GeoPoint2;
import app.invoice.UserSession;
import app.print.BasePrinter;
import config.Preferences;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Date;

public class RouteActivity
  extends CustomersActivity {

  /**
   * Views filled by buildLayout and updated by onDataLoaded: the next customer to visit and the
   * footer's visit count and totals.
   */
  public TextView nextVisitView, visitsView, totalView;

  /**
   * When true, a customer counts as in route only if it is the next unvisited one in sequence (or
   * already visited today); when false, any customer on the selected week and day counts.
   */
  public boolean keepSequence;
  /**
   * Lets loadCustomer open the address-choice dialog instead of the in-route dialog when the
   * customer has more than one address.
   */
  public boolean allowChooseAddress;
  public boolean inRoute; // current customer is supposed to be visited
  /**
   * True while the list shows route details from every route, week and day instead of the selected
   * ones; set only by toggleSequenceBreak and cleared by toggleFilter.
   */
  public boolean sequenceBroken;
  /**
   * True while the filter panel is open in filter mode; the route's week and day still limit the
   * query, unlike the broken-sequence mode.
   */
  public boolean filterActive;

  public String routeTitle;

  /**
   * Code of the route_details row of the customer loaded by loadCustomer or by a new customer
   * returning from the edit screen; passed to the visit and to the session.
   */
  public String routeDetailCode;

  /**
   * The route being worked on. Each value is a string because it comes from preferences or intent
   * extras; week and day are parsed to integers where needed. All three are emptied while the
   * route-selection screen is open.
   */
  public String routeCode;
  public String routeWeek;
  public String routeDay;

  /**
   * Route, week and day of the tapped customer's own route_details row, which can differ from the
   * selected route when the sequence is broken or the nearest customers are shown.
   */
  public String customerRouteCode;
  public int week;
  public int day;

  /**
   * Kept as empty strings, never null, once onDataLoaded has run, because loadCustomer calls
   * equals on them.
   */
  public String nextCustomerCode; // next supposed to visit
  public String nextCustomerAddressCode;

  public LinearLayout filterPanel;
  public LinearLayout listPanel;
  /**
   * Planned number of visits taken from the route selection. Above zero it replaces the counted
   * route size in the footer, and buildQueryPart then lists only customers that already have a
   * visit row.
   */
  public int randomVisits;

  /**
   * Read from the route.show_balance_in_list setting: 1 shows each row's balance, 2 also selects
   * the credit limit and shows the remaining credit, any other value shows neither.
   */
  public int balanceDisplay;

  /**
   * Option-menu item ids. MENU_ADD_CUSTOMER and MENU_ADD_CUSTOMER_ADDRESS are not added in
   * onCreateOptionsMenu, yet onPrepareOptionsMenu looks them up and changes their visibility.
   */
  private final static int
    MENU_ADD_CUSTOMER = 106,
    MENU_ADD_CUSTOMER_ADDRESS = 107,
    MENU_RESORT = 201,
    MENU_PRINT = 204,
    MENU_SEQUENCE = 205,
    MENU_CLOSE = 206,
    MENU_MAP = 207,
    MENU_FILTER = 208,
    MENU_SELECT_BARCODE = 210
      ;

  /**
   * Context-menu item ids for one list row, handled in onContextItemSelected.
   */
  private final static int
    ACTION_SHOW_ON_MAP = 103,
    ACTION_EDIT = 202,
    ACTION_REMOVE = 203,
    ACTION_EXTERNAL_MAP = 209
      ;

  /**
   * Ids for showDialog. Only DIALOG_REMOVE_CUSTOMER and DIALOG_CLOSE are built in onCreateDialog
   * here; the others go to the superclass.
   */
  private final static int
    DIALOG_NOT_IN_ROUTE = 101,
    DIALOG_IN_ROUTE = 102,
    DIALOG_CHOOSE_ADDRESS = 103,
    DIALOG_REMOVE_CUSTOMER = 203,
    DIALOG_CLOSE = 204
      ;

  /**
   * Request codes for startActivityForResult, told apart in onActivityResult.
   */
  private final static int
    REQUEST_ADD_CUSTOMER = 1001,
    REQUEST_ADD_CUSTOMER_ADDRESS = 1002,
    REQUEST_SELECT_ROUTE = 1003,
    REQUEST_SYNC = 1004,
    REQUEST_REORDER = 1005,
    REQUEST_RUN_VISIT = 1006
      ;

  /**
   * Extra column names from the additional_fields setting. buildQueryPart selects each one from
   * the customers table and bindView adds each non-empty value after the customer code.
   */
  public final ArrayList additionalFields = new ArrayList<>();
  /**
   * Set when the saved route date is not valid but a route is still marked as started; while it is
   * set, tapping a row and most route actions only reopen the daily-closing dialog.
   */
  public boolean routeStartedElsewhere;
  /**
   * Either "close" or "sync", chosen by onPrepareDialog each time the closing dialog is shown and
   * read by its positive button.
   */
  public String closingAction;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // The superclass setup runs first, so the list layout id, the settings and the route fields
    // are set afterwards but before any data loads.
    super.onCreate(savedInstanceState);
    this.itemLayoutId = R.layout.customer_in_route_item;
    SharedPreferences preferences = getSharedPreferences("Settings", 0);
    UserSession session = UserSession.getInstance(this);
    // The saved route code comes first; if none is saved, the user's default route from the users
    // table is used instead.
    routeCode = preferences.getString("route.code",
      DatabaseHelper.queryString("select default_route_code from users where code=?", new String[] {session.userCode}));
    if (ApiClient.isEmpty(routeCode)) {
      routeCode = "";
    }
    // Week and day default to "1"; they are checked below, and the title is built only if both
    // parse as integers.
    routeWeek = preferences.getString("route.week", "1");
    routeDay = preferences.getString("route.day", "1");
    randomVisits = preferences.getInt("route.random_visits", 0);
    Preferences settings = session.settings;
    keepSequence = settings.getBoolean("route.keep_sequence", true);
    balanceDisplay = settings.getInt(0, "route.show_balance_in_list");
    allowChooseAddress = settings.getBoolean("route.allow_choose_customer_address", false);
    String fields = settings.getString("mobilvendor.customers.route.additional_fields", "");
    if (!ApiClient.isEmpty(fields)) {
      // Splits the setting on commas and skips empty pieces, so "vat,,city" gives the two fields
      // vat and city.
      for (String field : fields.split(",")) {
        if (!ApiClient.isEmpty(field)) {
          additionalFields.add(field);
        }
      }
    }
    boolean validWeekDay = false;
    // The parse results are discarded; this only checks that week and day are whole numbers, for
    // the title condition below.
    try {
      Integer.parseInt(routeWeek);
      Integer.parseInt(routeDay);
      validWeekDay = true;
    } catch (NumberFormatException e) {
    }
    String routeDate = preferences.getString("route.date", "");
    // The saved route is reused only if it has a date, that date equals today in ApiClient's date
    // format (or the route.check_date setting is off), and week and day are numeric.
    if (!ApiClient.isEmpty(routeDate)
      && (ApiClient.dateFormat.format(new Date()).equals(routeDate) || !settings.getBoolean("route.check_date", true))
      && validWeekDay) {
      routeTitle = buildRouteTitle();
    } else {
      routeTitle = getString(R.string.select_route);
      // No route is marked as started, so the user must pick one. The fields are cleared so that
      // nothing in the list or menus uses the old route while the selection screen is open.
      if (preferences.getInt("route.started", 0) == 0) {
        startActivityForResult(new Intent(this, SelectRouteWeekDayActivity.class), REQUEST_SELECT_ROUTE);
        routeCode = "";
        routeWeek = "";
        routeDay = "";
      } else {
        // A route is still marked as started but its date is not valid now, so the day has to be
        // closed before any route work continues.
        routeStartedElsewhere = true;
        showDialog(DIALOG_CLOSE);
      }
    }
  }

  @Override
  public final void buildLayout() {
    // Adds the list to the middle area, then adds the top row with the next-visit label, a filter
    // row that starts hidden, and the footer.
    addListTo(middleLayout);

    // top
    int pad = ApiClient.dpToPx(this, 3.0F);
    listPanel = addTopRow();
    listPanel.setPadding(pad, pad, pad, pad);
    listPanel.setOrientation(LinearLayout.VERTICAL);
    nextVisitView = addLabeledValue(listPanel, R.string.next_visit, "-");

    // filter
    filterPanel = addTopRow();
    // The filter panel and listPanel are shown one at a time: toggleSequenceBreak and toggleFilter
    // swap them, and both read this visibility to decide their new state.
    filterPanel.setVisibility(View.GONE);
    addIcon(R.drawable.filter);
    // The filter key "filter" is the same one the toggles use to clear the display text when the
    // panel closes.
    addFilterField("filter", R.string.filter_ell, 1.0F).selectedValue = "";

    // footer
    addBottomRow().setPadding(pad, pad, pad, pad);
    visitsView = new TextView(this);
    visitsView.setText(R.string.visits);
    UiUtils.setTextStyle(visitsView, this, android.R.style.TextAppearance_Small);
    addViewWithWeight(visitsView, 0.0F);
    totalView = new TextView(this);
    totalView.setText(R.string.total);
    UiUtils.setTextStyle(totalView, this, android.R.style.TextAppearance_Small);
    UiUtils.alignRight(totalView);
    addViewWithWeight(totalView, 1.0F);
  }

  @Override
  public final void bindView(View view, Cursor cursor) {
    ImageView image = (ImageView)view.findViewById(R.id.imageView);
    ImageView gpsView = (ImageView)view.findViewById(R.id.gpsImageView);

    // A row counts as visited only when both the visit row id and its date are non-zero. A visit
    // row with a zero date still leaves the gray icon.
    int visitId = cursor.getInt(cursor.getColumnIndex("visit_id"));
    int visitDate = cursor.getInt(cursor.getColumnIndex("visit_date"));
    double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
    double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
    String customerCode = cursor.getString(cursor.getColumnIndex("customer_code"));
    String customerAddressCode = cursor.getString(cursor.getColumnIndex("customer_address_code"));

      String additionalFieldsStr = "";
      // Columns missing from the cursor are skipped, so a field name that buildQueryPart could not
      // select leaves the row unchanged.
      for (Object additionalField : additionalFields) {
          String field = (String)additionalField;
          int idx = cursor.getColumnIndex(field);
          if (idx == -1) {
              continue;
          }
          String value = cursor.getString(idx);
          if (!ApiClient.isEmpty(value)) {
              additionalFieldsStr += " " + value;
          }
      }

    TextView code = (TextView)view.findViewById(R.id.codeView);
    code.setText(customerCode + additionalFieldsStr);

      // Rows whose customer code is the literal "LEAD" show the address contact instead of the
      // customer name.
      String name = "LEAD".equals(customerCode)
          ? cursor.getString(cursor.getColumnIndex("address_contact"))
          : cursor.getString(cursor.getColumnIndex("name"));
      TextView nameView = (TextView)view.findViewById(R.id.nameView);
      nameView.setText(name);

      TextView address = (TextView)view.findViewById(R.id.addressView);
      String addressStr = CustomerUtil.formatAddress(this, cursor);
      address.setText(addressStr);

      TextView totalView = (TextView)view.findViewById(R.id.totalView);
      int res;
      double invoices = cursor.getDouble(cursor.getColumnIndex("visit_invoices"));
      double payments = cursor.getDouble(cursor.getColumnIndex("visit_payments"));
      double deliveries = cursor.getDouble(cursor.getColumnIndex("visit_deliveries"));
      String comment = cursor.getString(cursor.getColumnIndex("visit_comment"));
      // Icon rule: no invoice, payment or delivery gives blue if visited, else gray. Any non-zero
      // amount gives green. Only invoices and payments are written into the text, so a visit with
      // deliveries alone is green with an empty total.
      if (invoices == 0 && payments == 0 && deliveries == 0) {
          totalView.setText("");
        if (visitId != 0 && visitDate != 0) {
          res = R.drawable.status_blue;
        } else {
          res = R.drawable.status_gray;
        }
      } else {
          // Non-zero amounts are formatted and joined with " / ". Invoices 100 and payments 40
          // show both formatted amounts; payments alone show one amount with no separator.
          String s = "";
          if (invoices != 0) {
              s += ApiClient.currencyFormat.format(invoices);
          }
          if (payments != 0) {
              if (s.length() > 0) {
                  s += " / ";
              }
              s += ApiClient.currencyFormat.format(payments);
          }
          totalView.setText(s);
          res = R.drawable.status_green;
      }
      image.setImageResource(res);
      // The GPS marker shows when either coordinate is non-zero.
      gpsView.setVisibility(lat != 0 || lon != 0 ? View.VISIBLE : View.GONE);

      TextView creditLimitView = (TextView)view.findViewById(R.id.creditLimitView);
      TextView balanceView = (TextView)view.findViewById(R.id.balanceView);
      // The credit line needs a non-null credit_limit, which buildQueryPart selects only when
      // balanceDisplay is 2. Available credit never goes below zero: a limit of 1000 with a
      // balance of 300 gives 700, and with a balance of 1200 it gives 0.
      if (balanceDisplay == 2 && !cursor.isNull(cursor.getColumnIndex("credit_limit"))) {
          double creditLimit = cursor.getDouble(cursor.getColumnIndex("credit_limit"));
          double balance = CustomerUtil.getBalance(this, customerCode, UserSession.getInstance(this).salesDepartmentCode, null);
          double available = Math.max(creditLimit - balance, 0);
          StringBuilder sb = new StringBuilder();
          sb.append(getString(R.string.credit_limit)).append(": ").append(ApiClient.currencyFormat.format(creditLimit)).append(" ");
          sb.append(getString(R.string.available_credit)).append(": ").append(ApiClient.currencyFormat.format(available));
          creditLimitView.setText(sb.toString());
          creditLimitView.setVisibility(View.VISIBLE);
      } else {
          creditLimitView.setVisibility(View.GONE);
      }
      // The balance is fetched again for every bound row through CustomerUtil.getBalance for the
      // session's sales department.
      if (balanceDisplay == 2 || balanceDisplay == 1) {
          double balance = CustomerUtil.getBalance(this, customerCode, UserSession.getInstance(this).salesDepartmentCode, null);
          balanceView.setText(ApiClient.currencyFormat.format(balance));
      } else {
          balanceView.setText("");
      }

      UiUtils.setTextOrHideView((TextView)view.findViewById(R.id.commentView), comment);

    // highlight next supposed customer
    if (
      customerCode != null
        && customerCode.equals(nextCustomerCode)
        && customerAddressCode != null
        && customerAddressCode.equals(nextCustomerAddressCode)
      ) {
      view.setBackgroundResource(R.drawable.highlight_1);
    } else {
      view.setBackground(null);
    }

    // add color
    int idx = cursor.getColumnIndex("color");
    // The color column exists only when the customer_color setting is 1 or 2, because
    // buildQueryPart adds it only then.
    if (idx == -1) {
      view.findViewById(R.id.colorImageView).setVisibility(View.GONE);
    } else {
      view.findViewById(R.id.colorImageView).setVisibility(View.VISIBLE);
      Drawable background = ((ImageView)view.findViewById(R.id.colorImageView)).getBackground();
      if (background != null) {
        ((GradientDrawable)background).setColor(cursor.getInt(idx) - 0x1000000);
      }
    }
  }

  @Override
  public final void onDataLoaded(Cursor cursor) {
    // The superclass handles the cursor first, so the list is filled before this code walks the
    // cursor and sets the selection.
    super.onDataLoaded(cursor);

    UserSession session = UserSession.getInstance(this);
    // The session's visitSequence and visitStatus hold a customer code and an address code. The
    // list scrolls to the first matching row, and both are cleared so the jump happens only once.
    if (!ApiClient.isEmpty(session.visitSequence) && !ApiClient.isEmpty(session.visitStatus)) {
      cursor.moveToFirst();
      int idx = -1;
      for (int i = 0; !cursor.isAfterLast(); i++) {
        if (
          session.visitSequence.equals(cursor.getString(cursor.getColumnIndex("customer_code")))
            && session.visitStatus.equals(cursor.getString(cursor.getColumnIndex("customer_address_code")))
          ) {
          idx = i;
          break;
        }
        cursor.moveToNext();
      }
      if (idx != -1) {
        listView.setSelection(idx);
      }

      session.visitSequence = null;
      session.visitStatus = null;
    }

    // Title rule: nearest mode and broken-sequence mode show a count of rows, otherwise the route
    // title.
    if (showNearest) {
      ApiClient.setTitleWithCount(this, R.string.nearest_customers, cursor.getCount());
    } else if (sequenceBroken) {
        ApiClient.setTitleWithCount(this, R.string.customers, cursor.getCount());
    } else {
        setTitle(routeTitle);
    }

        CharSequence totalStr;
    // Without a full route selection the footer shows only a dash as the total.
    if (ApiClient.isEmpty(routeWeek) || ApiClient.isEmpty(routeDay)) {
      visitsView.setText(R.string.customers);
        totalStr = ApiClient.fromHtml("&mdash;");
    } else {
        // The visit count's denominator is the planned random visits if set; otherwise it is the
        // number of active route details whose customer and address both exist and whose customer
        // is active.
        int visits = randomVisits;
        if (visits <= 0) {
            String query = "select count(a.code) from route_details a"
                    + " inner join customers b on b.code=a.customer_code"
                    + " inner join customer_addresses c on c.code=a.customer_address_code and c.customer_code=a.customer_code"
                    + " where a.route_code=? and a.week=? and a.day=? and a.status=1 and b.status=1";
            visits = DatabaseHelper.queryInt(query, new String[] {routeCode, routeWeek, routeDay});
        }
        SQLiteDatabase db = ApiClient.database;
        Cursor c;
        // The history.stats.all setting (default on) chooses totals over all of the user's dated
        // visit rows; when it is off, only the selected week and day count.
        if (session.settings.getBoolean("mobilvendor.history.stats.all", true)) {
            // use the whole history
            c = db.rawQuery("select count(_id),sum(invoices),sum(payments),sum(invoices_quantity),sum(invoices_quantity_alt),sum(invoices_kg)"
                    + " from route_detail_visits where user_code=? and date!=0",
                new String[] {session.userCode}
            );
        } else {
            // use stats for selected week and day only
            c = db.rawQuery("select count(_id),sum(invoices),sum(payments),sum(invoices_quantity),sum(invoices_quantity_alt),sum(invoices_kg)"
                + " from route_detail_visits where user_code=? and week=? and day=? and date!=0",
                new String[] {session.userCode, routeWeek, routeDay}
            );
        }
        int invoiceCount = 0;
        double invoicesTotal = 0;
        double invoicesKgTotal = 0;
        double invoicesQuantityTotal = 0;
        double invoicesQuantityAltTotal = 0;
        double paymentsTotal = 0;
        // Only an aggregate row is read. If no visit matches, the count is 0 and the SQL sums are
        // null, which the cursor reads as 0.
        if (c.moveToNext()) {
            invoiceCount = c.getInt(0);
            invoicesTotal = c.getDouble(1);
            paymentsTotal = c.getDouble(2);
            invoicesQuantityTotal = c.getDouble(3);
            invoicesQuantityAltTotal = c.getDouble(4);
            invoicesKgTotal = c.getDouble(5);
        }
        c.close();
        // Shows done over planned, for example "3/12": 3 dated visit rows out of 12 planned.
        visitsView.setText(
          getString(R.string.visits) + ": " + String.valueOf(invoiceCount) + "/" + String.valueOf(visits)
        );
        Preferences settings = UserSession.getInstance(this).settings;

        StringBuilder s = new StringBuilder();
        // invoices
        s.append(getString(R.string.sales_abbr)).append("=").append(ApiClient.currencyFormat.format(invoicesTotal));
        // Drop size is the average per visit. 450 invoiced over 3 visits gives 150; it is skipped
        // when there are no visits, which avoids dividing by zero.
        if (invoiceCount > 0 && settings.getBoolean("mobilvendor.history.drop_size", true)) {
            double dropSize = invoicesTotal / (double)invoiceCount;
            s.append(" ").append(getString(R.string.sales_dropsize_abbr)).append("=").append(ApiClient.currencyFormat.format(dropSize));
        }
        // The col2 key takes priority whenever it holds a value. The value "kg" picks the weight
        // sum, "quantity_alt" the alternate quantity, and any other non-empty value the plain
        // quantity.
        String colKey = ApiClient.isEmpty(settings.getString("mobilvendor.history.total_extra_col2", ""))
            ? "mobilvendor.history.total_extra_col" : "mobilvendor.history.total_extra_col2";
        String col = settings.getString(colKey, "");
        if (!ApiClient.isEmpty(col)) {
            double total;
            if ("kg".equals(col)) total = invoicesKgTotal;
            else if ("quantity_alt".equals(col)) total = invoicesQuantityAltTotal;
            else total = invoicesQuantityTotal;
            String extraTotal = ApiClient.currencyFormat.format(total);
            s.append(" ").append(settings.getString("mobilvendor.history.total_extra_col.prefix", "")).append(extraTotal).append(settings.getString("mobilvendor.history.total_extra_col.postfix", ""));
        }
        // payments
        s.append(" ").append(getString(R.string.payments_abbr)).append("=").append(ApiClient.currencyFormat.format(paymentsTotal));
        if (invoiceCount > 0 && settings.getBoolean("mobilvendor.history.drop_size", true)) {
            double dropSize = paymentsTotal / (double)invoiceCount;
            s.append(" ").append(getString(R.string.payments_dropsize_abbr)).append("=").append(ApiClient.currencyFormat.format(dropSize));
        }
        totalStr = s.toString();
    }
      totalView.setText(totalStr);

    SQLiteDatabase db = ApiClient.database;
    // Finds the next customer: the lowest-sequence active route detail on the selected route, week
    // and day that has no visit row for that week and day. The text inserted between the two parts
    // becomes customer_name.
    String query = CommonHelpers.appendCustomerNameColumn(UserSession.getInstance(this).settings, new StringBuilder("select a.customer_code,a.customer_address_code,b.*,c."),
      " as customer_name"
      + " from route_details a"
      + " inner join customer_addresses b on b.code=a.customer_address_code and b.customer_code=a.customer_code"
      + " inner join customers c on c.code=a.customer_code"
      + " where a.route_code=? and a.week=? and a.day=? and a.status=1 and c.status=1"
      + " and not exists(select d._id from route_detail_visits d where d.customer_code=a.customer_code and d.customer_address_code=a.customer_address_code and d.week=a.week and d.day=a.day)"
      + " order by a.sequence limit 1");
    Cursor c = db.rawQuery(query, new String[] {routeCode, routeWeek, routeDay});
    if (c.moveToNext()) {
      nextCustomerCode = c.getString(c.getColumnIndex("customer_code"));
      nextCustomerAddressCode = c.getString(c.getColumnIndex("customer_address_code"));
      String nextCustomerName = c.getString(c.getColumnIndex("customer_name"));
      nextVisitView.setText(nextCustomerName);
    } else {
      nextVisitView.setText(ApiClient.fromHtml("&mdash;"));
      // An empty route, or one with every customer visited, leaves no next customer, so no row is
      // highlighted.
      nextCustomerCode = "";
      nextCustomerAddressCode = "";
    }
    c.close();
  }

    @Override
  public final void findByBarcode(String text, String prefix, String postfix) {
      // An empty scan does nothing, so the broadcast and sound below run only for non-empty text.
      if (ApiClient.isEmpty(text)) {
          return;
      }

      Cursor c;
      String query;
      Preferences settings = UserSession.getInstance(this).settings;
      // With the sequence broken, the barcode is searched across every route, week and day;
      // otherwise only on the selected ones. Either way the lowest sequence wins and the row gets
      // has_barcode=1, so loadCustomer marks the visit as started by barcode.
      if (sequenceBroken) {
          query = CommonHelpers.appendCustomerNameColumn(settings, new StringBuilder("select a.code as route_detail_code,a.route_code,a.customer_code,a.customer_address_code,a.week,a.day,b.*,c."),
            " as name,1 as has_barcode"
            + " from route_details a"
            + " inner join customer_addresses b on b.code=a.customer_address_code and b.customer_code=a.customer_code"
            + " inner join customers c on c.code=a.customer_code"
            + " where coalesce(b.barcode,'')=? and a.status=1 and c.status=1 order by a.sequence limit 1");
          c = ApiClient.database.rawQuery(query, new String[] {text});
      } else {
          query = CommonHelpers.appendCustomerNameColumn(settings, new StringBuilder("select a.code as route_detail_code,a.route_code,a.customer_code,a.customer_address_code,a.week,a.day,b.*,c."),
            " as name,1 as has_barcode"
            + " from route_details a"
            + " inner join customer_addresses b on b.code=a.customer_address_code and b.customer_code=a.customer_code"
            + " inner join customers c on c.code=a.customer_code"
              + " where a.route_code=? and a.week=? and a.day=? and coalesce(b.barcode,'')=? and a.status=1 and c.status=1 order by a.sequence limit 1");
        c = ApiClient.database.rawQuery(query, new String[] {routeCode, routeWeek, routeDay, text});
      }
        boolean ok = false;
      if (c.moveToNext()) {
          loadCustomer(c);
          ok = true;
      }
      c.close();
      if (!ok) {
          UiUtils.showErrorDialog(this, getString(R.string.address_with_barcode_not_found_fmt, text));
      }
    // The scan-finish broadcast and the found sound run whether or not an address matched.
    sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "finish"));
    SoundPlayer.play(getApplicationContext(), R.raw.found, 0);
  }

  @Override
  public final void appendSearchCondition(String text, StringBuilder query, ArrayList params) {
    // Spaces become SQL wildcards, so "main st" matches "%main%st%" in any column.
    String pattern = text.replace(" ", "%");
    // Advanced search is used only for multi-word text with the setting on. Code, identity and
    // street columns still use the wildcard pattern, while the three name columns get
    // DatabaseHelper.appendLikeConditions inside the same parenthesis.
    if (text.indexOf(" ") != -1 && UserSession.getInstance(this).settings.getBoolean("mobilvendor.search.advanced", false)) {
      query.append(" and (a.code like ? or a.identity_ like ? or c.street1 like ? or c.street2 like ? or c.block like ?");
      params.add("%" + pattern + "%");
      params.add("%" + pattern + "%");
      params.add("%" + pattern + "%");
      params.add("%" + pattern + "%");
      params.add("%" + pattern + "%");
      DatabaseHelper.appendLikeConditions(query, "a.name", text, params);
      DatabaseHelper.appendLikeConditions(query, "a.company_name", text, params);
      DatabaseHelper.appendLikeConditions(query, "a.commercial_name", text, params);
      query.append(")");
    } else {
      // Eight placeholders, so exactly eight parameters must follow in the same order.
      query.append(" and (a.code like ? or a.name like ? or a.company_name like ? or a.commercial_name like ? or a.identity_ like ? or c.street1 like ? or c.street2 like ? or c.block like ?)");
      params.add("%" + pattern + "%");
      params.add("%" + pattern + "%");
      params.add("%" + pattern + "%");
      params.add("%" + pattern + "%");
      params.add("%" + pattern + "%");
      params.add("%" + pattern + "%");
      params.add("%" + pattern + "%");
      params.add("%" + pattern + "%");
    }
  }

  public final void loadCustomer(Cursor cursor) {
    int idx = cursor.getColumnIndex("visit_id");
    // The visit_id check guards cursors that lack the column, such as the barcode query.
    boolean visited = idx != -1 && cursor.getInt(cursor.getColumnIndex("visit_id")) != 0 && cursor.getInt(cursor.getColumnIndex("visit_date")) != 0;
    hasBarcode = false;
    if (cursor.getColumnIndex("has_barcode") != -1) {
        hasBarcode = cursor.getInt(cursor.getColumnIndex("has_barcode")) == 1;
    }

    routeDetailCode = cursor.getString(cursor.getColumnIndex("route_detail_code"));
    customerRouteCode = cursor.getString(cursor.getColumnIndex("route_code"));
    customerName = cursor.getString(cursor.getColumnIndex("name"));
    customerCode = cursor.getString(cursor.getColumnIndex("customer_code"));
    customerAddressCode = cursor.getString(cursor.getColumnIndex("customer_address_code"));
    routeCustomerAddressCode = customerAddressCode;
    week = cursor.getInt(cursor.getColumnIndex("week"));
    day = cursor.getInt(cursor.getColumnIndex("day"));
    // Precedence makes inRoute true if the customer is next, or was visited on the selected week
    // and day, or is on that week and day when keepSequence is off, or nearest mode is on.
    boolean isNext = nextCustomerCode.equals(customerCode) && nextCustomerAddressCode.equals(customerAddressCode);
    boolean isInWeekDay = !keepSequence && String.valueOf(week).equals(routeWeek) && String.valueOf(day).equals(routeDay);
    inRoute = isNext || visited && String.valueOf(week).equals(routeWeek) && String.valueOf(day).equals(routeDay) || isInWeekDay || showNearest;
    int dialog;
    // Customers outside the route still get the in-route dialog when no next customer remains and
    // they belong to the selected week and day, or when the sequence is broken. inRoute stays
    // false there, so startVisit marks the visit as a sequence break.
    if (inRoute) {
        if (allowChooseAddress && CustomerUtil.countAddresses(customerCode) > 1) {
            dialog = DIALOG_CHOOSE_ADDRESS;
        } else {
            dialog = DIALOG_IN_ROUTE;
        }
    } else if (ApiClient.isEmpty(nextCustomerCode) && routeWeek.equals(String.valueOf(week)) && routeDay.equals(String.valueOf(day))) {
        if (allowChooseAddress && CustomerUtil.countAddresses(customerCode) > 1) {
            dialog = DIALOG_CHOOSE_ADDRESS;
        } else {
            dialog = DIALOG_IN_ROUTE;
        }
    } else if (sequenceBroken) {
        if (allowChooseAddress && CustomerUtil.countAddresses(customerCode) > 1) {
            dialog = DIALOG_CHOOSE_ADDRESS;
        } else {
            dialog = DIALOG_IN_ROUTE;
        }
    } else {
      dialog = DIALOG_NOT_IN_ROUTE;
    }
    showDialog(dialog);
  }

  public final String buildRouteTitle() {
      // If routeDay is not an integer, the exception is swallowed and the title is just the route
      // code.
      String title = routeCode;
    try {
      title += ", " + getString(R.string.week) + " " + routeWeek + ", " + ApiClient.weekdayName(Integer.parseInt(routeDay));
    } catch (Exception e) {
    }
    return title;
  }

  @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // A route was chosen. The balance_debit cleanup runs before the new route is stored, so it
    // happens once per route start.
    if (requestCode == REQUEST_SELECT_ROUTE && resultCode == RESULT_OK) {
      UserSession session = UserSession.getInstance(this);
        if (session.settings.getBoolean("mobilvendor.clear_balance_debit_on_route_start", true)) {
            // delete empty balances
            ApiClient.database.execSQL("delete from balance_debit where _id>0 and type=0 and balance=0.00");
            // set negative balances of other types to 0
            ApiClient.database.execSQL("update balance_debit set balance=0 where _id>0 and type!=0 and balance<0");
        }
        routeCode = intent.getStringExtra("route");
        routeWeek = intent.getStringExtra("week");
        routeDay = intent.getStringExtra("day");
        randomVisits = intent.getIntExtra("random_visits", 0);
        routeTitle = buildRouteTitle();
      // The list is refreshed with the new route before the optional sync starts, and only when a
      // network is available and the session flag is set.
      refreshList();
        if (ApiClient.isNetworkAvailable(this) && UserSession.getInstance(this).hasSettingsFlag) {
            if (UserSession.getInstance(this).settings.getBoolean("mobilvendor.sync_after_route_start", true)) {
        startActivityForResult(new Intent(this, SyncActivity.class), REQUEST_SYNC);
            }
      }
    } else if (requestCode == REQUEST_SELECT_ROUTE && resultCode == RESULT_CANCELED) {
      // Backing out of route selection leaves no route, so the screen closes.
      finish();
    } else if (
      (requestCode == REQUEST_ADD_CUSTOMER || requestCode == REQUEST_ADD_CUSTOMER_ADDRESS)
        && resultCode == RESULT_OK
      ) {
      // a new customer or address was created: offer to visit it
      if (intent.getIntExtra("id", 0) == 0) {
        customerCode = intent.getStringExtra("code");
        customerAddressCode = intent.getStringExtra("address_code");
            SQLiteDatabase db = ApiClient.database;
            String query = CommonHelpers.appendCustomerNameColumn(UserSession.getInstance(this).settings, new StringBuilder("select c.week,c.day,a.lat,a.lon,b."),
                    " as name,c.code,c.route_code"
                    + " from customer_addresses a"
                    + " inner join customers b on b.code=a.customer_code"
                    + " inner join route_details c on c.customer_address_code=a.code and c.customer_code=b.code"
                    + " where a.code=? and b.code=? limit 1");
            Cursor c = db.rawQuery(query, new String[] {customerAddressCode, customerCode});
            boolean ok = false;
        if (c.moveToNext()) {
          customerName = c.getString(c.getColumnIndex("name"));
          week = c.getInt(c.getColumnIndex("week"));
          day = c.getInt(c.getColumnIndex("day"));
          customerRouteCode = c.getString(c.getColumnIndex("route_code"));
          routeDetailCode = c.getString(c.getColumnIndex("code"));
          ok = true;
        }
        c.close();
          if (ok) {
              showDialog(DIALOG_IN_ROUTE);
          }
      }
    } else if (requestCode == REQUEST_SYNC && resultCode == RESULT_OK) {
        // After a sync, the SYNC_SHOW_SEQUENCES setting can show the document sequences in an info
        // dialog.
        if (UserSession.getInstance(this).settings.getBoolean("SYNC_SHOW_SEQUENCES", false)) {
        ApiClient.buildErrorDialog(this, android.R.drawable.ic_dialog_info, DocumentSequence.describeSequences(this)).show();
      }
    } else if (requestCode == REQUEST_REORDER && resultCode == RESULT_OK) {
      refreshList();
      if (ApiClient.isNetworkAvailable(this) && UserSession.getInstance(this).hasSettingsFlag) {
        startActivityForResult(new Intent(this, SyncActivity.class), REQUEST_SYNC);
      }
    } else if (requestCode == REQUEST_RUN_VISIT && resultCode == RESULT_OK) {
    // The visit screen may ask to turn a lead into a customer. The edit screen opens with id 0 and
    // the lead codes, and its result comes back through the add-customer branch above.
    String action = intent.getStringExtra("action");
        if ("createCustomer".equals(action)) {
            String leadCustomerCode = intent.getStringExtra("lead_customer_code");
            String leadCustomerAddressCode = intent.getStringExtra("lead_customer_address_code");
            startActivityForResult(
                new Intent(this, CustomerEditActivity.class).putExtra("id", 0).putExtra("route_code", routeCode).putExtra("lead_customer_code", leadCustomerCode).putExtra("lead_customer_address_code", leadCustomerAddressCode),
                REQUEST_ADD_CUSTOMER
            );
    }
    }
    // Every request code, handled here or not, is also passed to the superclass.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public final void startVisit() {
    // Each check that returns false stops the visit. The all-unconfirmed check runs only in
    // nearest mode, while the invoice and form-result checks always run.
    if (showNearest && !DatabaseHelper.warnAllUnconfirmed(this, false)) return;
      if (!DatabaseHelper.warnUnconfirmed(this, false, "invoices", true)) return;
      if (!DatabaseHelper.warnUnconfirmed(this, false, "form_results", true)) return;

    Intent intent = new Intent(this, CustomerVisitActivity.class);
    intent.putExtra("route_detail_code", routeDetailCode);
    intent.putExtra("route_code", customerRouteCode);
    intent.putExtra("customer_code", customerCode);
    intent.putExtra("customer_address_code", customerAddressCode);
      intent.putExtra("route_customer_address_code", routeCustomerAddressCode);
      intent.putExtra("week", week).putExtra("day", day);
    intent.putExtra("has_barcode", hasBarcode);
    // Whether the visit is a sequence break comes from inRoute as set by loadCustomer, not from
    // the list mode.
    intent.putExtra("is_sequence_break", !inRoute);
    intent.putExtra("lat", 0.0);
    intent.putExtra("lon", 0.0);
    startActivityForResult(intent, REQUEST_RUN_VISIT);
  }

  @Override
  public final void onCreateItemMenu(int position, ContextMenu menu) {
      super.onCreateItemMenu(position, menu);

      // The adapter cursor is read without moving it; the fields below become the current customer
      // that the map actions use.
      Cursor cursor = listAdapter.getCursor();
      customerCode = cursor.getString(cursor.getColumnIndex("customer_code"));
      customerAddressCode = cursor.getString(cursor.getColumnIndex("customer_address_code"));
      routeCustomerAddressCode = customerAddressCode;
    double lat = cursor.getDouble(cursor.getColumnIndex("lat")), lon = cursor.getDouble(cursor.getColumnIndex("lon"));
    // Show-on-map stays visible when either coordinate is missing only if the user has the
    // UpdateCustomerLocation right. The external map needs both coordinates.
    if ((lat == 0 || lon == 0) && !UserSession.getInstance(this).hasRight("UpdateCustomerLocation") && menu.findItem(ACTION_SHOW_ON_MAP) != null) {
      menu.findItem(ACTION_SHOW_ON_MAP).setVisible(false);
    }
    if (lat != 0 && lon != 0) {
      menu.add(0, ACTION_EXTERNAL_MAP, 1, R.string.show_on_external_map);
    }
      // Edit and remove are added only when the position passed in is negative.
      if (position < 0) {
          menu.add(0, ACTION_EDIT, 9, R.string.edit);
          menu.add(0, ACTION_REMOVE, 10, R.string.remove);
      }
  }

  @Override
  public final boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
        case ACTION_EDIT:
            try {
                // When the GpsMustBeActive right is held on a device with GPS, editing is refused
                // while the gps provider is off. Any exception in this check is ignored and
                // editing goes ahead.
                if (UserSession.getInstance(this).hasRight("GpsMustBeActive") && ApiClient.hasGps(this)) {
                    LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                    if (!locationManager.isProviderEnabled("gps")) {
                        UiUtils.showErrorDialog(this, getString(R.string.enable_gps_hint));
                        return super.onContextItemSelected(item);
                    }
                }
            } catch (Exception e) {
            }

          intent = new Intent(this, CustomerEditActivity.class);
          intent.putExtra("id", selectedId);
          intent.putExtra("route_code", routeCode);
            startActivityForResult(intent, REQUEST_ADD_CUSTOMER);
            break;
        case ACTION_REMOVE:
            // customers with invoices cannot be removed
            if (DatabaseHelper.queryInt("select _id from invoices where customer_code=? limit 1", new String[] {selectedCustomerCode}) == 0) {
                showDialog(DIALOG_REMOVE_CUSTOMER);
            } else {
                UiUtils.showErrorDialog(this, getString(R.string.document_cannot_be_removed));
            }
          break;
        case ACTION_EXTERNAL_MAP:
            // Builds a geo URI with a labelled query, for example lat 41.5 and lon 2.1 for "Shop"
            // give geo:41.5,2.1?q=41.5%2C2.1(Shop)&z=16, and offers it through a chooser.
            GeoPoint2 gp = DatabaseHelper.queryDoublePair("select lat,lon from customer_addresses where code=? and customer_code=?", new String[] {customerAddressCode, customerCode});
            int zoom = 16;
            String uri = "geo:" + gp.latitude + "," + gp.longitude;
            uri += "?q=" + Uri.encode(gp.latitude + "," + gp.longitude + "(" + customerName + ")") + "&z=" + zoom;
            intent = Intent.createChooser(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)), getString(R.string.choose));
            startActivity(intent);
          return true;
        case ACTION_SHOW_ON_MAP:
            intent = new Intent(this, Map1Activity.class).putExtra("customer_code", customerCode).putExtra("customer_address_code", customerAddressCode);
            startActivity(intent);
          return true;
    }

      return super.onContextItemSelected(item);
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
    // Reorder needs the ReorderRoute right; print and break-sequence each depend on a setting that
    // defaults to on.
    if (UserSession.getInstance(this).hasRight("ReorderRoute")) {
      menu.add(0, MENU_RESORT, 0, R.string.reorder_route).setShowAsAction(8);
    }
    menu.add(0, MENU_MAP, 0, R.string.map).setShowAsAction(8);
    if (UserSession.getInstance(this).settings.getBoolean("mobilvendor.enable_print", true)) {
      menu.add(0, MENU_PRINT, 0, R.string.print).setShowAsAction(8);
    }
    menu.add(0, MENU_FILTER, 0, R.string.filter).setShowAsAction(8);
    if (UserSession.getInstance(this).settings.getBoolean("route.allow_break_sequence", true)) {
      menu.add(0, MENU_SEQUENCE, 0, R.string.break_sequence).setShowAsAction(8);
    }
      menu.add(0, MENU_SELECT_BARCODE, 0, R.string.read_barcode_of_address).setShowAsAction(8);
      menu.add(0, MENU_CLOSE, 0, R.string.daily_closing).setShowAsAction(8);
    return true;
  }

  @Override
  public final boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Both add items need their right and a full route selection. This also keeps the
    // Integer.parseInt calls in onOptionsItemSelected from getting empty strings.
    menu.findItem(MENU_ADD_CUSTOMER).setVisible(UserSession.getInstance(this).hasRight("CreateCustomer")
      && !ApiClient.isEmpty(routeCode) && !ApiClient.isEmpty(routeWeek) && !ApiClient.isEmpty(routeDay));
    menu.findItem(MENU_ADD_CUSTOMER_ADDRESS).setVisible(UserSession.getInstance(this).hasRight("CreateCustomerAddress")
      && !ApiClient.isEmpty(routeCode) && !ApiClient.isEmpty(routeWeek) && !ApiClient.isEmpty(routeDay));
    if (menu.findItem(MENU_SEQUENCE) != null) {
      // The same item switches label between break and restore, following sequenceBroken.
      menu.findItem(MENU_SEQUENCE).setTitle(sequenceBroken ? R.string.restore_sequence : R.string.break_sequence);
    }
    return true;
  }

  @Override
  public final boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    switch (item.getItemId()) {
      case MENU_ADD_CUSTOMER_ADDRESS:
            // Each add item first reopens the closing dialog if the route was started elsewhere,
            // then runs the GPS check, then stores the route, week and day in the session before
            // opening the editor.
            if (routeStartedElsewhere) {
                showDialog(DIALOG_CLOSE);
              return true;
            }
          try {
              if (UserSession.getInstance(this).hasRight("GpsMustBeActive") && ApiClient.hasGps(this)) {
                  LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                  if (!locationManager.isProviderEnabled("gps")) {
                      UiUtils.showErrorDialog(this, getString(R.string.enable_gps_hint));
                      return super.onOptionsItemSelected(item);
                  }
              }
          } catch (Exception e) {
          }
        UserSession session = UserSession.getInstance(this);
          session.routeCode = routeCode;
          session.week = Integer.parseInt(routeWeek);
          session.day = Integer.parseInt(routeDay);
        startActivityForResult(
          new Intent(this, CustomerAddressEditActivity.class)
            .putExtra("route_code", routeCode)
            .putExtra("selected_week", Integer.parseInt(routeWeek))
            .putExtra("selected_day", Integer.parseInt(routeDay)),
          REQUEST_ADD_CUSTOMER_ADDRESS
        );
          return true;
      case MENU_ADD_CUSTOMER:
          if (routeStartedElsewhere) {
              showDialog(DIALOG_CLOSE);
              return true;
          }
          try {
              if (UserSession.getInstance(this).hasRight("GpsMustBeActive") && ApiClient.hasGps(this)) {
                  LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                  if (!locationManager.isProviderEnabled("gps")) {
                      UiUtils.showErrorDialog(this, getString(R.string.enable_gps_hint));
                      return true;
                  }
              }
          } catch (Exception e) {
          }

          session = UserSession.getInstance(this);
          session.routeCode = routeCode;
          session.week = Integer.parseInt(routeWeek);
          session.day = Integer.parseInt(routeDay);
          startActivityForResult(
                  new Intent(this, CustomerEditActivity.class)
                          .putExtra("route_code", routeCode)
                          .putExtra("selected_week", Integer.parseInt(routeWeek))
                          .putExtra("selected_day", Integer.parseInt(routeDay)),
                  REQUEST_ADD_CUSTOMER
          );
          return true;
      case MENU_RESORT:
          startActivityForResult(
                  new Intent(this, RouteReorderActivity.class)
                          .putExtra("route_code", routeCode)
                          .putExtra("week", routeWeek)
                          .putExtra("day", routeDay),
                  REQUEST_REORDER
          );
          break;
      case MENU_PRINT:
        // Printing needs a selected week and day. Any exception from creating or running the
        // printer is shown as an alert instead of leaving the screen.
        if (!ApiClient.isEmpty(routeWeek) && !ApiClient.isEmpty(routeDay)) {
            try {
                        BasePrinter printer = BasePrinter.createPrinter(this, "printer2");
                BasePrinter.createDriver(this).printBitmap(routeCode, Integer.parseInt(routeWeek), Integer.parseInt(routeDay), this, printer);
                printer.start();
                    } catch (Exception e) {
                        ApiClient.buildErrorDialog(this, android.R.drawable.ic_dialog_alert, e.getMessage()).show();
                    }
            }
        break;
          case MENU_FILTER:
              toggleFilter();
            break;
          case MENU_MAP:
        if (routeStartedElsewhere) {
            showDialog(DIALOG_CLOSE);
          break;
        }
              // The map gets the route, the planned visits, the sequence rule and the next
              // customer, so it can show the same next stop as the list.
              if (!ApiClient.isEmpty(routeCode)) {
                  Intent intent = new Intent(this, Map1Activity.class)
                          .putExtra("route_code", routeCode)
                          .putExtra("week", routeWeek)
                          .putExtra("day", routeDay)
                          .putExtra("random_visits", randomVisits)
                          .putExtra("route_keep_sequence", keepSequence)
                          .putExtra("route_next_customer_code", nextCustomerCode)
                          .putExtra("route_next_customer_address_code", nextCustomerAddressCode)
                          ;
        startActivity(intent);
              }
      break;
    case MENU_SEQUENCE:
      toggleSequenceBreak();
      break;
    case MENU_SELECT_BARCODE:
            if (routeStartedElsewhere) {
                showDialog(DIALOG_CLOSE);
            } else {
                startCameraScan();
            }
            break;
    case MENU_CLOSE:
        // Daily closing is offered only once a week and day are selected; onPrepareDialog decides
        // its action.
        if (!ApiClient.isEmpty(routeWeek) && !ApiClient.isEmpty(routeDay)) {
            showDialog(DIALOG_CLOSE);
            }
            break;
    }

    // Cases that break rather than return also reach the superclass handler.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onResume() {
    UserSession session = UserSession.getInstance(this);
    // Coming back from a visit with a customer to scroll to: broken or filter mode is switched off
    // first, so the normal route list, where onDataLoaded looks for that customer, is shown.
    if (!ApiClient.isEmpty(session.visitSequence) && !ApiClient.isEmpty(session.visitStatus)) {
      boolean broken = sequenceBroken;
      if (!broken && !filterActive) {
        refreshList();
      } else if (broken) {
        toggleSequenceBreak();
      } else {
        toggleFilter();
      }
    }
    // The list is refreshed on every resume so visit status and totals are current.
    refreshList();
    super.onResume();
  }

  @Override
  public final void onListItemClick(int position) {
    // While a route started elsewhere is still open, taps only reopen the daily-closing dialog.
    if (routeStartedElsewhere) {
        showDialog(DIALOG_CLOSE);
      return;
    }

    Cursor cursor = listAdapter.getCursor();
    this.loadCustomer(cursor);
  }

  @Override
    public final boolean isActionEnabled(String action) {
    // Only the action named "filter" is gated, allowed in broken-sequence or filter mode; every
    // other action stays enabled.
    return !"filter".equals(action) || sequenceBroken || filterActive;
  }

    public final void toggleSequenceBreak() {
      filterActive = false;
        // The new state is the opposite of the panel's visibility. Called from filter mode, the
        // panel is visible, so sequenceBroken becomes false and the panel closes; a second call is
        // then needed to break the sequence.
        sequenceBroken = filterPanel.getVisibility() == View.GONE;
        if (sequenceBroken) {
            filterPanel.setVisibility(View.VISIBLE);
            listPanel.setVisibility(View.GONE);
        } else {
            filterPanel.setVisibility(View.GONE);
            listPanel.setVisibility(View.VISIBLE);
            ((DatabaseListActivity.FilterOption)filters.get("filter")).setDisplayText("");
        }
      refreshList();
    }

  public final void toggleFilter() {
      sequenceBroken = false;
      // Mirrors toggleSequenceBreak but keeps the route's week and day in the query; clearing the
      // filter text on close stops a stale filter from applying when the panel reopens.
      filterActive = filterPanel.getVisibility() == View.GONE;
      if (filterActive) {
          filterPanel.setVisibility(View.VISIBLE);
          listPanel.setVisibility(View.GONE);
      } else {
          filterPanel.setVisibility(View.GONE);
          listPanel.setVisibility(View.VISIBLE);
          ((DatabaseListActivity.FilterOption)filters.get("filter")).setDisplayText("");
      }
      refreshList();
  }

  @Override
  public final Dialog onCreateDialog(int id) {
      if (id == DIALOG_REMOVE_CUSTOMER) {
          return UiUtils.createSimpleDialog(this, getString(R.string.remove), getString(R.string.remove_confirm), R.string.remove, R.string.cancel,
              new DialogInterface.OnClickListener() {
              @Override
                  public final void onClick(DialogInterface dialog, int which) {
                  RouteActivity activity = RouteActivity.this;
                  int selectedId = activity.selectedId;
                  SQLiteDatabase db = ApiClient.database;
                    // Only customers with a negative _id can be removed; for any other selection
                    // customerCode stays null and nothing happens.
                    Cursor c = db.rawQuery("select * from customers where _id=? and _id<0", new String[] {String.valueOf(selectedId)});
                    String customerCode = null;
                    int formResultId = 0;
                    if (c.moveToNext()) {
                        customerCode = c.getString(c.getColumnIndex("code"));
                        formResultId = c.getInt(c.getColumnIndex("form_result_id"));
                  }
                  c.close();
                  boolean ok = false;
                    if (!ApiClient.isEmpty(customerCode)) {
                        ok = true;
                        // Any invoice, form result, merch install or merch inventory for the
                        // customer blocks removal. The customer's own form result is left out of
                        // the check because it is removed below.
                        String[] tables = new String[] {"invoices", "form_results", "merch_installs", "merch_inventories"};
                        for (int idx = 0; idx < tables.length; idx++) {
                            String table = tables[idx];
                            String query = "select _id from " + table + " where customer_code=?";
                            if ("form_results".equals(table)) {
                                query += " and _id!=" + String.valueOf(formResultId);
                            }
                            query += " limit 1";
                            int count = DatabaseHelper.queryInt(query, new String[] {customerCode});
                          if (count != 0) {
                              ok = false;
                            UiUtils.showErrorDialog(activity, activity.getString(R.string.document_cannot_be_removed));
                              break;
                        }
                          }
                    }
                    if (ok && formResultId != 0) {
                        // confirm_date is cleared before SoundPlayer.deleteFormResult is called.
                        // If that call fails, it is set again from
                        // CommonHelpers.currentTimeDividedBy(1000L) and removal stops.
                        ApiClient.database.execSQL("update form_results set confirm_date=0 where _id=?", new String[] {String.valueOf(formResultId)});
                        if (!SoundPlayer.deleteFormResult(activity, formResultId)) {
                          ApiClient.database.execSQL("update form_results set confirm_date=? where _id=?", new String[] {String.valueOf((int) CommonHelpers.currentTimeDividedBy(1000L)), String.valueOf(formResultId)});
                          ok = false;
                    }
                    }
                    if (!ok) return;
                    // All four deletes run in one transaction, so history, route details,
                    // addresses and the customer row are removed together or not at all.
                    db.beginTransaction();
                    try {
                                ApiClient.database.execSQL("delete from user_history where customer_code=?", new Object[] {customerCode});
                          ApiClient.database.execSQL("delete from route_details where customer_code=?", new Object[] {customerCode});
                          ApiClient.database.execSQL("delete from customer_addresses where customer_code=?", new Object[] {customerCode});
                                ApiClient.database.execSQL("delete from customers where _id=?", new Object[] {Integer.valueOf(selectedId)});
                                ApiClient.database.setTransactionSuccessful();
                            } finally {
                                ApiClient.database.endTransaction();
                            }

                          activity.refreshList();
                        }
          }, null, true);
      }
      if (id == DIALOG_CLOSE) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.daily_closing);
          // An empty message is set so the dialog has a message view; onPrepareDialog fills in the
          // real text each time it is shown.
          builder.setMessage("");
          builder.setPositiveButton(R.string.close_day, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                  RouteActivity activity = RouteActivity.this;
                  // closingAction was set by onPrepareDialog just before the dialog appeared:
                  // "close" prints the day-end report in closing mode, and anything else starts a
                  // sync.
                  if ("close".equals(activity.closingAction)) {
                      DayEndReport.printDayEnd(activity, activity.routeCode, activity.routeWeek, activity.routeDay, 0, new RouteCloseClickListener(activity), true);
                  } else {
                      activity.startActivityForResult(new Intent(activity, SyncActivity.class), REQUEST_SYNC);
                  }
              }
          });
          builder.setNegativeButton(R.string.print_only, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                  RouteActivity activity = RouteActivity.this;
                  // Print only runs the same day-end report with its final flag false.
                  DayEndReport.printDayEnd(activity, activity.routeCode, activity.routeWeek, activity.routeDay, 0, new RouteCloseClickListener(activity), false);
              }
          });
          return builder.create();
      }
      return super.onCreateDialog(id);
  }

  @Override
  public final void onPrepareDialog(int id, Dialog dialog) {
      if (id == DIALOG_CLOSE) {
    UserSession session = UserSession.getInstance(this);
        // with obligated payment, unpaid invoices must be charged and synced before closing
          if (SoundPlayer.hasUnpaidInvoices(this, null) && ("2".equals(session.settings.getString("OBLIGATED_PAYMENT", ""))
                || "3".equals(session.settings.getString("OBLIGATED_PAYMENT", "")))) {
              closingAction = "sync";
              StringBuilder message = new StringBuilder();
              message.append(getString(R.string.invoices_must_be_charged_before_cash_closing));
              message.append("\r\n");
              SoundPlayer.hasUnpaidInvoices(this, message);
              AlertDialog alertDialog = (AlertDialog)dialog;
              alertDialog.setMessage(message.toString());
              alertDialog.getButton(Dialog.BUTTON_POSITIVE).setText(R.string.sync);
          } else {
              // Without that block, pending records for the user also force a sync; only when none
              // remain does the action become "close".
              boolean modified = DatabaseHelper.hasPendingRecords(UserSession.getInstance(this).userCode, null);
              if (!modified) {
                  closingAction = "close";
              } else {
                  closingAction = "sync";
                  AlertDialog alertDialog = (AlertDialog)dialog;
                  alertDialog.setMessage(getString(R.string.have_not_sent_documents));
                  alertDialog.getButton(Dialog.BUTTON_POSITIVE).setText(R.string.sync);
              }
          }
          // Message and button are reset for "close" every time, because the same dialog object
          // may have shown the sync text before.
          if ("close".equals(closingAction)) {
              AlertDialog alertDialog = (AlertDialog)dialog;
              alertDialog.setMessage(getString(R.string.daily_closing_confirm));
              alertDialog.getButton(Dialog.BUTTON_POSITIVE).setText(R.string.close_day);
          }
      } else {
          super.onPrepareDialog(id, dialog);
      }
  }

  @Override
  public final void applyRouteState(UserSession session) {
      // The session gets the tapped customer's own route detail, not the selected route, and
      // records a sequence break whenever loadCustomer found the customer out of route.
      session.routeCode = customerRouteCode;
      session.routeDetailCode = routeDetailCode;
      session.week = week;
      session.day = day;
    session.routeCustomerAddressCode = routeCustomerAddressCode;
    session.sequenceBroken = !inRoute;
  }

  @Override
  public final boolean buildQueryPart(StringBuilder query, ArrayList params, int pass) {
    // The customer_color setting picks the color source: 1 joins customer groups, 2 joins business
    // types, any other value selects no color.
    int customerColor = UserSession.getInstance(this).settings.getInt(0, "mobilvendor.customer_color");
      String orderBy;
      switch (pass) {
          // Pass 0 adds select columns, pass 1 adds joins, pass 2 adds conditions and the order.
          // Parameters are added in the same order as their placeholders: route, week and day,
          // then the user code, then the sales department.
          case 0:
        query.append(",b.customer_code,b.customer_address_code,b.week,b.day,c.contact as address_contact,c.street1,c.street2,c.block,c.phone,c.lat,c.lon");
        query.append(",b.route_code,b.code as route_detail_code,d._id as visit_id,d.invoices as visit_invoices,d.payments as visit_payments,d.deliveries as visit_deliveries,d.comment as visit_comment,d.date as visit_date");
        if (customerColor == 1 || customerColor == 2) {
          query.append(",e.color");
        }
            if (balanceDisplay == 2) {
                query.append(",f.credit_limit");
            }
            for (Object field : this.additionalFields) {
                query.append(",a.").append((String)field);
            }
        break;
          case 1:
        // Broken-sequence and nearest modes join route details from every route, week and day;
        // otherwise only the selected ones are joined.
        if (sequenceBroken || showNearest) {
            query.append(" inner join route_details b on b.customer_code=a.code and b.status=1");
        } else {
                query.append(" inner join route_details b on b.customer_code=a.code and b.route_code=? and b.week=? and b.day=? and b.status=1");
            params.add(routeCode);
            params.add(routeWeek);
            params.add(routeDay);
        }
        query.append(" inner join customer_addresses c on c.code=b.customer_address_code and c.customer_code=b.customer_code");
              // With planned random visits, the inner join keeps only customers that already have
              // a visit row; otherwise the left join keeps every customer, with null visit columns
              // for unvisited ones.
              if (randomVisits > 0) {
                  query.append(" inner join route_detail_visits d on d.user_code=? and d.customer_code=b.customer_code and d.customer_address_code=b.customer_address_code and d.week=b.week and d.day=b.day");
              } else {
        query.append(" left join route_detail_visits d on d.user_code=? and d.customer_code=b.customer_code and d.customer_address_code=b.customer_address_code and d.week=b.week and d.day=b.day");
              }
        params.add(UserSession.getInstance(this).userCode);
        if (customerColor == 1) {
              query.append(" left join customer_groups e on e.code=a.customer_group_code");
        } else if (customerColor == 2) {
              query.append(" left join business_types e on e.code=a.business_type_code");
        }
            if (balanceDisplay == 2) {
                query.append(" left join customer_policies f on f.code=a.code and f.sales_department_code=?");
                params.add(UserSession.getInstance(this).salesDepartmentCode);
            }
        break;
          case 2:
        // Nearest mode drops addresses without a distance and sorts by distance; broken mode sorts
        // by the name column followed by week, day and sequence; the normal route sorts by
        // sequence and then visit date.
        if (showNearest) {
          query.append(" and c.distance is not null");
              orderBy = " order by c.distance,b.sequence";
        } else if (sequenceBroken) {
              orderBy = CommonHelpers.appendCustomerNameColumn(UserSession.getInstance(this).settings, new StringBuilder(" order by a."), ",b.week,b.day,b.sequence");
        } else {
              orderBy = " order by b.sequence,d.date";
        }
          query.append(orderBy);
          // Returning false tells the caller the query is complete after pass 2; passes 0 and 1
          // return true to continue.
          return false;
      }
    return true;
  }

}
