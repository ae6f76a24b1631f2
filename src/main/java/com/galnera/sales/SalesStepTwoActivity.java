/*
 * Second step of creating a sale. It takes the customer and sale header from the intent and lets
 * the user pick the document type, payment method, global discount, and delivery and due dates.
 * Each choice is written into the shared SalesTable; on confirmation the header is saved and
 * SummaryActivity opens. The customer, the sale and most flags live in static fields, and loaded
 * decides whether a new creation takes fresh extras or keeps the current sale. Changing the
 * document type fetches a new id from SalesIdSelector and replaces the stored header row in the
 * background, while changing the global discount rewrites matching sale lines. A long back press
 * deletes everything created for the sale and returns to MainActivity.
 */
package com.galnera.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.InventSumTableDataSource;
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.InventTransTableDataSource;
import com.galnera.dbsources.NumSeqTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PriceListDataSource;
import com.galnera.dbsources.ReqInventTableDataSource;
import com.galnera.dbsources.ReturnTableDataSource;
import com.galnera.dbsources.SalesDataTableDataSource;
import com.galnera.dbsources.SalesLineDataTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.InventTable;
import com.galnera.dbtables.OptionsTable;
import com.galnera.dbtables.SalesLineTable;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.main.AppConstants;
import com.galnera.main.MainActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.DateUT;
import com.galnera.utils.DialogUT;
import com.galnera.utils.NumberUT;
import com.galnera.utils.StringUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class SalesStepTwoActivity extends Activity {

	private static final String TAG = "PFL";
	private static final String TAG2 = "Step2: ";
	/**
	 * Request code for SaleLinkChoiceActivity, checked in onActivityResult.
	 */
	private static final int REQUEST_SALE_LINK = 0;

	/**
	 * Document type code as set by updateSaleType and setDocTypeToReturn: "0" order or loading
	 * request, "1" return, "2" goods protocol, "3" invoice. It drives id selection, fiscal state
	 * and line recalculation.
	 */
	protected static String docTypeCode = "0";
	/**
	 * True only while the loading-request type is selected; it stops mustPay and checkPayTerms
	 * from being set for cash, bank or delayed payment.
	 */
	protected static boolean ISINTERNAL = false;
	protected static boolean mustPay;
	protected static boolean isFiscal;
	protected static boolean usesInventory;
	/**
	 * Set once the header has been saved in onUpdate; enableReturn then keeps the sale-type
	 * spinner disabled. Cleared on cancel.
	 */
	protected static boolean noChange;
	protected static String docTypeName;
	protected static boolean useGlobalPromo;
	/**
	 * Highest global discount offered in the spinner, as a whole-number string; "10" when the
	 * customer has none.
	 */
	protected static String maxDiscount;
	protected static String custPriceListId;

	private static final int DELIVERYDATE_DIALOG_ID = 0;
	private static final int DUEDATE_DIALOG_ID = 1;
	/**
	 * Spinner position restored when a return is refused, cancelled or fails. It only moves
	 * forward when changeSalesId successfully inserts the header under a new id.
	 */
	private static int saleKindPositionLast;

	private OptionTableDataSource datasourceOT;
	private PriceListDataSource datasourcePL;
	private SalesTableDataSource datasourceST;
	private SalesLineTableDataSource datasourceSLT;
	private SalesDataTableDataSource datasourceSDT;
	private SalesLineDataTableDataSource datasourceSLDT;
	private NumSeqTableDataSource datasourceNUM;
	private ReqInventTableDataSource datasourceRI;

	/**
	 * False until the first onCreate completes and again after cancelSale; while true, a recreated
	 * activity keeps the static sale and customer instead of reading the extras.
	 */
	protected static boolean loaded;
	private Context context;
	/**
	 * Global discount percent without the "%" sign. OLD_DISCOUNT holds the value before the last
	 * spinner change, so lines still on the old global percent can be found.
	 */
	protected static String GLOBAL_DISCOUNT = "0";
	protected static String OLD_DISCOUNT = "0";
	private static SalesTable salesGlobal;
	private static CustTable custGlobal;
	private OptionsTable optionGlobal;
	/**
	 * salesId is the id currently chosen for the document; initialSalesId is the id the header row
	 * is stored under. They differ only while changeSalesId is replacing the row.
	 */
	private String salesId;
	private String initialSalesId;
	protected static String reqInventListId;
	protected static String creqInventListId;
	protected static Map<String, String> priceListItems;
	protected static Map<String, String> orderOnHandItems;
	protected static List<String> reqInventItems;
	/**
	 * Remaining limit text from the "Left" extra, shown by setRemaingLimit.
	 */
	private String amLeft;
	private static SalesStepTwoActivity activity;
	private Spinner paymentMethods;
	private Spinner discountPercent;
	private Spinner saleKind;
	private TextView saleID;
	private TextView deliveryLbl, dueLbl, paymentLbl, saleIdLbl, discountLbl,
			remainLimitLbl, remainLimit;
	private Button deliveryDate;
	private Button dueDate;
	/**
	 * The check fields keep the date of creation and act as the earliest date accepted by
	 * checkDateValidity; the deliv and due fields follow the pickers.
	 */
	private int delivDay, dueDay, checkDay;
	private int delivMonth, dueMonth, checkMonth;
	private int delivYear, dueYear, checkYear;
	private Calendar c;
	/**
	 * When true, updateDueDate takes the due date from the customer's payment terms instead of the
	 * picked date.
	 */
	private boolean checkPayTerms;
	/**
	 * Set when the loading-request type swaps the sale's client for the store client, so the next
	 * type change restores the real customer through setGlobalCust.
	 */
	private boolean internalOrderUsed;
	/**
	 * When true, updateDeliveryDate adds the configured delivery delay to today; it is only in
	 * effect for the first delivery date set during onCreate.
	 */
	private boolean checkNextDayDeliv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters. Screen elements must exist before theming and spinners, the option
		// table must be open before setUpClassLevelVariables reads settings, and the extras must
		// be read before any code touches salesGlobal or custGlobal.
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_sales);
		activity = this;
		context = this;
		setUpCalendar();
		captureScreenElements();
		setThemeColors();
		initializeDBSources();
		extractDataFromExtras(getIntent().getExtras());
		setUpClassLevelVariables();
		checkDeliveryDateDelay();
		initializeSpinners();

		// The sale-type spinner is shown only when MainActivity.ISEXVAN is set and the settings
		// allow returns (canReturn "1"); in every other case it is disabled and hidden.
		if (MainActivity.ISEXVAN) {
			if (checkCanReturn()) {
				enableReturn();
			} else {
				disableSaleTypeSpinner();
			}
		} else {
			disableSaleTypeSpinner();
		}
		// Runs after the payment spinner has set checkPayTerms, so a customer with bank or delayed
		// payment gets a due date built from their payment terms.
		setInitialDataForDates();
		reqInventListId = custGlobal.getReqInventListId();
		if (!reqInventListId.equals(""))
			loadReqInventInBG();
		loaded = true;
	}

	private void setUpCalendar() {
		// Months from Calendar are zero-based; every place that formats a date adds 1.
		c = Calendar.getInstance();
		delivYear = c.get(Calendar.YEAR);
		checkYear = delivYear;
		dueYear = delivYear;
		delivMonth = c.get(Calendar.MONTH);
		checkMonth = delivMonth;
		dueMonth = delivMonth;
		delivDay = c.get(Calendar.DAY_OF_MONTH);
		checkDay = delivDay;
		dueDay = delivDay;
	}

	private void captureScreenElements() {
		captureTextViews();
		captureDateElemnts();
		captureSpinners();
	}

	private void captureTextViews() {
		deliveryLbl = (TextView) findViewById(R.id.delivery_date_lbl);
		dueLbl = (TextView) findViewById(R.id.duedate_lbl);
		paymentLbl = (TextView) findViewById(R.id.payment_method_lbl);
		saleIdLbl = (TextView) findViewById(R.id.sale_id_lbl);
		discountLbl = (TextView) findViewById(R.id.discount_lbl);
		saleID = (TextView) findViewById(R.id.sale_id);
		remainLimitLbl = (TextView) findViewById(R.id.remainLimit_lbl);
		remainLimit = (TextView) findViewById(R.id.remainLimit);
	}

	private void captureDateElemnts() {
		deliveryDate = (Button) findViewById(R.id.show_delivery_date);
		dueDate = (Button) findViewById(R.id.show_duedate);
		// TYPE_NULL keeps the soft keyboard from opening on the date buttons; dates are changed
		// only through the picker dialogs.
		deliveryDate.setInputType(InputType.TYPE_NULL);
		dueDate.setInputType(InputType.TYPE_NULL);
	}

	private void captureSpinners() {
		paymentMethods = (Spinner) findViewById(R.id.payment_spinner);
		discountPercent = (Spinner) findViewById(R.id.discount_spinner);
		saleKind = (Spinner) findViewById(R.id.saleType_spinner);
	}

	private void setThemeColors() {
		deliveryLbl
				.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		dueLbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		paymentLbl
				.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		saleIdLbl
				.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		discountLbl
				.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		paymentMethods
				.setBackgroundColor(Color.parseColor(ThemeUtils
						.getColor(ThemeUtils.CURRENT_THEME)));
		discountPercent.setBackgroundColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.THEME_BACKGROUND)));
	}

	/**
	 * Only four sources are opened here and reopened in onResume; the number-sequence and
	 * required-items sources are opened only around their own calls.
	 */
	private void initializeDBSources() {
		datasourceST = new SalesTableDataSource(context);
		datasourceOT = new OptionTableDataSource(context);
		datasourceSLT = new SalesLineTableDataSource(context);
		datasourcePL = new PriceListDataSource(context);
		datasourceNUM = new NumSeqTableDataSource(context);
		datasourceRI = new ReqInventTableDataSource(context);
		openDBSources();
	}

	private void openDBSources() {
		datasourcePL.open();
		datasourceSLT.open();
		datasourceOT.open();
		datasourceST.open();
	}

	/**
	 * custGlobal, salesGlobal and the last sale-type position are static. They are taken from the
	 * intent only on the first creation after a cancel or initial entry, when the previous
	 * client's price, required-items and on-hand maps are dropped too. A recreated activity
	 * keeps the existing sale and does not take a new one from the extras.
	 */
	private void extractDataFromExtras(Bundle b) {
		if (!loaded) {
			custGlobal = (CustTable) b.getSerializable("customer");
			salesGlobal = (SalesTable) b.getSerializable("SalesTable");
			saleKindPositionLast = 2;
			priceListItems = null;
			reqInventItems = null;
			orderOnHandItems = null;
		}
		// Read on every creation, unlike the sale and customer above, so the displayed limit
		// follows the latest intent.
		amLeft = (String) b.getSerializable("Left");
	}

	private void setUpClassLevelVariables() {
		optionGlobal = datasourceOT.getSettings();
		salesId = salesGlobal.getSalesId();
		initialSalesId = salesGlobal.getSalesId();
		saleID.setText(salesGlobal.getSalesId());
		setUpCustPriceListId();
		setUpMaxDiscount();
		setRemaingLimit();
		setInitialGlobalSaleValues();
	}

	private void setUpCustPriceListId() {
		// A customer with a price list starts a background load into priceListItems; otherwise
		// custPriceListId is the empty string, which loadPriceListItemsAsync treats as no list.
		String priceListId = custGlobal.getPriceListId();
		if (priceListId != null && !priceListId.equals("")) {
			custPriceListId = priceListId;
			loadPriceListItemsAsync();
		} else
			custPriceListId = "";
		Log.w(TAG, "PriceList for client is: " + custPriceListId);
	}

	private void setUpMaxDiscount() {
		String maxDisc = custGlobal.getMaxDiscount();
		// A customer-specific maximum turns on the descending spinner in
		// populateDiscountPercentSpinner; without one the resource array is used.
		if (maxDisc != null && !maxDisc.equals("")) {
			useGlobalPromo = true;
			maxDiscount = maxDisc;
		} else {
			useGlobalPromo = false;
			maxDiscount = "10";
		}
	}

	private void setRemaingLimit() {
		// Null, empty, "0" and "0,00" all hide both limit views; any other value is shown with the
		// currency suffix appended.
		if (amLeft == null || amLeft.equals("") || amLeft.equals("0")
				|| amLeft.equals("0,00")) {
			remainLimitLbl.setVisibility(View.INVISIBLE);
			remainLimit.setVisibility(View.INVISIBLE);
		} else {
			remainLimitLbl
					.setTextColor(Color.parseColor(ThemeUtils
							.getColor(ThemeUtils.CURRENT_THEME)));
			remainLimit.setText(amLeft + "лв");
		}
	}

	/**
	 * The salesperson comes from the saved settings' user, and the invoice account falls back to
	 * the customer number.
	 */
	private void setInitialGlobalSaleValues() {
		salesGlobal.setCustNum(custGlobal.getNum());
		salesGlobal.setCustName(custGlobal.getName());
		salesGlobal.setInvoiceAccount(setUpCustInvoiceAccount());
		salesGlobal.setSalesPerson(optionGlobal.getUser());
	}

	private String setUpCustInvoiceAccount() {
		// An empty or null invoice account yields the customer number, so the sale always has a
		// non-null account when getNum is non-null.
		return custGlobal.getInvoiceAccount() != null
				&& !custGlobal.getInvoiceAccount().equals("") ? custGlobal
				.getInvoiceAccount() : custGlobal.getNum();
	}

	private void checkDeliveryDateDelay() {
		// A non-empty, non-zero MainActivity.deliveryDateDelay means the first delivery date is
		// today plus that many days.
		if (delayExists())
			checkNextDayDeliv = true;
		else
			checkNextDayDeliv = false;
	}

	private boolean delayExists() {
		return MainActivity.deliveryDateDelay != null
				&& !MainActivity.deliveryDateDelay.equals("")
				&& !MainActivity.deliveryDateDelay.equals("0");
	}

	private void initializeSpinners() {
		initializePaymentMethodSpinner();
		initializeDiscountPercentSpinner();
	}

	private void initializePaymentMethodSpinner() {
		populatPaymentMethodSpinner();
		addListenerToPaymentMethodSpinner();
	}

	private void populatPaymentMethodSpinner() {
		// Payment code "3" gives the delayed-payment list, "2" the bank list, and null or any
		// other code the cash list. Each choice also sets the payment code, due-date editing and
		// the mustPay/checkPayTerms pair.
		String prefPayM = custGlobal.getPaymentMethod();
		if (prefPayM == null)
			setInCashAsPaymentMethod(false);
		else {
			if (prefPayM.equals("3"))
				setDelayedAsPaymentMethod(prefPayM);
			else if (prefPayM.equals("2"))
				setBankAsPaymentMethod(prefPayM);
			else
				setInCashAsPaymentMethod(true);
		}
	}

	private void addListenerToPaymentMethodSpinner() {
		paymentMethods.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				updatePaymentMethod();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * With cash, the due date is locked to today and mustPay is true unless this is a loading
	 * request. checkTerms is not used by the method body.
	 */
	private void setInCashAsPaymentMethod(boolean checkTerms) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.payment_methods1,
						R.layout.payment_methods_spinner);
		adapter.setDropDownViewResource(R.layout.custom_spinner_item);
		paymentMethods.setAdapter(adapter);
		disableDueDateChange();
		if (ISINTERNAL)
			mustPay = false;
		else
			mustPay = true;
		checkPayTerms = false;
	}

	private void disableDueDateChange() {
		// Cash is code "1"; the due date shown and stored is today, and the button is greyed out
		// so it cannot be opened.
		salesGlobal.setPaymentMethod("1");
		dueDate.setText(DateUT.getToday());
		salesGlobal.setDueDate(DateUT.getToday());
		dueDate.setEnabled(false);
		dueDate.setClickable(false);
		dueDate.setFocusable(false);
		dueDate.setFocusableInTouchMode(false);
		dueDate.setTextColor(Color.DKGRAY);
	}

	private void setDelayedAsPaymentMethod(String method) {
		ArrayAdapter<CharSequence> adapter;
		adapter = ArrayAdapter.createFromResource(this,
				R.array.payment_methods3, R.layout.payment_methods_spinner);
		adapter.setDropDownViewResource(R.layout.custom_spinner_item);
		paymentMethods.setAdapter(adapter);
		salesGlobal.setPaymentMethod(method);
		enableDueDateChange();
		mustPay = false;
		// For bank or delayed payment nothing is paid on the spot; the due date follows the
		// customer's payment terms except for a loading request.
		if (ISINTERNAL)
			checkPayTerms = false;
		else
			checkPayTerms = true;
	}

	private void enableDueDateChange() {
		dueDate.setEnabled(true);
		dueDate.setClickable(true);
		dueDate.setFocusable(true);
		dueDate.setFocusableInTouchMode(true);
		dueDate.setTextColor(Color.WHITE);
	}

	private void setBankAsPaymentMethod(String method) {
		ArrayAdapter<CharSequence> adapter;
		adapter = ArrayAdapter.createFromResource(this,
				R.array.payment_methods2, R.layout.payment_methods_spinner);
		adapter.setDropDownViewResource(R.layout.custom_spinner_item);
		paymentMethods.setAdapter(adapter);
		salesGlobal.setPaymentMethod(method);
		enableDueDateChange();
		mustPay = false;
		if (ISINTERNAL)
			checkPayTerms = false;
		else
			checkPayTerms = true;
	}

	/**
	 * Maps the selected label back to a payment code. Bank and delayed clear isFiscal; any other
	 * label is treated as cash, which makes an invoice (docTypeCode "3") fiscal again and resets
	 * the due date to the creation date.
	 */
	private void updatePaymentMethod() {
		String method = paymentMethods.getSelectedItem().toString();
		if (method.equals("По банка")) {
			salesGlobal.setPaymentMethod("2");
			enableDueDateChange();
			mustPay = false;
			checkPayTerms = true;
			if (isFiscal)
				isFiscal = false;
			updateDueDate();
		} else if (method.equals("Отложено")) {
			salesGlobal.setPaymentMethod("3");
			enableDueDateChange();
			mustPay = false;
			checkPayTerms = true;
			if (isFiscal)
				isFiscal = false;
			updateDueDate();
		} else {
			method = "В брой";
			disableDueDateChange();
			if (ISINTERNAL)
				mustPay = false;
			else
				mustPay = true;
			checkPayTerms = false;
			if (docTypeCode.equals("3"))
				isFiscal = true;
			// Due fields return to the creation date so a date picked earlier under bank or
			// delayed payment does not survive a switch to cash.
			dueDay = checkDay;
			dueMonth = checkMonth;
			dueYear = checkYear;
			updateDueDate();
		}
		Log.w(TAG, TAG2 + "Payment Method: " + method);
	}

	private void updateDueDate() {
		// Example: checkPayTerms true and payTerms "30" gives today plus 30 days from
		// DateUT.calculateDateWithDelay. A payTerms of "", "0" or null falls back to the due
		// fields; a non-numeric value makes Integer.valueOf throw NumberFormatException.
		if (checkPayTerms) {
			String dueDateDelay = custGlobal.getPayTerms();
			if (dueDateDelay != null && !dueDateDelay.equals("")
					&& !dueDateDelay.equals("0"))
				setDueDate(DateUT.calculateDateWithDelay(Integer
						.valueOf(dueDateDelay)));
			else
				setDueDate(DateUT.formatDate(dueDay, dueMonth + 1, dueYear));
		} else
			setDueDate(DateUT.formatDate(dueDay, dueMonth + 1, dueYear));
	}

	private void setDueDate(String date) {
		Log.d(TAG, TAG2 + "Due date set: " + date);
		dueDate.setText(date);
		salesGlobal.setDueDate(date);
	}

	private void initializeDiscountPercentSpinner() {
		populateDiscountPercentSpinner();
		addListenerToDiscountPercentSpinner();
	}

	/**
	 * With a customer maximum of "5" the spinner lists "5%", "4%", "3%", "2%", "1%", "0%" and
	 * GLOBAL_DISCOUNT starts at "5". Without one the resource list is used, GLOBAL_DISCOUNT starts
	 * at "0" and "0%" is preselected.
	 */
	private void populateDiscountPercentSpinner() {
		String[] spin_array = null;
		List<String> values;
		// setUpMaxDiscount has put the fallback "10" in maxDiscount for a customer without one.
		if (useGlobalPromo && maxDiscount != null && !maxDiscount.equals("")) {
			values = new ArrayList<String>();
			// A maxDiscount that is not an integer makes Integer.parseInt throw here.
			for (int i = Integer.parseInt(maxDiscount); i >= 0; i--)
				values.add(String.valueOf(i) + "%");
			GLOBAL_DISCOUNT = maxDiscount;
		} else {
			spin_array = getResources().getStringArray(R.array.discount_percent);
			values = new ArrayList<String>(Arrays.asList(spin_array));
			maxDiscount = "10";
			GLOBAL_DISCOUNT = "0";
		}
		Log.d(TAG, TAG2 + "Global Discount set: " + GLOBAL_DISCOUNT);
		setAdapterForDiscountSpinner(values);
		if (spin_array != null)
			setZeroPercentAsSpinnerSelection(spin_array);
	}

	private void addListenerToDiscountPercentSpinner() {
		discountPercent
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						updateDiscountPercent();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}

	private boolean checkCanReturn() {
		// Only the exact string "1" enables returns.
		String canReturnStr = optionGlobal.getCanReturn();
		return canReturnStr != null && canReturnStr.equals("1");
	}

	private void enableReturn() {
		saleKind.setEnabled(true);
		saleKind.setBackgroundColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		populateSaleTypeSpinner();
		addListenerToSaleTypeSpinner();
		// Once the header has been saved, the sale type can no longer be changed.
		if (noChange)
			saleKind.setEnabled(false);
	}

	private void populateSaleTypeSpinner() {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.sale_type, R.layout.sale_type_spinner);
		adapter.setDropDownViewResource(R.layout.sale_type_spinner_item);
		saleKind.setAdapter(adapter);
		// Reselects the last confirmed position and starts the sale as type "0".
		saleKind.setSelection(saleKindPositionLast);
		salesGlobal.setSalesType("0");
		Log.w(TAG, TAG2 + "Type of sale set: SALE.");
	}

	private void addListenerToSaleTypeSpinner() {
		saleKind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				updateSaleType();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	private void updateSaleType() {
		String saleT = saleKind.getSelectedItem().toString();
		// Reset on each selection; only the loading-request branch sets it back to true.
		ISINTERNAL = false;
		// A return changes nothing yet; the type is switched only after the user answers the link
		// dialog.
		if (saleT.equals("Връщане"))
			askToLinkOldSale();
		else if (saleT.equals("Стоков Протокол")) {
			usesInventory = true;
			isFiscal = false;
			// Reloads the customer's price list, which a return may have replaced with
			// return-table prices.
			setUpCustPriceListId();
			salesGlobal.setSalesType("2");
			docTypeCode = "2";
			MainActivity.TAX_PERCENT = 20;
			showHiddenSpinners();
			changeSalesId();
			// Restores the real customer after a loading request had replaced it with the store
			// client.
			if (internalOrderUsed)
				setGlobalCust();
			Log.d(TAG, TAG2 + "Sale type set: Стоков Протокол");
		} else if (saleT.equals("Фактура")) {
			usesInventory = true;
			isFiscal = true;
			setUpCustPriceListId();
			// Overrides the isFiscal set just above. An invoice is only fiscal when it is paid in
			// cash.
			if (paymentMethods.getSelectedItem().toString().equals(AppConstants.PAY_TYPE_CASH_NAME))
				isFiscal = true;
			else
				isFiscal = false;
			salesGlobal.setSalesType("3");
			docTypeCode = "3";
			MainActivity.TAX_PERCENT = 20;
			showHiddenSpinners();
			changeSalesId();
			if (internalOrderUsed)
				setGlobalCust();
			Log.d(TAG, TAG2 + "Sale type set: Фактура");
		} else if (saleT.equals("Заявка зареждане")) {
			ISINTERNAL = true;
			usesInventory = false;
			isFiscal = false;
			internalOrderUsed = true;
			salesGlobal.setSalesType("0");
			docTypeCode = "0";
			// Loading requests carry no tax and hide payment, due date and discount, since the
			// document goes to the store client rather than the customer.
			MainActivity.TAX_PERCENT = 0;
			dueDate.setVisibility(View.GONE);
			paymentLbl.setVisibility(View.GONE);
			dueLbl.setVisibility(View.GONE);
			discountLbl.setVisibility(View.GONE);
			discountPercent.setVisibility(View.GONE);
			paymentMethods.setVisibility(View.GONE);
			discountPercent.setClickable(false);
			changeSalesId();
			setInternalOrderClient();
			Log.d(TAG, TAG2 + "Sale type set: Заявка за зареждане");
		} else {
			usesInventory = false;
			isFiscal = false;
			salesGlobal.setSalesType("0");
			docTypeCode = "0";
			MainActivity.TAX_PERCENT = 20;
			showHiddenSpinners();
			changeSalesId();
			if (internalOrderUsed)
				setGlobalCust();
			Log.d(TAG, TAG2 + "Sale type set: Поръчка");
		}
		// Keeps the label as chosen, including for a return whose type change is still waiting on
		// the dialog.
		docTypeName = saleT;
	}

	private void setGlobalCust() {
		salesGlobal.setCustName(custGlobal.getName());
		salesGlobal.setCustNum(custGlobal.getNum());
		salesGlobal.setInvoiceAccount(setUpCustInvoiceAccount());
		// Cleared so later type changes do not copy the customer again.
		internalOrderUsed = false;
	}

	private void setInternalOrderClient() {
		// Looks up the store's client by the number in MainActivity.STORE. If it is not found,
		// that number is used as the name, number and invoice account, and a dialog explains why.
		CustTableDataSource src = new CustTableDataSource(context);
		src.open();
		CustTable internal = src.getCustTableFromCustNum(MainActivity.STORE);
		if (internal != null && internal.getNum() != null) {
			salesGlobal.setCustName(internal.getName());
			salesGlobal.setCustNum(internal.getNum());
			salesGlobal.setInvoiceAccount(internal.getNum());
		} else {
			salesGlobal.setCustName(MainActivity.STORE);
			salesGlobal.setCustNum(MainActivity.STORE);
			salesGlobal.setInvoiceAccount(MainActivity.STORE);
			DialogUT.noActionDialog(
					context,
					"Липсващ клиент!",
					"Клиент за заявки за зареждане с номер '"
							+ MainActivity.STORE
							+ "' липсва!"
							+ "Номерът ще бъден зададен като име на клиента за създадения документа.\n\nАко желаете да се задава име на клиента различно от '"
							+ MainActivity.STORE
							+ "' трябва да се добави като клиент, който да бъде зареден чрез синхронизация!",
					true);
		}
		src.close();
	}

	private void showHiddenSpinners() {
		dueDate.setVisibility(View.VISIBLE);
		paymentLbl.setVisibility(View.VISIBLE);
		dueLbl.setVisibility(View.VISIBLE);
		discountLbl.setVisibility(View.VISIBLE);
		discountPercent.setVisibility(View.VISIBLE);
		paymentMethods.setVisibility(View.VISIBLE);
		discountPercent.setClickable(true);
	}

	private void updateDiscountPercent() {
		// Lines whose percent equals the previous global value follow the new one, while lines
		// given their own percent keep it. Example: old "5", new "3": a line at "5,00" parses to
		// 5.0, matches, and becomes "3"; a line at "2" is left as it is.
		OLD_DISCOUNT = GLOBAL_DISCOUNT;
		GLOBAL_DISCOUNT = discountPercent.getSelectedItem().toString()
				.replaceAll("%", "");
		Log.d(TAG, TAG2 + "Global Discount percent set: " + GLOBAL_DISCOUNT);
		List<SalesLineTable> SaleLines = datasourceSLT
				.getAllItemsWithSalesId(salesId);
		if (SaleLines.size() > 0)
			updateAppropriateSalesLines(SaleLines);
	}

	private void updateAppropriateSalesLines(List<SalesLineTable> SaleLines) {
		int count = 1;
		for (SalesLineTable line : SaleLines) {
			// Stored percents may use a decimal comma, which Double.parseDouble does not accept,
			// so it is swapped for a dot first.
			double linePerc = Double.parseDouble(line.getPercent1().replaceAll(
					"\\,", "."));
			double oldDisc = Double.parseDouble(OLD_DISCOUNT);
			if (linePerc == oldDisc) {
				updateDiscountForSaleLines(line);
				count++;
			}
		}
		Log.w(TAG, TAG2 + "SalesLines updated: " + count);
	}

	private void updateDiscountForSaleLines(SalesLineTable line) {
		line.setPercent1(GLOBAL_DISCOUNT);
		String saleP = null;
		// For a return, the amounts are computed from the return price, and the line's own sales
		// price is put back before saving. The stored price therefore stays unchanged while the
		// amounts reflect the return price.
		if (docTypeCode.equals("1")) {
			saleP = line.getSalesPrice();
			line.setSalesPrice(getReturnPrice(line));
		}
		NumberUT.calcLineAmountsForLine(line, false, docTypeCode);
		if (docTypeCode.equals("1"))
			line.setSalesPrice(saleP);
		datasourceSLT.update(line);
		Log.w(TAG, TAG2 + "Updating sale line for Item: " + line.getItemId());
		Log.d(TAG, TAG2 + "Discount percent set: " + GLOBAL_DISCOUNT);
	}

	private String getReturnPrice(SalesLineTable line) {
		ReturnTableDataSource datasourceRT = new ReturnTableDataSource(context);
		datasourceRT.open();
		// A 0.0 from the return table is taken as "no return price", and the line's own sales
		// price is used instead.
		double slP = datasourceRT.getPriceForItemId(line.getItemId());
		if (slP == 0.0)
			slP = Double.parseDouble(line.getSalesPrice().replaceAll("\\,",
					"."));
		datasourceRT.close();
		return NumberUT.formatPrice(slP, false);
	}

	private void disableSaleTypeSpinner() {
		saleKind.setEnabled(false);
		Log.d(TAG, TAG2 + "RETURN not available.");
		saleKind.setVisibility(View.INVISIBLE);
	}

	private void setInitialDataForDates() {
		updateDeliveryDate();
		updateDueDate();
		checkNextDayDeliv = false;
	}

	private void closeDBSources() {
		datasourceST.close();
		datasourceOT.close();
		datasourceSLT.close();
		datasourcePL.close();
	}

	/**
	 * Accepts any date on or after the creation date held in the check fields. Example: with
	 * checkYear Y, a date in Y+1 passes at the first test; a date in year Y with a month before
	 * checkMonth shows the toast and returns false; the same month and day passes.
	 */
	protected boolean checkDateValidity(int day, int month, int year) {
		boolean valid = true;
		if (year <= checkYear) {
			if (year == checkYear) {
				if (month > checkMonth) {
					return valid;
				} else if (month == checkMonth) {
					if (day > checkDay) {
						return valid;
					} else if (day == checkDay) {
						return valid;
					} else
						showShortToast("Грешка! Моля изберете валидна дата!");
				} else
					showShortToast("Грешка! Моля изберете валидна дата!");
			} else
				showShortToast("Грешка! Моля изберете валидна дата!");
			valid = false;
		}
		return valid;
	}

	public void onUpdate(View v) {
		Animations.clickAnimation(v);
		if (checkPaymentMethodValidity()) {
			// The header is saved first; only if that succeeds is the type locked and the summary
			// opened. A failed update only shows a toast.
			if (datasourceST.update(salesGlobal)) {
				noChange = true;
				saleKind.setClickable(false);
				Log.w(TAG, TAG2 + "User can NOT change between SALE and RETURN anymore.");
				// Orders and loading requests (code "0") load on-hand quantities into
				// orderOnHandItems in the background.
				if(docTypeCode.equals("0"))
					loadOnHandDataFroInternalOrder();
				goToSummaryActivity();
			} else
				Toast.makeText(context, "Грешка!", Toast.LENGTH_SHORT).show();
		}
	}

	private void askToLinkOldSale() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setMessage("Искате ли да добавите връзка към стара продажба?");
		// "Yes" picks an old sale to link, "No" makes an unlinked return, and the neutral button
		// goes back to the last confirmed type.
		builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				linkToOldSale();
			}
		});
		builder.setNegativeButton("Не", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setDocTypeToReturn("");
			}
		});
		builder.setNeutralButton("Назад",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saleKind.setSelection(saleKindPositionLast);
					}
				});
		builder.create().show();
	}

	private void linkToOldSale() {
		Intent intent = new Intent(this, SaleLinkChoiceActivity.class);
		intent.putExtra("Sale", salesGlobal);
		startActivityForResult(intent, REQUEST_SALE_LINK);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a valid id from RESULT_OK moves on to the confirmation dialog. An invalid id, a
		// cancel or any other result code puts the spinner back to the last confirmed type and
		// shows a message.
		if (requestCode == REQUEST_SALE_LINK) {
			if (resultCode == RESULT_OK) {
				final String salesId = data.getStringExtra("SalesId");
				if (StringUT.validate(salesId))
					showDoubleSaleLinkDialog(salesId);
				else {
					saleKind.setSelection(saleKindPositionLast);
					DialogUT.noActionDialog(
							context,
							"Грешка!",
							"Неуспешно свързване на документи! Полученият номер за връзка е невалиден. Смяната на типа документ е отменена!\n\nАко проблемът продължава моля докладвайте на доставчика на този софтуер!",
							true);
				}
			} else if (resultCode == RESULT_CANCELED) {
				saleKind.setSelection(saleKindPositionLast);
				DialogUT.noActionDialog(
						context,
						"Отмяна!",
						"Създаването на 'Връщане' е отменено. Връзката със стар документ е задължителна!",
						true);
			} else {
				saleKind.setSelection(saleKindPositionLast);
				DialogUT.noActionDialog(
						context,
						"Грешка!",
						"Получен е невалиден резултат след опит за създаване на връзка със друг документ. Смяната на типа документ е отменена!\n\nАко проблемът продължава моля докладвайте на доставчика на този софтуер!",
						true);
			}
		}
	}

	private void showDoubleSaleLinkDialog(final String salesId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle("Моля потвърдете!");
		builder.setMessage("Свързване на това връщане с Док. N.: " + salesId);
		builder.setPositiveButton("Запази",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setDocTypeToReturn(salesId);
					}
				});
		builder.setNegativeButton("Отмени",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						saleKind.setSelection(saleKindPositionLast);
					}
				});
		builder.create().show();
	}

	/**
	 * Returns get no price list id, so loadPriceListItemsAsync fills priceListItems from the
	 * return table. Lines still at the global percent are then recalculated under code "1" with
	 * return prices.
	 */
	private void setDocTypeToReturn(String linkSalesId) {
		usesInventory = false;
		isFiscal = false;
		custPriceListId = "";
		salesGlobal.setSalesType("1");
		docTypeCode = "1";
		loadPriceListItemsAsync();
		MainActivity.TAX_PERCENT = 20;
		updateDiscountPercent();
		showHiddenSpinners();
		// changeSalesId sets salesId in onPreExecute, which runs at once on this thread inside
		// execute(). addSaleLink below therefore records the link under the new id.
		changeSalesId();
		if (StringUT.validate(linkSalesId))
			addSaleLink(linkSalesId);
		if (internalOrderUsed)
			setGlobalCust();
		Log.d(TAG, TAG2 + "Sale type set: Връщане");
	}

	private void addSaleLink(String salesId) {
		datasourceSDT = new SalesDataTableDataSource(context);
		datasourceSDT.open();
		// Stored under the document's current id with the key "saleLink" and the linked document's
		// id as value.
		datasourceSDT.createSaleData(this.salesId, "saleLink", salesId);
		datasourceSDT.close();
	}

	private void changeSalesId() {
		new AsyncTask<Void, Void, Void>() {
			SalesIdSelector mIdSelector;
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(
						context,
						"",
						"Промяна на документ. Моля изчакайте...",
						true);
				mIdSelector = SalesIdSelector.getSingletonInstatnce(context);
				mIdSelector.setDocType(docTypeCode);
				salesId = mIdSelector.getSalesId();
			};

			@Override
			protected Void doInBackground(Void... params) {
				Log.i(TAG, TAG2 + "Attempt change of SalesId...");
				// An unchanged id means nothing to replace. Otherwise the header row under the old
				// id is deleted and a new one is inserted under the new id.
				if (!initialSalesId.equals(salesId)) {
					salesGlobal.setSalesId(salesId);
					salesGlobal.setInvoiceId(salesId);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (datasourceST.deleteSalesTableWithId(initialSalesId))
						Log.i(TAG, TAG2 + "deleted table with id: "
								+ initialSalesId);
					Log.i(TAG, TAG2 + "attempt to insertNew table with id: "
							+ salesGlobal.getSalesId());
					if (datasourceST.insert(salesGlobal)) {
						Log.i(TAG, TAG2 + "changed salesId from: "
								+ initialSalesId + ", to: "
								+ salesGlobal.getSalesId());
						// Only after a successful insert does the stored id move and the spinner
						// position become the one to return to.
						initialSalesId = salesId;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								saleKindPositionLast = saleKind
										.getSelectedItemPosition();
								saleID.setText(salesId);
							}
						});
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The progress dialog is dismissed whether or not the id changed or the insert
				// succeeded.
				if (dialog.isShowing())
					dialog.dismiss();
			};

		}.execute();
	}

	private boolean checkPaymentMethodValidity() {
		boolean valid;
		if (paymentMethodIsValid(salesGlobal.getPaymentMethod()))
			valid = true;
		else {
			showShortToast("Грешка при определяне на начин на плащане!");
			valid = false;
		}
		return valid;
	}

	/**
	 * Only codes "1", "2" and "3" are accepted; a null payment method would throw
	 * NullPointerException at equals.
	 */
	private boolean paymentMethodIsValid(String paymentMethod) {
		return paymentMethod.equals("1") || paymentMethod.equals("2")
				|| paymentMethod.equals("3");
	}

	private void goToSummaryActivity() {
		Intent intent = new Intent(context, SummaryActivity.class);
		intent.putExtra("SalesTable", salesGlobal);
		startActivity(intent);
	}

	public void onReturn(View v) {
		Animations.clickAnimation(v);
		onBackPressed();
	}

	@Override
	protected void onResume() {
		// Sources closed in onPause are reopened before the activity becomes interactive again.
		openDBSources();
		super.onResume();
	}

	@Override
	protected void onPause() {
		closeDBSources();
		super.onPause();
	}

	public void onSetDeliveryDate(View v) {
		Animations.clickAnimation(v);
		showDialog(DELIVERYDATE_DIALOG_ID);
	}

	public void onSetDueDate(View v) {
		Animations.clickAnimation(v);
		showDialog(DUEDATE_DIALOG_ID);
	}

	private DatePickerDialog.OnDateSetListener dDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			delivYear = year;
			delivMonth = monthOfYear;
			delivDay = dayOfMonth;
			// A date picked by the user takes the place of the configured delivery delay.
			checkNextDayDeliv = false;
			Log.d(TAG, TAG2 + "Updating delivery date via Date Picker...");
			// The fields keep the picked values even when the date is rejected; only the button
			// and the stored sale are left unchanged.
			if (checkDateValidity(delivDay, delivMonth, delivYear))
				updateDeliveryDate();
		}
	};

	private DatePickerDialog.OnDateSetListener dueDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			dueYear = year;
			dueMonth = monthOfYear;
			dueDay = dayOfMonth;
			// A picked due date takes the place of the payment-terms date until a payment method
			// is selected again, which sets checkPayTerms back.
			checkPayTerms = false;
			Log.d(TAG, TAG2 + "Updating due date via Date Picker...");
			if (checkDateValidity(dueDay, dueMonth, dueYear))
				updateDueDate();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DELIVERYDATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, dDateSetListener, delivYear,
					delivMonth, delivDay);
			break;
		case DUEDATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, dueDateSetListener, dueYear,
					dueMonth, dueDay);
			break;
		}
		return dialog;
	}

	private void updateDeliveryDate() {
		// Example: with checkNextDayDeliv true and deliveryDateDelay "1", the date is tomorrow.
		// Otherwise the fields are formatted with the month shifted from zero-based.
		if (!checkNextDayDeliv)
			setDeliveryDate(DateUT.formatDate(delivDay, delivMonth + 1,
					delivYear));
		else {
			if (deliveryDelayExists())
				setDeliveryDate(DateUT.calculateDateWithDelay(Integer
						.parseInt(MainActivity.deliveryDateDelay)));
			else
				setDeliveryDate(DateUT.formatDate(delivDay, delivMonth + 1,
						delivYear));
		}
	}

	private boolean deliveryDelayExists() {
		return MainActivity.deliveryDateDelay != null
				&& !MainActivity.deliveryDateDelay.equals("")
				&& !MainActivity.deliveryDateDelay.equals("0");
	}

	private void setDeliveryDate(String delivDate) {
		Log.d(TAG, TAG2 + "Delivery date set: " + delivDate);
		deliveryDate.setText(delivDate);
		salesGlobal.setDeliveryDate(delivDate);
	}

	private void setAdapterForDiscountSpinner(List<String> values) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.discount_spinner, values);
		adapter.setDropDownViewResource(R.layout.discount_percent_spinner_item);
		discountPercent.setAdapter(adapter);
		discountPercent.setBackgroundColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.THEME_BACKGROUND)));
	}

	private void setZeroPercentAsSpinnerSelection(String[] spin_array) {
		// If "0%" is the last entry it is selected directly. Otherwise the array is scanned, and
		// the last entry equal to "0%" wins; with none, the selection stays unchanged.
		if (!spin_array[spin_array.length - 1].equals("0%")) {
			int count = 0;
			for (String s : spin_array) {
				if (s.equals("0%"))
					discountPercent.setSelection(count);
				count++;
			}
		} else
			discountPercent.setSelection(spin_array.length - 1);
	}

	private void loadReqInventInBG() {
		new AsyncTask<Void, Void, Void>() {

			// The source is opened and closed on the UI thread around the background query.
			protected void onPreExecute() {
				datasourceRI.open();
			}

			@Override
			protected Void doInBackground(Void... params) {
				reqInventItems = datasourceRI
						.getAllForCust(reqInventListId);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				datasourceRI.close();
			}
		}.execute();
	}

	private void loadPriceListItemsAsync() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// A return with no price list builds prices from the return table. Otherwise a
				// separate source instance is used so the field source's open/close lifecycle is
				// not touched, and the map is left as it was when the price-list table is empty.
				if (custPriceListId.equals("") && docTypeCode.equals("1"))
					loadItemsForReturn();
				else {
					PriceListDataSource datasourcePL = new PriceListDataSource(
							context);
					datasourcePL.open();
					if (datasourcePL.dataExists())
						priceListItems = datasourcePL
								.getAllItemsForPriceList(custPriceListId);
					datasourcePL.close();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute();
	}
	
	private void loadOnHandDataFroInternalOrder() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				InventSumTableDataSource datasourceIS = new InventSumTableDataSource(
						context);
				datasourceIS.open();
				SalesStepTwoActivity.orderOnHandItems = datasourceIS
						.getMapOfSplitItemsAndQty();
				datasourceIS.close();
				return null;
			}
		}.execute();
	}

	/**
	 * Builds priceListItems for a return from the return table. An item without its own return
	 * price falls back to the part of its id before the first dot, and the price is stored under
	 * that base id rather than the full id. Writes into the existing priceListItems map, or a new
	 * one when the client has none.
	 */
	protected void loadItemsForReturn() {
		// Example: item "A100.2" has no return price but "A100" has "3,50", so "A100" maps to
		// "3,50".
		if (priceListItems == null)
			priceListItems = new java.util.HashMap<String, String>();
		ReturnTableDataSource datasourceRT = new ReturnTableDataSource(context);
		InventTableDataSource datasourceIT = new InventTableDataSource(context);
		datasourceRT.open();
		datasourceIT.open();
		String[] data;
		List<InventTable> invents = datasourceIT.getAllItems();
		for (InventTable tab : invents) {
			data = datasourceRT.getDataForItemId(tab.getItemId());
			if (data[0] != null)
				priceListItems.put(tab.getItemId(), data[0]);
			else if (tab.getItemId().contains(".")) {
				// fall back to the base item id before the first dot
				String[] parts = tab.getItemId().split("\\.");
				data = datasourceRT.getDataForItemId(parts[0]);
				if (data[0] != null)
					priceListItems.put(parts[0], data[0]);
			}
		}
		datasourceRT.close();
		datasourceIT.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean handled;
		// Only a long press on back offers to cancel the sale; a short press goes through
		// onBackPressed and keeps the sale.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showCancelSaleDialog();
			handled = true;
		} else
			handled = super.onKeyLongPress(keyCode, event);
		return handled;
	}

	private void showCancelSaleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Прекратяване на заявка");
		builder.setIcon(R.drawable.alert_warning);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cancelSale();
			}
		});
		builder.setNegativeButton("Отмени",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.create().show();
	}

	protected void cancelSale() {
		// Deletes the data first, then resets loaded so the next entry reads fresh extras, then
		// closes the sources and clears the stack back to MainActivity.
		Log.w(TAG, TAG2 + "Canceling sale: " + salesGlobal.getSalesId());
		performSaleCancelation();
		loaded = false;
		closeDBSources();
		closeActivityToMain();
	}

	/**
	 * Deletes everything created for this sale, drops its queued stock changes and releases the id
	 * selector. It also steps back one number for each type recorded in
	 * SummaryActivity.createdInventDimNums, and clears that list only if it had entries.
	 */
	private void performSaleCancelation() {
		// The sales-table source is reopened as a new instance so the deletes below run on an open
		// connection, whatever state the field was in.
		datasourceST.close();
		datasourceST = new SalesTableDataSource(context);
		datasourceSDT = new SalesDataTableDataSource(context);
		datasourceSLDT = new SalesLineDataTableDataSource(context);
		datasourceST.open();
		datasourceSDT.open();
		datasourceSLDT.open();
		showShortToast("Изтриване на създадени данни по заявката...");
		SalesIdSelector.getSingletonInstatnce(context).releaseInstance(false);
		loaded = false;
		noChange = false;
		deleteSaleData();
		// Both queued stock lists are cleared under the one null check on invSumsToUpdate.
		if (SummaryActivity.invSumsToUpdate != null) {
			SummaryActivity.invSumsToUpdate.clear();
			SummaryActivity.invSumsToCreate.clear();
		}
		if (SummaryActivity.createdInventDimNums != null) {
			if (decrementTypeThreeNumberForEverySaleLine()) {
				SummaryActivity.createdInventDimNums.clear();
			}
		}
		datasourceST.close();
		datasourceSDT.close();
		datasourceSLDT.close();
	}

	private void deleteSaleData() {
		// Line ids are collected before the sale lines are deleted, because the line-data rows are
		// found by those ids. Each line's stock move is removed by its InventTransId when that id
		// is valid.
		datasourceSDT.deleteLinesWithSalesId(salesGlobal.getSalesId());
		Log.w(TAG, TAG2 + "Deleting data from SalesDataTable.");
		datasourceST.deleteSalesTableWithId(salesGlobal.getSalesId());
		Log.w(TAG, TAG2 + "Deleting data from SalesTable.");
		List<SalesLineTable> saleLines = datasourceSLT
				.getAllItemsWithSalesId(salesGlobal.getSalesId());
		if (saleLines.size() > 0) {
			List<String> saleLineIDs = new ArrayList<String>();
			InventTransTableDataSource datasourceINTRANS = new InventTransTableDataSource(context);
			datasourceINTRANS.open();
			for (SalesLineTable tab : saleLines) {
				saleLineIDs.add(String.valueOf(tab.getId()));
				// the line's stock moves go with it
				if (StringUT.validate(tab.getInventTransId()))
					datasourceINTRANS.deleteWithId(tab.getInventTransId());
			}
			datasourceINTRANS.close();
			datasourceSLDT.deleteLinesWithSalesId(saleLineIDs);
			Log.w(TAG, TAG2 + "Deleting data from SalesLineDataTable.");
		}
		datasourceSLT.deleteLinesWithSaleId(salesGlobal.getSalesId());
		Log.w(TAG, TAG2 + "Deleting data from SalesLineTable.");
	}

	private boolean decrementTypeThreeNumberForEverySaleLine() {
		// Calls decrementNumberForType once per entry, so a type listed twice is stepped back
		// twice. Example: ["3", "3"] gives two decrements for type "3" and a return of true.
		if (SummaryActivity.createdInventDimNums.size() > 0) {
			datasourceNUM.open();
			for (String type : SummaryActivity.createdInventDimNums)
				datasourceNUM.decrementNumberForType(type);
			datasourceNUM.close();
			return true;
		} else
			return false;
	}

	private void closeActivityToMain() {
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP drops the activities above MainActivity from the back stack, this one
		// included.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public static SalesStepTwoActivity getInstance() {
		// Returns the most recently created instance; it is kept after this one finishes.
		return activity;
	}

	private void showShortToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		// Leaves the static sale, customer and loaded flag as they are, so reopening this step
		// continues the same sale.
		closeDBSources();
		finish();
	}
}
