/*
 * Shows one merchandising install read-only, chosen by the "id" intent extra. It displays the
 * header fields, one row per install detail with its photos, a general photo block and the review
 * history. The only change it makes is adding reviews: the button opens dialog 101, which builds
 * one status radio group and comment field per detail. Saving inserts one merch_install_reviews
 * row per detail in a single transaction and appends each to the shown list through addReview.
 * imageLists, articleDescriptions and reviewGroups are all keyed by detail _id, which ties the
 * loaded rows to the dialog.
 */
package com.velvonix.mobilesales2.merch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.CommonHelpers;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvonix.mobilesales2.DatabaseViewActivity;
import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.components.ImageList;
import com.velvonix.mobilesales2.map.Map1Activity;

import app.invoice.IdItem;
import app.invoice.UserSession;

import java.util.ArrayList;
import java.util.Date;

import app.db.DatabaseHelper;
import app.db.ApiClient;
import app.db.UiUtils;

public class InstallInfoActivity extends DatabaseViewActivity {
    public int installId;
	/**
	 * Photo list of each detail row, keyed by detail _id. It is used to route stored images and to
	 * hide empty lists.
	 */
	public final SparseArray<ImageList> imageLists = new SparseArray<ImageList>();
	/**
	 * Article name per detail _id, filled with the same keys as imageLists. Its entries decide
	 * which groups the review dialog creates.
	 */
	public final SparseArray<String> articleDescriptions = new SparseArray<String>();
	/**
	 * Status choices offered in reviews. Ids 1 and 2 go into the status column, and list order
	 * decides the radio order and the default choice.
	 */
	public final ArrayList<IdItem> statusItems = new ArrayList<IdItem>();
	/**
	 * Filled when dialog 101 is first built; saving walks it to write one review per detail.
	 */
	public final SparseArray<RadioGroup> reviewGroups = new SparseArray<RadioGroup>();
	public TextView noReviewsView, reviewView;
	public LinearLayout reviewsLayout;
	/**
	 * Both stay 0 when the header row is missing, and a zero in either one hides the map menu
	 * item.
	 */
	public double lat, lon;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor cur;
        LinearLayout ll;
        View mv;
        ImageList il;
        
        statusItems.add(new IdItem(1, getString(R.string.status_active)));
        statusItems.add(new IdItem(2, getString(R.string.status_removed)));
        
        int pad = ApiClient.dpToPx(this, 3);
        installId = getIntent().getIntExtra("id", 0);
        
        // Storages are inner joined as well, so an install without a matching request or storage
        // shows no header. CommonHelpers adds the customer column name from the settings.
        StringBuilder sql = new StringBuilder("select a.*,b.description as request_description,c.description as storage_description,d.");
        cur = ApiClient.database.rawQuery(CommonHelpers.appendCustomerNameColumn(UserSession.getInstance(this).settings, sql, " as customer_name from merch_installs a" +
        		" inner join merch_requests b on b.code=a.merch_request_code" +
        		" inner join storages c on c.code=a.storage_code" +
        		" left join customers d on d.code=a.customer_code" +
        		" where a._id=?"), new String[] { String.valueOf(installId) });
        if (cur.moveToNext()) {
        	setTitle(cur.getString(cur.getColumnIndex("code")));
            ll = addPaddedLayout(pad, pad, pad, pad, R.drawable.gradient_1);
            addDetailRowFromCursor(ll, R.string.request, cur, "request_description");
            addDetailRowFromCursor(ll, R.string.customer, cur, "customer_name");
            addDetailRowFromCursor(ll, R.string.storage, cur, "storage_description");
            addDetailRow(ll, R.string.date, ApiClient.dateFormatDayMonthYear.format(ApiClient.dateFromTimestamp(cur.getInt(cur.getColumnIndex("create_date")))));
            addDetailRowFromCursor(ll, R.string.comment, cur, "comment");
            // Kept so that saving a new review can replace the shown text.
            reviewView  = addDetailRowFromCursor(ll, R.string.review, cur, "review");
            lat = cur.getDouble(cur.getColumnIndex("lat"));
            lon = cur.getDouble(cur.getColumnIndex("lon"));
        };
        cur.close();
        
        cur = ApiClient.database.rawQuery("select a.*,b.description as article_description" +
        		" from merch_install_details a" +
        		" inner join articles b on b.code=a.article_code" +
        		" where a.merch_install_id=?" +
        		" order by b.description", new String[] { String.valueOf(installId) });
        while (cur.moveToNext()) {
        	mv = LayoutInflater.from(this).inflate(R.layout.merch_install_detail_row, null);
        	int detailId = cur.getInt(cur.getColumnIndex("_id"));
            UiUtils.setTextOrHideView((TextView)mv.findViewById(R.id.descriptionView), cur.getString(cur.getColumnIndex("article_description")));
            UiUtils.setTextOrHideView((TextView)mv.findViewById(R.id.instructionsView), cur.getString(cur.getColumnIndex("instructions")));
            UiUtils.setTextOrHideView((TextView)mv.findViewById(R.id.quantityView), cur.getString(cur.getColumnIndex("quantity")));
            il = (ImageList)mv.findViewById(R.id.imageList);
            il.setObject("merch_installs");
            // Lists here only display photos; adding and removing are turned off.
            il.setEditable(false);
            imageLists.append(detailId, il);
            articleDescriptions.append(detailId, cur.getString(cur.getColumnIndex("article_description")));
            addToContent(mv);
        }
        cur.close();
        
        // Add the images section
        mv = LayoutInflater.from(this).inflate(R.layout.merch_install_detail_row, null);
        addToContent(mv);
        mv.findViewById(R.id.instructionsLayout).setVisibility(View.GONE);
        UiUtils.setTextOrHideView((TextView)mv.findViewById(R.id.descriptionView), getString(R.string.images));
        il = (ImageList)mv.findViewById(R.id.imageList);
        il.setEditable(false);
        cur = ApiClient.database.rawQuery("select * from merch_install_images where merch_install_id=?", new String[]{ String.valueOf(installId) });
        while (cur.moveToNext()) {
        	int imageId = cur.getInt(cur.getColumnIndex("_id"));
        	// A null merch_install_detail_id reads back as 0 and goes to the general list. Images
        	// of details without a row are dropped.
        	int detailId = cur.getInt(cur.getColumnIndex("merch_install_detail_id"));
        	String fileName = cur.getString(cur.getColumnIndex("file_name"));
        	if (detailId == 0)
        		il.addImage(imageId, fileName);
        	else {
        		if (imageLists.get(detailId) != null)
        			imageLists.get(detailId).addImage(imageId, fileName);
        	}
        }
        cur.close();
        // Empty lists are hidden: the general block entirely, and on detail rows only the list, so
        // the article text stays visible.
        if (il.getImageCount() == 0) {
        	il.setVisibility(View.GONE);
        	mv.setVisibility(View.GONE);
        }
        for (int idx = 0; idx < imageLists.size(); idx++)
        	if (imageLists.valueAt(idx).getImageCount() == 0)
        		imageLists.valueAt(idx).setVisibility(View.GONE);
        
	    // Reviews section
	    String listName = getString(R.string.reviews);
	    pad = ApiClient.dpToPx(this, 3); 

	    // Header bar for the reviews section, in small white text on the second gradient.
	    TextView tv = new TextView(this);
		tv.setText(listName);
		tv.setBackgroundResource(R.drawable.gradient_2);
		UiUtils.setTextStyle(tv, this, android.R.attr.textAppearanceSmall);
		tv.setPadding(pad, pad, pad, pad);
		tv.setTextColor(0xFFFFFFFF);
		addToContent(tv);
        
        reviewsLayout = addPaddedLayout(pad, pad, pad, pad, 0);
        
	    // Red placeholder shown until addReview adds the first row.
	    noReviewsView = new TextView(this);
	    noReviewsView.setText(R.string.no_reviews);
	    noReviewsView.setTextColor(0xFFFF0000);
	    UiUtils.setTextStyle(noReviewsView, this, android.R.attr.textAppearanceSmall); 
	    reviewsLayout.addView(noReviewsView);
	    
	    // The two install id filters keep only reviews whose detail belongs to this same install.
	    // Rows come in creation order, oldest first.
	    cur = ApiClient.database.rawQuery("select a.*,c.description as article_description" +
	        		" from merch_install_reviews a" +
	        		" inner join merch_install_details b on b._id=a.merch_install_detail_id" +
	        		" inner join articles c on c.code=b.article_code" +
	        		" where a.merch_install_id=? and b.merch_install_id=? order by a.create_date",
	        		new String[] { String.valueOf(installId), String.valueOf(installId) });
	    while (cur.moveToNext()) {
	    	addReview(cur.getInt(cur.getColumnIndex("create_date")), cur.getInt(cur.getColumnIndex("status")), cur.getString(cur.getColumnIndex("article_description")));
	    }
	    cur.close();

	    createBottomLayout();
		// Opens dialog 101. The dialog is built on first use, so reviewGroups is filled only then.
		addIconButton(getString(R.string.new_review), 1f, R.drawable.add, new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(101);
			}
		});
    }

	/**
	 * Builds the new review dialog. The activity caches it after the first call, so its radio
	 * groups and comment fields, and what the user left in them, carry over between openings.
	 */
	@Override public final Dialog onCreateDialog(int id) {
		Dialog res = null;
		switch (id) {
			case 101:
				// New review
		        View mv = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.merch_install_review_dlg, null);
		        LinearLayout materialsLayout = (LinearLayout)mv.findViewById(R.id.materialsLayout);
		        
		        // Adds one label and one RadioGroup per detail, in the key order of
		        // articleDescriptions. Each group also holds its comment field, so saving can find
		        // that field through the group.
		        for (int idx = 0; idx < articleDescriptions.size(); idx++) {
		        	RadioGroup gr = new RadioGroup(this);
		        	TextView tv = new TextView(this);
		        	tv.setText(articleDescriptions.valueAt(idx));
		        	reviewGroups.append(articleDescriptions.keyAt(idx), gr);
		        	
					for (int idx2 = 0; idx2 < statusItems.size(); idx2++) {
						IdItem it = statusItems.get(idx2);
						RadioButton rb = new RadioButton(this);
						// Ids come from a shared counter, so getCheckedRadioButtonId identifies
						// the button. The tag carries the status id to store.
						rb.setId(UiUtils.nextId++);
						rb.setText(it.label);
						rb.setTag(it.id);
						gr.addView(rb);
						// The first status, active, is pre-checked.
						if (idx2 == 0) rb.setChecked(true);
					}
					
					EditText et = new EditText(this);
				    et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) } );
				    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				    et.setHint(R.string.review);
				    // Every group's field shares this id, which works because it is only looked up
				    // inside its own group.
				    et.setId(R.id.commentEdit);
				    gr.addView(et, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					
					materialsLayout.addView(tv);
					materialsLayout.addView(gr);
		        }
		        
		        AlertDialog.Builder bld = new AlertDialog.Builder(this);
		        bld.setTitle(R.string.new_review);
		        bld.setView(mv);
	            bld.setPositiveButton(R.string.save, new Dialog.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	            		// Seconds since the epoch, truncated to int, used for every row of this
	            		// save.
	            		int time = (int)(new Date().getTime() / 1000);
	            		String comment = "";
	            		int status, nextReviewId;
	        		    ContentValues vals = new ContentValues();

	        		    // All rows of one save go in one transaction. If an insert throws,
	        		    // endTransaction runs without setTransactionSuccessful and the rows are
	        		    // rolled back.
	        		    ApiClient.database.beginTransaction();
	        		    try {
	        		    	// Ids start at the value from minTempId and count down by one per row.
	        		    	// A start of n with three details gives n, n-1 and n-2.
	        		    	nextReviewId = DatabaseHelper.minTempId("merch_install_reviews");
	        		    	for (int idx = 0; idx < reviewGroups.size(); idx++) {
		        		    	RadioGroup gr = reviewGroups.valueAt(idx);
			            		RadioButton rb = (RadioButton)gr.findViewById(gr.getCheckedRadioButtonId());
		            			comment = ((EditText)gr.findViewById(R.id.commentEdit)).getEditableText().toString();
		            			// With no button checked, the row is stored with status 0 and
		            			// listed with "?" as its article. Its status also shows "?", since
		            			// 0 is not in statusItems.
		            			status = rb == null ? 0 : (Integer)rb.getTag();

			            		// The same ContentValues object is reused, but every key is put
			            		// again on each pass, so no value carries over.
			            		vals.put("_id", nextReviewId);
			            		vals.put("review", comment);
			            		vals.put("create_date", time);
			            		vals.put("status", status);
			            		vals.put("merch_install_id", installId);
			            		vals.put("merch_install_detail_id", reviewGroups.keyAt(idx));
			            		vals.put("user_code", UserSession.getInstance(InstallInfoActivity.this).userCode);
			            		ApiClient.database.insert("merch_install_reviews", null, vals);
		            			addReview(time, status, rb == null ? "?" : articleDescriptions.valueAt(idx));
		            			
		            			nextReviewId--;
	        		    	} 
	            			// comment now holds the text of the last group processed, which
	            			// replaces the header's review line. With no details it stays empty.
	            			if (reviewView != null) reviewView.setText(comment);
	            			ApiClient.database.setTransactionSuccessful();
	        		    }
	        		    finally {
	        		    	ApiClient.database.endTransaction();
	        		    }
	            	}
	            });
	            bld.setNegativeButton(R.string.cancel, null);
	            res = bld.create();
			break;
                    
    		default:
    			res = super.onCreateDialog(id);
		}
		return res;
	}
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Menu methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override public final boolean onCreateOptionsMenu(final Menu menu) {
		// The item is offered only when both coordinates are non-zero.
		if (lat != 0 && lon != 0)
			menu.add(0, 101, 0, R.string.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}
	
	@Override public final boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
	        case 101:
				// Map1Activity gets the install label as both name and description, plus the
				// coordinates.
				startActivity(new Intent(this, Map1Activity.class)
					.putExtra("name", getString(R.string.install))
					.putExtra("description", getString(R.string.install))
					.putExtra("lat", lat)
					.putExtra("lon", lon));
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds one row to the review list. status arrives as the stored id and is turned into a
	 * statusItems index, so an id not in the list shows "?". It also hides the placeholder text.
	 */
	public final void addReview(int createDate, int status, String articleDescription) {
	    View mv = LayoutInflater.from(this).inflate(R.layout.merch_install_review_row, null, false);
	    status = IdItem.indexOfId(statusItems, status);
	    ((TextView)mv.findViewById(R.id.createDateView)).setText(ApiClient.dateFormatDayMonthYear.format(ApiClient.dateFromTimestamp(createDate)));
	    ((TextView)mv.findViewById(R.id.articleView)).setText(articleDescription);    
	    ((TextView)mv.findViewById(R.id.statusView)).setText(status == -1 ? "?" : statusItems.get(status).label);
	    
	    noReviewsView.setVisibility(View.GONE);
	    reviewsLayout.addView(mv);
	}
}
