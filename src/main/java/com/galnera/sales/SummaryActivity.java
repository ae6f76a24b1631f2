/*
 * Shows the lines of one sale document, lets the user change a line's quantity or discount, delete
 * a line or add items by typed EAN code, and then completes, pays for, prints or cancels the sale.
 * The SalesTable header arrives as an intent extra. Lines live in the database and are reloaded
 * after every change, while batch stock changes are queued in static lists and written only when a
 * sale is completed. Each number-sequence increment made while building lines is recorded in
 * createdInventDimNums, so cancelling can undo it. Many fields are shared working state: one step
 * sets qty, saleP, onHand, the percents, salesLineGlobal or input, and the next step reads them,
 * so the call order in each flow matters. Sources are opened in onCreate and onResume and closed
 * in onPause, on back and on cancel.
 */
package com.galnera.sales;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnera.dbsources.CompanyTableDataSource;
import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.InventSumTableDataSource;
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.InventTransTableDataSource;
import com.galnera.dbsources.NumSeqTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PaymentTransTableDataSource;
import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbsources.PriceListDataSource;
import com.galnera.dbsources.PriceTableDataSource;
import com.galnera.dbsources.ReturnTableDataSource;
import com.galnera.dbsources.SalesDataTableDataSource;
import com.galnera.dbsources.SalesLineDataTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbsources.StoreTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.InventSumTable;
import com.galnera.dbtables.InventTable;
import com.galnera.dbtables.PaymentsTable;
import com.galnera.dbtables.PriceTable;
import com.galnera.dbtables.PrinterSettings;
import com.galnera.dbtables.SalesLineTable;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.items.ViewItemActivity;
import com.galnera.main.GPSSales;
import com.galnera.main.MainActivity;
import com.galnera.print.DatecsPrintActivity;
import com.galnera.print.FiscalPrintActivity;
import com.galnera.print.PrintActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.DateUT;
import com.galnera.utils.DialogUT;
import com.galnera.utils.NumberUT;
import com.galnera.utils.StringUT;
import com.galnera.utils.ThemeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Static fields below outlive any one instance of the screen. The queued stock lists are created
 * only when null and are emptied only by completion or cancel, or trimmed per item when a line is
 * deleted or its quantity re-spread, so their entries carry over when the activity is recreated.
 */
@SuppressLint("NewApi")
public class SummaryActivity extends ListActivity {

	/**
	 * Most log calls use TAG as the tag and start the message with TAG2; the EAN timing log and
	 * the payment-creation log differ.
	 */
	private final String TAG = "PFL:";
	private final String TAG2 = "Summ: ";

	/**
	 * Label views whose text colour follows the current theme; the two sum labels are hidden for
	 * internal orders of type "0".
	 */
	private TextView sumTax_lbl, sumNoTax_lbl, saleid_lbl, delivery_lbl,
			payment_lbl, due_lbl;
	/**
	 * Value views filled from salesGlobal by populateInfoViews and from line sums by
	 * populateSumViews.
	 */
	private TextView client, delivery, id, due, payment, sumNoTax, sumTax;

	/**
	 * Number-sequence type that each return line reads, increments and records in
	 * createdInventDimNums for the InventSum row it queues.
	 */
	private static final String TYPE_INVENT_DIM_ID = "3";

	private Context context;
	private AlertDialog alert;
	private AlertDialog.Builder builder;
	private SalesTableDataSource datasourceST;
	private SalesLineTableDataSource datasourceSLT;
	private NumSeqTableDataSource datasourceNUM;
	private PaymentsTableDataSource datasourcePAY;
	private InventTableDataSource datasourceIT;
	private InventTransTableDataSource datasourceINTRANS;
	private InventSumTableDataSource datasourceIN_SUM;
	private CompanyTableDataSource datasourceCOMP;
	private CustTableDataSource datasourceCT;
	private OptionTableDataSource datasourceOT;
	private PriceListDataSource datasourcePL;
	private PriceTableDataSource datasourcePT;
	private SalesLineAdapter adapter;
	private EditText input;
	private InventSumTableDataSource datasourceInSum;
	private SalesLineDataTableDataSource datasourceSLDT;
	private SalesDataTableDataSource datasourceSDT;
	private PaymentTransTableDataSource datasourcePAYTRANS;
	private StoreTableDataSource datasourceSTORE;

	/**
	 * Static, so the last value is shared by every instance; checkIsReturn sets it from
	 * docTypeCode "1" during onCreate, before any line is built.
	 */
	private static boolean ISRETURN;
	/**
	 * Copy of ISINTERNAL taken in onCreate; handleItemSelection and populateSalesLineTable test
	 * it.
	 */
	private static boolean IS_INTERNAL_ORDER;
	/**
	 * Progress dialog of the payment task, shown in onPreExecute and closed by
	 * dismisProgressDialog.
	 */
	private static ProgressDialog dialog;

	/**
	 * Latest instance created, set first in onCreate; getInstance returns it and the orientation
	 * lock calls receive it.
	 */
	private static SummaryActivity activity;
	private List<String> restricted;
	private static final boolean DEBUG = false;
	/**
	 * manualBatchChoice comes from MainActivity.manualBatch being "1" and adds the manual batch
	 * button to the quantity dialog; isPaid turns true once the payment task has written a
	 * payment.
	 */
	private boolean manualBatchChoice, isPaid;

	// Variables for data and Sum calculations.
	private String onHandStr, paymentAmount;
	/**
	 * Filled lazily with the next type "5" number by setGlobalInventTransId, and only while still
	 * null.
	 */
	private String inventTransId;
	/**
	 * Reset to an empty string at each completion and set to the type "4" number of a written
	 * payment transaction; sent as PAYID to the fiscal print.
	 */
	private String paymentId;

	private String itemIdSelected;

	/**
	 * Promotion names written into a new line; empty when no promotion applies.
	 */
	private String promo1, promo2;
	/**
	 * Sale header taken from the intent extra; completion fills its totals, times and GPS fields
	 * and writes it back through datasourceST.
	 */
	private SalesTable salesGlobal;
	/**
	 * Item being turned into a new line; the EAN search sets it before handleItemSelection and
	 * createLine read it.
	 */
	private InventTable inventGlobal;
	/**
	 * Line being created or edited; the context menu and list clicks load it from the adapter, and
	 * most line methods read and write it.
	 */
	private SalesLineTable salesLineGlobal;
	private String salesId;
	/**
	 * Payment row made by createFilledPaymentGlobalTable; the payment task lowers its owed amount
	 * and links the transaction to it.
	 */
	private PaymentsTable paymentGlobal;

	/**
	 * New InventSum rows queued by return lines and inserted by createNewInventSumTabsForReturn
	 * when the sale is completed.
	 */
	protected static List<InventSumTable> invSumsToCreate;
	/**
	 * Batch rows whose on-hand was lowered by a sale line, or raised by a return line;
	 * updateInventSumTable writes them when a van sale is completed.
	 */
	protected static List<InventSumTable> invSumsToUpdate;
	/**
	 * Lines of the sale, read fresh from the database when the completion dialog is confirmed.
	 */
	protected static List<SalesLineTable> salesLinesToPrint;
	/**
	 * One entry per number-sequence increment made while building lines, holding the type string;
	 * cancel decrements each, completion empties the list.
	 */
	protected static List<String> createdInventDimNums;

	/**
	 * Working values for the current line: saleP is the unit price, onHand the stock limit, lineAm
	 * and totalLineAm the amounts computed by NumberUT, percent the discount applied, and percent1
	 * and percent2 the first and second discounts.
	 */
	private double saleP, onHand, lineAm, totalLineAm, percent, percent1,
			percent2;
	private int cursorPosition = 0;
	/**
	 * qty is the quantity being set and goes back to 0 after a line is inserted; staticAmToPay and
	 * staticAmount keep the debt before, and the amount of, the last written payment.
	 */
	private double qty = 0, staticAmToPay = 0, staticAmount = 0;
	/**
	 * Whether any promotion exists, read once in onCreate; when false, new lines skip the
	 * promotion lookup.
	 */
	private boolean promoExists;

	/**
	 * Discount limits rebuilt on each context-menu choice: custMaxDisc from the customer's
	 * maximum, itemMaxDisc fixed at 10, and activeMaxDisc the text limit used by the percent
	 * check.
	 */
	private boolean hasMaxDiscount = false;
	protected static int custMaxDisc;
	protected static int itemMaxDisc;
	private String activeMaxDisc;
	// Stock is taken batch by batch within each batch's on-hand, as on the items screen.
	private static boolean QTY_RESTRICTED = true;

	private ListView list;
	/**
	 * Receives every touch event from dispatchTouchEvent; the end of a pinch opens the EAN entry
	 * dialog.
	 */
	private ScaleGestureDetector scaleGestureDetector;

	/**
	 * Copied from SalesStepTwoActivity in onCreate; together with docTypeCode "0" it marks an
	 * internal order, which hides the sums and prices new lines at 0.
	 */
	protected static boolean ISINTERNAL;
	/**
	 * Formatted amount paid, passed to the print screens; print turns null or empty into "0".
	 */
	private String paidSum;

	/**
	 * Pattern for best-before dates: day, month and four-digit year separated by dots. The same
	 * object parses the dates and formats them again when batches are ordered.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Last formatted sum of line amounts without tax, kept by populateSumNoTax.
	 */
	private String amNoTax;

	

	/**
	 * Sets up views and data for one sale, and the order matters. The theme is applied before
	 * setContentView, views are found before labels are set and coloured, and sources are opened
	 * before promoExists is read. The list itself is filled later, by updateScreen in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_summary);

		// initialize objects and other variables
		activity = this;
		context = this;

		// Set of every EAN entered on this screen; a repeated EAN is stored once.
		eANNames = new HashSet<String>();
		ISINTERNAL = SalesStepTwoActivity.ISINTERNAL;

		scaleGestureDetector = new ScaleGestureDetector(context,
				new myOnScaleGestureListener());

		restricted = new ArrayList<String>();

		IS_INTERNAL_ORDER = ISINTERNAL;

		// Each source is opened here and again in every onResume, and closed in onPause.
		initializeDBSources();
		openDBSources();

		// getDataFromIntent and extractDataFromIntent read the same SalesTable extra; the second
		// also sets salesId, which the views below need.
		getDataFromIntent();

		// initialize basic GUI elements
		extractDataFromIntent();
		catchViewElements();
		adjustSalesIdLabel();
		setLabelViewsThemeColors();
		promoExists = datasourcePT.checkPromosExist();

		// perform some initial work
		initializeClassLevelObjects();
		populateInfoViews();
	}

	/**
	 * Creates one source per table, all sharing this context. datasourceIT is left out of
	 * openDBSources; viewItem and the EAN task open it around each use.
	 */
	private void initializeDBSources() {
		datasourceST = new SalesTableDataSource(context);
		datasourceSLT = new SalesLineTableDataSource(context);
		datasourceNUM = new NumSeqTableDataSource(context);
		datasourcePAY = new PaymentsTableDataSource(context);
		datasourcePAYTRANS = new PaymentTransTableDataSource(context);
		datasourceIT = new InventTableDataSource(context);
		datasourceINTRANS = new InventTransTableDataSource(context);
		datasourceIN_SUM = new InventSumTableDataSource(context);
		datasourceCOMP = new CompanyTableDataSource(context);
		datasourceCT = new CustTableDataSource(context);
		datasourceOT = new OptionTableDataSource(context);
		datasourcePL = new PriceListDataSource(context);
		datasourceSTORE = new StoreTableDataSource(context);
		datasourcePT = new PriceTableDataSource(context);
	}

	/**
	 * Runs in onCreate and in each onResume; datasourceIT stays out of this set.
	 */
	private void openDBSources() {
		datasourcePAY.open();
		datasourcePAYTRANS.open();
		datasourceNUM.open();
		datasourceST.open();
		datasourceSLT.open();
		datasourceINTRANS.open();
		datasourceIN_SUM.open();
		datasourceCOMP.open();
		datasourceOT.open();
		datasourceCT.open();
		datasourceINTRANS.open();
		datasourcePL.open();
		datasourceSTORE.open();
		datasourcePT.open();
	}

	/**
	 * getExtras() returns null when the intent has no extras, which ends in a
	 * NullPointerException, so the caller must put the SalesTable under "SalesTable" as a
	 * Serializable.
	 */
	private void getDataFromIntent() {
		salesGlobal = (SalesTable) getIntent().getExtras().getSerializable(
				"SalesTable");
	}

	/**
	 * Runs after the header views are filled in onCreate: first the booleans from the earlier
	 * steps' settings, then the static queues, then salesId.
	 */
	private void initializeClassLevelObjects() {
		initializeClassLevelBooleans();
		initializeClassLevelLists();
		initializeClassLevelVariables();
	}

	private void initializeClassLevelBooleans() {
		checkIsReturn();
		checkManualBatch();
	}

	/**
	 * Document type "1" is a return and every other code is not; SalesStepTwoActivity.docTypeCode
	 * must be non-null here.
	 */
	private void checkIsReturn() {
		if (SalesStepTwoActivity.docTypeCode.equals("1")) {
			ISRETURN = true;
		} else {
			ISRETURN = false;
		}
	}

	/**
	 * A value of "1" in MainActivity.manualBatch turns manual batch choice on; any other value
	 * turns it off.
	 */
	private void checkManualBatch() {
		if (MainActivity.manualBatch.equals("1")) {
			manualBatchChoice = true;
		} else {
			manualBatchChoice = false;
		}
	}

	/**
	 * Lists are made only when null, so entries left by an earlier instance stay queued until a
	 * completion or cancel empties them.
	 */
	private void initializeClassLevelLists() {
		if (invSumsToUpdate == null) {
			invSumsToUpdate = new ArrayList<InventSumTable>();
		}
		if (invSumsToCreate == null) {
			invSumsToCreate = new ArrayList<InventSumTable>();
		}
		if (createdInventDimNums == null) {
			createdInventDimNums = new ArrayList<String>();
		}
	}

	private void initializeClassLevelVariables() {
		salesId = salesGlobal.getSalesId();
	}

	private void catchViewElements() {
		catchLabelViews();
		catchInfoViews();
	}

	private void catchLabelViews() {
		saleid_lbl = (TextView) findViewById(R.id.saleid_lbl);
		delivery_lbl = (TextView) findViewById(R.id.delivery_lbl);
		payment_lbl = (TextView) findViewById(R.id.payment_lbl);
		due_lbl = (TextView) findViewById(R.id.due_lbl);
		sumTax_lbl = (TextView) findViewById(R.id.sumTax_lbl);
		sumNoTax_lbl = (TextView) findViewById(R.id.sumNoTax_lbl);
	}

	private void catchInfoViews() {
		client = (TextView) findViewById(R.id.client);
		delivery = (TextView) findViewById(R.id.delivery);
		id = (TextView) findViewById(R.id.saleid);
		due = (TextView) findViewById(R.id.due);
		payment = (TextView) findViewById(R.id.payment);
		list = (ListView) findViewById(android.R.id.list);
		sumTax = (TextView) findViewById(R.id.sumTax);
		sumNoTax = (TextView) findViewById(R.id.sumNoTax);
	}

	/**
	 * Picks the id label from docTypeCode: "1" is a return, "2" and "3" have their own labels, and
	 * "0" gets the request label only when ISINTERNAL. Any other case, "0" for external documents
	 * included, falls to the order label.
	 */
	private void adjustSalesIdLabel() {
		if (SalesStepTwoActivity.docTypeCode.equals("1")) {
			saleid_lbl.setText("Връщане:");
		} else if (SalesStepTwoActivity.docTypeCode.equals("2")) {
			saleid_lbl.setText("Стоков Пр:");
		} else if (SalesStepTwoActivity.docTypeCode.equals("3")) {
			saleid_lbl.setText("Фактура:");
		} else if (SalesStepTwoActivity.docTypeCode.equals("0") && ISINTERNAL) {
			saleid_lbl.setText("Заявка:");
		} else {
			saleid_lbl.setText("Поръчка:");
		}
	}

	/**
	 * Colours the labels with the theme colour string. For an internal order of type "0" the two
	 * sum labels are hidden instead, matching the hidden values in populateSumViews.
	 */
	private void setLabelViewsThemeColors() {
		client.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		saleid_lbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		delivery_lbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		payment_lbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		due_lbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));

		if (SalesStepTwoActivity.docTypeCode.equals("0") && ISINTERNAL) {
			sumNoTax_lbl.setVisibility(View.GONE);
			sumTax_lbl.setVisibility(View.GONE);
		} else {
			sumNoTax_lbl.setVisibility(View.VISIBLE);
			sumTax_lbl.setVisibility(View.VISIBLE);
			sumTax_lbl.setTextColor(Color.parseColor(ThemeUtils
					.getColor(ThemeUtils.CURRENT_THEME)));
			sumNoTax_lbl.setTextColor(Color.parseColor(ThemeUtils
					.getColor(ThemeUtils.CURRENT_THEME)));
		}
	}

	/**
	 * Fills the header fields once, in onCreate; updateScreen does not refresh them.
	 */
	private void populateInfoViews() {
		populateClient();
		id.setText(salesId);
		populateDelivery();
		populatePayment();
		populateDueDate();
	}

	private void populateClient() {
		client.setText(salesGlobal.getCustName());
	}

	private void populateDelivery() {
		delivery.setText(salesGlobal.getDeliveryDate());
	}

	/**
	 * Maps the payment method code to its label: "3" is deferred, "2" is bank, and every other
	 * value shows cash.
	 */
	private void populatePayment() {
		String pm = salesGlobal.getPaymentMethod();
		if (pm.equals("3")) {
			payment.setText("Отложено");
		} else if (pm.equals("2")) {
			payment.setText("По Банка");
		} else {
			payment.setText("В Брой");
		}
	}

	private void populateDueDate() {
		due.setText(salesGlobal.getDueDate());
	}

	/**
	 * Reloads the line list and recomputes both sums from the database; runs on resume and after
	 * each line change, so the screen matches the stored lines.
	 */
	private void updateScreen() {
		updateList();
		populateSumViews();
	}

	/**
	 * Builds a new adapter from the lines stored for salesId on every call, so changes written to
	 * the database show up; the old adapter is cleared first. The cast needs
	 * getAllItemsWithSalesId to return an ArrayList.
	 */
	private void updateList() {
		if (adapter != null) {
			adapter.clear();
		}
		registerForContextMenu(list);

		List<SalesLineTable> values = datasourceSLT
				.getAllItemsWithSalesId(salesId);
		adapter = new SalesLineAdapter(this, android.R.id.list,
				(ArrayList<SalesLineTable>) values);
		setListAdapter(adapter);
		list.postInvalidate();
		list.setSelection(list.getBottom());
	}

	/**
	 * Internal orders of type "0" show no sums; other documents get both totals recomputed from
	 * the stored lines.
	 */
	private void populateSumViews() {
		if (SalesStepTwoActivity.docTypeCode.equals("0") && ISINTERNAL) {
			sumNoTax.setVisibility(View.GONE);
			sumTax.setVisibility(View.GONE);
		} else {
			sumNoTax.setVisibility(View.VISIBLE);
			sumTax.setVisibility(View.VISIBLE);
			populateSumNoTax();
			populateSumTax();
		}
	}

	/**
	 * Sum of line amounts for this sale and document type, formatted and followed by the currency
	 * text.
	 */
	private void populateSumNoTax() {
		amNoTax = NumberUT.formatPrice(
				datasourceSLT.getLineAmountSum(salesGlobal.getSalesId(),
						SalesStepTwoActivity.docTypeCode), true);
		sumNoTax.setText(amNoTax + " лв.");
		sumNoTax.invalidate();
	}

	/**
	 * Works like populateSumNoTax but sums the total line amounts, the values with tax.
	 */
	private void populateSumTax() {
		String sumValue = NumberUT.formatPrice(datasourceSLT
				.getTotalLineAmountSum(salesGlobal.getSalesId(),
						SalesStepTwoActivity.docTypeCode), true);
		sumTax.setText(sumValue + " лв.");
		sumTax.invalidate();
	}

	/**
	 * Opens SalesStepThreeActivity with the same SalesTable extra; lines added there appear when
	 * onResume reloads the list.
	 */
	public void onAddNewItem(View v) {
		Animations.clickAnimation(v);
		goToSalesStepThreeActivity();
	}

	private void goToSalesStepThreeActivity() {
		Log.w(TAG, TAG2 + "Opening list of items...");
		Intent intent = new Intent(this, SalesStepThreeActivity.class);
		intent.putExtra("SalesTable", salesGlobal);
		startActivity(intent);
	}

	/**
	 * Completion needs at least one stored line. A fiscal document that must be paid, with fiscal
	 * printing on, goes through the warning dialog that leads to automatic payment; every other
	 * document gets the plain confirmation.
	 */
	public void onUpdate(View v) {
		Animations.clickAnimation(v);
		if (datasourceSLT.linesWithSalesIdExist(salesId)) {
			if (SalesStepTwoActivity.isFiscal
					&& SalesStepTwoActivity.mustPay
					&& MainActivity.FISCAL_PRINT) {
				showFiscalSaleCompletionDialog();
			} else {
				showSaleCompletionDialog();
			}
		} else {
			DialogUT
					.noActionDialog(
							context,
							"Внимание!",
							"Продажбата не може да бъде завършена без добавени артикули.",
							true);
		}
	}

	/**
	 * Creates the alert from the shared builder and keeps it in alert, so the payment dialog
	 * buttons can dismiss it.
	 */
	private void showAlertFromBuilder() {
		alert = builder.create();
		alert.show();
	}

	/**
	 * On OK the lines are read again for printing and checked once more before finalizeSale runs;
	 * the cancel button only closes the dialog.
	 */
	private void showSaleCompletionDialog() {
		builder = new AlertDialog.Builder(context);
		builder.setMessage("Завърши Продажбата?");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				salesLinesToPrint = datasourceSLT
						.getAllItemsWithSalesId(salesId);
				if (checkDataValidity()) {
					finalizeSale();
				}
			}
		});

		builder.setNegativeButton("Отмени",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		showAlertFromBuilder();
	}

	/**
	 * Asks saleLinesExist whether the sale still has lines; without lines it shows a toast and
	 * returns false.
	 */
	private boolean checkDataValidity() {
		boolean result;
		if (datasourceSLT.saleLinesExist(salesId)) {
			result = true;

		} else {
			showShortToast("Заявката не може да бъде записана! Няма избрани артикули!");
			result = false;
		}
		return result;
	}

	/**
	 * The warning says the whole debt is paid automatically and a fiscal receipt is printed.
	 * Continuing calls finalizeSale, which in this case starts the payment task with auto set and
	 * no second line check.
	 */
	private void showFiscalSaleCompletionDialog() {
		builder = new AlertDialog.Builder(context);
		builder.setTitle("Внимание!");
		builder.setIcon(R.drawable.alert_warning);
		builder.setMessage("Фактура - при завършване на продажба с този документ, цялата сума по ЗАДЪЛЖЕНИЕТО СЕ ПЛАЩА АВТОМАТИЧНО и СЕ ПРИНТИРА ФИСКАЛЕН БОН!");
		builder.setPositiveButton("Продължи",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finalizeSale();
					}
				});
		builder.setNegativeButton("Назад",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		showAlertFromBuilder();
	}

	/**
	 * Each event goes through normal dispatch first and then to the scale detector, so a pinch
	 * anywhere on the screen is seen; returning true reports every event as handled.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		super.dispatchTouchEvent(event);
		scaleGestureDetector.onTouchEvent(event);
		return true;
	}

	// This method decides whether customer has to pay or not and calls the
	// appropriate method
	private void finalizeSale() {
		// Orientation is locked while the sale is written. The unlock at the end runs as soon as
		// any follow-up dialog is shown, since showing a dialog does not wait for an answer.
		MainActivity.lockOrientation(activity);
		Log.i(TAG, TAG2 + "finalizeSale()");
		// Cleared so a print started without a payment sends an empty PAYID.
		paymentId = "";

		// GPS must be set on salesGlobal before the header is written, and
		// completeAndUpdateSalesTable must run before the payment row is made because it sets
		// paymentAmount.
		setGPSCoordinates();
		completeAndUpdateSalesTable();

		// Van sales of types other than "0" write the queued batch changes and create the payment;
		// returns, van or not, insert the queued return rows instead. Other sales write no stock
		// or payment rows.
		if (MainActivity.ISEXVAN && !ISRETURN
				&& !SalesStepTwoActivity.docTypeCode.equals("0")) {
			updateInventSumTable();
			createFilledPaymentGlobalTable();
			setGlobalInventTransId();
		} else if (ISRETURN) {
			createNewInventSumTabsForReturn();
			createFilledPaymentGlobalTable();
			setGlobalInventTransId();
		}

		// Runs for every document, after the stock and payment writes.
		incrementAllNextNumbers();

		resetLoadOfStepTwo();
		logSalesTableData();

		// Follow-up for van documents not of type "0": automatic fiscal payment, a payment prompt
		// for non-return documents that must be paid, or straight to the print question. A van
		// return, for example, goes to the print question, and every type "0" document returns to
		// the main screen.
		if (MainActivity.ISEXVAN && !SalesStepTwoActivity.docTypeCode.equals("0")) {
			if (SalesStepTwoActivity.isFiscal
					&& SalesStepTwoActivity.mustPay
					&& MainActivity.FISCAL_PRINT) {
				executePaymentInAsynctask(true);
			} else if (SalesStepTwoActivity.mustPay && !ISRETURN) {
				showPaymentInputDialog();
			} else {
				showPrintDialog();
			}
		} else {
			closeActivityToMain();
		}

		MainActivity.unlockOrientation(activity);

	}

	/**
	 * With GPS tracking off the coordinates are stored as empty strings; with it on, trackGPS has
	 * already filled them.
	 */
	private void setGPSCoordinates() {
		if (!trackGPS()) {
			salesGlobal.setGps_lat("");
			salesGlobal.setGps_lon("");
		}
	}

	/**
	 * Fills the header with end time, duration, type, total and line count, clears the packing
	 * slip fields and marks the header not exported, then writes it in one update.
	 */
	private void completeAndUpdateSalesTable() {

		setSalesTimeEndAndTimeSpawn();

		// set-up values for salesTable
		paymentAmount = NumberUT
				.formatPrice(NumberUT.round(datasourceSLT
						.getTotalLineAmountSum(salesId,
								SalesStepTwoActivity.docTypeCode), 2), false);
		// paymentAmount is the total with tax, rounded to two decimals and formatted; later code
		// parses it after turning a comma into a dot.
		salesGlobal.setIsExported("0");
		salesGlobal.setSalesType(SalesStepTwoActivity.docTypeCode);
		salesGlobal.setPackingSlipDate("");
		salesGlobal.setPackingSlipId("");
		salesGlobal.setTotalAmount(paymentAmount);
		salesGlobal.setNumberSalesLines(datasourceSLT
				.getNumberOfLinesForSale(salesId));

		// Update the corresponding record in SalesTable
		datasourceST.update(salesGlobal);
		Log.i(TAG, TAG2 + "completeAndUpdateSalesTable()");
	}

	/**
	 * Builds the end time as HH:mm:ss, padding each part below 10 with a zero, so 9:05:07 becomes
	 * "09:05:07"; DateUT then derives the duration from the start time already on salesGlobal.
	 */
	protected void setSalesTimeEndAndTimeSpawn() {
		Calendar c = Calendar.getInstance();
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		int seconds = c.get(Calendar.SECOND);
		salesGlobal.setSalesTimeEnd(""
				+ (hours < 10 ? "0" + hours : hours) + ":"
				+ (minutes < 10 ? "0" + minutes : minutes) + ":"
				+ (seconds < 10 ? "0" + seconds : seconds));

		salesGlobal.setTimespawn(DateUT.calculateTimespawn(
				salesGlobal.getSalesTimeStart(), salesGlobal.getSalesTimeEnd()));
		Log.i(TAG, TAG2 + "Sale end time is: " + salesGlobal.getSalesTimeEnd()
				+ ", timespawn: " + salesGlobal.getTimespawn());
	}

	/**
	 * Writes each queued batch row, with its own open and close of the batch source, then empties
	 * the queue so a later sale starts without them.
	 */
	private void updateInventSumTable() {
		datasourceIN_SUM.open();
		if (invSumsToUpdate != null) {
			for (InventSumTable ist : invSumsToUpdate) {
				datasourceIN_SUM.update(ist);
			}
			invSumsToUpdate.clear();
		}
		datasourceIN_SUM.close();
	}

	/**
	 * Only reads the next type "5" number, without incrementing it; once set, the value stays for
	 * the life of the instance.
	 */
	private void setGlobalInventTransId() {
		if (inventTransId == null) {
			inventTransId = datasourceNUM.getNextNumFromType("5");
		}
	}

	/**
	 * Inserts each queued return row with its dim id, batch, best-before, item, quantity and empty
	 * flag, then empties the queue.
	 */
	private void createNewInventSumTabsForReturn() {
		datasourceIN_SUM.open();
		for (InventSumTable ist : invSumsToCreate) {
			datasourceIN_SUM.createInventSum(ist.getInventDimId(),
					ist.getBatchId(), ist.getBestBefore(), ist.getItemId(),
					ist.getInventOnHand(), ist.getIsEmpty());
		}
		invSumsToCreate.clear();
		datasourceIN_SUM.close();
	}

	/**
	 * releaseInstance gets true here and false on cancel. The type "5" increment below happens
	 * once per completed van sale of a type other than "0" that tracks stock or is a return.
	 */
	private void incrementAllNextNumbers() {
		SalesIdSelector.getSingletonInstatnce(context).releaseInstance(true);
		// The numbers the lines took are kept, so a later cancel does not give them back.
		createdInventDimNums.clear();
		if (MainActivity.ISEXVAN
				&& !SalesStepTwoActivity.docTypeCode.equals("0")
				&& (SalesStepTwoActivity.usesInventory || SalesStepTwoActivity.docTypeCode
						.equals("1"))) {
			datasourceNUM.incrementNumberForType("5");
		}
	}

	/**
	 * Returns whether MainActivity.trackGPS is "1"; only then does GPSSales write coordinates into
	 * salesGlobal.
	 */
	private boolean trackGPS() {
		boolean result;
		if (MainActivity.trackGPS.equals("1")) {
			getGPS();
			Log.w(TAG, TAG2 + "GPS Coordinates aquired: lat-"
					+ salesGlobal.getGps_lat() + "; lon-"
					+ salesGlobal.getGps_lon());
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private void logSalesTableData() {
		Log.w(TAG, TAG2 + "Sale completed!");
		Log.w(TAG, TAG2 + "Data: sales_id=" + salesGlobal.getSalesId()
				+ "; invoice_id=" + salesGlobal.getInvoiceId()
				+ "; number_sales_lines="
				+ salesGlobal.getNumberSalesLines() + "; total_amount="
				+ salesGlobal.getTotalAmount() + "; delivery_date="
				+ salesGlobal.getDeliveryDate() + "; due_date="
				+ salesGlobal.getDueDate() + "; sales_time_end="
				+ salesGlobal.getSalesTimeEnd() + "; timespawn="
				+ salesGlobal.getTimespawn());
	}

	/**
	 * The invoice amount and the amount still owed both start at the whole paymentAmount; the
	 * payment task later lowers the owed part.
	 */
	private void createFilledPaymentGlobalTable() {
		paymentGlobal = datasourcePAY.createPayment(
				salesGlobal.getInvoiceId(), salesGlobal.getCustNum(),
				salesGlobal.getCustName(), salesGlobal.getInvoiceDate(),
				salesGlobal.getDueDate(), salesGlobal.getInvoiceAccount(),
				paymentAmount, paymentAmount);

		logPaymentTableCreationData(paymentGlobal);
	}

	private void logPaymentTableCreationData(PaymentsTable payment) {
		Log.w(TAG,
				"Payment created: invoice_id=" + payment.getInvoiceId()
						+ "; cust_name=" + payment.getCustName()
						+ "; cust_num=" + payment.getCustNum()
						+ "; invoice_account=" + payment.getInvoiceAccount()
						+ "; invoice_date=" + payment.getInvoiceDate()
						+ "; due_date=" + payment.getDueDate()
						+ "; invoice_amount=" + payment.getInvoiceAmount()
						+ "; payment_amount=" + payment.getPaymentAmount());
	}

	/**
	 * Shows the debt and an amount field prefilled with it. OK dismisses and asks for
	 * confirmation; cancel records a zero payment and goes to the print question, or to the main
	 * screen for type "0".
	 */
	private void showPaymentInputDialog() {
		Log.d(TAG, TAG2 + "Prompting for payment!");
		builder = new AlertDialog.Builder(context);
		builder.setTitle("Задължение: "
				+ NumberUT.formatPrice(
						Double.parseDouble(paymentAmount.replaceAll("\\,", ".")),
						false)
				+ " лв." + "\n" + "Колко бихте искали да платите?");
		setNumberEditTextWithInitialValue(builder);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				DialogUT.hideKeyboard(context, input);
				alert.dismiss();
				showPaymentConfirmationDialog();
			}
		});

		builder.setNegativeButton("Отмени",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						DialogUT.hideKeyboard(context, input);
						alert.dismiss();
						paidSum = NumberUT.formatPrice(0, false);
						if (!SalesStepTwoActivity.docTypeCode.equals("0")) {
							showPrintDialog();
						} else {
							closeActivityToMain();
						}
					}
				});
		showAlertFromBuilder();
	}

	/**
	 * An empty amount reopens the input dialog. The entry is parsed with commas turned into dots,
	 * so "12,50" becomes 12.5. The dialog cannot be cancelled: confirm starts the payment task,
	 * and back reopens the input.
	 */
	private void showPaymentConfirmationDialog() {
		if (input.getText().toString().trim().equals("")) {
			showPaymentInputDialog();
			return;
		}
		double amount = Double.parseDouble(input.getText().toString()
				.replaceAll("\\,", "."));
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle("Плащане: " + NumberUT.formatPrice(amount, false)
				+ " лв.");
		builder.setMessage("Моля, потвърдете плащането!");
		builder.setPositiveButton("Потвърди",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						executePaymentInAsynctask(false);
					}
				});

		builder.setNegativeButton("Назад",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showPaymentInputDialog();
					}
				});
		showAlertFromBuilder();
	}

	/**
	 * Yes prints, and print also returns to the main screen; no returns there directly.
	 */
	private void showPrintDialog() {
		builder = new AlertDialog.Builder(context);
		builder.setTitle("Искате ли да принтирате?");
		builder.setIcon(R.drawable.alert_warning);
		builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				print();
			}
		});
		builder.setNegativeButton("Не", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				closeActivityToMain();
			}
		});
		showAlertFromBuilder();
	}

	private void setNumberEditTextWithInitialValue(AlertDialog.Builder builder) {
		initializeEditTextForDialog();
		builder.setView(input);
	}

	/**
	 * The field starts with the whole debt and selects it all on focus, so typing replaces it
	 * rather than adding to it.
	 */
	private void initializeEditTextForDialog() {
		input = new EditText(context);
		// Set the initial value for amount owed
		input.setText(NumberUT.formatPrice(
				Double.parseDouble(paymentAmount.replaceAll("\\,", ".")), true));
		input.setSelectAllOnFocus(true);
		DialogUT.showSoftKeyboard(context, input);
		DialogUT.setNumberEditTextInputType(false, input);
		input.requestFocus();
	}

	/*
	 * This method executes payment in AsynkTask. There it generates new payment
	 * id, retrieves the amount the customer pays and updates the payment global
	 * table and creates a record in PaymentTransactionTable.
	 */
	private void executePaymentInAsynctask(final boolean auto) {

		// The progress dialog and orientation lock come before the work, the database writes run
		// in doInBackground, and the result dialogs follow on the UI thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(
						context,
						"",
						"Изготвяне на транзакцията. Моля, изчакайте...",
						true);
				MainActivity.lockOrientation(activity);

			}

			@Override
			protected Void doInBackground(Void... params) {
				Log.i(TAG, TAG2 + "executePaymentInAsynctask()");

				double amToPay = Double.parseDouble(paymentAmount.replaceAll(
						"\\,", "."));
				double amount = 0;

				// If Auto parameter is true, this is an automatic fiscal
				// payment and the amount paid must be
				// set to be equal to Invoice Amount. Otherwise it is the amount
				// typed in the payment dialog.
				if (auto) {
					// With auto the whole debt is paid; otherwise the typed amount is read from
					// the dialog field, and with no field the amount stays 0.
					amount = amToPay;
				} else if (input != null) {
					amount = Double.parseDouble(input.getText().toString()
							.replaceAll("\\,", "."));
				}

				// Check if the input by the user is OK
				if (amount <= amToPay) {
					// An amount above the debt writes nothing and leaves isPaid and the kept
					// amounts as they were.
					Log.i(TAG, TAG2
							+ "Entered amount is valid. Proceeding with payment...");

					// Calculate the amount still owed, rounded
					// to two digits after the comma:
					amToPay -= amount;
					// For a debt of 50.00 and an entry of 20, the remainder is 30.0, stored on the
					// payment as "30,0", while setStaticAmToPayAndAmountForPrint keeps 50 and 20
					// for the result message.
					amToPay = NumberUT.round(amToPay, 2);
					setStaticAmToPayAndAmountForPrint(amToPay, amount);

					// Update the corresponding paymentTable
					datasourcePAY.updatePayment(paymentGlobal,
							String.valueOf(amToPay).replaceAll("\\.", ","));

					// The transaction takes the current type "4" number as its payment id, and the
					// sequence moves on only after the row is written.
					createPaymentTransactionForAmountAndPaymentId(amount,
							datasourceNUM.getNextNumFromType("4"));

					datasourceNUM.incrementNumberForType("4");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dismisProgressDialog();

				// The payment was made
				if (isPaid) {
					// After a written payment the toast shows the amount paid, and documents of
					// types other than "0" get the print question.
					paidSum = NumberUT.formatPrice(staticAmount, false);
					showShortToast(paidSum
							+ "лв. бяха платени.");

					if (!SalesStepTwoActivity.docTypeCode.equals("0")) {
						showPrintDialog();
					}

					// No payment was made, the user entered more than the
					// actual amount owed
				} else if (staticAmount <= staticAmToPay) {
					// Reopens the amount dialog with a toast when isPaid is false and the kept
					// amounts pass this comparison; before any payment both are 0, so a first
					// rejected amount takes this branch.
					Log.i(TAG, TAG2 + "Input amount > amountOwed");
					showShortToast("Сумата надвишава задължението! Не бе направено плащане!");
					showPaymentInputDialog();
				}
				MainActivity.unlockOrientation(activity);
			}
		}.execute();
	}

	/**
	 * staticAmToPay rebuilds the debt before payment from remainder plus amount, for example 30 +
	 * 20 = 50, and isPaid tells onPostExecute that a payment was written.
	 */
	private void setStaticAmToPayAndAmountForPrint(double amToPay, double amount) {
		staticAmToPay = NumberUT.round(amToPay + amount, 2);
		staticAmount = amount;
		isPaid = true;
	}

	/**
	 * Stores the id in paymentId for the fiscal print, then writes one transaction with today's
	 * date and time, the formatted amount, and the payment's customer and invoice.
	 */
	private void createPaymentTransactionForAmountAndPaymentId(double amount,
			String paymentId) {
		Log.i(TAG, TAG2 + "createPaymentTransactionForAmountAndPaymentId()");

		String paymentTime = DateUT.getTimeNow();
		String paymentDate = DateUT.getToday();
		this.paymentId = paymentId;

		datasourcePAYTRANS.createPaymentTrans(paymentId,
				paymentGlobal.getCustNum(), paymentGlobal.getCustName(),
				paymentDate, NumberUT.formatPrice(amount, false), paymentTime,
				paymentGlobal.getInvoiceId(), "0");

		Log.w(TAG, TAG2 + "Payment Transaction created!");
		Log.w(TAG, TAG2 + "Data: payment_id=" + paymentId + "; cust_name="
				+ paymentGlobal.getCustName() + "; cust_num="
				+ paymentGlobal.getCustNum() + "; payment_date="
				+ paymentDate + "; payment_amount="
				+ NumberUT.formatPrice(amount, false) + "; invoice_id="
				+ paymentGlobal.getInvoiceId() + "; payment_time="
				+ paymentTime);
	}

	/**
	 * Closes the payment progress dialog only if it is still showing.
	 */
	private void dismisProgressDialog() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * With stock tracking, onHand is the item's total stock from the batch table; without it the
	 * quantity itself is the limit, and a quantity of 0 becomes 1.
	 */
	private void setOnHand() {
		if (SalesStepTwoActivity.usesInventory) {
			onHand = datasourceIN_SUM.getOnHandForItem(inventGlobal.getItemId());
			setOnHandStringEAN();
		} else {
			onHand = qty;
			if (onHand == 0) {
				onHand = 1;
			}
		}
	}

	private void setSalesPrice() {
		// A loaded price list overrides the item's base price for the items it holds.
		if (priceListLoaded() && SalesStepTwoActivity.priceListItems.get(inventGlobal.getItemId()) != null) {
			// Price list and base prices are stored as text with a comma decimal, so the comma is
			// turned into a dot before parsing.
			saleP = Double.parseDouble(SalesStepTwoActivity.priceListItems
					.get(inventGlobal.getItemId()).replaceAll("\\,", "."));
		} else {
			saleP = Double.parseDouble(inventGlobal.getBasePrice().replaceAll(
					"\\,", "."));
		}
	}

	/**
	 * A null or empty price list counts as not loaded.
	 */
	private boolean priceListLoaded() {
		return SalesStepTwoActivity.priceListItems != null
				&& SalesStepTwoActivity.priceListItems.size() > 0;
	}

	/**
	 * paidSum is never sent empty: null or empty becomes "0". Fiscal printing takes priority over
	 * the other two targets; otherwise the Datecs setting picks between the two print screens.
	 */
	private void print() {
		Log.i(TAG, TAG2 + "Preparing data for DatecsPrintActivity");

		if (paidSum == null || paidSum.isEmpty()) {
			paidSum = "0";
		}
		
		if (MainActivity.FISCAL_PRINT) {
			Intent intent = new Intent(context, FiscalPrintActivity.class);
			intent.putExtra("SUM",paidSum);
			intent.putExtra("ID", salesId);
			intent.putExtra("PAYID", paymentId);
			intent.putExtra("DOC",SalesStepTwoActivity.docTypeName);
			intent.putExtra("NOTSALE", false);
			intent.putExtra("TYPE", getDocTypeCode());
			intent.putExtra("PAYMENTONLY", false);
			
			// The print screen starts one second later, while closeActivityToMain below runs at
			// once, so the main screen opens first and the print screen lands above it.
			new Handler().postDelayed(new Runnable() {
				Intent intent1 = intent;
				public void run() {
					startActivity(intent1);

				}
			}, 1000);
		} else {
			if (!MainActivity.PRINT_DATECS) {
				Intent intent = new Intent(context, PrintActivity.class);
				intent.putExtra("ID", salesId);
				intent.putExtra("PAID", paidSum);
				intent.putExtra("TYPE", PrinterSettings.PRINT_SALE);
				intent.putExtra("DOC", SalesStepTwoActivity.docTypeName);

				new Handler().postDelayed(new Runnable() {
					Intent intent1 = intent;
					public void run() {
						startActivity(intent1);

					}
				}, 1000);
			} else {
				Intent intent = new Intent(context, DatecsPrintActivity.class);
				intent.putExtra("ID", salesId);
				intent.putExtra("PAID", paidSum);
				intent.putExtra("TYPE", PrinterSettings.PRINT_SALE);
				intent.putExtra("DOC", SalesStepTwoActivity.docTypeName);
				// PPP is the inverse of isFiscal.
				intent.putExtra("PPP", SalesStepTwoActivity.isFiscal ? false
						: true);
				intent.putExtra("OTHER_ID", "");
				new Handler().postDelayed(new Runnable() {
					Intent intent1 = intent;
					public void run() {
						startActivity(intent1);

					}
				}, 1000);
			}
		}
		
		closeActivityToMain();
	}

	/**
	 * Print type for the fiscal screen: the fiscal sale constant for fiscal documents and the
	 * non-fiscal one otherwise.
	 */
	private int getDocTypeCode() {
		
		return SalesStepTwoActivity.isFiscal ? PrinterSettings.FISC_PRINT_FISCAL_SALE : PrinterSettings.FISC_PRINT_NON_FISCAL_SALE;
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity in the task,
	 * this one included; this method itself does not call finish.
	 */
	private void closeActivityToMain() {
		Log.i(TAG, TAG2 + "Closing activity to main");
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void showShortToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Goes back through onBackPressed, which closes the sources and finishes without cancelling,
	 * so the sale and its lines stay stored.
	 */
	public void onReturn(View v) {
		Animations.clickAnimation(v);
		Log.d(TAG, TAG2 + "Returning to previous window (Step Two)...");
		onBackPressed();
	}

	/**
	 * Keeps the long-pressed line in salesLineGlobal for the chosen action. The three items share
	 * group, id and order, so onContextItemSelected tells them apart only by title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		cursorPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

		salesLineGlobal = adapter.getItem(cursorPosition);

		Log.d(TAG, TAG2 + "Generating context menu...");
		menu.setHeaderTitle(salesLineGlobal.getItemName());
		menu.add(0, v.getId(), 0, "Изтрий запис");
		menu.add(0, v.getId(), 0, "Детайлно");
		menu.add(0, v.getId(), 0, "Промени % на отстъпка");

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * custMaxDisc comes from the customer's maximum with "%" removed, where an empty value means
	 * 10; the rest must be a whole number for parseInt, so "5%" gives 5.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		custMaxDisc = Integer.parseInt(getMaxDiscount(SalesStepTwoActivity.maxDiscount
				.replaceAll("%", "")));
		// itemMaxDisc is fixed at 10 here and again in checkForPriceListMaxDiscount.
		itemMaxDisc = 10;

		Log.w(TAG, TAG2 + "Items selected: " + salesLineGlobal.getItemName()
				+ "; " + salesLineGlobal.getItemId());
		Log.w(TAG, TAG2 + "Context menu selection: " + item.getTitle());

		// The limits are settled before the action runs, so the percent dialog sees the current
		// ones.
		setActiveMaxDiscount();

		if (item.getTitle() == "Изтрий запис") {

			deleteRow(salesLineGlobal);

		} else if (item.getTitle() == "Детайлно") {

			viewItem();

		} else if (item.getTitle() == "Промени % на отстъпка") {

			changeDiscountForLine();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Empty text means a maximum of 10.
	 */
	private String getMaxDiscount(String maxDiscnt) {
		return maxDiscnt.equals("") ? "10" : maxDiscnt;
	}

	/**
	 * Chooses the limit source. A customer price list leaves hasMaxDiscount as it was, no customer
	 * maximum clears it, and otherwise the customer maximum is taken. setRelevantMaxDiscount then
	 * narrows it: with maxDiscount "5%" and no price list, activeMaxDisc becomes "5%", and min(10,
	 * 5) then gives "5".
	 */
	private void setActiveMaxDiscount() {

		if (SalesStepTwoActivity.custPriceListId != null
				&& !SalesStepTwoActivity.custPriceListId.equals("")) {

			checkForPriceListMaxDiscount();

		} else if (SalesStepTwoActivity.maxDiscount == null
				|| SalesStepTwoActivity.maxDiscount.equals("")) {

			hasMaxDiscount = false;

		} else {

			activeMaxDisc = SalesStepTwoActivity.maxDiscount;
			hasMaxDiscount = true;
		}

		setRelevantMaxDiscount();
	}

	/**
	 * Only resets itemMaxDisc to 10; hasMaxDiscount and activeMaxDisc keep their values.
	 */
	private void checkForPriceListMaxDiscount() {
		itemMaxDisc = 10;
	}

	/**
	 * With a maximum in force the limit is the smaller of the item and customer values, for
	 * example min(10, 15) = 10; without one, a non-empty customer maximum is taken as it stands
	 * and switches the limit on.
	 */
	private void setRelevantMaxDiscount() {
		if (hasMaxDiscount) {
			activeMaxDisc = String.valueOf(Math.min(itemMaxDisc, custMaxDisc));
		} else if (SalesStepTwoActivity.maxDiscount != null
				&& !SalesStepTwoActivity.maxDiscount.equals("")) {
			activeMaxDisc = SalesStepTwoActivity.maxDiscount;
			hasMaxDiscount = true;
		}
	}

	/**
	 * Deletes the line first, then, with stock tracking, its stock-move rows and the queued batch
	 * changes; queued return rows are dropped in every case. Dropping works per item, so queued
	 * entries of other lines with the same item go too.
	 */
	private void deleteRow(SalesLineTable slt) {
		Log.i(TAG, TAG2 + "deleteRow() for SalesLine with id=" + slt.getId());
		datasourceSLT.deleteLineWithId(slt.getId());

		if (SalesStepTwoActivity.usesInventory) {
			deleteInventTransRowsForId(slt.getInventTransId());
			dropQueuedInventSumsForItem(slt.getItemId());
		}
		dropQueuedReturnRowsForItem(slt.getItemId());
		updateScreen();
	}

	// the stock changes queued for a deleted line's item are not written at completion
	protected static void dropQueuedInventSumsForItem(String itemId) {
		// Walking from the end keeps the indexes still to visit valid after each removal.
		for (int i = invSumsToUpdate.size() - 1; i >= 0; i--) {
			if (invSumsToUpdate.get(i).getItemId().equals(itemId)) {
				invSumsToUpdate.remove(i);
			}
		}
	}

	// A return line's queued stock row goes with the line. Its number stays taken, as a later
	// row may already hold the next one; a cancel still gives every taken number back.
	protected static void dropQueuedReturnRowsForItem(String itemId) {
		// Same backward walk as dropQueuedInventSumsForItem, over the queued return rows.
		for (int i = invSumsToCreate.size() - 1; i >= 0; i--) {
			if (invSumsToCreate.get(i).getItemId().equals(itemId)) {
				invSumsToCreate.remove(i);
			}
		}
	}

	// the stock-move source stays open, as onResume opened it, for later changes on this screen
	private void deleteInventTransRowsForId(String inventTransId) {
		datasourceINTRANS.deleteWithId(inventTransId);
	}

	/**
	 * The item source is opened for this lookup only and closed before the detail screen starts;
	 * the item travels in the "item" extra.
	 */
	private void viewItem() {
		datasourceIT.open();
		InventTable item = datasourceIT.getItemWithId(salesLineGlobal
				.getItemId());
		Intent intent = new Intent(context, ViewItemActivity.class);
		intent.putExtra("item", item);
		datasourceIT.close();
		startActivity(intent);
	}

	/**
	 * A customer maximum of exactly "0" forbids any change; any other value, null included, opens
	 * the percent dialog.
	 */
	private void changeDiscountForLine() {

		if (SalesStepTwoActivity.maxDiscount != null
				&& SalesStepTwoActivity.maxDiscount.equals("0")) {
			Log.w(TAG, TAG2
					+ "Change of discount not allowed for selected item...");

			DialogUT
					.noActionDialog(
							context,
							null,
							"Не е разрешено да се дава отстъпка за този артикул!",
							false);
		} else {
			showChangePercentDialog();
		}
	}

	/**
	 * The field takes whole numbers only. OK passes its text to changePercentForLineWith, and
	 * cancel just hides the keyboard.
	 */
	private void showChangePercentDialog() {
		builder = new AlertDialog.Builder(context);
		builder.setTitle("Промени %:");
		setUpNumberEditTextForDialog(true, builder);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				DialogUT.hideKeyboard(context, input);
				changePercentForLineWith(input.getText().toString());
			}
		});

		builder.setNegativeButton("Отмени",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						DialogUT.hideKeyboard(context, input);
					}
				});

		showAlertFromBuilder();
	}

	/**
	 * Each call replaces input with a new field; every dialog listener reads input, so it reads
	 * the field of the latest dialog.
	 */
	private void setUpNumberEditTextForDialog(boolean wholeNums,
			AlertDialog.Builder builder) {
		input = new EditText(context);
		DialogUT.showSoftKeyboard(context, input);
		DialogUT.setNumberEditTextInputType(wholeNums, input);
		input.requestFocus();
		builder.setView(input);
	}

	/**
	 * The percent must lie between 0 and the allowed maximum, both included: for a maximum of 5,
	 * an entry of 5 is accepted and 6 shows the message. An empty entry makes parseDouble throw. A
	 * valid value recomputes the line from its stored quantity, saves it and refreshes the list.
	 */
	private void changePercentForLineWith(String newPerc) {
		Log.w(TAG, TAG2 + "changePercentForLineWith()");
		percent = Double.parseDouble(newPerc);

		Log.w(TAG, TAG2 + "Max discount is: " + activeMaxDisc);

		if (!(percent >= 0 && percent <= getMaxPercentAllowed())) {

			if (hasMaxDiscount) {
				Log.w(TAG, TAG2 + "Entered percent was invalid. Max percent="
						+ activeMaxDisc + ". hasMaxDiscount="
						+ hasMaxDiscount);
				DialogUT
						.noActionDialog(
								context,
								null,
								"Моля въведете валиден процент!\n"
										+ "Разрешените стойности са от \"0%\" до \""
										+ activeMaxDisc + "%\" включително!",
								false);

			} else {
				// Without a maximum the message states the default of 10, the value
				// getMaxPercentAllowed used.
				Log.w(TAG, TAG2 + "Entered percent was invalid. Max percent="
						+ 10 + ". hasMaxDiscount=" + hasMaxDiscount);
				DialogUT
						.noActionDialog(
								context,
								null,
								"Моля въведете валиден процент!\n"
										+ "Разрешените стойности са от \"0%\" до \""
										+ 10 + "%\" включително!", false);
			}

		} else {

			calculateAmountsForSalesLine(Double
					.parseDouble(salesLineGlobal.getQty().replaceAll("\\,",
							".")));
			logChangesToSalesLine();
			updateSalesLineTableInDB();
			updateScreen();
		}
	}

	// This method calculates and sets all relevant data values for a sales line
	private void calculateAmountsForSalesLine(double qty) {
		// The price is chosen first: a return uses getPriceForReturn, otherwise the line's stored
		// price, or the saleP already set for a new line whose price is still null. Price,
		// quantity and percent are written to the line before NumberUT computes its amounts from
		// them, and the results are read back into lineAm and totalLineAm.
		Log.w(TAG, TAG2 + "calculateAmountsForSalesLine()");
		String salesPr = salesLineGlobal.getSalesPrice();
		// a return's amounts take the return price; the line's own price is put back below
		if (ISRETURN) {
			saleP = getPriceForReturn();
		} else if (salesLineGlobal.getSalesPrice() != null) {
			saleP = Double.parseDouble(salesLineGlobal.getSalesPrice()
					.replaceAll("\\,", "."));
		}
		salesLineGlobal.setSalesPrice(NumberUT.formatPrice(saleP, false));
		salesLineGlobal.setQty(String.valueOf(qty));
		salesLineGlobal.setPercent1(String.valueOf(percent));

		NumberUT.calcLineAmountsForLine(salesLineGlobal, false,
				SalesStepTwoActivity.docTypeCode);

		lineAm = NumberUT.getDoubleValue(salesLineGlobal.getLineAmount());
		totalLineAm = NumberUT.getDoubleValue(salesLineGlobal
				.getTotalLineAmount());

		if (ISRETURN) {
			if (qty > 0) {
				qty *= -1;
			}
			// Replace Sales Price so that we can
			// save the correct information in DB
			salesLineGlobal.setSalesPrice(salesPr);
		}
	}

	/**
	 * A price of 0.0 from the return table counts as none; the line's stored price is used
	 * instead, or the current saleP when the line has none. The return source is opened and closed
	 * here.
	 */
	private double getPriceForReturn() {
		ReturnTableDataSource datasourceRT = new ReturnTableDataSource(context);
		datasourceRT.open();
		double saleP = datasourceRT.getPriceForItemId(salesLineGlobal.getItemId());
		if (saleP == 0.0) {
			saleP = salesLineGlobal.getSalesPrice() != null ? Double.parseDouble(salesLineGlobal.getSalesPrice()
					.replaceAll("\\,", ".")) : this.saleP;
		}
		datasourceRT.close();
		return saleP;
	}

	private void logChangesToSalesLine() {
		Log.d(TAG, TAG2 + "Old percent value: "
				+ salesLineGlobal.getPercent1());
		Log.d(TAG, TAG2 + "New percent value: " + percent);
		Log.d(TAG, TAG2 + "Old line_amount: "
				+ salesLineGlobal.getLineAmount());
		Log.d(TAG, TAG2 + "New line_amount: "
				+ NumberUT.formatPrice(lineAm, false));
		Log.d(TAG, TAG2 + "Old total_amount: "
				+ salesLineGlobal.getTotalLineAmount());
		Log.d(TAG, TAG2 + "New total_amount: "
				+ NumberUT.formatPrice(totalLineAm, false));
	}

	/**
	 * Writing a manual percent sets the second discount to "0", so a second promotion percent on
	 * the line is dropped.
	 */
	private void updateSalesLineTableInDB() {
		salesLineGlobal.setPercent1(String.valueOf(percent));
		salesLineGlobal.setPercent2("0");
		salesLineGlobal.setLineAmount(NumberUT.formatPrice(lineAm, false));
		salesLineGlobal.setTotalLineAmount(NumberUT.formatPrice(totalLineAm,
				false));
		datasourceSLT.update(salesLineGlobal);
	}

	/**
	 * Parses activeMaxDisc with a comma turned into a dot. Without a maximum the limit is 10, and
	 * activeMaxDisc is set to "10" for the messages.
	 */
	private double getMaxPercentAllowed() {
		double maxPercent;
		if (hasMaxDiscount) {
			maxPercent = Double.parseDouble(activeMaxDisc.replaceAll("\\,", "."));
		} else {
			activeMaxDisc = "10";
			maxPercent = 10.0; // maximum percent allowed
		}
		return maxPercent;
	}

	/**
	 * Appends without checking for duplicates.
	 */
	protected void addToRestrictedList(String itemId) {
		restricted.add(itemId);
	}

	/**
	 * Records the item and sets its price, which is 0 for an internal order of type "0" and
	 * otherwise the price-list or base price, then its stock limit. Must run before createLine,
	 * which reads itemIdSelected, saleP and onHand.
	 */
	private void handleItemSelection() {
		itemIdSelected = inventGlobal.getItemId();
		if (SalesStepTwoActivity.docTypeCode.equals("0") && IS_INTERNAL_ORDER) {
			saleP = 0.0;
		} else {
			setSalesPrice();
		}
		Log.w(TAG,
				TAG2 + "Item selected: " + inventGlobal.getItemName() + "; "
						+ inventGlobal.getEan());
		setOnHand();

		if (!isItemSelected(getCurrentQtyForItem()) && manualBatchChoice) {
			boolean usesInventory = SalesStepTwoActivity.usesInventory;
		}
	}

	/**
	 * Positive quantities count as selected, and on a return any non-zero one, since return lines
	 * hold negative quantities; -2 counts on a return but not on a sale.
	 */
	private boolean isItemSelected(double quant) {
		return quant > 0 || ISRETURN && !(quant == 0);
	}

	/**
	 * Quantity stored for this item in the sale, parsed with the comma as a dot and rounded to
	 * three decimals.
	 */
	private double getCurrentQtyForItem() {
		return NumberUT.round(
				Double.parseDouble(datasourceSLT.getQtyForItem(
						salesId, inventGlobal.getItemId()).replaceAll("\\,",
						".")), 3);
	}

	/**
	 * Text field for EAN entry with the capital-letters flag, focused and with the keyboard shown.
	 */
	private void setTextEditTextForDialog(AlertDialog.Builder builder) {
		input = new EditText(context);
		DialogUT.showSoftKeyboard(context, input);
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		input.requestFocus();
		builder.setView(input);
	}

	private HashSet<String> eANNames;

	/**
	 * Adds the EAN and returns the same set, not a copy.
	 */
	public HashSet<String> setEANforDBquery(String eANName) {

		eANNames.add(eANName);
		return eANNames;

	}

	public HashSet<String> getEANforDBquery() {
		return eANNames;
	}

	/**
	 * Steps run in order: clear the selected id, start a new line for inventGlobal, fill and price
	 * it, then insert it. The orientation unlock sits only in the success branch.
	 */
	private boolean createLine() {
		MainActivity.lockOrientation(activity);
		resetItemIdSelected();
		initializeSalesLineGlobalTable();
		boolean result;
		if (populateSalesLineTable()) {
			createSalesLineTable();
			MainActivity.unlockOrientation(activity);
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * itemIdSelected must not be null here; handleItemSelection sets it before every createLine
	 * call in this class.
	 */
	private void resetItemIdSelected() {
		if (!itemIdSelected.equals("")) {
			itemIdSelected = "";
		}
	}

	/**
	 * A new line takes the sale id and the item's id, name and store; getItemStore may look the
	 * store up.
	 */
	private void initializeSalesLineGlobalTable() {
		salesLineGlobal = new SalesLineTable();
		salesLineGlobal.setSalesId(salesId);
		salesLineGlobal.setItemId(inventGlobal.getItemId());
		salesLineGlobal.setItemName(inventGlobal.getItemName());
		salesLineGlobal.setStore(getItemStore(inventGlobal.getStore()));
	}

	/**
	 * Used only when the item has no valid store: a store set for this item and customer comes
	 * first, else one set for the item alone. The customer is passed as a CustTable holding only
	 * number and name.
	 */
	private String getItemStore(String store) {

		if (!StringUT.validate(store)) {

			datasourceSTORE.open();

			CustTable ct = new CustTable();
			ct.setNum(salesGlobal.getCustNum());
			ct.setCustName(salesGlobal.getCustName());

			String tempStore = datasourceSTORE.getItemStore(inventGlobal, ct);
			if (StringUT.validate(tempStore)) {
				store = tempStore;
			} else if (!StringUT.validate(store)) {
				store = datasourceSTORE.getItemStore(inventGlobal);
			}

			datasourceSTORE.close();
		}
		return store;
	}

	/**
	 * A return (type "1") negates qty, so a scan of 1 becomes -1; without stock tracking, or for
	 * an internal order, the quantity is also the limit. Discounts are found before amounts
	 * because calculateAmountsForSalesLine applies percent1, and stock moves come last because
	 * they read the line's quantity text.
	 */
	private boolean populateSalesLineTable() {
		if (SalesStepTwoActivity.docTypeCode.equals("1")) {
			qty *= -1;
		}
		if (!SalesStepTwoActivity.usesInventory || IS_INTERNAL_ORDER) {
			onHand = qty;
		}

		setQtyStringToGlobalTable(qty);

		getItemDiscountData();
		percent = percent1;
		calculateAmountsForSalesLine(qty);
		checkForInventTransCreation();

		return true;
	}

	/**
	 * Whole-number mode truncates toward zero, so 2.7 becomes "2" and -1.0 becomes "-1"; otherwise
	 * NumberUT.formatQty formats the value.
	 */
	private void setQtyStringToGlobalTable(double qty) {
		String qtyDouble = String.valueOf(qty);
		String qtyStr;
		if (!MainActivity.WHOLE_NUMS) {

			qtyStr = NumberUT.formatQty(qty);

		} else {

			qtyStr = String.valueOf((int) qty);
		}
		salesLineGlobal.setQty(qtyStr);
	}

	/**
	 * Calendar.MONTH is zero-based, so January goes to the promotion queries as 0. Promotions
	 * apply only when some exist and the document is not a return; when none is found for the
	 * item, the manual discount is used.
	 */
	private void getItemDiscountData() {
		// Gets local time variables for the promotion search
		Calendar c = Calendar.getInstance();
		int pDay = c.get(Calendar.DAY_OF_MONTH);
		int pMonth = c.get(Calendar.MONTH);
		int pYear = c.get(Calendar.YEAR);

		if (promoExists && !ISRETURN) {
			CustTable ct = datasourceCT.getCustTableFromCustNum(
					salesGlobal.getCustNum());
			if (!setPromotions(ct, pDay, pMonth, pYear)) {
				setManualDiscount();
			}

		} else {
			setManualDiscount();
		}
	}

	/**
	 * Both promotion queries run and both setters run, so each slot is either set or reset; a
	 * match of either kind counts.
	 */
	private boolean setPromotions(CustTable ct, int pDay, int pMonth, int pYear) {
		PriceTable pt1 = datasourcePT.getPromotions1(ct, inventGlobal,
				pDay, pMonth, pYear);

		PriceTable pt2 = datasourcePT.getPromotions2(ct, inventGlobal,
				pDay, pMonth, pYear);

		boolean p1 = setPromoPercent1(pt1);
		boolean p2 = setPromoPercent2(pt2);

		return p1 || p2;
	}

	/**
	 * A promotion of type "1" gives a percent, so "15%" becomes 15; any other type sets a fixed
	 * price in saleP with no percent. Without a promotion the slot is reset.
	 */
	private boolean setPromoPercent1(PriceTable pt) {
		boolean result;
		if (promoNotEmpty(pt)) {
			if (pt.getPromoType().equals("1")) {
				percent1 = Integer.parseInt(pt.getPercent().replace("%", ""));
			} else {
				percent1 = 0.0;
				saleP = Double.parseDouble(pt.getSalesPrice().replaceAll(
						"\\,", "."));
			}
			promo1 = pt.getPromoName();
			result = true;
		} else {
			percent1 = 0.0;
			promo1 = "";
			result = false;
		}
		return result;
	}

	/**
	 * A row whose promotion number is null counts as no promotion.
	 */
	private boolean promoNotEmpty(PriceTable pt) {
		return pt != null && pt.getPromoNum() != null;
	}

	/**
	 * The second promotion always gives a percent.
	 */
	private boolean setPromoPercent2(PriceTable pt) {
		boolean result;
		if (promoNotEmpty(pt)) {
			percent2 = Integer.parseInt(pt.getPercent().replace("%", ""));
			promo2 = pt.getPromoName();
			result = true;
		} else {
			percent2 = 0.0;
			promo2 = "";
			result = false;
		}
		return result;
	}

	/**
	 * A global discount is applied unless the item has its own maximum, which setItemMaxDiscount
	 * then weighs; without a global discount, every discount and promotion name is reset.
	 */
	private void setManualDiscount() {
		if (hasGlobalDiscount()) {
			if (noItemMaxDiscount(inventGlobal.getMaxDiscount())) {
				setGlobalDiscount();
			}
		} else {
			percent1 = 0.0;
			percent2 = 0.0;
			promo2 = "";
			promo1 = "";
		}
	}

	/**
	 * Null, empty and "0" all mean no global discount.
	 */
	private boolean hasGlobalDiscount() {
		return SalesStepTwoActivity.GLOBAL_DISCOUNT != null
				&& !SalesStepTwoActivity.GLOBAL_DISCOUNT.equals("")
				&& !SalesStepTwoActivity.GLOBAL_DISCOUNT.equals("0");
	}

	/**
	 * Returns true only for a null item maximum; a non-null one, even an empty one, is handled at
	 * once by setItemMaxDiscount.
	 */
	private boolean noItemMaxDiscount(String itemMaxDiscount) {
		boolean result;
		if (itemMaxDiscount != null) {
			setItemMaxDiscount(itemMaxDiscount);
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * An empty item maximum means 10. The global discount applies while it does not exceed the
	 * item maximum; otherwise the item maximum is used. With a global discount of 8, an item
	 * maximum of "5" gives 5 and an empty one gives 8.
	 */
	private void setItemMaxDiscount(String itemMaxDiscount) {
		if (itemMaxDiscount.equals("")) {
			itemMaxDiscount = "10";
		}
		if (Integer.parseInt(itemMaxDiscount) >= Integer
				.parseInt(SalesStepTwoActivity.GLOBAL_DISCOUNT)) {
			setGlobalDiscount();
		} else {
			setAsDiscount(itemMaxDiscount);
		}
	}

	/**
	 * Makes the global discount the only one and clears the promotion data.
	 */
	private void setGlobalDiscount() {
		percent1 = Integer.parseInt(SalesStepTwoActivity.GLOBAL_DISCOUNT);
		percent2 = 0.0;
		promo1 = "";
		promo2 = "";
	}

	private void setAsDiscount(String itemMaxDiscount) {
		percent1 = Integer.parseInt(itemMaxDiscount.replace("%", ""));
		percent2 = 0.0;
		promo1 = "";
		promo2 = "";
	}

	private void checkForInventTransCreation() {
		if (SalesStepTwoActivity.usesInventory) {
			// The line takes the next type-"5" number and moves it on, so each line has its own
			// id; it is recorded so that a cancel gives it back.
			salesLineGlobal.setInventTransId(datasourceNUM
					.getNextNumFromType("5"));
			datasourceNUM.incrementNumberForType("5");
			createdInventDimNums.add("5");
			// When the item has no batch rows the line keeps no stock-move id, though the taken
			// number stays recorded.
			if (!getInventTrans(salesLineGlobal.getQty())) {
				salesLineGlobal.setInventTransId("");
			}
		}
		// Van returns also queue a new stock row holding the negative quantity, such as "-1.0".
		if (MainActivity.ISEXVAN && ISRETURN) {
			createInventSumRowForReturn(String.valueOf(qty));
		}
	}

	/**
	 * Batches are walked in best-before order; a single batch needs no ordering. Returns true when
	 * at least one batch row was visited.
	 */
	@SuppressLint("SimpleDateFormat")
	private boolean getInventTrans(String qty) {
		boolean ok = true;
		List<InventSumTable> inventSums = datasourceIN_SUM
				.getSortedBatchInfo(inventGlobal.getItemId());
		List<InventSumTable> sortedInventSums;
		if (inventSums.size() == 1) {
			sortedInventSums = inventSums;
		} else {
			List<Date> bestBeforeDates = getBestBeforeDateForInventSumTables(inventSums);
			sortedInventSums = sortInventSumTablesByBestBeforeDate(inventSums,
					bestBeforeDates);
		}

		return updateInventTransRowsForQty(sortedInventSums,
				Double.parseDouble(qty.replaceAll("\\,", "."))) > 0 ? ok
				: false;
	}

	/**
	 * The next dim id is read before the increment, so this row gets the current value and the
	 * next return row gets the following one. The row has batch "xx", no best-before and the empty
	 * flag "0".
	 */
	private void createInventSumRowForReturn(String qty) {
		InventSumTable ist = new InventSumTable();

		String inventDimId = datasourceNUM.getNextNumFromType(
				TYPE_INVENT_DIM_ID);
		ist.setInventDimId(inventDimId);
		ist.setBatchId("xx");
		ist.setBestBefore("");
		ist.setItemId(inventGlobal.getItemId());
		ist.setInventOnHand(qty);
		ist.setIsEmpty("0");
		// Every return line queues an InventSum row and reserves its dim id by incrementing type
		// "3". deleteRow drops the row of a deleted line and keeps its number taken.
		invSumsToCreate.add(ist);

		// Increment number of Invent_Sum tables (type_id=3) that have to be
		// created
		datasourceNUM.incrementNumberForType(TYPE_INVENT_DIM_ID);
		createdInventDimNums.add(TYPE_INVENT_DIM_ID);
	}

	/**
	 * The store falls back to MainActivity.STORE when empty, and the row returned by the source
	 * replaces salesLineGlobal. qty goes back to 0 afterwards, so the next scan starts from 0.
	 */
	private void createSalesLineTable() {
		String store = getStore(salesLineGlobal.getStore());
		salesLineGlobal = datasourceSLT.createSaleLine(
				salesGlobal.getSalesId(), inventGlobal.getItemId(),
				inventGlobal.getItemName(), store, salesLineGlobal.getQty(),
				NumberUT.formatPrice(saleP, false),
				String.valueOf(percent1), String.valueOf(percent2),
				NumberUT.formatPrice(lineAm, false),
				String.valueOf(MainActivity.TAX_PERCENT),
				NumberUT.formatPrice(totalLineAm, false), promo1,
				promo2, salesLineGlobal.getInventTransId(), "1"); 

		Log.w(TAG, TAG2 + "Data: sales_id=" + salesGlobal.getSalesId()
				+ "; item_id=" + inventGlobal.getItemId() + "; item_name="
				+ inventGlobal.getItemName() + "; store="
				+ inventGlobal.getStore() + "; qty=" + qty + "; sales_price="
				+ NumberUT.formatPrice(saleP, false) + "; percent1="
				+ percent1 + "; percent2=" + percent2 + "; line_amount="
				+ NumberUT.formatPrice(lineAm, false) + "; tax="
				+ String.valueOf(MainActivity.TAX_PERCENT)
				+ "; total_line_amount="
				+ NumberUT.formatPrice(totalLineAm, false) + "; promo1="
				+ promo1 + "; promo2=" + promo2 + "; invent_trans_id="
				+ salesLineGlobal.getInventTransId());
		qty = 0;
	}

	private String getStore(String store) {
		return (store == null || store.equals("")) ? MainActivity.STORE : store;
	}

	private void hideSoftKeypad(EditText view) {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * A tap on a line opens its quantity dialog and fills inventTransId if it is still empty.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Animations.clickAnimation(v);
		cursorPosition = position;
		salesLineGlobal = adapter.getItem(cursorPosition);
		setGlobalInventTransId();
		Log.w(TAG, TAG2 + "Selected item for QTY change: "
				+ salesLineGlobal.getItemName() + "; "
				+ salesLineGlobal.getItemId());
		showChangeQtyDialog();
	}

	/**
	 * The title shows current stock when stock is tracked. OK validates the entry and reopens the
	 * dialog on failure; a quantity above stock on a non-return document asks for confirmation
	 * first. Without stock tracking onHand takes the entry, so that warning cannot trigger.
	 */
	private void showChangeQtyDialog() {
		builder = new AlertDialog.Builder(context);
		setAlertDialogTitleFromBaseUnitType(builder, "Промени Брой");
		setUpNumberEditTextForDialog(MainActivity.WHOLE_NUMS, builder);
		builder.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				DialogUT.hideKeyboard(context, input);
				String inputQty = input.getText().toString()
						.replaceAll("\\,", ".");
				if (isValidQty(inputQty)) {

					qty = Double.parseDouble(inputQty);
					if (!SalesStepTwoActivity.usesInventory) {
						onHand = qty;
					}
					if (warnForQty()) {
						showQtyWarningDialog();
					} else {
						continueWithQtyChange();
					}

				} else {
					showChangeQtyDialog();
				}
			}
		});

		builder.setNegativeButton("Отмени",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						DialogUT.hideKeyboard(context, input);
					}
				});

		// The manual batch button appears only when manual batch choice and stock tracking are
		// both on.
		if (manualBatchChoice && SalesStepTwoActivity.usesInventory) {
			builder.setNeutralButton("Партида Ръчно",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							DialogUT.hideKeyboard(context, input);
							Log.d(TAG, TAG2
									+ "Manual choice of batch chosen.");

							showManualBatchChoiceDialog();
						}
					});
		}

		showAlertFromBuilder();
	}

	/**
	 * Cannot be cancelled: yes keeps the quantity, and no reopens the quantity dialog.
	 */
	private void showQtyWarningDialog() {
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle("Внимание!");
		builder.setIcon(R.drawable.alert_warning);
		builder.setMessage("Недостатъчно количество! Искате ли да продължите? ");
		builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				continueWithQtyChange();
			}
		});
		builder.setNegativeButton("Не", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showChangeQtyDialog();
			}
		});
		showAlertFromBuilder();
	}

	/**
	 * With stock tracking, onHand and onHandStr are refreshed from the line item's total stock
	 * before the title is set.
	 */
	private void setAlertDialogTitleFromBaseUnitType(
			AlertDialog.Builder alert, String title) {
		if (SalesStepTwoActivity.usesInventory) {
			setOnHandString();
			alert.setTitle(title + ":   ( Налични - " + onHandStr + " )");
		} else {
			alert.setTitle(title + ":");
		}
	}

	/**
	 * Whole quantities print without decimals: 12.0 shows "12", while 12.5 goes through formatQty.
	 */
	private void setOnHandStringEAN() {
		onHand = datasourceIN_SUM.getOnHandForItem(inventGlobal.getItemId());
		int onHandInt = (int) onHand;

		onHandStr = onHand - onHandInt == 0 ? String.valueOf(onHandInt)
				: NumberUT.formatQty(onHand);

	}

	/**
	 * Same as setOnHandStringEAN, but for the item of the edited line.
	 */
	private void setOnHandString() {
		onHand = datasourceIN_SUM.getOnHandForItem(salesLineGlobal.getItemId());
		int onHandInt = (int) onHand;

		onHandStr = onHand - onHandInt == 0 ? String.valueOf(onHandInt)
				: NumberUT.formatQty(onHand);
	}

	/**
	 * Checks the format first and then the stock. With QTY_RESTRICTED and tracking on, a value
	 * above onHand is refused with a toast, so with 5 in stock "6" fails and "5" passes.
	 */
	private boolean isValidQty(String value) {
		if (isValidNumber(value)) {
			// The stock limit only applies when QTY_RESTRICTED is set and stock is tracked.
			if (!QTY_RESTRICTED || !SalesStepTwoActivity.usesInventory
					|| !(Double.parseDouble(value) > onHand)) {
				return true;
			} else {
				showLongToast("Въведеното количество не трябва да надвишава наличното!");
			}
		} else {
			showLongToast("Моля, въведете валидно число за брой!");
		}
		return false;
	}

	/**
	 * String.matches needs the whole text to match. Empty text, zeros only such as "000", and
	 * numbers with leading zeros such as "05" fail; "0.5" matches neither zero pattern and goes on
	 * to the format check.
	 */
	private boolean isValidNumber(String value) {
		return !(value.equals("") || value.matches("^0+")
				|| value.matches("^0+\\d+") || !checkQtyValidityForBaseUnit(value));
	}

	/**
	 * Whole-number mode accepts any text here; otherwise digits with up to three decimals after a
	 * dot pass, so "1.25" passes while "1.2345" and "-1" fail.
	 */
	private boolean checkQtyValidityForBaseUnit(String input) {

		return MainActivity.WHOLE_NUMS || input.matches("^\\d+\\.\\d{1,3}")
				|| input.matches("\\d+");
	}

	/**
	 * Warns only on sales above stock; returns and headers of type "0" never warn.
	 */
	private boolean warnForQty() {
		return qty > onHand && !ISRETURN
				&& !salesGlobal.getSalesType().equals("0");
	}

	/**
	 * Reads the entry again from the field and negates it for type "1", so an entry of 3 on a
	 * return becomes -3 against a stored -2. An unchanged quantity shows a toast and reopens the
	 * dialog.
	 */
	private void continueWithQtyChange() {
		Log.w(TAG, TAG2 + "changeQtyForItem()");

		double oldQty = Double.parseDouble(salesLineGlobal.getQty()
				.replaceAll("\\,", "."));
		qty = Double.parseDouble(input.getText().toString()
				.replaceAll("\\,", "."));

		if (SalesStepTwoActivity.docTypeCode.equals("1")) {
			qty *= -1;
		}
		if (qty != oldQty) {
			// the returned-stock row is found by the line's old quantity, so it is moved on first
			if (ISRETURN) {
				updateInventSumRowForReturn(qty);
			}
			performQtyChangeFromOldtoNew(oldQty, qty);
			updateInventTransIfNeeded(qty);
			// Writes the line with its new quantity and amounts, then refreshes the screen.
			datasourceSLT.update(salesLineGlobal);
			adapter.notifyDataSetChanged();
			updateScreen();
		} else {
			showLongToast("Зададената бройка е същата като старата!");
			showChangeQtyDialog();
		}

	}

	/**
	 * The line's stored first percent is kept as the discount, so only the quantity and amounts
	 * change.
	 */
	private void performQtyChangeFromOldtoNew(double oldQty, double newQty) {
		percent = Double.parseDouble(salesLineGlobal.getPercent1());
		calculateAmountsForSalesLine(newQty);

		Log.w(TAG, TAG2 + "Old Qty=" + salesLineGlobal.getQty()
				+ ", new QTY=" + newQty + ".");
		Log.w(TAG, TAG2 + "Old line-amount="
				+ salesLineGlobal.getLineAmount() + ", new line_amount="
				+ NumberUT.formatPrice(lineAm, false) + ".");
		Log.w(TAG, TAG2 + "Old total_line_amount="
				+ salesLineGlobal.getTotalLineAmount()
				+ ", new total_line_amount="
				+ NumberUT.formatPrice(totalLineAm, false) + ".");
	}

	/**
	 * A quantity that visits no batch clears the line's stock-move id.
	 */
	private void updateInventTransIfNeeded(double qty) {
		if (SalesStepTwoActivity.usesInventory) {
			if (!updateInventTrans(qty)) {
				salesLineGlobal.setInventTransId("");
			}
		}
	}

	// Calculates the InventTrans Table records for quantity changes
	// in ChangeQtyDialog and ManualBatchChoiceDialog
	@SuppressLint("SimpleDateFormat")
	private boolean updateInventTrans(double qty) {
		Log.i(TAG, TAG2 + "updateInventTrans()");
		// The old moves and the item's queued batch changes go first; the new quantity is then
		// spread over the batches by best-before under the same stock-move id. Returns whether any
		// batch was visited.
		datasourceINTRANS.deleteWithId(salesLineGlobal.getInventTransId());
		dropQueuedInventSumsForItem(salesLineGlobal.getItemId());
		List<InventSumTable> inventSums = datasourceIN_SUM
				.getSortedBatchInfo(salesLineGlobal.getItemId());
		List<Date> bestBeforeDates = getBestBeforeDateForInventSumTables(inventSums);
		List<InventSumTable> sortedInventSums = sortInventSumTablesByBestBeforeDate(
				inventSums, bestBeforeDates);
		Log.i(TAG, TAG2 + "sortedInventSums = " + sortedInventSums.size());
		return updateInventTransRowsForQty(sortedInventSums, qty) > 0;

	}

	// Method that returns a sorted list of Date objects from best_before dates
	// of items for filtering them by date
	@SuppressLint("SimpleDateFormat")
	private List<Date> getBestBeforeDateForInventSumTables(
			List<InventSumTable> inventSums) {
		// Each best-before is split on dots and its first three parts parsed. One failure,
		// including fewer than three parts, skips that row and leaves the list unsorted. Only the
		// dates are returned, not their rows.
		List<String> dateStrings = new ArrayList<String>();
		boolean exc = false;
		List<Date> dates = new ArrayList<Date>();
		for (InventSumTable ist : inventSums) {
			String[] dateArr = ist.getBestBefore().split("\\.");
			try {
				dates.add(dateFormat.parse(dateArr[0] + "." + dateArr[1] + "."
						+ dateArr[2]));
			} catch (Exception e) {
				exc = true;
				Log.w(TAG, TAG2 + e.getMessage());
			}
		}

		if (!exc) {
			Collections.sort(dates);
		}

		return dates;
	}

	// Method that returns a sorted (by sort_date) list of InventSumTable
	// objects from all InventSum items of a type
	private List<InventSumTable> sortInventSumTablesByBestBeforeDate(
			List<InventSumTable> inventSums, List<Date> bestBeforeDates) {
		// For each date in order, adds every batch whose first three best-before parts give that
		// date and that is not yet in the result; batches sharing a date keep their input order,
		// and unparsed ones are left out. With no dates at all, the input list is returned as it
		// is.
		List<InventSumTable> sortedInventSums = new ArrayList<InventSumTable>();
		if (bestBeforeDates.size() > 0) {
			for (Date dt : bestBeforeDates) {
				String date = dateFormat.format(dt);
				for (InventSumTable ist : inventSums) {
					String[] dateArr = ist.getBestBefore().split("\\.");
					if (dateArr.length > 2
							&& date.equals(dateArr[0] + "." + dateArr[1] + "."
							+ dateArr[2]) && !sortedInventSums.contains(ist)) {
						sortedInventSums.add(ist);
					}
				}
			}
		} else {
			sortedInventSums = inventSums;
		}

		return sortedInventSums;
	}

	/**
	 * Takes quant from the batches in the given order. A batch holding no more than what remains
	 * is emptied and gives all it has; a batch holding more gives the rest, and quant drops to 0.
	 * With 7 over batches of 5 and 10, the first is emptied with a move of 5 and the second keeps
	 * 8 with a move of 2. A return's -2 on a batch of 5 leaves 7 with a move of -2. Returns the
	 * batches visited.
	 */
	private int updateInventTransRowsForQty(List<InventSumTable> sortedInventSums,
			double quant1) {
		Log.w(TAG, TAG2 + "updateInventTransRowsForQty()");
		double quant = quant1;
		int count = 0;
		double onHand;
		for (InventSumTable ist : sortedInventSums) {
			onHand = Double.parseDouble(ist.getInventOnHand().replaceAll(
					"\\,", "."));
			if (QTY_RESTRICTED && (quant > onHand || quant == onHand)) {
				Log.w(TAG, TAG2 + "quant=" + quant + ", onHand=" + onHand);
				quant -= onHand;
				Log.w(TAG, TAG2 + "quant - onHand=" + quant);
				ist.setIsEmpty("1");
				ist.setInventOnHand("0");
				// the move is the whole batch that was taken
				if (ISRETURN) {
					// Returns only replace an already queued entry of the same batch; sales with
					// stock tracking append the row.
					updateInventSumsToUpdate(ist);
					createNewInventTrans(ist, onHand);
				} else {
					if (SalesStepTwoActivity.usesInventory) {
						invSumsToUpdate.add(ist);
						createNewInventTrans(ist, onHand);
					}
				}
			} else if (!QTY_RESTRICTED || (quant < onHand) && !(quant == 0)) {
				Log.w(TAG, TAG2 + "quant=" + quant + ", onHand=" + onHand);
				onHand -= quant;
				Log.w(TAG, TAG2 + "onHand - quant=" + onHand);
				ist.setInventOnHand(String.valueOf(onHand));
				if (ISRETURN) {
					updateInventSumsToUpdate(ist);
					createNewInventTrans(ist, quant);
				} else {
					if (SalesStepTwoActivity.usesInventory) {
						invSumsToUpdate.add(ist);
						createNewInventTrans(ist, quant);
					}
				}
				quant = 0.0;
			}
			count++;
		}
		return count;
	}

	/**
	 * Replaces a queued row with the same item and batch by ist, placed at the end; with no such
	 * row nothing is queued. The backward walk never reaches the appended row.
	 */
	private void updateInventSumsToUpdate(InventSumTable ist) {
		for (int i = invSumsToUpdate.size() - 1; i >= 0; i--) {
			InventSumTable delSlt = invSumsToUpdate.get(i);
			if (delSlt.getItemId().equals(ist.getItemId())
					&& delSlt.getBatchId().equals(ist.getBatchId())) {
				invSumsToUpdate.remove(delSlt);
				invSumsToUpdate.add(ist);
			}
		}
	}

	/**
	 * Every move of a line shares the line's stock-move id, one row per batch touched, with the
	 * quantity in the base-unit format.
	 */
	private void createNewInventTrans(InventSumTable ist, double quant) {
		datasourceINTRANS.createInventTrans(salesLineGlobal.getInventTransId(),
				formatQtyByBaseUnit(quant), ist.getInventDimId(),
				salesLineGlobal.getItemId(), ist.getBatchId(), "0");
		Log.w(TAG, TAG2 + "InventTrans Table created.");
		Log.w(TAG, TAG2 + "Data: invent_trans_id="
				+ salesLineGlobal.getInventTransId() + "; on_hand="
				+ formatQtyByBaseUnit(quant) + "; invent_dim_id="
				+ ist.getInventDimId() + "; item_id="
				+ salesLineGlobal.getItemId() + "; batch_id="
				+ ist.getBatchId());
	}

	/**
	 * Whole-number mode truncates toward zero, so 2.9 becomes "2".
	 */
	private String formatQtyByBaseUnit(double quantity) {
		return !MainActivity.WHOLE_NUMS ? NumberUT.formatQty(quantity)
				: String.valueOf((int) quantity);
	}

	/**
	 * Finds queued return rows of the line's item whose quantity text equals the line's current
	 * quantity text, gives them the new quantity and moves them to the end; the line is also
	 * written here.
	 */
	private void updateInventSumRowForReturn(double newQty) {
		Log.w(TAG, TAG2 + "updateInventSumRowForReturn()");
		InventSumTable delSlt, ist;
		for (int i = invSumsToCreate.size() - 1; i >= 0; i--) {
			delSlt = invSumsToCreate.get(i);
			if (delSlt.getItemId().equals(salesLineGlobal.getItemId())
					&& delSlt.getInventOnHand().equals(
							salesLineGlobal.getQty())) {
				invSumsToCreate.remove(delSlt);
				ist = delSlt;
				ist.setInventOnHand(String.valueOf(newQty));
				datasourceSLT.update(salesLineGlobal);
				invSumsToCreate.add(ist);
				Log.w(TAG, TAG2 + "Updated InventSum Table with ID="
						+ ist.getInventDimId() + "; item_id="
						+ ist.getItemId() + "; qty="
						+ String.valueOf(newQty));
			}
		}
	}

	private void showLongToast(String text) {
		Toast.makeText(context, text,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Lists the item's batches in best-before order as "batch - best-before - on-hand". Picking a
	 * batch sets the limit from its on-hand before the quantity dialog opens, and Automatic sets
	 * the item's total stock.
	 */
	private void showManualBatchChoiceDialog() {
		builder = new AlertDialog.Builder(context);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				context, android.R.layout.select_dialog_singlechoice);

		List<InventSumTable> inventSums = datasourceIN_SUM
				.getBatchInfoForItem(salesLineGlobal.getItemId());
		List<Date> bestBeforeDates = getBestBeforeDateForInventSumTables(inventSums);
		List<InventSumTable> sortedInventSums = sortInventSumTablesByBestBeforeDate(
				inventSums, bestBeforeDates);

		for (InventSumTable ist : sortedInventSums) {
			arrayAdapter.add(ist.getBatchId() + " - " + ist.getBestBefore()
					+ " - " + ist.getInventOnHand());
		}

		builder.setPositiveButton("Автоматично",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onHand = datasourceIN_SUM.getOnHandForItem(
								salesLineGlobal.getItemId());
						showChangeQtyDialog();
					}
				});

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setOnHandString(getlimitOnHandLimitForItemInAdapter(
						arrayAdapter, which));
				showChangeQtyDialog();
			}
		});
		showAlertFromBuilder();
	}

	/**
	 * Index 2 is the on-hand part only while neither the batch id nor the best-before contains a
	 * '-' of its own.
	 */
	private String getlimitOnHandLimitForItemInAdapter(
			ArrayAdapter<String> arrayAdapter, int which) {
		return arrayAdapter.getItem(which).split("-")[2].trim();
	}

	/**
	 * Whole-number mode shows the truncated value; otherwise formatQty is used.
	 */
	private void setOnHandString(String limit) {

		onHand = Double.parseDouble(limit);
		int onHandInt = (int) onHand;
		onHandStr = MainActivity.WHOLE_NUMS ? String.valueOf(onHandInt)
				: NumberUT.formatQty(onHand);
	}

	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * A long press on Back asks whether to cancel the whole sale, and OK runs cancelSale; other
	 * keys go to the default handling.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean handled;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			builder = new AlertDialog.Builder(context);
			builder.setTitle("Прекратяване на заявка");
			builder.setIcon(R.drawable.alert_warning);

			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							cancelSale();
						}
					});

			builder.setNegativeButton("Отмени",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});

			showAlertFromBuilder();
			handled = true;
		} else {
			handled = super.onKeyLongPress(keyCode, event);
		}

		return handled;
	}

	// This method is called if the user decides
	// to cancel the sale he is currently working on.
	protected void cancelSale() {
		Log.w(TAG, TAG2 + "Canceling sale: " + salesGlobal.getSalesId());
		// The deletes need the sources still open, so they run before closeDBSources.
		performSaleCancelation();
		closeDBSources();
		closeActivityToMain();
	}

	/**
	 * The header source is closed and replaced by a new one, and the two data sources are made
	 * only here; all three are closed at the end. The sale id is released with false, the deletes
	 * run, and then the recorded number increments are undone.
	 */
	private void performSaleCancelation() {

		datasourceST.close();
		datasourceST = new SalesTableDataSource(context);
		datasourceSDT = new SalesDataTableDataSource(context);
		datasourceSLDT = new SalesLineDataTableDataSource(context);

		datasourceST.open();
		datasourceSDT.open();
		datasourceSLDT.open();

		showShortToast("Изтриване на създадени данни по заявката...");

		SalesIdSelector.getSingletonInstatnce(context).releaseInstance(false);
		resetLoadOfStepTwo();

		deleteDataForSale();

		// A cancelled sale undoes one number increment per recorded type and drops its queued stock
		// changes.
		invSumsToUpdate.clear();
		invSumsToCreate.clear();
		if (createdInventDimNums != null) {
			if (decrementTypeThreeNumberForEverySaleLine()) {
				createdInventDimNums.clear();
			}
		}

		datasourceST.close();
		datasourceSDT.close();
		datasourceSLDT.close();
	}

	/**
	 * Clears SalesStepTwoActivity.loaded and noChange, both on completion and on cancel.
	 */
	private void resetLoadOfStepTwo() {
		if (SalesStepTwoActivity.loaded) {
			SalesStepTwoActivity.loaded = false;
		}
		if (SalesStepTwoActivity.noChange) {
			SalesStepTwoActivity.noChange = false;
		}
	}

	/**
	 * The lines are read before they are deleted, because their ids select the line data rows and
	 * their stock-move ids select the moves to remove.
	 */
	private void deleteDataForSale() {
		datasourceSDT.deleteLinesWithSalesId(salesGlobal.getSalesId());
		Log.w(TAG, TAG2 + "Deleting data from SalesDataTable.");
		datasourceST.deleteSalesTableWithId(salesGlobal.getSalesId());
		Log.w(TAG, TAG2 + "Deleting data from SalesTable.");

		List<SalesLineTable> saleLines = datasourceSLT
				.getAllItemsWithSalesId(salesGlobal.getSalesId());
		if (saleLines.size() > 0) {
			List<String> saleLineIDs = new ArrayList<String>();
			for (SalesLineTable tab : saleLines) {
				saleLineIDs.add(String.valueOf(tab.getId()));
				// the line's stock moves go with it
				if (StringUT.validate(tab.getInventTransId()))
					datasourceINTRANS.deleteWithId(tab.getInventTransId());
			}
			datasourceSLDT.deleteLinesWithSalesId(saleLineIDs);
			Log.w(TAG, TAG2 + "Deleting data from SalesLineDataTable.");
		}

		datasourceSLT.deleteLinesWithSaleId(salesGlobal.getSalesId());
		Log.w(TAG, TAG2 + "Deleting data from SalesLineTable.");
	}

	/**
	 * One decrement per recorded entry, so ["5", "3", "5"] lowers type "5" twice and type "3"
	 * once. Returns false when nothing was recorded.
	 */
	private boolean decrementTypeThreeNumberForEverySaleLine() {
		boolean result;
		if (createdInventDimNums.size() > 0) {
			for (String type : createdInventDimNums) {
				datasourceNUM.decrementNumberForType(type);
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Returns the instance created last, which may already be finished.
	 */
	public static SummaryActivity getInstance() {
		return activity;
	}

	/**
	 * GPSSales writes the coordinates into salesGlobal.
	 */
	private void getGPS() {
		GPSSales s = new GPSSales(salesGlobal, this);
		s.setSalesCoordinates();
	}

	/**
	 * Closes the sources and finishes without deleting the sale; super is not called, and finish
	 * does the closing.
	 */
	@Override
	public void onBackPressed() {
		closeDBSources();
		finish();
	}

	/**
	 * Sources are opened before updateScreen reads them, so lines added on other screens show up
	 * here.
	 */
	@Override
	protected void onResume() {
		openDBSources();
		updateScreen();
		super.onResume();
	}

	/**
	 * Every source opened in openDBSources is closed while the screen is hidden.
	 */
	@Override
	protected void onPause() {
		closeDBSources();
		super.onPause();
	}

	private void extractDataFromIntent() {
		salesGlobal = (SalesTable) getIntent().getExtras().getSerializable(
				"SalesTable");
		salesId = salesGlobal.getSalesId();
	}

	/**
	 * datasourceIT is left out, because its users open and close it themselves.
	 */
	private void closeDBSources() {
		datasourcePAY.close();
		datasourcePAYTRANS.close();
		datasourceNUM.close();
		datasourceST.close();
		datasourceSLT.close();
		datasourceINTRANS.close();
		datasourceIN_SUM.close();
		datasourceCOMP.close();
		datasourceOT.close();
		datasourceCT.close();
		datasourcePL.close();
		datasourceSTORE.close();
		datasourcePT.close();
	}

	/**
	 * The progress dialog and start time are set when the task object is built on the UI thread,
	 * before onPreExecute. A known code adds a line of 1; when the sale already has lines and the
	 * item has a positive quantity, that line is replaced by one holding one more. An unknown code
	 * plays the error sound.
	 */
	private class SearchItemsByEan extends AsyncTask<String, Void, Void> {

		long tStart = System.currentTimeMillis();
		ProgressDialog dialog = ProgressDialog.show(context, "",
				"Моля изчакайте...", true);

		@Override
		protected void onPreExecute() {
			MainActivity.lockOrientation(activity);
		}

		@Override
		protected Void doInBackground(String... params) {
			// The item, line and batch sources are opened for this search; onPostExecute closes
			// the item source again.
			datasourceIT.open();
			datasourceSLT.open();
			datasourceIN_SUM.open();

			String ean = params[0]; // Extracting the String value from Params

			// Getting a list of all SalesLines for the current document; Only
			// to check if the list is Empty
			List<SalesLineTable> salesList = datasourceSLT
					.getAllItemsWithSalesId(salesId);

			// Look for a record for the current item in the ITABLE, and return
			// null if none exists
			inventGlobal = datasourceIT.getItemWithEAN(ean);

			if (inventGlobal != null) {
				if (datasourceIN_SUM.getOnHandForItem(inventGlobal.getItemId()) > 0.0) {
					qty = 1;
				}
			}

			if (salesList.isEmpty() || inventGlobal == null) // No sales lines
																// yet, or no
																// item with
																// this EAN
			{
				if (inventGlobal != null) {
					qty = 1;
					handleItemSelection();
					createLine();
					// Getting the link of the default system sound
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					// Pinging the default system sound
					Ringtone r = RingtoneManager.getRingtone(
							getApplicationContext(), notification);

					// Play the default system sound
					r.play();

				} else {

					// No item with this EAN in the ITABLE
					try {
						// We use prerecorded sound, for instance
						MediaPlayer mp = MediaPlayer.create(context,
								R.raw.error);
						mp.start(); // play the error sound

					} catch (Exception e) {
						// Catching whatever we might catch
						e.printStackTrace();
					}

				}
			} else // else there is item with ean, and there are selected items
					// in the SalesLineTable
			{

				// Getting the current quantity for the current item from
				// SalesLineTable
				String qtyS = datasourceSLT.getQtyForItem(salesId,
						inventGlobal.getItemId());
				// Converting the current qty to double
				Double qtyD = Double.valueOf(qtyS);

				// Scanning an item already on the sale with 2 deletes that line, with its moves
				// and queued batch changes, and builds a new one with 3. Return lines hold
				// negative quantities, so they get a separate new line instead.
				if (qtyD > 0) {
					qtyD = qtyD + 1;
					qty = qtyD;

					// Removing the current selection line of this sale from the SalesLine
					// Table, with its stock moves
					SalesLineTable old = datasourceSLT.getTableForItem(salesId, inventGlobal.getItemId());
					datasourceSLT.deleteLineWithId(old.getId());
					if (StringUT.validate(old.getInventTransId())) {
						datasourceINTRANS.deleteWithId(old.getInventTransId());
						dropQueuedInventSumsForItem(old.getItemId());
					}

					handleItemSelection();

					createLine();
					// Getting the link of the default system sound
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					// Pinging the default system sound
					Ringtone r = RingtoneManager.getRingtone(
							getApplicationContext(), notification);

					// Play the default system sound
					r.play();

				} else // Means if there are lines in salesline, and current
						// item does not match any of the already existing items
				{
					// Known item not yet on the sale: a new line of 1.
					qty = 1;
					handleItemSelection();
					createLine();
					// Getting the link of the default system sound
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					// Pinging the default system sound
					Ringtone r = RingtoneManager.getRingtone(
							getApplicationContext(), notification);

					// Play the default system sound
					r.play();

				}

			}

			return null;
		}

		/**
		 * Reopens the batch source, opens the line source, closes the item source and refreshes
		 * the list, then closes the progress dialog and logs the seconds since the task was built.
		 */
		@Override
		protected void onPostExecute(Void result) {

			datasourceIN_SUM.close();
			datasourceIN_SUM.open();
			datasourceSLT.open();

			datasourceIT.close();
			updateScreen();

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			long tEnd = System.currentTimeMillis();
			long tDelta = tEnd - tStart;
			double elapsedSeconds = tDelta / 1000.0;
			Log.d("PFL", String.valueOf(elapsedSeconds));
		}

	}

	// Class for handling of multi touch scale gestures
	private class myOnScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		/**
		 * The scale value itself is not used; only the end of a pinch matters.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Each completed pinch opens a new EAN dialog.
			showCreateSalesByEANDialog();
		}

		// Method that creates a dialog for sales order creation by EAN
		private void showCreateSalesByEANDialog() {
			// Touching outside or pressing Back does not close the dialog; OK and cancel hide the
			// keyboard and close it.
			builder = new AlertDialog.Builder(context);
			setTextEditTextForDialog(builder);
			builder.setCancelable(false);
			builder.setTitle("Изписване по EAN");
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean consumed = false;
					String fullCode;
					fullCode = input.getText().toString();

					// Search for the entered EAN when enter is pressed
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// Enter searches for the typed code and clears the field for the next
						// scan. The listener also sees the key release, and the empty-text check
						// stops that second call from searching again.
						consumed = true;
						if (!fullCode.equals(KeyEvent.KEYCODE_ENTER)
								&& !fullCode.equals("")) {
							setEANforDBquery(fullCode);
							new SearchItemsByEan().execute(fullCode);

						}

						input.setText("");
					}
					return consumed;
					// Return true if key was handled
				}
			});
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideSoftKeypad(input);
							dialog.dismiss();
						}
					});

			builder.setNegativeButton("Отмени",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							hideSoftKeypad(input);
							dialog.dismiss();
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();

		}

	}

}
