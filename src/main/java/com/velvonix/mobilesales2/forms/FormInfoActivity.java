/*
 * Shows one saved form result read-only. onCreate first reads the form_results row with its
 * customer name to fill a header panel, then adds one view per visible form answered in that
 * result, ordered by the list's weight, holding either the checked option texts or the stored
 * value. Each form's ImageList is kept in imageLists so a last pass over form_result_images can
 * attach images to their form. The header pass sets latitude, longitude and formType, which the
 * options menu later uses to open the map or request a report.
 */
package com.velvonix.mobilesales2.forms;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvonix.mobilesales2.DatabaseViewActivity;
import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.components.ImageList;
import com.velvonix.mobilesales2.map.Map1Activity;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.DocumentDownloader;
import app.db.UiUtils;
import app.invoice.UserSession;

import java.util.HashMap;

public class FormInfoActivity extends DatabaseViewActivity {
    /**
     * Maps form code to that form's ImageList; filled by the form loop and read by the image loop,
     * so the form loop must run first.
     */
    public final HashMap imageLists = new HashMap();
    /**
     * Keeps its default 0 when no result row is found; a 0 here or in longitude hides the map menu
     * item.
     */
    public double latitude;
    /**
     * Comes from the "id" extra, 0 when absent, and is bound as the parameter of every query
     * below.
     */
    public int formResultId;
    /**
     * Set only from the header row; the loop's local formType shadows it, so the report request
     * gets the result's type, not a form's.
     */
    public int formType;
    public double longitude;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int padding = ApiClient.dpToPx(this, 3.0F);

        formResultId = getIntent().getIntExtra("id",0);

        // The customer name column comes from settings and is concatenated into the SQL; the left
        // join keeps results with no customer.
        Cursor cursor = ApiClient.database.rawQuery("select a.*,b."+UserSession.getInstance(this).settings.getCustomerNameColumn() +
                        " as customer_name from form_results a left join customers b on b.code=a.customer_code where a._id=?",
                new String[] {String.valueOf(formResultId)});

        // With no matching row the header is skipped and fields keep their defaults, but the form
        // and image queries still run.
        if (cursor.moveToNext()) {
            formType=cursor.getInt(cursor.getColumnIndex("type"));
            String formListCode=cursor.getString(cursor.getColumnIndex("form_list_code"));

            LinearLayout parentLayout=addPaddedLayout(padding,padding,padding,
                                padding,R.drawable.gradient_1);

            setTitle(cursor.getString(cursor.getColumnIndex("code")));

            addDetailRow(parentLayout, R.string.list,
                formListCode);

            // The customer row appears only when the result has a customer_code.
            if (!cursor.isNull(cursor.getColumnIndex("customer_code")))
                addDetailRowFromCursor(parentLayout, R.string.customer,
                        cursor, "customer_name");

            addDetailRow(parentLayout, R.string.date,
                    ApiClient.dateFormatDayMonthYear.format(ApiClient.dateFromTimestamp(cursor.getInt(cursor.getColumnIndex("create_date")))));

            latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
            longitude = cursor.getDouble(cursor.getColumnIndex("lon"));

            // type 6 results carry a start and an end time
            if (cursor.getInt(cursor.getColumnIndex("type"))== 6) {
                // create_date serves as the start and store_date as the end; only the time of each
                // is shown.
                int sd = cursor.getInt(cursor.getColumnIndex("create_date"));
                int ed = cursor.getInt(cursor.getColumnIndex("store_date"));

                addDetailRow(parentLayout, R.string.start_time, ApiClient.timeFormat.format(ApiClient.dateFromTimestamp(sd)));
                addDetailRow(parentLayout, R.string.end_time, ApiClient.timeFormat.format(ApiClient.dateFromTimestamp(ed)));
            }
        }

        cursor.close();

        // Distinct collapses forms that have several detail rows, one per option. The left join
        // keeps forms absent from the list; their weight is NULL, which SQLite sorts first in
        // ascending order.
        cursor=ApiClient.database.rawQuery("select distinct b.code,b.description,b.type from form_result_details a " +
                        "inner join forms b on b.code=a.form_code " +
                        "inner join form_results c on c._id=a.form_result_id " +
                        "left join forms_in_form_lists d on d.form_code=a.form_code and d.form_list_code=c.form_list_code " +
                        "where a.form_result_id=? and a.visible=1 " +
                        "order by d.weight",
                new String[]{
                        String.valueOf(formResultId)
                }
        );

        while (cursor.moveToNext()) {
            View formNode = inflateView(R.layout.form);

            String formCode=cursor.getString(cursor.getColumnIndex("code"));
            // Local shadowing the field; it decides how this form's answer is read.
            int formType=cursor.getInt(cursor.getColumnIndex("type"));

            UiUtils.setTextOrHideView((TextView)formNode.findViewById(R.id.descriptionView),
                    cursor.getString(cursor.getColumnIndex("description")));

            StringBuilder sb = new StringBuilder();

            // Types 0, 1 and 2 list the descriptions of checked options, one per line; e.g.
            // checked "Yes" and "Later" give "Yes\r\nLater". Every other type shows the single
            // stored value.
            if (formType==0 ||
                    formType==1 ||
                    formType==2) {

                //options
                Cursor optionsCursor=ApiClient.database.rawQuery("select b.code,b.description from form_result_details a inner join form_options b on b.code=a.form_option_code and b.form_code=a.form_code where a.form_result_id=? and a.form_code=? and a.checked=1",
                        new String[]{
                                String.valueOf(formResultId),
                                formCode
                        });

                while (optionsCursor.moveToNext()) {
                    // The separator is added only between entries, so one option gives no line
                    // break.
                    if (sb.length()>0)
                        sb.append("\r\n");

                    sb.append(optionsCursor.getString(1));
                }

                optionsCursor.close();
            } else
                sb.append(DatabaseHelper.queryString("select value from form_result_details where form_result_id=? and form_code=?",
                    new String[]{
                        String.valueOf(formResultId),
                            formCode
                    }
                ));

            //add detail view
            TextView detailView=new TextView(this);
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

            detailView.setText(sb.toString());
            detailView.setTypeface(null, Typeface.BOLD);

            layoutParams.leftMargin=padding;
            layoutParams.rightMargin=padding;
            layoutParams.topMargin=padding;
            // With padding of 3dp in pixels, the bottom margin is twice that, spacing forms apart.
            layoutParams.bottomMargin=2*padding;

            LinearLayout rootLayout=(LinearLayout)formNode.findViewById(R.id.childLayout);

            rootLayout.addView(detailView,layoutParams);

            //add images
            ImageList imageList=(ImageList)formNode.findViewById(R.id.imageList);

            // Stays hidden unless the image pass finds an image for this form.
            imageList.setVisibility(View.GONE);
            imageList.setEditable(false);
            // Keyed by the same form code the image loop looks up.
            imageLists.put(cursor.getString(cursor.getColumnIndex("code")), imageList);
        }

        cursor.close();

        cursor=ApiClient.database.rawQuery("select * from form_result_images where form_result_id=?",
                new String[]{ String.valueOf(formResultId)});

        while (cursor.moveToNext())
        {
            int id=cursor.getInt(cursor.getColumnIndex("_id"));
            String formCode=cursor.getString(cursor.getColumnIndex("form_code"));
            String filename=cursor.getString(cursor.getColumnIndex("file_name"));

            // Images whose form has no view here, for example one with no visible detail, are
            // skipped.
            if (imageLists.containsKey(formCode)) {
                ((ImageList) imageLists.get(formCode)).addImage(id, filename);
                ((ImageList) imageLists.get(formCode)).setVisibility(View.VISIBLE);
            }
        }

        cursor.close();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // A coordinate of exactly 0 is read as missing.
        if (latitude!=0 && longitude!=0)
            menu.add(Menu.NONE,101,Menu.NONE,R.string.show_on_map)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE,102,Menu.NONE, R.string.report)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case 101:
                Intent intent=new Intent(this, Map1Activity.class);

                intent.putExtra("name", getString(R.string.document));
                // The title set in onCreate is the result's code.
                intent.putExtra("description", getTitle());
                intent.putExtra("lat", latitude);
                intent.putExtra("lon", longitude);

                startActivity(intent);
                break;

            case 102:
                // Sends the result id and the header type taken from form_results.
                DocumentDownloader.downloadDocument(this, formResultId, 11,
                        formType, 0);
                break;
        }

        // The superclass is called for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }
}
