/*
 * Lets the user edit one merchandising install, chosen by the "id" intent extra. It loads the
 * install header with its request and customer, and builds editable comment and storage fields. It
 * then adds one row per install detail, each with an optional photo list, and a general photo
 * block. No save button is involved: the comment watcher, the storage spinner listener and the
 * image listener each write their change straight into merch_installs or merch_install_images. The
 * static ImageList.pendingList is offered any activity result and cleared afterwards and on
 * destroy. Menu items and the back key lead to numbered dialogs that confirm or remove the
 * install.
 */
package com.velvonix.mobilesales2.merch;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.CommonHelpers;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvonix.mobilesales2.DatabaseViewActivity;
import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.components.ImageList;

import app.invoice.OptionItem;
import app.invoice.UserSession;

import app.db.DatabaseHelper;
import app.db.ApiClient;
import app.db.UiUtils;

import app.util.SoundPlayer;

public class InstallEditActivity extends DatabaseViewActivity {
    /**
     * installId stays 0 when the intent has no "id" extra. The two importance values come from the
     * linked request, and a value of 0 hides the matching photo lists.
     */
    public int installId = 0, imagesImportance, materialImagesImportance;
    public String installCode;
    /**
     * Maps each merch_install_details _id to its inflated row, so stored images can be routed to
     * that row's ImageList. Image rows whose detail id has no entry here are skipped.
     */
    public final SparseArray<View> detailViews = new SparseArray<View>();

    public ImageList imageList;
    public EditText commentEdit;
    public Spinner storageSpinner;

    /**
     * Shared by every active ImageList on this screen. A list names its detail through its tag,
     * which is set only on detail rows, so images added in the general block are stored with a
     * null detail id.
     */
    public final ImageList.ActionListener imageListener = new ImageList.ActionListener() {
        // Inserts the image row at once and returns its id, which the list later hands to
        // onImageRemoved.
        public int registerImage(ImageList list, String fileName) {
            int imageId = DatabaseHelper.minTempId("merch_install_images");
		    ContentValues vals = new ContentValues();
		    vals.put("_id", imageId);
		    vals.put("file_name", fileName);
		    vals.put("merch_install_detail_id", list.getTag() == null ? null : (Integer)list.getTag());
		    vals.put("merch_install_id", installId);
		    ApiClient.database.insert("merch_install_images", null, vals);
		    return imageId;
        }
        
        public void onImagesChanged() {
        }
        // Deletes only the database row with that id; nothing here touches the file named in
        // file_name.
        public void onImageRemoved(int imageId) {
            ApiClient.database.delete("merch_install_images", "_id=?", new String[] { String.valueOf(imageId) });            
        }

    	public boolean canEdit(ImageList list) { return true; }
    };

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor cur;
        LinearLayout ll;
        View mv;
        
        // Read before any query, because every query below and the image listener filter on this
        // id.
        installId = getIntent().getIntExtra("id", 0);
        
        // CommonHelpers appends the customer name column according to the user's settings, and the
        // rest of the select follows. The inner join means an install whose request is not in
        // merch_requests yields no row.
        StringBuilder sql = new StringBuilder("select a.*,b.instructions,b.material_images_importance,b.images_importance,c.");
        cur = ApiClient.database.rawQuery(CommonHelpers.appendCustomerNameColumn(UserSession.getInstance(this).settings, sql, " as customer_name from merch_installs a" +
        		" inner join merch_requests b on b.code=a.merch_request_code" +
        		" left join customers c on c.code=a.customer_code" +
        		" where a._id=?"), new String[]{ String.valueOf(installId) });
        // When no row matches, commentEdit and storageSpinner stay null and both importance values
        // stay 0. That is why the listeners below are guarded and why the image sections end up
        // hidden.
        if (cur.moveToNext()) {
        	setTitle(cur.getString(cur.getColumnIndex("code")));
        	
            int pad = ApiClient.dpToPx(this, 3);
            ll = addPaddedLayout(pad, pad, pad, pad, R.drawable.gradient_1);
            addDetailRowFromCursor(ll, R.string.customer, cur, "customer_name");
            addDetailRow(ll, R.string.date, ApiClient.dateFormatDayMonthYear.format(ApiClient.dateFromTimestamp(cur.getInt(cur.getColumnIndex("create_date")))));
            
            materialImagesImportance = cur.getInt(cur.getColumnIndex("material_images_importance"));
            imagesImportance = cur.getInt(cur.getColumnIndex("images_importance"));
            String storageCode = cur.getString(cur.getColumnIndex("storage_code"));
            
            addLabelPair(getString(R.string.instructions), cur.getString(cur.getColumnIndex("instructions")));

            commentEdit = addEditText(getString(R.string.comment));
            commentEdit.setText(cur.getString(cur.getColumnIndex("comment")));
            // The visible-password variation turns suggestions off, and the filter caps the stored
            // comment at 100 characters.
            commentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            commentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) } );

            // Only storages of the logged-in user are offered, sorted by description. The stored
            // storage_code is then selected by matching it against the adapter's codes.
            final ArrayAdapter<OptionItem> storageAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
            		OptionItem.queryItems("select code,description from storages where user_code=? order by description",
            				new String[] { UserSession.getInstance(this).userCode }));
            storageSpinner = addSpinner(getString(R.string.storage));
            storageSpinner.setAdapter(storageAdapter);
            storageSpinner.setSelection(OptionItem.indexOfCodeInAdapter(storageAdapter, storageCode));
            // With one storage or none there is nothing to choose, so the spinner is shown but
            // disabled.
            storageSpinner.setEnabled(storageSpinner.getCount() > 1);
            
            installCode = cur.getString(cur.getColumnIndex("code"));
            setTitle(installCode);
        };
        cur.close();

        // Detail rows come ordered by article name, and the inner join drops details whose article
        // code is not in articles.
        cur = ApiClient.database.rawQuery("select a.*,b.description from merch_install_details a" +
        		" inner join articles b on b.code=a.article_code" +
        		" where a.merch_install_id=?" +
        		" order by b.description", new String[]{ String.valueOf(installId) });
        while (cur.moveToNext()) {
        	mv = LayoutInflater.from(this).inflate(R.layout.merch_install_detail_row, null);
        	int detailId = cur.getInt(cur.getColumnIndex("_id"));
            UiUtils.setTextOrHideView((TextView)mv.findViewById(R.id.descriptionView), cur.getString(cur.getColumnIndex("description")));
            UiUtils.setTextOrHideView((TextView)mv.findViewById(R.id.instructionsView), cur.getString(cur.getColumnIndex("instructions")));
            UiUtils.setTextOrHideView((TextView)mv.findViewById(R.id.quantityView), cur.getString(cur.getColumnIndex("quantity")));
            // A zero material importance hides the photo list on every detail row. Otherwise the
            // row's list is tagged with its detail id, which registerImage reads.
            if (materialImagesImportance == 0)
            	mv.findViewById(R.id.imageList).setVisibility(View.GONE);
            else {
	            mv.findViewById(R.id.imageList).setTag(detailId);
	            ((ImageList)mv.findViewById(R.id.imageList)).setActionListener(imageListener);
            }
            // SparseArray keeps keys sorted even when they arrive out of order, so lookups by
            // detail id work whatever the article order.
            detailViews.append(detailId, mv);
            addToContent(mv);
        }
        cur.close();
        
        // Add the images section
        mv = LayoutInflater.from(this).inflate(R.layout.merch_install_detail_row, null);
        addToContent(mv);
        // The detail row layout is reused here, so its instructions part is hidden to leave only a
        // title and a photo list.
        mv.findViewById(R.id.instructionsLayout).setVisibility(View.GONE);
        UiUtils.setTextOrHideView((TextView)mv.findViewById(R.id.descriptionView), getString(R.string.images));
        imageList = (ImageList)mv.findViewById(R.id.imageList);
        // When images importance is 0 the whole block is hidden and its list gets no listener.
        if (imagesImportance == 0)
        	mv.setVisibility(View.GONE);
        else
        	imageList.setActionListener(imageListener);
        
        // Each stored image goes to the list it belongs to. A null merch_install_detail_id reads
        // back as 0 and goes to the general list, and a detail id with no shown row is skipped.
        cur = ApiClient.database.rawQuery("select * from merch_install_images where merch_install_id=?", new String[]{ String.valueOf(installId) });
        while (cur.moveToNext()) {
        	int imageId = cur.getInt(cur.getColumnIndex("_id"));
        	int detailId = cur.getInt(cur.getColumnIndex("merch_install_detail_id"));
        	String fileName = cur.getString(cur.getColumnIndex("file_name"));
        	ImageList im;
        	if (detailId == 0)
        		im = imageList;
        	else {
        		if (detailViews.get(detailId) == null)
        			continue;
        		im = (ImageList)detailViews.get(detailId).findViewById(R.id.imageList);
        	}
        	im.addImage(imageId, fileName);
        }
        cur.close();

        // Register listeners
        if (commentEdit != null)
        commentEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                DatabaseHelper.updateField("merch_installs", "comment", s.toString(), installId);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        
		if (storageSpinner != null)
		storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Writes the selected storage code, or null when no item is selected, straight to the
			// install row.
			public void onItemSelected(AdapterView<?> spinner, View selectedView, int pos, long id) {
				OptionItem it = (OptionItem)storageSpinner.getSelectedItem();
				DatabaseHelper.updateField("merch_installs", "storage_code", it == null ? null : it.code, installId);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
    }
    
    @Override public final void onDestroy() {
    	// Clearing the static pending list stops a later screen from routing its result into an
    	// ImageList of this destroyed activity.
    	ImageList.pendingList = null;
    	super.onDestroy();
    }
    
    @Override public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A result is first offered to the image list waiting for it. The static reference is then
        // cleared, so one list handles one result.
        if (ImageList.pendingList != null) {
        	ImageList.pendingList.onActivityResult(requestCode, resultCode, resultData);
            ImageList.pendingList = null;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override public final void onBackPressed() {
    	// When DOCUMENT.REMOVE_ON_LEAVE is unset or true, leaving is replaced by a dialog. Its
    	// continue button has no listener, while remove opens dialog 202; nothing here finishes
    	// the activity.
    	if (UserSession.getInstance(this).settings.getBoolean("DOCUMENT.REMOVE_ON_LEAVE", true)) {
			Dialog dlg = UiUtils.createSimpleDialog(this, getString(R.string.editing), getString(R.string.continue_to_edit_or_remove_document_fmt, installCode),
					R.string.continue_to_edit, R.string.remove, null, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					    	showDialog(202);
						}
					}, true);
			dlg.show();
    	}
    	else
    		super.onBackPressed();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Menu methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 201 and 202 double as the dialog ids passed to showDialog.
		menu.add(0, 201, 0, R.string.confirm).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, 202, 0, R.string.remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}
	
	@Override public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 201:
                showDialog(201);
                break;
            case 202:
                showDialog(202);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Dialogs are created here once per id through the activity's managed-dialog mechanism, and
	 * both act on installId.
	 */
	@Override public final Dialog onCreateDialog(int id) {
		Dialog res;
		switch (id) {
			case 201:
				// Confirm dialog
                res = UiUtils.createSimpleDialog(this, getString(R.string.confirm_document), 
                		getString(R.string.confirm_document_confirm),
                		R.string.confirm, R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	// When confirmInstall returns false the handler returns early and
                            	// the screen stays open. On success the caller receives the id and
                            	// a confirmed flag.
                            	if (SoundPlayer.confirmInstall(InstallEditActivity.this, installId))
                            		setResult(Activity.RESULT_OK, new Intent().putExtra("id", installId).putExtra("confirmed", true));
                            	else
                            		return;
                            	finish();
                            }
                        }, null, true);
				break;
			case 202:
				// Remove dialog
                res = UiUtils.createSimpleDialog(this, getString(R.string.remove), 
                		getString(R.string.remove_confirm),
                		R.string.remove, R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	// The activity finishes only when deleteInstall reports success,
                            	// and no result is set for the caller.
                            	if (SoundPlayer.deleteInstall(InstallEditActivity.this, installId)) {
                            		finish();
                            	}
                            }
                        }, null, true);
				break;
			default:
				res = super.onCreateDialog(id);
		}
		return res;
	}
}
