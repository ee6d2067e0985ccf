/*
 * Builds a header form for one invoices row and writes it back to the local database. onCreate
 * reads intent extras and settings first. It then loads either the stored row or the customer,
 * user and parent defaults, and appends one widget per applicable header attribute. It keeps
 * widget references in public fields, which the save listener, itemSelectedListener,
 * refreshDiscount, buildValues and saveInvoiceParams read later. Choosing a concept or sales
 * department rebuilds the payment-term list, and a payment-term change recomputes the discount
 * ceiling shown beside the discount field. On save the checks run in a fixed order; addon fields
 * become invoices columns through buildValues, while delivery address, vehicle, reason, Uso CFDI
 * and extra parameters become invoice_params rows.
 */
package com.velvonix.mobilesales2;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvonix.mobilesales2.components.DateEditText;
import com.velvonix.mobilesales2.components.RightDrawableEditText;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.CustomerUtil;
import app.invoice.IdItem;
import app.invoice.LineBuilder;
import app.invoice.InvoiceOperations;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.invoice.scan.DecimalInputFilter;
import app.invoice.scan.InvoiceLineDialogs;
import config.Preferences;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a new document header (invoiceId 0) or edits an existing one. The form is built at
 * runtime from settings, invoice type and addon definitions. An existing invoice is updated and
 * its lines are recalculated in one transaction; a new one goes through
 * InvoiceOperations.createInvoice.
 */
public class InvoiceHeaderEditActivity extends DatabaseViewActivity {
	/**
	 * Zero means create; any other value is the _id of the invoices row to edit. It decides
	 * whether save updates in place and whether stored parameters and addon values are preloaded
	 * into the widgets.
	 */
	public int invoiceId;
	/**
	 * Fixed by the type for new documents and read from the row when editing; together with
	 * conceptOrigin it selects the concepts rows offered in the concept spinner.
	 */
	public String conceptCode;
	public String conceptOrigin;
	public String customerCode;
	public String customerAddressCode;
	/**
	 * Source document _id from the parent_id extra, the stored row or the picker. A non-zero value
	 * at creation copies price list, discount and other charges from that document and keeps the
	 * parent picker from being built.
	 */
	public int parentId;
	public int exchangeParentId;
	/**
	 * Set instead of parentId when the picker uses view type 39, where it holds a balance_debit
	 * _id; the save check accepts either field as a chosen parent.
	 */
	public int receivableParentId;
	public Button parentButton;
	/**
	 * Document type that must be chosen as parent, read from PARENT_MUST_BE_DEFINED_<type>; 0
	 * means no parent button and no parent check on save.
	 */
	public int parentViewType;
	public int waybillId;
	public int invoiceType;
	/**
	 * Upper bound on payment-term days for credit concepts: the customer's payment method days,
	 * raised to 10000 when restrictPaymentMethod is 0 and forced to 0 in mode 3.
	 */
	public int days;
	public Spinner conceptSpinner;
	public Spinner originStorageSpinner;
	public Spinner destStorageSpinner;
	public Spinner salesDepartmentSpinner;
	public Spinner paymentTermSpinner;
	public Spinner paymentMethodSpinner;
	public Spinner discountPolicySpinner;
	public Spinner priceListSpinner;
	public Spinner inventoryTypeSpinner;
	public Spinner reasonSpinner;
	public Spinner vehicleSpinner;
	public Spinner sequenceSpinner;
	public Spinner usoCfdiSpinner;
	public Spinner deliverySpinner;
	public Spinner taxReplacementSpinner;
	public EditText otherChargesEdit;
	public EditText discountEdit;
	public DateEditText dateEdit;
	public TextView discountLabel;
	/**
	 * Time field that takes no typing; TimePickerDialogListener writes the chosen time into it.
	 */
	public RightDrawableEditText timeEdit;
	/**
	 * Seconds past midnight that save adds to the chosen dispatch date. It comes from the stored
	 * or computed date or from the time dialog, and 0 leaves the time field blank.
	 */
	public int dispatchOffset;
	public Button saveButton;
	/**
	 * Price list to preselect, taken from the user default (type 3), the customer, the parent or
	 * the stored row; save also uses it directly when no price list spinner exists.
	 */
	public String priceListCode = "";
	public String salesDepartmentCode = "";
	/**
	 * Only "", "2" or "3" survive in onCreate: "2" reads the customer's price_list_code_2, and "3"
	 * prefers the user's default price list when one is set.
	 */
	public String priceListOption = "";
	/**
	 * Mode from RESTRICT_PAYMENT_METHOD: 0 widens days to 10000, 2 limits credit terms to
	 * paymentMethodCode, and 3 limits terms to the user's own term in paymentTermItem.
	 */
	public int restrictPaymentMethod;
	/**
	 * Payment term to preselect in paymentTermSpinner; itemSelectedListener may replace it with
	 * the customer policy term or the customer's own term when the concept changes.
	 */
	public String paymentMethodCode = "";
	public String paymentMethodCode2 = "";
	public CheckBox catalogCheckBox;
	/**
	 * Ceiling computed by refreshDiscount; save rejects any header discount above it, so a ceiling
	 * of 0 blocks every positive discount.
	 */
	public double maxDiscount;
	/**
	 * Discount stored on the edited row; refreshDiscount caps it at maxDiscount unless
	 * SALE.HEADER_DISCOUNT.DEFAULT is 1.
	 */
	public double lastDiscount;
	/**
	 * Loaded only when restrictPaymentMethod is 3. It holds the user's payment term, or the first
	 * payment method ordered by days when the user has none, and its value holds that term's days.
	 */
	public OptionItem paymentTermItem;
	/**
	 * When true, a new sale preselects concept "1" for a customer whose payment method has 0 days
	 * and "2" for any other count.
	 */
	public boolean customerPaymentMethod;
	/**
	 * Gates whether the concept and payment-term spinners can be enabled; for the concept spinner,
	 * types 6 and 31 bypass it.
	 */
	public boolean selectPaymentMethod;
	public String comment;
	/**
	 * Concept code to preselect; itemSelectedListener compares the selection against it to tell
	 * whether the user moved away from the initial concept.
	 */
	public String concept;
	public String invoiceTaxReplacementCode;
	/**
	 * Tax replacement imposed by the customer or, failing that, by the user; when non-empty the
	 * tax replacement spinner offers only this code and is locked.
	 */
	public String resolvedTaxReplacement;
	public boolean selectSalesDepartment;
	public boolean selectSequence;
	public double latitude, longitude;

	/**
	 * Code under which the chosen delivery address is stored in invoice_params and read back when
	 * editing.
	 */
	private static final String DELIVERY_ADDRESS = "DELIVERY ADDRESS";

	/**
	 * Fields built from INVOICE_EXTRA_PARAMS_<type>; each EditText's tag holds its parameter code,
	 * which both the save checks and saveInvoiceParams read.
	 */
	public final ArrayList<EditText> extraParamFields = new ArrayList<EditText>();

	/**
	 * One addon field on the form. fieldName is the invoices column that buildValues fills, type
	 * is "string" or "lookup", and a min or max length of 0 means no limit.
	 */
	public static final class FormField {
		public FormField(int min, int max, View view, String name, String title, String type) {
			super();
			this.fieldName = name;
			this.title = title;
			this.type = type;
			this.view = view;
			this.minLength = min;
			this.maxLength = max;
		}

		public final String fieldName;
		public final String title;
		public final String type;
		public final View view;
		public final int minLength;
		public final int maxLength;
	}

	/**
	 * Request code that links the parent picker launch to its handling in onActivityResult.
	 */
	private static final int PICKER_REQUEST = 3390;

	/**
	 * Addon fields in display order; onCreate fills the list and buildValues turns it into column
	 * values.
	 */
	public final ArrayList<FormField> formFields = new ArrayList<FormField>();

	/**
	 * Customer's fixed discount policy, read only for new documents other than type 3. When set,
	 * the discount policy spinner offers only this policy and save refuses any other choice,
	 * including none.
	 */
	public String paymentPolicyCode = "";
	/**
	 * Policy to preselect: the stored one when editing, or
	 * mobilvendor.customer_discount_policy.default for a new document.
	 */
	public String discountPolicyCode;
	/**
	 * Red message under the date fields, visible while the typed dispatch date is blocked.
	 */
	public TextView errorLabel;

	/**
	 * State is read in a fixed order before any widget is built: extras and settings, then either
	 * type defaults with customer and parent data or the stored row, then the payment-term mode.
	 * Widgets are then appended top to bottom, so the screen order follows the order of the blocks
	 * below. A new document of an unknown type throws at once.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Absent extras read as 0, so a plain start creates a document with no parent, exchange
		// parent or waybill.
		this.invoiceId = getIntent().getIntExtra("id", 0);
		this.parentId = getIntent().getIntExtra("parent_id", 0);
		this.exchangeParentId = getIntent().getIntExtra("exchange_parent_id", 0);
		this.waybillId = getIntent().getIntExtra("waybill_id", 0);
		this.comment = getIntent().getStringExtra("comment");
		// A missing comment extra becomes an empty string, which is what createInvoice receives.
		if (this.comment == null) {
			this.comment = "";
		}
		double discount;
		UserSession userSession = UserSession.getInstance(this);
		this.restrictPaymentMethod = userSession.getSettings().getInt(1, "RESTRICT_PAYMENT_METHOD");
		this.customerPaymentMethod = userSession.getSettings().getBoolean("CUSTOMER_PAYMENT_METHOD", false);
		this.selectPaymentMethod = userSession.getSettings().getBoolean("SELECT_PAYMENT_METHOD", true);
		// These two flags are on only when the setting text is exactly "1".
		this.selectSalesDepartment = "1".equals(userSession.getSettings().getString("SELECT_SALES_DEPARTMENT", ""));
		this.selectSequence = "1".equals(userSession.getSettings().getString("SELECT_INVOICE_SEQUENCE", ""));
		this.priceListOption = userSession.getSettings().getString("PRICE_LIST", "");
		// Any other option value is treated as empty, so the customer query reads the plain
		// price_list_code column.
		if (!"".equals(priceListOption) && !"2".equals(priceListOption) && !"3".equals(priceListOption)) {
			this.priceListOption = "";
		}
		String userCode = userSession.userCode;
		double otherCharges;
		String originStorageCode;
		String destStorageCode;
		int dispatchDate;
		// New document: type, title, concept code and origin come from the type extra, storages
		// and sales department from the user row, and customer and address from extras.
		if (this.invoiceId == 0) {
			invoiceType = getIntent().getIntExtra("type", 1);
			// Only types 1, 2, 3, 6, 17 and 31 can be created, and each fixes the concept code and
			// origin used to look up concepts.
			switch (invoiceType) {
			case 1:
				conceptCode = "FA";
				conceptOrigin = "INV";
				setTitle(R.string.new_invoice);
				break;
			case 2:
				conceptCode = "PMD";
				conceptOrigin = "VEN";
				setTitle(R.string.new_order);
				break;
			case 6:
				conceptCode = "RCL";
				conceptOrigin = "VEN";
				setTitle(R.string.new_refund);
				break;
			case 3:
				conceptCode = "PBV";
				conceptOrigin = "VEN";
				setTitle(R.string.new_transfer);
				break;
			case 17:
				conceptCode = "COT";
				conceptOrigin = "VEN";
				setTitle(R.string.new_quote);
				break;
			case 31:
				conceptCode = "RCLP";
				conceptOrigin = "VEN";
				setTitle(R.string.new_refund_order);
				break;
			default:
				throw new RuntimeException("Invalid type of invoice");
			}
			originStorageCode = DatabaseHelper.queryString("select default_storage_code from users where code=?", new String[] { userCode });
			destStorageCode = "";
			salesDepartmentCode = DatabaseHelper.queryString("select sales_department_code from users where code=?",
					new String[] { userCode });
			this.customerCode = getIntent().getStringExtra("customer_code");
			this.customerAddressCode = getIntent().getStringExtra("customer_address_code");
			// Resolved before any widget exists so the tax replacement spinner can be limited to
			// this code.
			this.resolvedTaxReplacement = resolveTaxReplacement(customerCode);
			latitude = getIntent().getDoubleExtra("lat", 0);
			longitude = getIntent().getDoubleExtra("lon", 0);
			otherCharges = 0;
			// Type 3 runs no customer query; it takes the user's default price list and starts
			// with no discount.
			if (invoiceType == 3) {
				priceListCode = DatabaseHelper.queryString("select default_price_list_code from users where code=?",
						new String[] { userCode });
				discount = 0;
			} else {
				// Reads address, customer and payment method data in one row. Option "2" yields
				// price_list_code_2 under the alias price_list_code, while "" and "3" yield
				// price_list_code. The payment method prefers the customer policy of the session's
				// sales department over the customer's own. With no matching row the codes keep
				// their initial values and no customer labels appear.
				Cursor cr;
				cr = ApiClient.database.rawQuery("select a.*,b."
						+ userSession.getSettings().getNameColumn()
						+ " as name,b.price_list_code"
						+ (ApiClient.isEmpty(priceListOption) || "3".equals(priceListOption) ? "" : "_" + priceListOption)
						+ " as price_list_code,b.price_list_code_2,coalesce(d.payment_method_code, b.payment_method_code) as payment_method_code,b.payment_method_code_2,c.days,b.fixed_discount_policy_code"
						+ " from customer_addresses a inner join customers b on b.code=a.customer_code"
						+ " left join payment_methods c on c.code=b.payment_method_code"
						+ " left join customer_policies d on d.code=b.code and d.sales_department_code=? where a.code=? and b.code=?", new String[] {
						userSession.salesDepartmentCode, customerAddressCode, customerCode });

				discount = 0;
				if (cr.moveToNext()) {
					days = cr.getInt(cr.getColumnIndex("days"));
					paymentMethodCode = cr.getString(cr.getColumnIndex("payment_method_code"));
					paymentMethodCode2 = cr.getString(cr.getColumnIndex("payment_method_code_2"));
					priceListCode = cr.getString(cr.getColumnIndex("price_list_code"));
					// Option "3" keeps the customer's list only when the user has no default; a
					// customer list B and a user default A give A.
					if("3".equals(priceListOption)) {
						String defPriceListCode = DatabaseHelper.queryString("select default_price_list_code from users where code=?",
								new String[] { userCode });
						if(!ApiClient.isEmpty(defPriceListCode)) {
							priceListCode = defPriceListCode;
						}
					}
					addLabelPair(getString(R.string.customer), cr.getString(cr.getColumnIndex("name")) + " "
							+ cr.getString(cr.getColumnIndex("customer_code")));
					
					// INVOICE_EDIT_ADDRESS_CODE shows only the address code instead of the code
					// followed by the formatted address.
					if(userSession.getSettings().getBoolean("INVOICE_EDIT_ADDRESS_CODE", false)) {
						addLabelPair(getString(R.string.address), cr.getString(cr.getColumnIndex("code")));
					} else {
						addLabelPair(getString(R.string.address), cr.getString(cr.getColumnIndex("code")) + " - " + CustomerUtil.formatAddress(this, cr));
					}
					if (customerPaymentMethod) {
						if (SoundPlayer.isSaleType(invoiceType)) {
							concept = cr.getInt(cr.getColumnIndex("days")) == 0 ? "1" : "2";
						}
					}
					// A non-empty fixed_discount_policy_code later pins the discount policy
					// spinner, and save enforces it.
					paymentPolicyCode = cr.getString(cr.getColumnIndex("fixed_discount_policy_code"));
				}
				cr.close();
			}
			// Parent values override the customer defaults above. Every type takes the parent's
			// price list, discount and other charges, but only type 1 also takes its concept and
			// both payment methods.
			if (parentId != 0) {
				Cursor cr = ApiClient.database.rawQuery("select * from invoices where _id=?", new String[] { String.valueOf(parentId) });
				if (cr.moveToNext()) {
					if (invoiceType == 1) {
						concept = cr.getString(cr.getColumnIndex("concept"));
						paymentMethodCode = cr.getString(cr.getColumnIndex("payment_method_code"));
						paymentMethodCode2 = cr.getString(cr.getColumnIndex("payment_method_code_2"));
					}
					priceListCode = cr.getString(cr.getColumnIndex("price_list_code"));
					discount = cr.getDouble(cr.getColumnIndex("discount_p"));
					otherCharges = cr.getDouble(cr.getColumnIndex("other_charges"));
				}
				cr.close();
			}
			// The base dispatch date is the value from ApiClient.epochSecondsOf plus dispatch.days
			// times 86400 seconds.
			int day = ApiClient.epochSecondsOf(-1, -1, -1, false);
			int daysFromNow = UserSession.getInstance(this).getSettings().getInt(1, "dispatch.days");
			dispatchDate = day + daysFromNow * 24 * 60 * 60;
			
			// first of the next 8 days that is open for dispatch
			for (int i = 0; i < 8; i++) {
				// validateDispatchDate throws for a blocked date, so the loop tries the next day.
				// If base day D is blocked and D+1 is open, dispatchDate becomes D+86400; if all
				// eight days are blocked, the base date stays.
				String dateString = ApiClient.dateFormatIso.format(ApiClient.dateFromTimestamp(dispatchDate + i * 24 * 60 * 60));
				try {
					validateDispatchDate(dateString);
					dispatchDate = dispatchDate + i * 24 * 60 * 60;
					break;
				} catch (Exception e) {
					continue;
				}
			}
		} else {
			// Edit: every header value comes from the invoices row, joined with customer, address
			// and the customer's payment method for days. c.* brings the address columns into the
			// same cursor that is passed to CustomerUtil.formatAddress.
			Cursor cr = ApiClient.database.rawQuery("select a.*,a.code as document_code,b.name as customer_name,b.discount_p as customer_discount_p,"
					+"c.*,d.days from invoices a "
					+"left join customers b on b.code=a.customer_code "
					+"left join customer_addresses c on c.code=a.customer_address_code and c.customer_code=a.customer_code "
					+"left join payment_methods d on d.code=b.payment_method_code where a._id=?",
					new String[] { String.valueOf(invoiceId) });
			if (cr.moveToNext()) {
				setTitle(getString(R.string.edit) + " " + cr.getString(cr.getColumnIndex("document_code")));
				conceptCode = cr.getString(cr.getColumnIndex("concept_code"));
				conceptOrigin = cr.getString(cr.getColumnIndex("concept_origin"));

				concept = cr.getString(cr.getColumnIndex("concept"));

				customerCode = cr.getString(cr.getColumnIndex("customer_code"));
				customerAddressCode = cr.getString(cr.getColumnIndex("customer_address_code"));
				paymentMethodCode = cr.getString(cr.getColumnIndex("payment_method_code"));
				paymentMethodCode2 = cr.getString(cr.getColumnIndex("payment_method_code_2"));
				priceListCode = cr.getString(cr.getColumnIndex("price_list_code"));
				originStorageCode = cr.getString(cr.getColumnIndex("org_storage_code"));
				destStorageCode = cr.getString(cr.getColumnIndex("dest_storage_code"));
				discountPolicyCode = cr.getString(cr.getColumnIndex("discount_policy_code"));
				salesDepartmentCode = cr.getString(cr.getColumnIndex("sales_department_code"));
				invoiceTaxReplacementCode = cr.getString(cr.getColumnIndex("tax_replacement_code"));
				lastDiscount = cr.getDouble(cr.getColumnIndex("discount_p"));
				otherCharges = cr.getDouble(cr.getColumnIndex("other_charges"));
				discount = cr.getDouble(cr.getColumnIndex("discount_p"));
				invoiceType = cr.getInt(cr.getColumnIndex("type"));
				this.parentId = cr.getInt(cr.getColumnIndex("parent_id"));
				this.receivableParentId = cr.getInt(cr.getColumnIndex("account_receivable_parent_id"));
				days = cr.getInt(cr.getColumnIndex("days"));
				// The stored dispatch_date carries both day and time; further down it is split
				// into the date text and dispatchOffset.
				dispatchDate = cr.getInt(cr.getColumnIndex("dispatch_date"));
				// Type 3 shows no customer or address labels.
				if(invoiceType != 3) {
					addLabelPair(getString(R.string.customer), cr.getString(cr.getColumnIndex("customer_name")) + " "
							+ cr.getString(cr.getColumnIndex("customer_code")));
					
					if(userSession.getSettings().getBoolean("INVOICE_EDIT_ADDRESS_CODE", false)) {
						addLabelPair(getString(R.string.address), cr.getString(cr.getColumnIndex("customer_address_code")));
					} else {
						addLabelPair(getString(R.string.address), CustomerUtil.formatAddress(this, cr));
					}
				}
			} else {
				// A missing row leaves zero amounts, no dispatch date and empty storage codes.
				dispatchDate = 0;
				discount = 0;
				otherCharges = 0;
				originStorageCode = "";
				destStorageCode = "";
			}
			cr.close();
			this.resolvedTaxReplacement = resolveTaxReplacement(customerCode);
		}
		// Mode 0 sets days to 10000, so the credit-term filter days<=? admits every term up to
		// 10000 days. Mode 3 sets days to 0 and loads paymentTermItem, whose days then decide the
		// concept alone.
		if(restrictPaymentMethod == 0) {
			days = 10000;
		} else if(restrictPaymentMethod == 3) {
			paymentTermItem = DatabaseHelper.queryNamedValue("select b.code,b.description,b.days as value from users a inner join payment_methods b on b.code=a.payment_term_code where a.code=?",
					new String[] { UserSession.getInstance(this).userCode });
			if(ApiClient.isEmpty(paymentTermItem.code)) {
				paymentTermItem = DatabaseHelper.queryNamedValue("select code,description,days as value from payment_methods order by days", null);
			}
			days = 0;
		}
		String sql;
		// Only sale types with 0 days are held to one concept. That is concept 1, unless mode is 3
		// and the user's term has positive days, which gives concept 2; mode 3 with a 30-day term
		// lists only concept 2. Outside mode 3 the second test is already true, so paymentTermItem
		// is never read while still null.
		if (days == 0 && SoundPlayer.isSaleType(invoiceType)) {
			if(restrictPaymentMethod == 3 && paymentTermItem.value == 0 || restrictPaymentMethod != 3 || !(paymentTermItem.value > 0)) {
				sql = "select concept,description from concepts where code=? and origin=? and concept=1";
			} else {
				sql = "select concept,description from concepts where code=? and origin=? and concept=2";
			}
		} else {
			sql = "select concept,description from concepts where code=? and origin=?";
		}
		sql += " order by concept";
		// DEFAULT_PAYMENT_METHOD 2 reverses the order for sale types, so the highest concept comes
		// first in the spinner.
		if (UserSession.getInstance(this).getSettings().getInt(1, "DEFAULT_PAYMENT_METHOD") == 2) {
			if (SoundPlayer.isSaleType(invoiceType)) {
				sql += " desc";
			}
		}
		
		// The parent picker appears only when no parent or exchange parent came with the intent
		// and PARENT_MUST_BE_DEFINED_<type> names a document type; save then refuses to go on
		// until one is chosen.
		if (parentId == 0 && exchangeParentId == 0) {
			parentViewType = UserSession.getInstance(this).getSettings().getInt(0, "PARENT_MUST_BE_DEFINED_"+this.invoiceType);
	
			if(parentViewType != 0) {
				TextView label = new TextView(this);
				label.setText(SoundPlayer.getDocumentTypeName(this, parentViewType));
		
				parentButton = new Button(this);
				parentButton.setEnabled(parentId == 0);
				parentButton.setText("");
				parentButton.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						Intent listIntent;
						// View type 39 picks from BalanceActivity and any other from
						// HistoryActivity; the choice returns through onActivityResult under
						// PICKER_REQUEST.
						listIntent = new Intent(InvoiceHeaderEditActivity.this, parentViewType == 39 ? BalanceActivity.class
								: HistoryActivity.class);
						listIntent.putExtra("view_type", parentViewType);
						listIntent.putExtra("customer_code", customerCode);
						listIntent.putExtra("select_object", true);
						listIntent.putExtra("select", true);
						startActivityForResult(listIntent, PICKER_REQUEST);
					}
		
				});

		
				int margin = ApiClient.dpToPx(this, 3);
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.leftMargin = margin;
				ll.topMargin = margin;
				ll.rightMargin = margin;
				ll.bottomMargin = margin;
	
				getContentLayout().addView(label, ll);
				getContentLayout().addView(parentButton, ll);
				// Shows the stored receivable parent's code when editing, or else the select
				// prompt; it also writes the checked ids back to parentId and receivableParentId.
				updateParentLabel(parentId, receivableParentId);
			}
		}
		// Sequence choice exists only for new type-1 documents. The options are the user's
		// sequence objects matching INVFA% plus MANUAL. The last choice is remembered in the
		// "Settings" preferences under sequence.<type> and preselected here, with INVFA as the
		// fallback.
		if (invoiceId == 0 && invoiceType == 1 && selectSequence) {
			SharedPreferences settings = getSharedPreferences("Settings", 0);
			String defaultSequenceCode = settings.getString("sequence." + invoiceType, "INVFA");
			
			// object is selected twice so it serves as both code and label.
			String sequenceSql = "select a.object,a.object from sequences a inner join users b on b.sequence_code=a.code where b.code=? and a.object like ? order by a.object";
			ArrayAdapter<OptionItem> sequencesAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
					OptionItem.queryItems(sequenceSql, new String[] { UserSession.getInstance(this).userCode, "INVFA%" }));
			sequencesAdapter.add(new OptionItem("MANUAL", getString(R.string.manual)));
			sequenceSpinner = addSpinner(getString(R.string.sequence));
			sequenceSpinner.setAdapter(sequencesAdapter);
			// With only the MANUAL entry left, the spinner stays disabled.
			sequenceSpinner.setEnabled(sequenceSpinner.getCount() > 1);
			sequenceSpinner.setSelection(OptionItem.indexOfCodeInAdapter(sequencesAdapter, defaultSequenceCode));
		}
		ArrayAdapter<OptionItem> concepts = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
				OptionItem.queryItems(sql, new String[] { conceptCode, conceptOrigin }));
		conceptSpinner = addSpinner(getString(R.string.concept));
		conceptSpinner.setAdapter(concepts);
		// The concept can change only when selectPaymentMethod is on or the type is 6 or 31, and
		// only if more than one concept is listed.
		conceptSpinner.setEnabled(
				(selectPaymentMethod || invoiceType == 6 || invoiceType == 31)
				&& conceptSpinner.getCount() > 1);
		conceptSpinner.setSelection(OptionItem.indexOfCodeInAdapter(concepts, concept));
		// The sales department spinner shares itemSelectedListener, so a change in either one
		// rebuilds the payment-term list.
		conceptSpinner.setOnItemSelectedListener(itemSelectedListener);

		// With CHECK_SALES_DEPARTMENT_ON_SALE the list holds at most the session's department, and
		// only if the customer has a policy for it. An empty list makes save return without a
		// message.
		if(SoundPlayer.isSaleType(this.invoiceType) && selectSalesDepartment) {
			String query;
			String[] params;
			if(UserSession.getInstance(this).getSettings().getBoolean("CHECK_SALES_DEPARTMENT_ON_SALE", false)) {
				query = "select code,description from sales_departments where code=? and code in (select sales_department_code from customer_policies where code=?) order by code";
				params = new String[] { userSession.salesDepartmentCode, customerCode };
			} else {
				query = "select code,description from sales_departments order by code";
				params = null;
			}
			ArrayAdapter<OptionItem> items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
					OptionItem.queryItems(query, params));
			salesDepartmentSpinner = addSpinner(getString(R.string.sales_department));
			salesDepartmentSpinner.setAdapter(items);
			salesDepartmentSpinner.setSelection(OptionItem.indexOfCodeInAdapter(items, salesDepartmentCode));
			salesDepartmentSpinner.setOnItemSelectedListener(itemSelectedListener);
		}
		// Types 6 and 31 get no origin storage. Type 1 lists storage type 2 plus type 1 or 2, type
		// 3 lists all the user's storages with type 3 first, and every other type lists types 1
		// and 3.
		if(invoiceType != 6 && invoiceType != 31) {
			ArrayAdapter<OptionItem> originItems;
			if(invoiceType != 1) {
				if(invoiceType != 3) {
					originItems = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
							OptionItem.queryItems("select code,description from storages where user_code=? and type in (?, ?) order by description",
									new String[] { userCode, String.valueOf(1), String.valueOf(3) }));
					// MULTISTORAGE_<type> puts an entry with an empty code on top, and choosing it
					// passes an empty origin storage code on save.
					if(UserSession.getInstance(this).getSettings().getBoolean("MULTISTORAGE_"+invoiceType, false)) {
						originItems.insert(new OptionItem("", getString(R.string.multi_storage)), 0);
					}
				} else {
					originItems = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
							OptionItem.queryItems("select code,description from storages where user_code=? order by (type=3) desc,description",
									new String[] { userCode }));
				}
			} else {
				int storageType;
				// With mobilvendor.normal_storage_in_invoice off, both placeholders are 2, so only
				// type 2 storages are listed.
				if(UserSession.getInstance(this).getSettings().getBoolean("mobilvendor.normal_storage_in_invoice", true)) {
					storageType = 1;
				} else {
					storageType = 2;
				}
				String stSql = "select code,description from storages where user_code=? and type in (?, ?) order by description";
				originItems = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
						OptionItem.queryItems(stSql, new String[] { userCode, String.valueOf(2), String.valueOf(storageType) }));
			}
			originStorageSpinner = addSpinner(getString(R.string.origin_storage));
			originStorageSpinner.setAdapter(originItems);
			originStorageSpinner.setEnabled(originItems.getCount() > 1);
			// A new type-3 document keeps the first entry, which the ordering makes a type 3
			// storage when the user has one.
			if(invoiceId != 0 || invoiceType != 3) {
				originStorageSpinner.setSelection(OptionItem.indexOfCodeInAdapter(originItems, originStorageCode));
			}
		}
		// Payment terms start empty and disabled; itemSelectedListener fills them for the selected
		// concept, and each term change recomputes the discount ceiling.
		if(SoundPlayer.isSaleType(this.invoiceType)) {
			paymentTermSpinner = addSpinner(getString(R.string.payment_term));
			paymentTermSpinner.setEnabled(false);
			paymentTermSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					refreshDiscount();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			ArrayList<String> params = new ArrayList<String>();
			String sqlPaymentMethod2;
			// CUSTOMER_PAYMENT_METHODS limits the secondary methods to those linked to the
			// customer by data_extras1 rows of type 112. In the other branch params stays empty,
			// which matches a query with no placeholders.
			if (!ApiClient.isEmpty(this.customerCode) && UserSession.getInstance(this).getSettings().getBoolean("CUSTOMER_PAYMENT_METHODS", false)) {
				params.add(this.customerCode);
				sqlPaymentMethod2 = "select a.code,a.description from payment_methods_2 a inner join data_extras1 b on b.p2=a.code and b.type=112 and b.p1=?";
			} else {
				sqlPaymentMethod2 = "select a.code,a.description from payment_methods_2 a";
			}

			sqlPaymentMethod2 += " where a.status=1 order by a.code";
			ArrayAdapter<OptionItem> items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
					OptionItem.queryItems(sqlPaymentMethod2, params.toArray(new String[params.size()])));
			// With nothing listed there is no spinner. Creation then passes an empty code, and an
			// edit leaves payment_method_code_2 as stored.
			if (items.getCount() > 0) {
				paymentMethodSpinner = addSpinner(getString(R.string.payment_method));
				paymentMethodSpinner.setAdapter(items);
				paymentMethodSpinner.setEnabled(items.getCount() > 1);
				paymentMethodSpinner.setSelection(OptionItem.indexOfCodeInAdapter(items, paymentMethodCode2));
			}
		}
		if (SoundPlayer.isSaleType(this.invoiceType) || invoiceType == 3 || invoiceType == 31
				|| invoiceType == 6) {
			String sqlPriceLists = "select code,description from price_lists where status=1 and purchases=0 order by description";
			ArrayAdapter<OptionItem> items;
			// A known price list is listed even when it is inactive or a purchase list, so an
			// existing choice still shows and stays selected.
			if (ApiClient.isEmpty(priceListCode)) {
				items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, OptionItem.queryItems(sqlPriceLists, null));
			} else {
				sqlPriceLists = "select code,description from price_lists where (status=1 and purchases=0) or code=? order by description";
				items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
						OptionItem.queryItems(sqlPriceLists, new String[] { priceListCode }));
			}
			priceListSpinner = addSpinner(getString(R.string.price_list));
			priceListSpinner.setAdapter(items);
			// The price list is editable only with more than one list and either the Wholesaler
			// right or type 3.
			priceListSpinner.setEnabled(items.getCount() > 1
					&& (UserSession.getInstance(this).hasRight("Wholesaler")
							|| invoiceType == 3));
			priceListSpinner.setSelection(OptionItem.indexOfCodeInAdapter(items, priceListCode));
		}
		// A customer's fixed policy gives a one-item list and replaces discountPolicyCode.
		// Otherwise active policies are listed, plus the stored one when editing, and a new
		// document starts from mobilvendor.customer_discount_policy.default.
		if (SoundPlayer.isSaleType(invoiceType)) {
			ArrayAdapter<OptionItem> items;
			if (!ApiClient.isEmpty(paymentPolicyCode)) {
				items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, 
						OptionItem.queryItems("select code,description from customer_discount_policies where code=? and status=1",
						new String[] { paymentPolicyCode }));
				this.discountPolicyCode = paymentPolicyCode;
			} else {
				if(ApiClient.isEmpty(discountPolicyCode)) {
					discountPolicyCode = "";
					if(invoiceId == 0) {
						discountPolicyCode = UserSession.getInstance(this).getSettings().getString("mobilvendor.customer_discount_policy.default", "");
					}
					items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, OptionItem.queryItems(
						"select code,description from customer_discount_policies where status=1 order by description", null));
				} else {
					items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, OptionItem.queryItems(
							"select code,description from customer_discount_policies where status=1 or code=? order by description",
							new String[] { discountPolicyCode }));
				}
			}
			// The none entry with an empty code is added after the count check, so no policy rows
			// means no spinner at all. Choosing none stores a null policy on edit.
			if (items.getCount() > 0) {
				items.insert(new OptionItem("", getString(R.string.none)), 0);
				discountPolicySpinner = addSpinner(getString(R.string.discount_policy));
				discountPolicySpinner.setAdapter(items);
				discountPolicySpinner.setSelection(OptionItem.indexOfCodeInAdapter(items, discountPolicyCode));
				// mobilvendor.customer_discount_policy.choose can lock the spinner on its
				// preselected policy.
				discountPolicySpinner.setEnabled(UserSession.getInstance(this).getSettings().getBoolean("mobilvendor.customer_discount_policy.choose", true));
			}
		}
		// For sale types, customer types serve as the Uso CFDI options. When the customer has a
		// tax regime and mapping rows exist, only the types mapped to that regime are offered.
		ArrayAdapter<OptionItem> customerTypes = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
				OptionItem.queryItems("select code,description from customer_types where 1=1 order by code", null));
		if (customerTypes.getCount() > 0 && SoundPlayer.isSaleType(this.invoiceType)) {
			String customerTaxRegime = null;
			// A failed regime lookup leaves the regime null, which keeps the full list.
			try {
				customerTaxRegime = DatabaseHelper.queryString("select tax_regime_code from customers where code=?", new String[] { customerCode });
			} catch (Exception e) {
			}
			int countTaxRegimes = DatabaseHelper.queryInt("select count(*) from customer_types_in_tax_regimes", new String[] {});
			if (!ApiClient.isEmpty(customerTaxRegime) && countTaxRegimes > 0) {
				customerTypes = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
						OptionItem
								.queryItems(
										"select code,description from customer_types where exists(select * from customer_types_in_tax_regimes where customer_type_code=code and tax_regime_code=?) order by code",
										new String[] { customerTaxRegime }));
			}
			// Preselects the stored Uso CFDI; for a new document the lookup runs with invoice_id
			// 0.
			String consoUsoCfdiCode = DatabaseHelper.queryString("select value from invoice_params where invoice_id=? and code=?",
					new String[] { String.valueOf(invoiceId), "Uso CFDI" });
			// The default entry has an empty code, so picking it leaves no Uso CFDI row after
			// save.
			customerTypes.insert(new OptionItem("", getString(R.string.default_)), 0);
			usoCfdiSpinner = addSpinner(getString(R.string.uso_cfdi));
			usoCfdiSpinner.setAdapter(customerTypes);
			usoCfdiSpinner.setSelection(OptionItem.indexOfCodeInAdapter(customerTypes, consoUsoCfdiCode));
		}
		// DELIVERY_ADDRESS_<type> lists the customer's addresses, labelled by code alone or by
		// code and formatted address. A new document preselects its own address, and an edited one
		// preselects the stored invoice_params value.
		if (UserSession.getInstance(InvoiceHeaderEditActivity.this).getSettings().getBoolean("DELIVERY_ADDRESS_" + invoiceType, false)) {
			ArrayList<OptionItem> items = new ArrayList<OptionItem>();
			Cursor cr = ApiClient.database.rawQuery("select code,null,street1,street2,block from customer_addresses where customer_code=?", new String[] { customerCode });
			while (cr.moveToNext()) {
				if(UserSession.getInstance(this).getSettings().getBoolean("INVOICE_EDIT_ADDRESS_CODE", false)) {
					items.add(new OptionItem(cr.getString(0), cr.getString(0)));
				} else {
					String street3 = cr.isNull(1) ? "" : cr.getString(1);
					if(!ApiClient.isEmpty(street3)) {
						street3 += " - ";
					}
					String item = cr.getString(0) + " - " + street3  + CustomerUtil.formatAddress(this, cr);
					items.add(new OptionItem(cr.getString(0), item));
				}
			}
			cr.close();
			ArrayAdapter<OptionItem> itemsAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, items);	
			deliverySpinner = addSpinner(getString(R.string.delivery_address));
			deliverySpinner.setAdapter(itemsAdapter);
			deliverySpinner.setEnabled(deliverySpinner.getCount() > 1);
			if(this.invoiceId != 0) {
				String optionCode = DatabaseHelper.queryString("select value from invoice_params where invoice_id=? and code=?",
						new String[] { String.valueOf(invoiceId), DELIVERY_ADDRESS });
				deliverySpinner.setSelection(OptionItem.indexOfCodeInAdapter(itemsAdapter, optionCode));
			} else {
				deliverySpinner.setSelection(OptionItem.indexOfCodeInAdapter(itemsAdapter, customerAddressCode));
			}
		}
		// CHOOSE_VEHICLE_<type> offers active vehicles ordered by plate number, and each label
		// gets its max_weight value appended in parentheses.
		if (UserSession.getInstance(InvoiceHeaderEditActivity.this).getSettings().getBoolean("CHOOSE_VEHICLE_" + invoiceType, false)) {

			ArrayAdapter<OptionItem> items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
					OptionItem.queryItems("select code,description,max_weight as value from vehicles where status=1 order by plate_number", null));
			for (int i = 0; i < items.getCount(); i++) {
				OptionItem item = items.getItem(i);
				item.label += " (" + item.value + ")";
			}
			vehicleSpinner = addSpinner(getString(R.string.vehicle));
			vehicleSpinner.setAdapter(items);
			vehicleSpinner.setEnabled(vehicleSpinner.getCount() > 1);
			// Only edited documents preselect a stored VEHICLE value; new ones start on the
			// spinner's first entry.
			if (this.invoiceId != 0) {
				String vehicleCode = DatabaseHelper.queryString(
						"select value from invoice_params where invoice_id=? and code=?",
						new String[] { String.valueOf(invoiceId), "VEHICLE" });
				vehicleSpinner.setSelection(OptionItem.indexOfCodeInAdapter(items, vehicleCode));
			}
		}
		// Inventory type choice exists only for new documents of sale types or types 6 and 31 with
		// INVOICE_BY_INV_TYPE_<type>; save ignores the code "%".
		if ((SoundPlayer.isSaleType(invoiceType) || invoiceType == 6 || invoiceType == 31)
				&& invoiceId == 0
				&& UserSession.getInstance(this).getSettings().getBoolean("INVOICE_BY_INV_TYPE_" + invoiceType, false)) {
			String invTypeOptionsSql = "select code,description from inv_types where 1=1 order by description,code";
			ArrayAdapter<OptionItem> typesAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
					OptionItem.queryItems(invTypeOptionsSql, null));

			inventoryTypeSpinner = addSpinner(getString(R.string.inventory_type));
			inventoryTypeSpinner.setAdapter(typesAdapter);
			inventoryTypeSpinner.setEnabled(typesAdapter.getCount() > 1);
			inventoryTypeSpinner.setSelection(OptionItem.indexOfCodeInAdapter(typesAdapter, ""));
		}
		// Header discount and other charges exist for every type except 3, 6 and 31; those three
		// get a destination storage instead.
		if (invoiceType != 3 && invoiceType != 6 && invoiceType != 31) {
			// discountLabel must be read right after addEditText, while currentView is still this
			// field's label.
			discountEdit = addEditText(getString(R.string.discount_pct));
			discountLabel = (TextView) currentView;
			discountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			discountEdit.setFilters(new InputFilter[] { new DecimalInputFilter(10, 2) });
			discountEdit.setText(ApiClient.twoDecimalFormat.format(discount));
			// refreshDiscount then writes the ceiling into discountLabel and sets this field to
			// its computed starting discount.
			refreshDiscount();

			otherChargesEdit = addEditText(getString(R.string.other_charges));
			otherChargesEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			otherChargesEdit.setFilters(new InputFilter[] { new DecimalInputFilter(10, 2) });
			otherChargesEdit.setText(ApiClient.twoDecimalFormat.format(otherCharges));
			// SALE.HEADER_OTHER_CHARGES.ENABLED can lock the field, but its value is still saved.
			otherChargesEdit.setEnabled(UserSession.getInstance(InvoiceHeaderEditActivity.this).getSettings()
					.getBoolean("SALE.HEADER_OTHER_CHARGES.ENABLED", true));
		} else {
			// Destination storages: type 3 lists all the user's storages with type 2 first. Types
			// 6 and 31 list all storages or only types 2 and 4, depending on
			// mobilvendor.normal_storage_in_credit_note, with type 4 first.
			String queryStorages;
			int preferredStorageType;
			if(invoiceType == 3) {
				queryStorages = "select code,description from storages where user_code=? order by (type=?) desc,description";
				preferredStorageType = 2;
			} else {
				queryStorages = "select code,description from storages where user_code=? and "
					+ (UserSession.getInstance(this).getSettings().getBoolean("mobilvendor.normal_storage_in_credit_note", true) ? "1=1" : "type in (2,4)")
					+ " order by (type=?) desc,description";
				preferredStorageType = 4;
			}
			
			ArrayAdapter<OptionItem> destItems = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
					OptionItem.queryItems(queryStorages, new String[] { userCode, String.valueOf(preferredStorageType) }));
			destStorageSpinner = addSpinner(getString(R.string.destination_storage));
			destStorageSpinner.setAdapter(destItems);
			destStorageSpinner.setEnabled(destItems.getCount() > 1);
			destStorageSpinner.setSelection(OptionItem.indexOfCodeInAdapter(destItems, destStorageCode));
		}
		// Reason options are the comments of list refund; an edit preselects the stored Reason
		// parameter.
		if (invoiceType == 6 || invoiceType == 31) {

			String optionCode = invoiceId == 0 ? "" : DatabaseHelper.queryString("select value from invoice_params where invoice_id=? and code=?",
					new String[] { String.valueOf(invoiceId), "Reason" });
			ArrayAdapter<OptionItem> items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
					OptionItem.queryItems("select code,description from comments where list_code=? order by description", new String[] { "refund" }));
			reasonSpinner = addSpinner(getString(R.string.reason));
			reasonSpinner.setAdapter(items);
			reasonSpinner.setEnabled(items.getCount() > 1);
			reasonSpinner.setSelection(OptionItem.indexOfCodeInAdapter(items, optionCode));
		}
		// Only types 2, 3 and 17 get date and time fields; every other type saves dispatch date 0,
		// on edit as well.
		if (invoiceType == 2 || invoiceType == 3 || invoiceType == 17) {
			View dateAndTimeView = LayoutInflater.from(this).inflate(R.layout.dispatch_date_and_time, null);
			addToContent(dateAndTimeView);
			dateEdit = (DateEditText) dateAndTimeView.findViewById(R.id.dateEdit);
			timeEdit = (RightDrawableEditText) dateAndTimeView.findViewById(R.id.timeEdit);
			errorLabel = addTextView("");
			errorLabel.setTextColor(Color.RED);
			errorLabel.setVisibility(View.GONE);
			// Each change of the date text is checked and the blocking reason shown under the
			// fields without stopping input; save runs the same check again.
			dateEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						validateDispatchDate(s.toString());
						errorLabel.setVisibility(View.GONE);
					} catch (Exception e) {
						errorLabel.setText(e.getMessage());
						errorLabel.setVisibility(View.VISIBLE);
					}
				}
			});
			// TYPE_NULL opens no keyboard, so the time is set only through the drawable's dialog.
			timeEdit.setInputType(InputType.TYPE_NULL);
			timeEdit.setRightDrawable(R.drawable.time);
			timeEdit.setRightDrawableClickListener(new TimePickerClickListener(this));
			Date date = ApiClient.dateFromTimestamp(dispatchDate);
			dateEdit.setText(ApiClient.dateFormatIso.format(date));
			// ApiClient.secondsOfDay supplies dispatchOffset, which save adds to the chosen date;
			// 0 leaves the time field blank.
			dispatchOffset = ApiClient.secondsOfDay(date);
			if (dispatchOffset > 0) {
				timeEdit.setText(ApiClient.timeFormat.format(date));
			}
		}
		// The catalog sale checkbox appears only on new sales when the session has feature 4; its
		// state goes to createInvoice.
		if(invoiceId == 0 && SoundPlayer.isSaleType(invoiceType)) {
			if(userSession.hasFeature(4)) {
				catalogCheckBox = addCheckBox(getString(R.string.catalog_sale));
			}
		}
		// INVOICE_EXTRA_PARAMS_<type> is a list of parameter codes separated by ";". "PO;Driver"
		// adds two free-text fields of up to 100 characters, and empty parts from doubled or
		// trailing separators are skipped.
		String extaParams = UserSession.getInstance(InvoiceHeaderEditActivity.this).getSettings().getString("INVOICE_EXTRA_PARAMS_" + invoiceType, "");
		for(String param : extaParams.split(";")) {
			if(!ApiClient.isEmpty(param)) {
				EditText edit = addEditText(param);
				edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
				if(this.invoiceId != 0) {
					String paramValue = DatabaseHelper.queryString("select value from invoice_params where invoice_id=? and code=?",
							new String[] { String.valueOf(invoiceId), param });
					if(paramValue != null) {
						edit.setText(paramValue);
					}
				}
				edit.setTag(param);
				extraParamFields.add(edit);
			}
		}
		
		// extra header fields defined by addons for this invoice model (or its substitute)
		String modelName = InvoiceOperations.getModelName(invoiceType);
		// Addon fields come from addons of type fields or model for the invoice model, or for the
		// substitute class when an addon of type substitute exists.
		String substituteModel = DatabaseHelper.queryString("select class from addons where model=? and type=?",
				new String[] { modelName, "substitute" });
		Cursor cr = ApiClient.database.rawQuery("select a.* from addon_fields a inner join addons b on b._id=a.addon_id where b.type in (?,?) and b.model=? order by a.weight,a._id",
				new String[] {"fields", "model", substituteModel != null ? substituteModel : modelName });
		while(cr.moveToNext()) {
			String title = cr.getString(cr.getColumnIndex("title"));
			String pname = cr.getString(cr.getColumnIndex("name"));
			String type = cr.getString(cr.getColumnIndex("type"));
			// Only string and lookup fields with both type and title are shown; every other row is
			// skipped.
			if(ApiClient.isEmpty(type) || ApiClient.isEmpty(title)) {
				continue;
			}
			if(!("lookup".equals(type) || "string".equals(type))) {
				continue;
			}
			boolean active;
			JSONObject data;
			try {
				// The data JSON controls visibility: app false hides the field, and edit_roles
				// shows it only to a listed role. For example, edit_roles ["A","B"] with session
				// role C hides it, and unparsable data skips the field.
				data = new JSONObject(cr.getString(cr.getColumnIndex("data")));
				active = data.has("app") ? data.getBoolean("app") : true;
				if(active && data.has("edit_roles")) {
					JSONArray editRoles = data.getJSONArray("edit_roles");
					active = false;
					for(int i = 0; i < editRoles.length(); i++) {
						String editRole = editRoles.getString(i);
						if(UserSession.getInstance(this).roleCode.equals(editRole)) {
							active = true;
							break;
						}
					}
				}
			} catch (JSONException e) {
				continue;
			}
			if(!active) {
				continue;
			}
			String defValue;
			// A new document takes data.default as its initial value. An edited one reads the
			// invoices column named by the field and uses null if that query fails.
			if(this.invoiceId == 0) {
				try {
					defValue = !data.has("default") ? null : data.getString("default");
				} catch (JSONException e) {
					continue;
				}
			} else {
				try {
					defValue = DatabaseHelper.queryString("select " + pname + " from invoices where _id=?", new String[] { String.valueOf(invoiceId) });
				} catch (Exception e) {
					defValue = null;
				}
			}
			if("string".equals(type)) {
				EditText edit = addEditText(title);
				// A null min or max counts as 0. A positive max also caps typing, and buildValues
				// checks both limits on save.
				int min = cr.isNull(cr.getColumnIndex("min")) ? 0 : cr.getInt(cr.getColumnIndex("min"));
				int max = cr.isNull(cr.getColumnIndex("max")) ? 0 : cr.getInt(cr.getColumnIndex("max"));
				formFields.add(new FormField(min, max, edit, pname, title, type));
				if(max > 0) {
					edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
				}
				if(!ApiClient.isEmpty(defValue)) {
					edit.setText(defValue);
				}
			} else if("lookup".equals(type) && data.has("lookup")) {
				// Lookup options come from the lookup array in data, and the stored or default
				// code is preselected.
				try {
					Spinner spinner = addSpinner(title);
					ArrayAdapter<OptionItem> items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
							OptionItem.fromJsonArray(data.getJSONArray("lookup")));
					spinner.setAdapter(items);
					formFields.add(new FormField(0, 0, spinner, pname, title, type));
					if(!ApiClient.isEmpty(defValue)) {
						spinner.setSelection(OptionItem.indexOfCodeInAdapter(items, defValue));
					}
				} catch (JSONException e) {
				}
			}
		}
		cr.close();
		
		// With no resolved code, active replacements are offered and the stored one preselected.
		// With a resolved code, only that code in status 2 is listed and the spinner is locked. An
		// empty result means no spinner, and an edit then clears tax_replacement_code.
		ArrayAdapter<OptionItem> taxReplacements = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
				ApiClient.isEmpty(resolvedTaxReplacement) ?
				OptionItem.queryItems("select code,description from tax_replacements where status=1 order by description", null) :
				OptionItem.queryItems("select code,description from tax_replacements where code=? and status=2", new String[] { resolvedTaxReplacement }));
		if (taxReplacements.getCount() > 0) {
			taxReplacements.insert(new OptionItem("", getString(R.string.none)), 0);
			taxReplacementSpinner = addSpinner(getString(R.string.tax_replacement));
			taxReplacementSpinner.setAdapter(taxReplacements);
			if(ApiClient.isEmpty(resolvedTaxReplacement)) {
				taxReplacementSpinner.setSelection(OptionItem.indexOfCodeInAdapter(taxReplacements, invoiceTaxReplacementCode));
			} else {
				taxReplacementSpinner.setSelection(OptionItem.indexOfCodeInAdapter(taxReplacements, resolvedTaxReplacement));
				taxReplacementSpinner.setEnabled(false);
			}
		} else {
			taxReplacementSpinner = null;
		}
		createBottomLayout();
		// The button reads create plus the document type name for a new document, or update_header
		// when editing.
		saveButton = addButton(invoiceId == 0 ? getString(R.string.create) + " " + SoundPlayer.getDocumentTypeName(this, invoiceType) : getString(R.string.update_header), 1.0f,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checks run in this order and the first failure stops the save: parent,
						// extra parameters, discount ceiling, concept, sales department, customer
						// policy, price list, discount policy, storages, payment term, dispatch
						// date and addon fields.
						if(parentViewType != 0 && parentId == 0 && receivableParentId == 0) {
							UiUtils.showErrorDialog(InvoiceHeaderEditActivity.this,
									String.format(getString(R.string.parent_must_be_defined_fmt), SoundPlayer.getDocumentTypeName(InvoiceHeaderEditActivity.this, parentViewType)));
							return;
						}
						for (EditText edit : extraParamFields) {
							String value = edit.getText().toString();
							String key = (String) edit.getTag();
							// Each extra parameter is checked against
							// INVOICE_EXTRA_PARAMS.<code>.OBLIGATED, .MIN and .MAX. MIN 5 rejects
							// "abc", and a MIN or MAX of 0 is not checked.
							if (ApiClient.isEmpty(value) && UserSession.getInstance(InvoiceHeaderEditActivity.this).settings.getBoolean("INVOICE_EXTRA_PARAMS." + key + ".OBLIGATED", false)) {
								UiUtils.showErrorDialog(InvoiceHeaderEditActivity.this, key + ": " + getString(R.string.invalid_value));
								return;
							}
							int min = UserSession.getInstance(InvoiceHeaderEditActivity.this).settings.getInt(0, "INVOICE_EXTRA_PARAMS." + key + ".MIN");
							if(min > 0 && value.length() < min) {
								UiUtils.showErrorDialog(InvoiceHeaderEditActivity.this, getString(R.string.min_length_for_form_error_fmt, key, String.valueOf(min)));
								return;
							}
							int max = UserSession.getInstance(InvoiceHeaderEditActivity.this).settings.getInt(0, "INVOICE_EXTRA_PARAMS." + key + ".MAX");
							if(max > 0 && value.length() > max) {
								UiUtils.showErrorDialog(InvoiceHeaderEditActivity.this, getString(R.string.max_length_for_form_error_fmt, key, String.valueOf(max)));
								return;
							}
						}
						// Types without these fields save 0 for both.
						double otherCharges = otherChargesEdit == null ? 0 : UiUtils.getDoubleOrDefault(otherChargesEdit, 0);
						double discount = discountEdit == null ? 0 : UiUtils.getDoubleOrDefault(discountEdit, 0);
						// A ceiling of 10 with 12.5 entered stops here, with the ceiling in the
						// message.
						if (discount > maxDiscount) {
							Dialog dialog = ApiClient.buildErrorDialog(InvoiceHeaderEditActivity.this, android.R.drawable.ic_dialog_alert,
									String.format(getString(R.string.max_discount_fmt), maxDiscount));
							dialog.show();
							return;
						}
						// A missing concept, sales department, price list, storage or payment term
						// selection ends the save without a message.
						OptionItem concept = (OptionItem) conceptSpinner.getSelectedItem();
						if (concept == null) {
							return;
						}
						String salesDepartmentCode;
						if(salesDepartmentSpinner == null) {
							salesDepartmentCode = UserSession.getInstance(InvoiceHeaderEditActivity.this).salesDepartmentCode;
						} else {
							OptionItem item = (OptionItem) salesDepartmentSpinner.getSelectedItem();
							if(item == null) {
								return;
							}
							salesDepartmentCode = item.code;
						}
						
						// Sale types also need CustomerUtil.checkCustomerPolicy to accept the
						// concept; concept codes are parsed as integers here and again when
						// saving.
						if (SoundPlayer.isSaleType(invoiceType)) {
							// The concept value itself is checked, as in the concept listener.
							if(!CustomerUtil.checkCustomerPolicy(InvoiceHeaderEditActivity.this, customerCode, salesDepartmentCode, Integer.parseInt(concept.code), invoiceType)) {
								return;
							}
						}
						
						// Without a spinner, the known price list is looked up by code, or the
						// first active non-purchase list is used when none is known.
						OptionItem priceList;
						if (priceListSpinner == null) {
							if (ApiClient.isEmpty(priceListCode)) {
								priceList = DatabaseHelper.queryNamedValue("select code,description from price_lists where status=1 and purchases=0 limit 1",
										null);
							} else {
								priceList = DatabaseHelper.queryNamedValue("select code,description from price_lists where code=?",
										new String[] { priceListCode });
							}
						} else {
							priceList = (OptionItem) priceListSpinner.getSelectedItem();
						}
						if (priceList == null || ApiClient.isEmpty(priceList.code)) {
							return;
						}
						// A fixed customer policy must stay selected; none or any other policy
						// shows an error that names the required code.
						OptionItem discountPolicy = discountPolicySpinner == null ? null : (OptionItem) discountPolicySpinner.getSelectedItem();
						String discountPolicyCode = discountPolicy == null ? null : discountPolicy.code;
						if (discountPolicySpinner != null) {
							if(!ApiClient.isEmpty(paymentPolicyCode) && !paymentPolicyCode.equals(discountPolicyCode)) {
								Dialog dialog = ApiClient.buildErrorDialog(InvoiceHeaderEditActivity.this, android.R.drawable.ic_dialog_alert, 
										getString(R.string.must_be_equal_to_fmt, getString(R.string.discount_policy), paymentPolicyCode));
								dialog.show();
								return;
							}
						}
						// A spinner that exists but has no selection, such as one with an empty
						// storage list, stops the save.
						OptionItem originStorage = originStorageSpinner == null ? null : (OptionItem) originStorageSpinner.getSelectedItem();
						if (originStorageSpinner != null && originStorage == null) {
							return;
						}
						OptionItem destStorage = destStorageSpinner == null ? null : (OptionItem) destStorageSpinner.getSelectedItem();
						if (destStorageSpinner != null && destStorage == null) {
							return;
						}
						// Both spinners exist only for type 3, and the two storages must differ;
						// choosing storage A for both stops here.
						if (originStorage != null && destStorage != null && destStorage.code.equals(originStorage.code)) {
							Dialog dialog = ApiClient.buildErrorDialog(InvoiceHeaderEditActivity.this, android.R.drawable.ic_dialog_alert,
									getString(R.string.select_another_dest_storage));
							dialog.show();
							return;
						}
						// An empty or none tax replacement clears the column on edit and is left
						// unset on creation.
						OptionItem taxReplacement = taxReplacementSpinner == null ? null : (OptionItem) taxReplacementSpinner
								.getSelectedItem();
						
						String taReplacemenCode = taxReplacement == null ? null : taxReplacement.code ;
						
						// Without a term spinner the first payment method ordered by days is used;
						// an empty or missing term ends the save without a message.
						OptionItem paymentTerm;
						if (paymentTermSpinner == null) {
							paymentTerm = DatabaseHelper.queryNamedValue(
									"select code,description from payment_methods order by days limit 1", null);
						} else {
							paymentTerm = (OptionItem) paymentTermSpinner.getSelectedItem();
						}
						if (paymentTerm == null || ApiClient.isEmpty(paymentTerm.code)) {
							return;
						}
						OptionItem paymentMethod2 = paymentMethodSpinner == null ? null : (OptionItem) paymentMethodSpinner.getSelectedItem();
						
						// The date must not lie before today's midnight, so today passes, and it
						// must not be blocked. The stored value is the date's epoch seconds plus
						// dispatchOffset; a 14:30 time adds 52200.
						int dispatchDate = 0;
						if(dateEdit != null) {
							try {
								Date date = ApiClient.dateFormatIso.parse(dateEdit.getText().toString());
								Calendar calToday = Calendar.getInstance();
								calToday.set(Calendar.HOUR_OF_DAY, 0);
								calToday.set(Calendar.MINUTE, 0);
								calToday.set(Calendar.SECOND, 0);
								calToday.set(Calendar.MILLISECOND, 0);
								if(calToday.getTime().after(date)) {
									throw new Exception(getString(R.string.date_not_valid));
								}
								validateDispatchDate(ApiClient.dateFormatIso.format(date));
								dispatchDate = ApiClient.toEpochSeconds(date) + dispatchOffset;
							} catch (Exception e) {
								UiUtils.showErrorDialog(InvoiceHeaderEditActivity.this,e.getMessage());
								return;
							}
						}
						// Addon length errors from buildValues are shown before anything is
						// written.
						ContentValues cv = null;
						try {
							cv = buildValues(InvoiceHeaderEditActivity.this);
						} catch (Exception e) {
							UiUtils.showErrorDialog(InvoiceHeaderEditActivity.this, e.getMessage());
							return;
						}
						Intent result;
						// Edit path: the header update, line recalculation, totals and parameters
						// share one transaction, so an exception anywhere keeps
						// setTransactionSuccessful from running and the screen stays open.
						if(invoiceId != 0) {
							ApiClient.database.beginTransaction();
							try{
								ContentValues cvInvoice = new ContentValues();
								cvInvoice.put("concept", Integer.parseInt(concept.code));
								cvInvoice.put("price_list_code", priceList.code);
								cvInvoice.put("payment_method_code", paymentTerm.code);
								if(paymentMethod2 != null) {
									cvInvoice.put("payment_method_code_2", paymentMethod2.code);
								}
								// The previous policy is read before the update, and any change,
								// including setting or clearing it, resets line discounts. Stored
								// A and chosen A keeps them; stored A and chosen none or B resets
								// them; stored none and chosen none keeps them.
								String rawDiscountPolicyCode = DatabaseHelper.queryString("select discount_policy_code from invoices where _id="+invoiceId, null);
								boolean keepDiscount;
								if (ApiClient.isEmpty(discountPolicyCode)) {
									cvInvoice.putNull("discount_policy_code");
									keepDiscount = ApiClient.isEmpty(rawDiscountPolicyCode);
								} else {
									cvInvoice.put("discount_policy_code", discountPolicyCode);
									keepDiscount = discountPolicyCode.equals(rawDiscountPolicyCode);
								}
								boolean removeDiscount = !keepDiscount;
								if(originStorage != null) {
									cvInvoice.put("org_storage_code", originStorage.code);
								}
								if(destStorage != null) {
									cvInvoice.put("dest_storage_code", destStorage.code);
								}
								// Columns from buildValues are put last, so an addon column named
								// like a header column overrides the value set above.
								cvInvoice.put("other_charges", otherCharges);
								cvInvoice.put("discount_p", discount);
								cvInvoice.put("dispatch_date", dispatchDate);
								if(!ApiClient.isEmpty(salesDepartmentCode)) {
									cvInvoice.put("sales_department_code", salesDepartmentCode);
								}
								if(ApiClient.isEmpty(taReplacemenCode)) {
									cvInvoice.putNull("tax_replacement_code");
								} else {
									cvInvoice.put("tax_replacement_code", taReplacemenCode);
								}
								for(String key : cv.keySet()) {
									cvInvoice.put(key, cv.getAsString(key));
								}
								ApiClient.database.update("invoices", cvInvoice, "_id=?", new String[] { String.valueOf(invoiceId) });
								
								// recalculate every line under the new header; lines that fail are deleted and reported
								String message = "";
								InvoiceLineDialogs it = new InvoiceLineDialogs(InvoiceHeaderEditActivity.this, invoiceId);
								Iterator<Map.Entry<String, SparseArray<LineBuilder>>> it2 = it.linesByArticle.entrySet().iterator();
								while(it2.hasNext()) {
									Map.Entry<String, SparseArray<LineBuilder>> entry = it2.next();
									SparseArray<LineBuilder> lines = entry.getValue();
									// The entry is removed from linesByArticle before its lines
									// are processed; the local SparseArray still holds them.
									it2.remove();
									for(int i = 0 ; i < lines.size(); i++) {
										LineBuilder line = lines.valueAt(i);
										ContentValues loadedValues = line.loadedValues;
										// price, discount_p and discount1_p to discount3_p are
										// removed from loadedValues before recalculation.
										loadedValues.remove("price");
										loadedValues.remove("discount_p");
										for(int j = 1; j <= 3; j++) {
											loadedValues.remove("discount" + j +"_p");
										}
										// When the discount policy changed, all five discount
										// percentages on the line are set to 0.
										if(removeDiscount) {
											line.putDouble("discount_p", 0);
											line.putDouble("discount0_p", 0);
											line.putDouble("discount1_p", 0);
											line.putDouble("discount2_p", 0);
											line.putDouble("discount3_p", 0);
										}
										ArrayList<OptionItem> params = line.paramList;
										try {
											// Two params with code patterns discountCode% and
											// discountGroupCode% and value 1 join the line's
											// paramList before recalculate runs.
											OptionItem discountParam = new OptionItem("discountCode%", "");
											discountParam.value = 1;
											params.add(discountParam);
											OptionItem discountGroupParam = new OptionItem("discountGroupCode%", "");
											discountGroupParam.value = 1;
											params.add(discountGroupParam);
											line.recalculate();
										} catch (final Exception e) {
											// A line whose recalculation throws is deleted, and
											// "key: error message" plus a line break is added to
											// the report returned in the message extra.
											line.delete();	
											message += entry.getKey() + ": " + e.getMessage() + "\r\n";
										}
									}
								}
								// Totals are recomputed only after every line, then parameters are
								// saved, all inside the transaction.
								InvoiceOperations.updateInvoiceTotals(InvoiceHeaderEditActivity.this, invoiceId, null);
								saveInvoiceParams(InvoiceHeaderEditActivity.this,invoiceId);
								ApiClient.database.setTransactionSuccessful();
								// The id, type, updated and message extras tell the caller that an
								// existing header was edited; finish runs before the finally block
								// ends the transaction.
								result = new Intent().putExtra("id", invoiceId).putExtra("type", invoiceType).putExtra("updated", true).putExtra("message", message);
								setResult(RESULT_OK, result);
								finish();
								return;
							} catch(final Exception e) {
								UiUtils.showErrorDialog(InvoiceHeaderEditActivity.this, e.getMessage());
								return;
							} finally {
								// Runs after success, the error dialog or finish. When the
								// transaction was not marked successful, every change made above
								// is undone.
								ApiClient.database.endTransaction();
							}
						}
						// Create path: an inventory type of "%" is ignored.
						String inventoryTypeCode = null;
						if (inventoryTypeSpinner != null && inventoryTypeSpinner.getSelectedItem() != null) {
							OptionItem item = (OptionItem) inventoryTypeSpinner.getSelectedItem();
							if (!"%".equals(item.code)) {
								inventoryTypeCode = item.code;
							}
						}
						// The chosen sequence is stored under sequence.<type> before creation, so
						// the next new type-1 document preselects it.
						if(sequenceSpinner != null) {
							OptionItem sequence = (OptionItem) sequenceSpinner.getSelectedItem();
							getSharedPreferences("Settings", 0).edit().putString("sequence."+invoiceType, sequence.code).commit();
						}
						// createInvoice receives the values read in onCreate (customer, concept
						// code and origin, comment, parent ids, location, waybill), the choices
						// validated above, and the addon values in cv.
						int newInvoiceId = InvoiceOperations.createInvoice(InvoiceHeaderEditActivity.this, customerCode, customerAddressCode,
								invoiceType, conceptCode, conceptOrigin, Integer.parseInt(concept.code), priceList.code, discountPolicyCode,
								originStorage == null ? null : originStorage.code, destStorage == null ? null : destStorage.code,
								paymentTerm.code, paymentMethod2 == null ? "" : paymentMethod2.code, salesDepartmentCode, comment, dispatchDate,
								parentId, exchangeParentId, receivableParentId, discount, otherCharges,
								latitude, longitude, catalogCheckBox != null && catalogCheckBox.isChecked(), waybillId,
								cv);
						// A result of 0 ends the save with the screen left open.
						if(newInvoiceId == 0) {
							return;
						}
						// Inventory type and tax replacement are written after creation with
						// separate statements, outside any transaction here; a failing
						// invoice_params insert for the inventory type is ignored.
						if (!ApiClient.isEmpty(inventoryTypeCode)) {
							ApiClient.database.execSQL("update invoices set inv_type_code=? where _id=?", new Object[] { inventoryTypeCode, newInvoiceId });
							
							try{
								ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)",
										new Object[] { newInvoiceId, "TIPO INVENTARIO", inventoryTypeCode });
							} catch(Exception e) {;}
						}
						if(!ApiClient.isEmpty(taReplacemenCode)) {
							ApiClient.database.execSQL("update invoices set tax_replacement_code=? where _id=?", new Object[] { taReplacemenCode, newInvoiceId });
						}
						// Parameters are saved under the new _id, and the caller gets only id and
						// type.
						saveInvoiceParams(InvoiceHeaderEditActivity.this, newInvoiceId);
						result = new Intent().putExtra("id", newInvoiceId).putExtra("type", invoiceType);
						setResult(RESULT_OK, result);
						finish();
					}

				});
	}

	/**
	 * Turns formFields into invoices column values. A string field always adds its text, even when
	 * empty, once the min/max length check passes; a lookup field adds only a non-empty selected
	 * code. Min 3 with text "ab" throws the formatted min-length message, which the caller shows.
	 */
	public static ContentValues buildValues(InvoiceHeaderEditActivity activity) throws Exception {
		ContentValues cv = new ContentValues();
		for(FormField field : activity.formFields) {
			if("string".equals(field.type)) {
				String value = ((EditText)field.view).getEditableText().toString();
				String key = field.fieldName;
				String title = field.title;
				if(field.minLength > 0 && value.length() < field.minLength) {
					throw new Exception(activity.getString(R.string.min_length_for_form_error_fmt, title, String.valueOf(field.minLength)));
				}
				if(field.maxLength > 0 && value.length() > field.maxLength) {
					throw new Exception(activity.getString(R.string.max_length_for_form_error_fmt, title, String.valueOf(field.maxLength)));
				}
				cv.put(key, value);
			} else if("lookup".equals(field.type)) {
				OptionItem item = (OptionItem) ((Spinner)field.view).getSelectedItem();
				if(item != null && !ApiClient.isEmpty(item.code)) {
					cv.put(field.fieldName, item.code);
				}
			}
		}
		return cv;
	}

	/**
	 * Rewrites invoice_params for one invoice by deleting each code and then inserting its new
	 * value, so repeated saves leave at most one row per code. Delivery address and vehicle follow
	 * their settings, while Uso CFDI and reason follow whether their spinner exists.
	 */
	public static void saveInvoiceParams(InvoiceHeaderEditActivity activity, int invoiceId) {
		boolean deliveryAddress = UserSession.getInstance(activity).settings.getBoolean("DELIVERY_ADDRESS_" + activity.invoiceType, false);
		if (deliveryAddress) {
			OptionItem deliveryAddressItem = activity.deliverySpinner == null ? null : (OptionItem) activity.deliverySpinner.getSelectedItem();
			// With the setting on but no address selected, the old row is removed and none is
			// inserted.
			ApiClient.database.execSQL("delete from invoice_params where invoice_id=? and code=?", new Object[] { invoiceId, DELIVERY_ADDRESS });
			if (deliveryAddressItem != null) {
				ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)", new Object[] { invoiceId, DELIVERY_ADDRESS, deliveryAddressItem.code });
			}
		}
		boolean chooseVehice = UserSession.getInstance(activity).settings.getBoolean("CHOOSE_VEHICLE_" + activity.invoiceType, false);
		if (chooseVehice) {
			OptionItem vehicleItem = activity.vehicleSpinner == null ? null : (OptionItem) activity.vehicleSpinner.getSelectedItem();
			ApiClient.database.execSQL("delete from invoice_params where invoice_id=? and code=?", new Object[] { invoiceId, "VEHICLE" });
			if (vehicleItem != null) {
				ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)", new Object[] { invoiceId, "VEHICLE",
						vehicleItem.code });
			}
		}
		// The empty default entry for Uso CFDI, and an empty reason, leave no row.
		if (activity.usoCfdiSpinner != null) {
			OptionItem consoUsoCfdi = (OptionItem) activity.usoCfdiSpinner.getSelectedItem();
			ApiClient.database.execSQL("delete from invoice_params where invoice_id=? and code=?", new Object[] { invoiceId, "Uso CFDI" });

			if (consoUsoCfdi != null && !ApiClient.isEmpty(consoUsoCfdi.code)) {
				ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)", new Object[] { invoiceId, "Uso CFDI", consoUsoCfdi.code });
			}
		}
		if (activity.reasonSpinner != null) {
			OptionItem reasonItem = (OptionItem) activity.reasonSpinner.getSelectedItem();
			ApiClient.database.execSQL("delete from invoice_params where invoice_id=? and code=?", new Object[] { invoiceId, "Reason" });
			if (reasonItem != null && !ApiClient.isEmpty(reasonItem.code)) {
				ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)",
						new Object[] { invoiceId, "Reason", reasonItem.code });
			}
		}
		// Extra parameters are always inserted, so an emptied field leaves a row with an empty
		// value rather than no row.
		for(EditText edit : activity.extraParamFields) {
			String key = (String) edit.getTag();
			String value = edit.getEditableText().toString();
			ApiClient.database.execSQL("delete from invoice_params where invoice_id=? and code=?", new Object[] { invoiceId, key });
			ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)", new Object[] { invoiceId, key, value });
		}
	}

	/**
	 * Rebuilds paymentTermSpinner for the selected concept and sets the save button from
	 * CustomerUtil.checkCustomerPolicy. Concept 1 lists zero-day terms with method_id 0, and
	 * concept 2 lists credit terms of 1 to days days. Any other concept lists terms whose
	 * method_id equals the concept, up to days days, while mode 3 lists only the user's own term.
	 */
	public final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			OptionItem concept = (OptionItem) conceptSpinner.getSelectedItem();
			// With no concept selected, save is disabled.
			if(concept == null) {
				saveButton.setEnabled(false);
				return;
			} else if(paymentTermSpinner == null) {
				return;
			}
			// Without a sales department spinner the session's department is used, and
			// paymentMethodCode is left as it is.
			String salesDepartmentCode;
			if(salesDepartmentSpinner == null) {
				salesDepartmentCode = UserSession.getInstance(InvoiceHeaderEditActivity.this).salesDepartmentCode;
			} else {
				OptionItem salesDepartment = (OptionItem) salesDepartmentSpinner.getSelectedItem();
				if (salesDepartment == null) {
					salesDepartmentCode = "";
				} else {
					salesDepartmentCode = salesDepartment.code;
				}
				// Both the customer's own term and its policy term for the selected department are
				// read on every selection.
				String rawPaymentMethodCode = DatabaseHelper.queryString("select payment_method_code from customers where code=?", new String[]{customerCode});
				String policyPaymentMethodCode = DatabaseHelper.queryString("select payment_method_code from customer_policies where code=? and sales_department_code=?", new String[]{customerCode, salesDepartmentCode});
				// Once the user moves away from the initial concept, the preselected term switches
				// to the policy term, or to the customer's own when there is no policy term.
				if(concept.code != null && !concept.code.equals(InvoiceHeaderEditActivity.this.concept)) {
					paymentMethodCode = policyPaymentMethodCode != null? policyPaymentMethodCode: rawPaymentMethodCode;
				}
			}
			
			String sql;
			// Mode 3 keeps only the user's term, and only if its days fit the concept (0 for
			// concept 1, positive for any other); this branch leaves the save button as it was.
			if(restrictPaymentMethod == 3) {
				if("1".equals(concept.code)) {
					sql = "select code,description from payment_methods where days=0 and status=1 and code=? order by days,description";
				} else {
					sql = "select code,description from payment_methods where days>0 and status=1 and code=? order by days,description";
				}
				
				ArrayList<OptionItem> list = OptionItem.queryItems(sql, new String[] {paymentTermItem.code });
				ArrayAdapter<OptionItem> items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, InvoiceHeaderEditActivity.this,
						list);
				paymentTermSpinner.setAdapter(items);
				paymentTermSpinner.setEnabled(selectPaymentMethod && paymentTermSpinner.getCount() > 1);
				paymentTermSpinner.setSelection(OptionItem.indexOfCode(paymentMethodCode, list));
			} else if ("1".equals(concept.code)) {
				sql = "select code,description from payment_methods where days=0 and status=1 and method_id=0 order by days,description";

				ArrayList<OptionItem> list = OptionItem.queryItems(sql, null);
				ArrayAdapter<OptionItem> items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, InvoiceHeaderEditActivity.this,
						list);
				paymentTermSpinner.setAdapter(items);
				paymentTermSpinner.setEnabled(selectPaymentMethod && paymentTermSpinner.getCount() > 1);
				paymentTermSpinner.setSelection(OptionItem.indexOfCode(paymentMethodCode, list));
				// Save is enabled only when the customer policy check passes for concept 1 in this
				// department.
				saveButton.setEnabled(CustomerUtil.checkCustomerPolicy(InvoiceHeaderEditActivity.this, customerCode, salesDepartmentCode, 1, invoiceType));
			} else if (!"2".equals(concept.code)) {
				sql = "select code,description from payment_methods where method_id=? and status=1 and days<=? order by days,description";

				ArrayList<OptionItem> list = OptionItem.queryItems(sql, new String[] { concept.code, String.valueOf(days) });
				ArrayAdapter<OptionItem> items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, InvoiceHeaderEditActivity.this,
						list);
				paymentTermSpinner.setAdapter(items);
				paymentTermSpinner.setEnabled(selectPaymentMethod && paymentTermSpinner.getCount() > 1);
				paymentTermSpinner.setSelection(OptionItem.indexOfCode(paymentMethodCode, list));
				saveButton.setEnabled(CustomerUtil.checkCustomerPolicy(InvoiceHeaderEditActivity.this, customerCode, salesDepartmentCode, Integer.parseInt(concept.code), invoiceType));
			} else {
				ArrayList<OptionItem> list;
				// Mode 2 narrows credit terms to paymentMethodCode: with days 30, a preselected
				// 45-day term is excluded and the list is empty, as it is for an empty code.
				if(restrictPaymentMethod == 2) {
					sql = "select code,description from payment_methods where days>0 and days<=? and status=1 and code=? order by days,description";
					list = OptionItem.queryItems(sql, new String[] { String.valueOf(days), ApiClient.isEmpty(paymentMethodCode) ? "" : paymentMethodCode });
				} else {
					// With days 30 this lists active terms of 1 to 30 days.
					sql = "select code,description from payment_methods where days>0 and days<=? and status=1 order by days,description";
					list = OptionItem.queryItems(sql, new String[] { String.valueOf(days) });
				}
				ArrayAdapter<OptionItem> items = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, InvoiceHeaderEditActivity.this,
						list);
				paymentTermSpinner.setAdapter(items);
				paymentTermSpinner.setEnabled(selectPaymentMethod && paymentTermSpinner.getCount() > 1);
				paymentTermSpinner.setSelection(OptionItem.indexOfCode(paymentMethodCode, list));
				saveButton.setEnabled(CustomerUtil.checkCustomerPolicy(InvoiceHeaderEditActivity.this, customerCode, salesDepartmentCode, 2, invoiceType));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	/**
	 * Derives maxDiscount from SALE.HEADER_DISCOUNT.TYPE: 0 reads the customer's discount_p, 1
	 * reads the selected term's max_discount_p, and any other value leaves 0. The starting
	 * discount is maxDiscount when DEFAULT is 1; otherwise an edited invoice keeps its stored
	 * discount capped at the ceiling and a new one starts at 0. Editing with a stored 8 and a
	 * ceiling of 5 gives 5.
	 */
	public final void refreshDiscount() {
		Preferences settings = UserSession.getInstance(InvoiceHeaderEditActivity.this).settings;
		maxDiscount=0;
		int discountType = settings.getInt(0, "SALE.HEADER_DISCOUNT.TYPE");
		String customerCode = InvoiceHeaderEditActivity.this.customerCode;
		int discountDefault = settings.getInt(0, "SALE.HEADER_DISCOUNT.DEFAULT");
		if (discountType == 0 && !ApiClient.isEmpty(customerCode)) {
			String sql = "select discount_p from customers where code=?";
			maxDiscount = DatabaseHelper.queryDouble(sql, new String[] { customerCode });
		} else if (discountType == 1 && paymentTermSpinner != null) {
			OptionItem paymentTerm = (OptionItem) paymentTermSpinner.getSelectedItem();
			if (paymentTerm != null) {
				String sql = "select max_discount_p from payment_methods where code=?";
				maxDiscount = DatabaseHelper.queryDouble(sql, new String[] { paymentTerm.code });
			}
		}
		double currentDiscount = 0;
		if(invoiceId != 0) {
			if(discountDefault == 1) {
				currentDiscount = maxDiscount;
			} else {
				settings.getBoolean("SALE.HEADER_DISCOUNT.ENABLED", true);
				currentDiscount = Math.min(maxDiscount, lastDiscount);
			}
		} else if(discountDefault == 1) {
			currentDiscount = maxDiscount;
		}
		// The label shows the ceiling as a percentage, and the field's enabled state follows
		// SALE.HEADER_DISCOUNT.ENABLED.
		if(discountEdit != null) {
			discountLabel.setText(getString(R.string.discount_pct)+". "+String.format(getString(R.string.max_discount_fmt), ApiClient.percentFormat.format(maxDiscount)));
			discountEdit.setText(ApiClient.twoDecimalFormat.format(currentDiscount));
			discountEdit.setEnabled(UserSession.getInstance(InvoiceHeaderEditActivity.this).settings.getBoolean("SALE.HEADER_DISCOUNT.ENABLED", true));
		}
	}

	/**
	 * Handles the parent picker result. A negative id is rejected; otherwise view type 39 stores
	 * the id as the receivable parent and any other type as the document parent, clearing the
	 * other field.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == PICKER_REQUEST && resultCode == RESULT_OK) {
			int objectId = data.getIntExtra("id", 0);
			if(objectId < 0) {
				UiUtils.showErrorDialog(InvoiceHeaderEditActivity.this, getString(R.string.invalid_document));
			} else {
				updateParentLabel(parentViewType == 39 ? 0 : objectId, parentViewType == 39 ? objectId : 0);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onResume() {
		// Without both customer and address, only type 3 may stay open.
		if((ApiClient.isEmpty(customerCode) || ApiClient.isEmpty(customerAddressCode)) && invoiceType != 3) {
			finish();
		}
		super.onResume();
	}

	/**
	 * A date is blocked when data_extras1 has a row with type equal to the invoice type, p1
	 * delivery and p2 equal to the ISO date text. The exception message carries that row's p3, or
	 * the none text when p3 is empty. Callers use the exception both to show the reason and to
	 * skip to the next day.
	 */
	public final void validateDispatchDate(String date) throws Exception {
		IdItem calendarItem = DatabaseHelper.queryIntStringPair("select _id,p3 from data_extras1 where type=? and p1=? and p2=?", new String[] {
				String.valueOf(invoiceType), "delivery", date
		});
		if(calendarItem.id != 0) {
			if(ApiClient.isEmpty(calendarItem.label)) {
				calendarItem.label = getString(R.string.none); 
			}
			throw new Exception(getString(R.string.date_is_not_available_for_dispatch_fmt, calendarItem.label));
		}
	}

	/**
	 * The customer's tax_replacement_code takes precedence, and an empty one falls back to the
	 * user's. A missing customer code is queried as an empty string.
	 */
	public final String resolveTaxReplacement(String customerCode) {
		customerCode = ApiClient.isEmpty(customerCode) ? "" : customerCode;
		String taReplacemenCode = DatabaseHelper.queryString(
				"select tax_replacement_code from customers where code=?", new String[] { customerCode });
		if(ApiClient.isEmpty(taReplacemenCode)) {
			String userCode = UserSession.getInstance(this).userCode;
			taReplacemenCode = DatabaseHelper.queryString("select tax_replacement_code from users where code=?", new String[] { userCode });
		}
		return taReplacemenCode;
	}

	/**
	 * Keeps parentId and receivableParentId in step with the button. Each id is checked by looking
	 * up its code and reset to 0 when no code is found, and when both resolve the receivable code
	 * is shown. Without a picker button it returns at once and the fields keep their values.
	 */
	public final void updateParentLabel(int parentId, int parentReceivableId) {
		if(parentButton == null) {
			return;
		}
		String parentCode = null;
		if(parentId != 0) {
			parentCode = DatabaseHelper.queryString("select code from invoices where _id=?", new String[] { String.valueOf(parentId) });
			if(ApiClient.isEmpty(parentCode)) {
				parentId = 0;
			}
		}
		if(parentReceivableId != 0) {
			parentCode = DatabaseHelper.queryString("select code from balance_debit where _id=?", new String[] { String.valueOf(parentReceivableId) });
			if(ApiClient.isEmpty(parentCode)) {
				parentReceivableId = 0;
			}
		}
		this.parentId = parentId;
		this.receivableParentId = parentReceivableId;
		if(parentId == 0 && parentReceivableId == 0) {
			parentButton.setText(String.format(getString(R.string.select_fmt), SoundPlayer.getDocumentTypeName(this, parentViewType)));
		} else {
			parentButton.setText(parentCode);
		}
	}
}
