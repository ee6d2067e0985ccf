/*
 * Shows one stored card payment or annulment request from a data_extras1 row, where txt1 holds
 * JSON whose "action" is "payment" or "paymentCancel". The user can process the request through an
 * external payment activity or delete it. Menu item 101 first fetches the schema config for an api
 * key, then startPayment or startAnnulment launches the external activity with request code 7731.
 * onActivityResult then writes a result JSON into txt2 and calls syncWithServer, which launches
 * SyncActivity with request code 1004. After a successful sync, loadPendingRequest picks the
 * user's next type-125 row with no txt2, or finishes when none remain. requestId, action and
 * requestData are shared by all these steps and are replaced each time a request is loaded.
 */
package com.velvonix.mobilesales2;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.CommonHelpers;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.UserSession;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import payment.model.Amounts;
import payment.model.DetailedTransaction;
import payment.model.Installment;
import payment.type.PaymentType;

import mapping.ResultMapper;

import mpos.MposIntegration;

public class DatafastPaymentRequestActivity extends DatabaseViewActivity {
	/**
	 * The _id of the data_extras1 row; 0 means no row, and onCreate then looks for a pending one.
	 */
	public int requestId;
	/**
	 * Only "payment" and "paymentCancel" are handled; any other action shows just the request,
	 * date and user, and processing does nothing after the config arrives.
	 */
	public String action;
	/**
	 * Parsed from txt1; null after a failed load, which makes loadRequest finish the activity.
	 */
	public JSONObject requestData;
	/**
	 * Replaced on each startPayment or startAnnulment call.
	 */
	public MposIntegration mposClient;

	// --- Pomocný kód
		public static boolean active = false;

	// --- Spuštění platby
		public static void startPayment(DatafastPaymentRequestActivity activity, String apiKey, JSONObject extra) throws Exception {
		    // Reads taxable, taxes and nontaxable as decimal strings from the "payment" object. A
		    // missing key throws JSONException and bad text throws NumberFormatException, and both
		    // reach the caller, which shows them in a dialog.
		    Amounts amounts = new Amounts();
		    JSONObject payment = extra.getJSONObject("payment");
		    
		    // --- Tady ziskame castky
		    BigDecimal taxable = new BigDecimal(payment.getString("taxable"));
		    BigDecimal taxes = new BigDecimal(payment.getString("taxes"));
		    BigDecimal nontaxable = new BigDecimal(payment.getString("nontaxable"));
		    
            // --- Zpracovani castok
            amounts.amount = taxable.add(taxes).setScale(2, BigDecimal.ROUND_HALF_UP);
		    amounts.amountNotPayVat = nontaxable.setScale(2, BigDecimal.ROUND_HALF_UP);
		    amounts.amountTip = BigDecimal.ZERO;
		    amounts.amountService = BigDecimal.ZERO;
		    
		    activity.mposClient = new MposIntegration(activity);
		    activity.mposClient.apiKey = apiKey;
		    
		    Intent intent = new Intent("com.bayteq.mpos.integration.action.TRANSACTION_PAYMENT", Uri.parse(CommonHelpers.mposIntegrationUri(1)));
		    // The configuration built by mposClient and the encrypted amounts travel to the
		    // external activity as intent extras.
		    intent.putExtra("com.bayteq.mpos.integration.EXTRA_MPOS_CONFIGURATION", activity.mposClient.buildConfiguration());
		    intent.putExtra("com.bayteq.mpos.integration.EXTRA_REQUEST_SALE", amounts.toEncryptedString());
		    
		    // The activity is started only when checkAvailability returns -1; any other value
		    // throws, and the message ends up in an error dialog.
		    int available = MposIntegration.checkAvailability(activity, intent);
		    
		    if(available == -1) {
		    	// Both start methods use the same request code, so onActivityResult tells payment
		    	// from annulment by the action field.
		    	activity.startActivityForResult(intent, 7731);
		    }else{
		    	throw new Exception("Application DataMovil is not installed!");
		    }
		}
		
	// --- Provedení stornování
		public static void startAnnulment(DatafastPaymentRequestActivity activity, String apiKey, JSONObject extra) throws Exception {
		    // Only the reference is set; the caller passes requestData's "extra" object, so the
		    // reference is read from there.
		    Amounts amounts = new Amounts();
		    
		    amounts.reference = extra.getString("reference");
		    
		    activity.mposClient = new MposIntegration(activity);
		    activity.mposClient.apiKey = apiKey;
		    
		    Intent intent = new Intent("com.bayteq.mpos.integration.action.TRANSACTION_ANNULMENT", Uri.parse(CommonHelpers.mposIntegrationUri(1)));
		    intent.putExtra("com.bayteq.mpos.integration.EXTRA_MPOS_CONFIGURATION", activity.mposClient.buildConfiguration());
		    intent.putExtra("com.bayteq.mpos.integration.EXTRA_REQUEST_SALE", amounts.toEncryptedString());
		    
		    int available = MposIntegration.checkAvailability(activity, intent);
		    
		    if(available == -1) {
		    	activity.startActivityForResult(intent, 7731);
		    }else{
		    	throw new Exception("Application DataMovil is not installed!");
		    }
		}
		
	// --- Zpracování návratové hodnoty Datafast
		@Override
		public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		    if(requestCode == 7731) {
		        switch(resultCode){
		            case RESULT_OK:
		            	try {
		            		// Any failure from here to the write, whether bad result data, a
		            		// rejected status or a missing key, is caught below. The caller then
		            		// sees a dialog, and txt2 is left null, so the request stays pending.
		            		String resultData = data.getStringExtra("com.bayteq.mpos.integration.EXTRA_RESULT_DATA");
		            		DetailedTransaction detailedTransaction = new DetailedTransaction(resultData);
		            		
		            		int status = detailedTransaction.status;
		            		// Status 1 passes. Other statuses abort only when ResultMapper.map
		            		// maps them to 1, 2 or 3.
		            		if(status != 1) {
		            			switch(ResultMapper.map(status)) {
		            			    case 2:
		            			    	throw new Exception(getString(R.string.payment_status_unauthenticated));
		            			    
		            			    case 1:
		            			    case 3:
		            			    	throw new Exception(getString(R.string.payment_denied));
		            			}
		            		}
		            		
		            		// The receipt nests the original payment object and copies its
		            		// taxable, nontaxable, taxes and total strings. The date and time are
		            		// formatted from the device clock as yyyyMMdd and HHmmss.
		            		if("payment".equals(action)) {
		            			Installment installment = detailedTransaction.deferred;
		            			JSONObject json = new JSONObject();
		            			JSONObject payment = requestData.getJSONObject("payment");
		            			
		            			json.put("payment", payment);
		            			json.put("date", new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
		            			json.put("time", new SimpleDateFormat("HHmmss", Locale.getDefault()).format(new Date()));
		            			json.put("lot", detailedTransaction.lot);
		            			json.put("auth", detailedTransaction.authorization);
		            			json.put("bin", detailedTransaction.bin);
		            			json.put("arqc", "");
		            			json.put("aid", "");
		            			json.put("tc", "");
		            			json.put("tvr", "");
		            			json.put("tsi", "");
		            			json.put("card_holder", "");
		            			json.put("card_number", detailedTransaction.cardNumber);
		            			json.put("card_expire_int", "");
		            			json.put("card_expire", "");
		            			json.put("subtotal_taxable", payment.getString("taxable"));
		            			json.put("subtotal_nontaxable", payment.getString("nontaxable"));
		            			json.put("taxes", payment.getString("taxes"));
		            			json.put("total", payment.getString("payment"));
		            			json.put("reference", detailedTransaction.reference);
		            			json.put("acquirer_code", "");
		            			json.put("acquirer_name", "");
		            			json.put("acquirer_red", "");
		            			// A STANDAR type gives transaction type "01" and deferred "00";
		            			// every other type gives "02" and "01".
		            			json.put("transaction_type", detailedTransaction.type == PaymentType.STANDAR ? "01" : "02");
		            			json.put("transaction_type_df", detailedTransaction.type);
		            			json.put("deferred", detailedTransaction.type == PaymentType.STANDAR ? "00" : "01");
		            			// Without an installment, both the term and the grace months are
		            			// stored as 0.
		            			json.put("deferred_term", installment == null ? 0 : installment.months);
		            			json.put("deferred_term_free", installment == null ? 0 : installment.monthsGrace);
		            			json.put("interests", "0.00");
		            			json.put("extra", requestData.getJSONObject("extra"));
		            			
		            			// Filling txt2 takes the row out of the pending set, because
		            			// loadPendingRequest only selects rows whose txt2 is null.
		            			ApiClient.database.execSQL("update data_extras1 set txt2=? where _id=?", new Object[] {
		            					json.toString(),
		            					requestId});
		            		} else if("paymentCancel".equals(action)) {
		            			// The "extra" object inside requestData is changed in place and
		            			// stored as the result.
		            			JSONObject json = requestData.getJSONObject("extra");
		            			
		            			json.put("result", true);
		            			json.put("status", "");
		            			json.put("status_2", "");
		            			json.put("message", "");
		            			
		            			ApiClient.database.execSQL("update data_extras1 set txt2=? where _id=?", new Object[] {
		            					json.toString(),
		            					requestId});
		            		}
		            	}catch(Exception e) {
		            		UiUtils.showErrorDialog(this, "DataMovil: " + e.getMessage());
		            		return;
		            	}
		            	
		            	// Reached only after a successful write; it is skipped when any step above
		            	// failed.
		            	syncWithServer();
		                break;
		                
		            default:
		            	// Any code other than RESULT_OK ends here. RESULT_CANCELED and codes 10 to
		            	// 15 get specific messages, and every other code gets the generic failure
		            	// text. Nothing is written, so the request stays pending.
		            	int message = R.string.txn_msg_failure;

		                // Operacion canceculada por el usuario
		                if(resultCode == RESULT_CANCELED){
		                    message = R.string.txn_msg_operation_cancel;
		                }

		                // Errores
		                else {
		                    switch (resultCode) {
		                        case 10:
		                            message = R.string.txn_msg_invalid_extras;
		                            break;
		                        case 11:
		                            message = R.string.txn_msg_network_failure;
		                            break;
		                        case 12:
		                            message = R.string.txn_msg_invalid_operation;
		                            break;
		                        case 13:
		                            message = R.string.txn_msg_invalid_amount;
		                            break;
		                        case 14:
		                            message = R.string.txn_msg_invalid_amount_tip;
		                            break;
		                        case 15:
		                            message = R.string.txn_msg_retricted_operation;
		                            break;
		                    }
		                }
		                
		                UiUtils.showErrorDialog(this, getString(message));
		                break;
		        }
		    } else if(requestCode == 1004) {
		    	// Only a successful sync moves on to the next pending request; otherwise the
		    	// current request stays on screen.
		    	if(resultCode == RESULT_OK) {
		    		loadPendingRequest();
		    	}
		    }
		}
		
	// --- Inicializace formuláře
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			int dp10;
			
			super.onCreate(savedInstanceState);
			
			active = true;
			
			// An "id" extra of 0, or none at all, means the first pending request is loaded
			// instead.
			requestId = getIntent().getIntExtra("id", 0);
			dp10 = ApiClient.dpToPx(this, 10.0F);
			
			getContentLayout().setPadding(dp10, dp10, dp10, dp10);
			
			if(requestId == 0) {
				loadPendingRequest();
			} else {
				loadRequest();
			}
		}
			
	// --- Načtení požadavku a kontrola korektnosti
		public final void loadRequest() {
			JSONObject extra;
			Cursor c;
			Date date;
			
			// Called again for each next request, so the previous rows are removed first.
			getContentLayout().removeAllViews();
			
			c = ApiClient.database.rawQuery("select * from data_extras1 where _id=?", new String[] {
					String.valueOf(requestId)});
			
			// When no row matches, requestData keeps its value. It is null on the first load or
			// after loadPendingRequest, so the activity finishes.
			if(c.moveToNext()) {
				try {
					requestData = new JSONObject(c.getString(c.getColumnIndex("txt1")));
					action = requestData.getString("action");
					// Column i1 holds a timestamp that ApiClient converts to a Date for display.
					date = ApiClient.dateFromTimestamp(c.getInt(c.getColumnIndex("i1")));
					
					setTitle(getString(R.string.request) + " #" + requestId);
					
					addDetailRow(getContentLayout(), R.string.request, "#" + requestId);
					addDetailRow(getContentLayout(), R.string.date, ApiClient.dateFormatDayMonthYear.format(date) + " " + ApiClient.timeFormat.format(date));
					addDetailRowFromCursor(getContentLayout(), R.string.user, c, "p2");
					
					if("payment".equals(action)) {
						addDetailRow(getContentLayout(), R.string.action,
								getString(R.string.payment));
						
						addDetailRow(getContentLayout(), R.string.payment,
								ApiClient.currencyFormat.format(requestData.getJSONObject("payment").getDouble("payment")));
						
						// The document code comes from the first "details" entry; an empty array
						// throws, and the catch below then closes the screen.
						addDetailRow(getContentLayout(), R.string.document,
								requestData.getJSONObject("payment").getJSONArray("details").getJSONObject(0).getString("code"));
						
					} else if("paymentCancel".equals(action)) {
						addDetailRow(getContentLayout(), R.string.action,
								getString(R.string.payment_annulment));
						
						extra = requestData.getJSONObject("extra");
						
						addDetailRow(getContentLayout(), R.string.payment,
								ApiClient.currencyFormat.format(extra.getDouble("total")));
						
						addDetailRow(getContentLayout(), R.string.document,
								extra.getString("invoice_code"));
					}
				} catch(Exception e) {
					// Any missing key or parse error clears requestData, so the screen closes
					// after a toast with the error.
					requestData = null;
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			
			// Closed before a possible finish, whether or not a row was found.
			c.close();
			
			if(requestData == null) {
				finish();
			}
		}
		
		@Override
		public final boolean onCreateOptionsMenu(Menu menu) {
			// Items 101 and 102 are the ids matched in onOptionsItemSelected.
			menu.add(0, 101, 0, R.string.process_request).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			menu.add(0, 102, 0, R.string.delete_request).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		    return true;
		}

		@Override
		public final void onDestroy() {
			active = false;
			super.onDestroy();
		}
		
		@Override
		public final boolean onOptionsItemSelected(MenuItem menuItem) {
			switch(menuItem.getItemId()) {
			    case 101:
			    	try {
			    		// The api key is not stored locally; it is read from the "api_key" field
			    		// of the getSchemaConfig response before each processing attempt.
			    		ApiClient.sendRequest(new JSONObject()
			    		.put("action", "getSchemaConfig")
			    		.put("schema", "datafast"),
			    		R.string.receiving_data_ell,
			    		DatafastPaymentRequestActivity.this,
			    		new ApiClient.ResponseCallback() {
							@Override
							public void onResult(JSONObject response)
									throws JSONException {
			    		// When the response carries an error, ApiClient shows it and processing
			    		// stops.
			    		if(ApiClient.showErrorIfAny(DatafastPaymentRequestActivity.this, response, 1)) {
			    	    				return;
			    	    			}
			    	    			
			    	    			try {
			    	    				if("payment".equals(action)) {
			    	    					// startPayment receives the whole requestData because
			    	    					// it reads its "payment" key, while an annulment
			    	    					// receives only "extra".
			    	    					startPayment(DatafastPaymentRequestActivity.this, response.getString("api_key"), requestData);
			    	    				} else if("paymentCancel".equals(action)) {
			    	    					startAnnulment(DatafastPaymentRequestActivity.this, response.getString("api_key"), requestData.getJSONObject("extra"));
			    	    				}
			    	    			} catch(Exception e) {
			    	    				UiUtils.showErrorDialog(DatafastPaymentRequestActivity.this, e.getMessage());
			    	    			}
			    	    		}
			    	    	});
			    	} catch(JSONException e) {
			    	}
			    	break;
			    
			    case 102:
			    	// On confirmation, txt2 receives an error message plus the request's extra,
			    	// which removes the row from the pending set as processing does. A sync then
			    	// follows.
			    	UiUtils.createSimpleDialog(this,
			    			getString(R.string.confirmation),
			    			getString(R.string.request_remove_confirm),
			    			R.string.yes,
			    			R.string.no,
			    			new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
			    			try {
			    	    				JSONObject json = new JSONObject();
			    	    				
			    	    				json.put("error", getString(R.string.request_deleted_by_user));
			    	    				json.put("extra", requestData.getJSONObject("extra"));
			    	    				
			    	    				ApiClient.database.execSQL("update data_extras1 set txt2=? where _id=?", new String[] {
			    	    						json.toString(),
			    	    						String.valueOf(requestId)});
			    	    			} catch(Exception e) {
			    	    				UiUtils.showErrorDialog(DatafastPaymentRequestActivity.this, e.getMessage());
			    	    				return;
			    	    			}
			    	    			
			    	    			syncWithServer();
			    	    		}
			    	    	}, null, true).show();
			    	break;
			}
		    
			// The superclass still handles every item, including 101 and 102.
			return super.onOptionsItemSelected(menuItem);
		}

	// --- Načte první další požadavek z možných
		public final void loadPendingRequest() {
			requestData = null;
			// Only the current user's rows of type 125 with an empty txt2 count as pending; a
			// result of 0 is treated as none left.
			requestId = DatabaseHelper.queryInt("select * from data_extras1 where user_code=? and type=125 and txt2 is null", new String[] {
					UserSession.getInstance(this).userCode});
			
			if(requestId == 0) {
				Toast.makeText(this, R.string.no_more_pending_request, Toast.LENGTH_LONG).show();
				finish();
			} else {
				loadRequest();
			}
		}
		
	// --- Synchronizace a uložení
		public final void syncWithServer() {
			// Offline, the sync is skipped silently: the result is already in txt2 and the current
			// request stays on screen.
			if(!ApiClient.isNetworkAvailable(this)) {
				return;
			}
			
			// Asks SyncActivity to send just this record; its result comes back with request code
			// 1004.
			startActivityForResult(new Intent(this, SyncActivity.class)
				.putExtra("single_action", "datafastPayment")
				.putExtra("single_record_id", requestId), 1004);
		}
}
