/*
 * Runs the item-picking step of a sale. It loads items from local tables into a list, filtered by
 * document type, inventory use, on-hand stock and a price list held in SalesStepTwoActivity, and
 * turns the user's picks into sales lines. A tap goes from onListItemClick through price and stock
 * lookup to a quantity dialog. createLine then builds salesLineGlobal, applies promotions or
 * discounts, computes amounts, books stock against batches and stores the line. The dialogs share
 * state through fields (inventGlobal, qty, onHand, saleP, percent1, percent2), so they must run in
 * the order they chain to each other.
 */
package com.galnera.sales;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.InventSumTableDataSource;
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.InventTransTableDataSource;
import com.galnera.dbsources.NumSeqTableDataSource;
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
import com.galnera.dbtables.PriceTable;
import com.galnera.dbtables.SalesLineTable;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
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
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A list screen for one open sale; salesId from the intent ties every stored line to the
 * SalesTable header passed in by the previous step.
 */
public class SalesStepThreeActivity extends ListActivity {

	private static final String ACTIVE = "1";
	private static final boolean DEBUG = false;
	/**
	 * Recomputed by checkIsReturn in every onCreate. It drives return pricing, whether a stored
	 * quantity counts as selected, and whether an extra inventory row is queued for the returned
	 * stock.
	 */
	private static boolean ISRETURN;
	private static final String TAG = "PFL:";
	private static final String TAG2 = "Step3: ";
	private static final String TYPE_INVENT_DIM_ID = "3";
	/**
	 * Reset to false in onCreate. When true, isValidQty accepts any quantity and
	 * updateInventTransRowsForQty puts the whole quantity on the first batch it visits.
	 */
	private static boolean NO_QTY_RESTRAINT;
	/**
	 * Copied from SummaryActivity.ISINTERNAL on create. With doc type "0" it forces a zero sales
	 * price, and it makes populateSalesLineTable mirror qty into onHand.
	 */
	private static boolean IS_INTERNAL_ORDER;
	/**
	 * Set in onCreate; setupAdapter uses it as the adapter's context and as the target of
	 * setListAdapter from its posted Runnable.
	 */
	private static SalesStepThreeActivity activity;

	private AlertDialog.Builder builder;
	private Context context;
	private CustTableDataSource datasourceCT;
	private InventTableDataSource datasourceIT;
	private InventSumTableDataSource datasourceInSum;
	private InventTransTableDataSource datasourceInTra;
	private NumSeqTableDataSource datasourceNUM;
	private PriceListDataSource datasourcePL;
	private PriceTableDataSource datasourcePT;
	private ReturnTableDataSource datasourceRT;
	private SalesDataTableDataSource datasourceSDT;
	private SalesLineDataTableDataSource datasourceSLDT;
	private SalesLineTableDataSource datasourceSLT;
	private SalesTableDataSource datasourceST;
	private StoreTableDataSource datasourceSTORE;
	private EditText input;
	/**
	 * The item that was tapped last; every pricing, stock and line-building method reads it, so it
	 * must be set before any quantity dialog opens.
	 */
	private InventTable inventGlobal;
	/**
	 * The sale header read from the "SalesTable" intent extra; it supplies the sales id, customer
	 * number, customer name and sales type.
	 */
	private SalesTable salesGlobal;
	/**
	 * The line being built by createLine or edited by the change-quantity flow;
	 * createSalesLineTable replaces it with the row the data source returns.
	 */
	private SalesLineTable salesLineGlobal;
	private ListView mList;
	private SalesStepThreeAdapter mAdapter;
	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * The list the background load fills. updateList retries loadItems until this is non-null,
	 * then sorts it and hands it to the adapter.
	 */
	private List<InventTable> values;
	/**
	 * On-hand item ids. They are loaded only once per activity instance, on the first
	 * inventory-aware refresh, and reused by later filters.
	 */
	private List<String> onHandItems;
	/**
	 * Item ids that may not be sold; tapping one shows a warning instead of a quantity dialog.
	 */
	private List<String> restricted;
	private String promo1;
	private String promo2;
	/**
	 * The current filter argument: the chosen group name, or text typed into the name or EAN
	 * search field.
	 */
	private String value;
	private String onHandStr;
	/**
	 * Holds the tapped item's name, not its id. It is cleared to an empty string as soon as a
	 * dialog choice is made or cancelled.
	 */
	private String itemIdSelected;
	private String salesId;

	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	
	private boolean filteredGroup;
	private boolean filteredName;
	private boolean filteredEAN;
	private boolean isFiltered;
	/**
	 * True only when MainActivity.manualBatch is "1". Together with inventory use, it offers a
	 * batch picker before the quantity dialog.
	 */
	private boolean manualBatchChoice;
	private boolean priceListExists;
	private boolean promoExists;
	private boolean showOnHand;
	private boolean sortByNum;
	private boolean loading, closePending;
	
	private int cursorPosition = 0;
	private int percent1;
	private int percent2;
	
	private double lineAm;
	/**
	 * The ceiling that isValidQty and warnForQty compare the entered quantity against. It comes
	 * from inventory totals, from a chosen batch row, or from qty itself when stock is not
	 * tracked.
	 */
	private double onHand = 0.0;
	private double qty = 0.0;
	/**
	 * Unit price for the current line: from the price list, the base price, a fixed-price
	 * promotion, or zero for internal orders.
	 */
	private double saleP;
	private double totalLineAm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setLayout so the inflated layout picks it up.
		ThemeUtils.onActivityCreateSetTheme(this);
		setLayout();
		activity = this;
		context = this;
		SalesStepThreeActivity.NO_QTY_RESTRAINT = false;
		SalesStepThreeActivity.IS_INTERNAL_ORDER = SummaryActivity.ISINTERNAL;
		restricted = new ArrayList<String>();
		sortByNum = false;
		mList = (ListView) findViewById(android.R.id.list);
		registerForContextMenu(mList);
		scaleGestureDetector = new ScaleGestureDetector(context,
				new myOnScaleGestureListener());
		// Data sources are constructed and opened before any query. checkIsReturn and
		// extractDataFromIntent run before updateList because the background load and the adapter
		// rely on the doc type and salesId.
		initializeDBSources();
		openDBSources();
		checkIsReturn();
		checkManualBatch();
		extractDataFromIntent();
		promoExists = datasourcePT.checkPromosExist();
		priceListExists = datasourcePL.dataExists();
		updateList(cursorPosition);
	}

	/**
	 * The inventory layout also sets showOnHand, which the adapter receives so it can show stock
	 * per row.
	 */
	private void setLayout() {
		if (SalesStepTwoActivity.usesInventory) {
			setContentView(R.layout.activity_sales_step_three_exvan);
			showOnHand = true;
		} else {
			setContentView(R.layout.activity_sales_step_three);
			showOnHand = false;
		}
	}

	/**
	 * Document type code "1" marks a return. Every other code is treated as a sale.
	 */
	private void checkIsReturn() {
		if (SalesStepTwoActivity.docTypeCode.equals("1")) {
			SalesStepThreeActivity.ISRETURN = true;
		} else {
			SalesStepThreeActivity.ISRETURN = false;
		}
	}

	private void checkManualBatch() {
		if (MainActivity.manualBatch.equals("1")) {
			manualBatchChoice = true;
		} else {
			manualBatchChoice = false;
		}
	}

	/**
	 * Needs a Serializable "SalesTable" extra. If the intent has no extras, getExtras returns null
	 * and this throws.
	 */
	private void extractDataFromIntent() {
		salesGlobal = (SalesTable) getIntent().getExtras().getSerializable(
				"SalesTable");
		salesId = salesGlobal.getSalesId();
	}

	/**
	 * A progress dialog is shown on the UI thread, the items are queried on a background thread,
	 * and the adapter is rebuilt when the query is done.
	 */
	private void updateList(final int position) {
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				loading = true;
				dialog = ProgressDialog
						.show(context, "",
								"Зареждане на артикули. Моля, изчакайте...",
								true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				Log.d("PFL:", "Step3: Updating list of items...");
				// Stock ids are needed only when inventory is used, and are fetched just once.
				if (SalesStepTwoActivity.usesInventory
						&& onHandItems == null) {
					onHandItems = datasourceInSum.getAllOnHandItems();
				}
				// Clearing is posted to the UI thread, because adapters may only be changed there.
				clearAdapter();
				// loadItems swallows RuntimeException and leaves values as it was. While values is
				// still null, the query is repeated.
				do {
					// For non-"0" doc types on an ex-van device, if a price list exists but its
					// map is still empty, loadTimeout waits before the item query runs.
					if (!SalesStepTwoActivity.docTypeCode.equals("0") && MainActivity.ISEXVAN) {
						if (priceListExists
								&& !priceListLoaded()) {
							loadTimeout(15);
							loadItems();
						} else
							loadItems();
					} else {
						loadItems();
					}
				} while (values == null);
				// Sorting happens off the UI thread, before the adapter ever sees the list.
				sortList(values, sortByNum);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Log.d("PFL:", "Step3: Items found: " + values.size());
				setupAdapter();
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				loading = false;
				if (closePending) closeDBSources();
			}

		}.execute();
	}

	/**
	 * True only when the shared price list map exists and holds at least one entry.
	 */
	private boolean priceListLoaded() {
		return SalesStepTwoActivity.priceListItems != null && SalesStepTwoActivity.priceListItems
				.size() > 0 ? true : false;
	}

	/**
	 * values is cast to ArrayList, so every loader must return an ArrayList or the cast throws
	 * ClassCastException.
	 */
	protected void setupAdapter() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mAdapter = new SalesStepThreeAdapter(activity, android.R.id.list,
						(ArrayList<InventTable>) values, salesId, showOnHand);
				activity.setListAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	protected void clearAdapter() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mAdapter != null) {
					mAdapter.clear();
				}
			}
		});
	}

	/**
	 * Polls every 200 ms while the price list map exists but is empty, and returns once it has
	 * entries. A null map returns at once.
	 */
	protected void loadTimeout(int timeout) {
		if(SalesStepTwoActivity.priceListItems != null) {
			int count = 0;
			while (SalesStepTwoActivity.priceListItems.size() <= 0) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				if (count != timeout) {
					count++;
					continue;
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Picks the loader by filter: group first, then name, then EAN. With no filter it loads the
	 * unfiltered list.
	 */
	private void loadItems() {
		try {
			if (isFiltered) {
				if (filteredGroup)
					loadItemsSortByGroup();
				else if (filteredName)
					loadItemsSortByName();
				else if (filteredEAN)
					loadItemsSortByEAN();
			} else {
				loadItemsNoSort();
			}
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Doc type "0" lists every item in the group, whatever the stock. With inventory, only on-hand
	 * items are listed, narrowed further by the price list once it is loaded. Otherwise the price
	 * list narrows the list, or, when it is not loaded, every item in the group is listed.
	 */
	private void loadItemsSortByGroup() {
		if (SalesStepTwoActivity.docTypeCode.equals("0")) {
			values = datasourceIT.getFilteredItemsByGroup(value);
		} else if (SalesStepTwoActivity.usesInventory) {
			if (priceListLoaded()) {
				values = datasourceIT.getFilteredOnHandByGroup(
						value, onHandItems, SalesStepTwoActivity.priceListItems);
			} else {
				values = datasourceIT.getFilteredOnHandByGroup(
						value, onHandItems);
			}
		} else {
			if (priceListLoaded()) {
				values = datasourceIT.getFilteredOnHandByGroup(
						value, SalesStepTwoActivity.priceListItems);
			} else {
				values = datasourceIT.getFilteredItemsByGroup(value);
			}
		}
	}

	/**
	 * Same three-way choice as the group loader, matched on the typed name text instead of a
	 * group.
	 */
	private void loadItemsSortByName() {
		if (SalesStepTwoActivity.docTypeCode.equals("0")) {
			values = datasourceIT.getFilteredItemsFromList(value);
		} else if (SalesStepTwoActivity.usesInventory) {
			if (priceListLoaded()) {
				values = datasourceIT.getFilteredItemsFromList(
						SalesStepTwoActivity.priceListItems, onHandItems, value);
			} else {
				values = datasourceIT.getFilteredItemsFromList(onHandItems,
						value);
			}
		} else {
			if (priceListLoaded()) {
				values = datasourceIT.getFilteredItemsFromList(SalesStepTwoActivity.priceListItems,
						value);
			} else {
				values = datasourceIT.getFilteredItemsFromList(
						value);
			}
		}
	}

	/**
	 * Same three-way choice as the group loader, matched on the typed EAN text.
	 */
	private void loadItemsSortByEAN() {
		if (SalesStepTwoActivity.docTypeCode.equals("0")) {
			values = datasourceIT.getFilteredItemsFromListbyEAN(value);
		} else if (SalesStepTwoActivity.usesInventory) {
			if (priceListLoaded()) {
				values = datasourceIT.getFilteredItemsFromListbyEAN(
						SalesStepTwoActivity.priceListItems, onHandItems, value);
			} else {
				values = datasourceIT.getFilteredItemsFromListbyEAN(
						onHandItems, value);
			}
		} else {
			if (priceListLoaded()){
				values = datasourceIT.getFilteredItemsFromListbyEAN(SalesStepTwoActivity.priceListItems, value);
			} else {
				values = datasourceIT
						.getFilteredItemsFromListbyEAN(value);
			}
		}
	}

	/**
	 * The unfiltered list: all items for doc type "0", on-hand and/or price-listed items
	 * otherwise.
	 */
	private void loadItemsNoSort() {
		if (SalesStepTwoActivity.docTypeCode.equals("0")) {
			values = datasourceIT.getAllItems();
		} else if (SalesStepTwoActivity.usesInventory) {
			if (priceListLoaded()) {
				values = datasourceIT.getItemsFromList(
						SalesStepTwoActivity.priceListItems, onHandItems);
			} else {
				values = datasourceIT.getItemsFromList(onHandItems);
			}
		} else {
			if (priceListLoaded()) {
				values = datasourceIT.getItemsFromList(SalesStepTwoActivity.priceListItems);
			} else {
				values = datasourceIT.getAllItems();
			}
		}
	}
	
	/**
	 * String compareTo orders the list lexicographically, so the ids "10" and "9" sort as "10"
	 * before "9". A null id or name would throw a NullPointerException.
	 */
	private void sortList(List<InventTable> items, final boolean byNum) {
		Collections.sort(items, new Comparator<InventTable>() {
			@Override
			public int compare(InventTable object1, InventTable object2) {
				if (byNum) {
					return object1.getItemId().compareTo(object2.getItemId());
				} else {
					return object1.getItemName().compareTo(object2.getItemName());
				}
			}
		});
	}

	/**
	 * The tapped row's position and item become shared state before selection handling starts.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Animations.clickAnimation(v);
		cursorPosition = position;
		inventGlobal = mAdapter.getItem(cursorPosition);
		handleItemSelection();
	}

	/**
	 * Branches in order: a restricted item shows a warning; an item with no stored quantity gets a
	 * new-line flow; an item that already has a line gets the change-or-delete dialog.
	 */
	private void handleItemSelection() {
		itemIdSelected = inventGlobal.getItemName();
		if (restricted.contains(inventGlobal.getItemId())) {
			DialogUT
					.noActionDialog(
							context,
							R.drawable.alert_warning,
							"Внимание!",
							"Избраният артикул няма намерена Продажна Цена и изписването му към продажбите е забранено! Моля уверете се, че зарежданите данни за артикули са пълни!");
		} else {
			// Internal orders with doc type "0" carry a zero price; every other case looks the
			// price up.
			if (SalesStepTwoActivity.docTypeCode.equals("0") && SalesStepThreeActivity.IS_INTERNAL_ORDER) {
				saleP = 0.00d;
			} else
				setSalesPrice();
			Log.w("PFL:", "Step3: Item selected: " + inventGlobal.getItemName() + "; " + inventGlobal.getItemId());
			setOnHand();
			mAdapter.notifyDataSetChanged();
			// The stored quantity for this item in this sale decides whether a line already
			// exists.
			if (!isItemSelected(getCurrentQtyForItem())) {
				if (manualBatchChoice) {
					if (SalesStepTwoActivity.usesInventory) {
						proposeManualBatchChoice(inventGlobal);
					} else {
						showQtyInputDialog();
					}
				} else {
					showQtyInputDialog();
				}
			} else {
				Log.d(TAG, "Step3: Item is selected in current sale.");
				showItemSelectedDialog();
			}
		}
	}

	/**
	 * The price list map is keyed by item id; an item that is not in it keeps its base price. Comma
	 * decimals are normalised before parsing, so "12,50" becomes 12.5.
	 */
	private void setSalesPrice() {
		if(priceListLoaded() && SalesStepTwoActivity.priceListItems.get(inventGlobal.getItemId()) != null) {
			saleP = Double
					.parseDouble(SalesStepTwoActivity.priceListItems.get(inventGlobal.getItemId())
							.replaceAll("\\,", "."));
		} else {
			saleP = Double.parseDouble(inventGlobal.getBasePrice()
					.replaceAll("\\,", "."));
		}
	}

	/**
	 * With inventory, onHand is the item's total stock. Without it, onHand mirrors the last qty,
	 * and a qty of 0 becomes 1, so a first entry starts with a ceiling of 1.
	 */
	private void setOnHand() {
		if (SalesStepTwoActivity.usesInventory) {
			onHand = datasourceInSum.getOnHandForItem(inventGlobal.getItemId());
			setOnHandString();
		} else {
			onHand = qty;
			if (onHand == 0.0) {
				onHand = 1;
			}
		}
	}

	/**
	 * The stored quantity string is normalised from comma to dot and rounded to 3 decimals before
	 * the selection check.
	 */
	private double getCurrentQtyForItem() {
		return NumberUT.round(
				Double.parseDouble(datasourceSLT.getQtyForItem(salesId,
						inventGlobal.getItemId()).replaceAll("\\,", ".")), 3);
	}

	/**
	 * Sale lines count as selected when positive. Return lines are stored negative, so a return
	 * counts any non-zero quantity: a stored -2 is selected.
	 */
	private boolean isItemSelected(double quant) {
		if (quant > 0.00D || (SalesStepThreeActivity.ISRETURN) && quant != 0.00D) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows the item's batches, ordered by best-before date, as rows of the form "batch -
	 * bestBefore - onHand".
	 */
	private void proposeManualBatchChoice(final InventTable it) {
		resetItemIdSelected();
		builder = new AlertDialog.Builder(context);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				context, android.R.layout.select_dialog_singlechoice);
		
		// The batch rows are fetched, their dates parsed and sorted, and the rows reordered to
		// match the sorted dates.
		List<InventSumTable> inventSums = datasourceInSum.getBatchInfoForItem(it.getItemId());
		List<Date> bestBeforeDates = getBestBeforeDateForInventSumTables(inventSums);
		List<InventSumTable> sortedInventSums = sortInventSumTablesByBestBeforeDate(inventSums, bestBeforeDates);
		
		for(InventSumTable ist : sortedInventSums){
			String line = ist.getBatchId()+" - "+ist.getBestBefore()+" - "+ist.getInventOnHand();
			arrayAdapter.add(line);
		}
		// Automatic uses the item's total stock as the ceiling.
		builder.setPositiveButton("Автоматично",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onHand = datasourceInSum.getOnHandForItem(it.getItemId());
						showQtyInputDialog();
					}
				});
		// Picking a row caps onHand at that batch's quantity, parsed from the row text, before the
		// quantity dialog opens.
		builder.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setOnHandString(getlimitOnHandLimitForItemInAdapter(arrayAdapter, which));
						showQtyInputDialog();
					}
				});
		AlertDialog adDialog = builder.create();
		adDialog.show();
	}

	/**
	 * Parses each best-before as dd.MM.yyyy from its first three dot-separated parts. Rows that
	 * fail to parse are logged and left out of the result.
	 */
	private List<Date> getBestBeforeDateForInventSumTables(List<InventSumTable> inventSums) {
		boolean exc = false;
		List<Date> dates = new ArrayList<Date>();
		for(InventSumTable ist : inventSums){
			// Fewer than three parts throws ArrayIndexOutOfBoundsException, which the catch below
			// also handles.
			String[] dateArr = ist.getBestBefore().split("\\.");
			try {
				Date convertedDate = dateFormat.parse(dateArr[0]+"."+dateArr[1]+"."+dateArr[2]);
				dates.add(convertedDate);
			} catch (Exception e) {
				exc = true;
				e.printStackTrace();
			}
		}
		// The dates are sorted only when every row parsed.
		if (!exc) Collections.sort(dates);
		return dates;
	}

	/**
	 * For each sorted date, adds every row whose best-before, formatted by DateUT, equals that
	 * date's dd.MM.yyyy text. If no date parsed at all, the original list is returned unchanged.
	 */
	private List<InventSumTable> sortInventSumTablesByBestBeforeDate(List<InventSumTable> inventSums, List<Date> bestBeforeDates) {
		List<InventSumTable> sortedInventSums = new ArrayList<InventSumTable>();
		if(bestBeforeDates.size() > 0){
			for(Date dt : bestBeforeDates){
				String date = dateFormat.format(dt);
				for(InventSumTable ist : inventSums){
					String batchDate = DateUT.formatDate(ist.getBestBefore());
					if(date.equals(batchDate) && !sortedInventSums.contains(ist)){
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
	 * Not cancelable. OK stores the line and closes the screen, the neutral button stores it and
	 * stays for the next item, and Cancel drops the selection. Invalid input reopens the same
	 * dialog.
	 */
	public void showQtyInputDialog() {
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		setAlertDialogTitleFromBaseUnitType(builder, "Брой");
		setUpNumberEditTextForDialog(builder);
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						hideSoftKeypad(input);
						String inputQty = input.getText().toString();
						// Commas are turned into dots before validation, so "1,5" is read as 1.5.
						inputQty = inputQty.replaceAll("\\,", ".");
						if (isValidQty(inputQty)) {
							qty = Double.parseDouble(inputQty);
							// setOnHand runs after qty is set, so untracked items get qty as their
							// ceiling before the stock warning check.
							setOnHand();
							if (warnForQty()) {
								showQtyWarningDialog(false, true);
							} else {
								createLine(true);
							}
						} else {
							showQtyInputDialog();
						}
					}
				});
		// Same validation as OK, but createLine(false) keeps the activity open and refreshes the
		// list.
		builder.setNeutralButton("Продължи",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						hideSoftKeypad(input);
						String inputQty = input.getText().toString();
						inputQty = inputQty.replaceAll("\\,", ".");
						if (isValidQty(inputQty)) {
							qty = Double.parseDouble(inputQty);
							setOnHand();
							if (warnForQty()) {
								showQtyWarningDialog(false, true);
							} else {
								createLine(false);
							}
						} else {
							showQtyInputDialog();
						}
					}
				});
		builder.setNegativeButton("Отмени",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						hideSoftKeypad(input);
						cancelDialogAction();
					}
				});
		AlertDialog adDialog = builder.create();
		adDialog.show();
	}

	/**
	 * Warns only on ex-van devices, for non-return documents whose sales type is not "0", when the
	 * quantity exceeds onHand.
	 */
	private boolean warnForQty() {
		return (MainActivity.ISEXVAN && qty > onHand)
				&& (!SalesStepThreeActivity.ISRETURN)
				&& !salesGlobal.getSalesType().equals("0");
	}

	private void hideSoftKeypad(EditText view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Confirming either continues a quantity change (changeQty) or creates a new line, closing the
	 * screen when closeActivity is set; declining cancels the whole selection.
	 */
	private void showQtyWarningDialog(final boolean changeQty,
			final boolean closeActivity) {
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle("Внимание!");
		builder.setIcon(R.drawable.alert_warning);
		builder.setMessage("Недостатъчно количество! Искате ли да продължите? ");
		builder.setPositiveButton("Да",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The same dialog serves both the new-line flow and the change-quantity
						// flow; the flag picks which one it continues.
						if (changeQty) {
							continueWithChangeOfQty();
						} else {
							createLine(closeActivity);
						}
					}
				});
		builder.setNegativeButton("Не",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelDialogAction();
					}
				});
		AlertDialog adDialog = builder.create();
		adDialog.show();
	}

	/**
	 * Orientation is locked while the line is built and stored, and unlocked at the end in both
	 * branches.
	 */
	private void createLine(boolean closeActivity) {
		MainActivity.lockOrientation(activity);
		resetItemIdSelected();
		// salesLineGlobal must be freshly created before populateSalesLineTable writes the
		// quantity, discounts, amounts and transaction id into it.
		initializeSalesLineGlobalTable();
		if (populateSalesLineTable()) {
			// Persists the line; closing the screen or refreshing the list follows the store.
			createSalesLineTable();
			createSalesLineData();
			if (closeActivity) {
				onBackPressed();
			} else {
				input.clearFocus();
				mAdapter.notifyDataSetChanged();
			}
		} else {
			showQtyInputDialog();
		}
		MainActivity.unlockOrientation(activity);
	}

	/**
	 * Starts a new line with the sale id, item id, name and resolved store; quantity and amounts
	 * are filled in later.
	 */
	private void initializeSalesLineGlobalTable() {
		salesLineGlobal = new SalesLineTable();
		salesLineGlobal.setSalesId(salesId);
		salesLineGlobal.setItemId(inventGlobal.getItemId());
		salesLineGlobal.setItemName(inventGlobal.getItemName());
		salesLineGlobal.setStore(getItemStore(inventGlobal.getStore()));
	}

	/**
	 * Runs only when the item has no store. It first asks the store table using the item and the
	 * sale's customer, then falls back to an item-only lookup. datasourceSTORE is opened and
	 * closed around the lookup.
	 */
	private String getItemStore(String store) {
		if (!StringUT.validate(store)) {
			datasourceSTORE.open();
			CustTable ct = new CustTable();
			ct.setNum(salesGlobal.getCustNum());
			ct.setCustName(salesGlobal.getCustName());
			String tempStore = datasourceSTORE.getItemStore(inventGlobal, ct);
			// A customer-specific store takes precedence over the item-only store.
			if(StringUT.validate(tempStore)) {
				store = tempStore;
			} else {
				if (!StringUT.validate(store)){
					store = datasourceSTORE.getItemStore(inventGlobal);
				}
			}
			datasourceSTORE.close();
		}
		return store;
	}

	/**
	 * With inventory, the title also shows onHandStr, the stock figure set last by
	 * setOnHandString.
	 */
	private void setAlertDialogTitleFromBaseUnitType(AlertDialog.Builder alert,
			String title) {
		if (SalesStepTwoActivity.usesInventory) {
			alert.setTitle(title + ":   ( Налични - " + onHandStr + " )");
		} else {
			alert.setTitle(title + ":");
		}
	}

	/**
	 * Each call replaces the shared input field. Readers of input therefore always see the field
	 * of the dialog opened last.
	 */
	private void setUpNumberEditTextForDialog(AlertDialog.Builder builder) {
		input = new EditText(context);
		DialogUT.showSoftKeyboard(context, input);
		DialogUT
				.setNumberEditTextInputType(MainActivity.WHOLE_NUMS, input);
		input.requestFocus();
		builder.setView(input);
	}

	/**
	 * Prepares salesLineGlobal for storing: sign, quantity text, discounts, amounts, then stock
	 * transactions, which read the quantity text set first.
	 */
	private boolean populateSalesLineTable() {
		// Return documents store negative quantities: an entry of 3 becomes -3.
		if (SalesStepTwoActivity.docTypeCode.equals("1")) {
			qty = qty * -1.0D;
		}
		// Stock-tracked ordinary orders keep onHand from inventory; otherwise onHand just follows
		// qty.
		if (SalesStepTwoActivity.usesInventory && !SalesStepThreeActivity.IS_INTERNAL_ORDER) {
		} else {
			onHand = qty;
		}

		// This formatted quantity is replaced by calculateAmountsForSalesLine with
		// String.valueOf(qty), so 3 is stored as "3.0".
		setQtyStringToGlobalTable(qty);
		getItemDiscountData();
		calculateAmountsForSalesLine(qty);
		checkForInventTransCreation();
		boolean result = true;
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		return result;
	}

	/**
	 * Accepted when the text is a valid number and any one of these holds: no restraint, the value
	 * is at most onHand, the device is not ex-van, the doc type is "0", or it is a return, which
	 * brings stock back. For example, an ex-van sale with onHand 5 and input 6 shows a toast and
	 * returns false.
	 */
	private boolean isValidQty(String value) {
		if (isValidNumber(value)) {
			double qt = Double.parseDouble(value);
			if (SalesStepThreeActivity.NO_QTY_RESTRAINT
					|| (!SalesStepThreeActivity.NO_QTY_RESTRAINT && qt <= onHand)
					|| !MainActivity.ISEXVAN
					|| SalesStepTwoActivity.docTypeCode.equals("0")
					|| SalesStepThreeActivity.ISRETURN) 
			{
				return true;
			}
			 else {
				showLongToast("Въведеното количество не трябва да надвишава наличното!");
			}
		} else {
			showLongToast("Моля, въведете валидно число за брой!");
		}
		return false;
	}

	/**
	 * Rejects empty text, all-zero text such as "0" or "00", and integers with a leading zero such
	 * as "05". "0.5" passes to the base unit check.
	 */
	private boolean isValidNumber(String value) {
		return !value.equals("") && !value.matches("^0+") && !value.matches("^0+\\d+") 
							? checkQtyValidityForBaseUnit(value) 
							: false;
	}

	/**
	 * With fractional units, accepts digits with an optional 1 to 3 decimals: "1.25" passes, while
	 * "1.2345" and ".5" fail.
	 */
	private boolean checkQtyValidityForBaseUnit(String input) {
		return MainActivity.WHOLE_NUMS
				|| input.matches("^\\d+\\.\\d{1,3}") || input.matches("\\d+")
				? true
				: false;
	}

	/**
	 * Promotions are looked up only when promotions exist and the document is not a return. If
	 * nothing matches, or promotions do not apply, the manual discount rules are used.
	 */
	private void getItemDiscountData() {
		Calendar c = Calendar.getInstance();
		int pDay = c.get(Calendar.DAY_OF_MONTH);
		// Calendar months are zero-based, so January is passed as 0.
		int pMonth = c.get(Calendar.MONTH);
		int pYear = c.get(Calendar.YEAR);
		// The customer row is loaded so that promotion lookups can match on it.
		if(promoExists && !SalesStepThreeActivity.ISRETURN) {
			CustTable ct = datasourceCT.getCustTableFromCustNum(salesGlobal
					.getCustNum());
			if (!setPromotions(ct, pDay, pMonth, pYear)) {
				setManualDiscount();
			}
		} else {
			setManualDiscount();
		}
	}

	/**
	 * With a global discount, the item's maximum caps it. Without one, both percentages and promo
	 * names are cleared.
	 */
	private void setManualDiscount() {
		if (hasGlobalDiscount()) {
			if (noItemMaxDiscount(inventGlobal.getMaxDiscount())) {
				setGlobalDiscount();
			}
		} else {
			percent1 = 0;
			percent2 = 0;
			promo2 = "";
			promo1 = "";
		}
	}

	private boolean noItemMaxDiscount(String itemMaxDiscount) {
		boolean noItemMax;
		if (itemMaxDiscount != null) {
			noItemMax = false;
			setItemMaxDiscount(itemMaxDiscount);
		} else {
			noItemMax = true;
		}
		return noItemMax;
	}

	/**
	 * An empty maximum counts as "10". The smaller of the item maximum and the global discount
	 * wins: with global "15", an item max of "10" gives 10, and an item max of "20" gives 15.
	 */
	private void setItemMaxDiscount(String itemMaxDiscount) {
		// Integer.parseInt runs on both values, so neither may carry a "%" sign or decimals.
		if (itemMaxDiscount.equals(""))
			itemMaxDiscount = "10";
		if (Integer.parseInt(itemMaxDiscount) >= Integer
				.parseInt(SalesStepTwoActivity.GLOBAL_DISCOUNT)) {
			setGlobalDiscount();
		} else {
			setAsDiscount(itemMaxDiscount);
		}
	}

	/**
	 * A global discount counts only when it is non-null, non-empty and not "0".
	 */
	private boolean hasGlobalDiscount() {
		return (SalesStepTwoActivity.GLOBAL_DISCOUNT != null
				&& SalesStepTwoActivity.GLOBAL_DISCOUNT.equals("") == false && SalesStepTwoActivity.GLOBAL_DISCOUNT
					.equals("0") == false) ? true
				: false;
	}

	/**
	 * Strips "%" so that "8%" becomes 8. Any second discount and promo names are cleared.
	 */
	private void setAsDiscount(String itemMaxDiscount) {
		percent1 = Integer.parseInt(itemMaxDiscount.replace("%", ""));
		percent2 = 0;
		promo1 = "";
		promo2 = "";
	}

	private void setGlobalDiscount() {
		percent1 = Integer.parseInt(SalesStepTwoActivity.GLOBAL_DISCOUNT);
		percent2 = 0;
		promo1 = "";
		promo2 = "";
	}

	/**
	 * Both lookups always run, so one line can carry two promotions. It returns true if either
	 * matched.
	 */
	private boolean setPromotions(CustTable ct, int pDay, int pMonth, int pYear) {
		PriceTable pt1 = datasourcePT.getPromotions1(ct, inventGlobal, pDay,
				pMonth, pYear);
		PriceTable pt2 = datasourcePT.getPromotions2(ct, inventGlobal, pDay,
				pMonth, pYear);
		boolean p1 = setPromoPercent1(pt1);
		boolean p2 = setPromoPercent2(pt2);
		return p1 || p2 ? true : false;
	}

	/**
	 * Promo type "1" gives a percentage. Any other type sets a fixed price that replaces saleP,
	 * with percent1 set to 0.
	 */
	private boolean setPromoPercent1(PriceTable pt) {
		boolean result = false;
		if (promoNotEmpty(pt)){
			// A fixed-price promotion overrides the price chosen earlier by setSalesPrice.
			if (pt.getPromoType().equals("1")) {
				percent1 = Integer.parseInt(pt.getPercent().replace("%", ""));
			} else {
				percent1 = 0;
				saleP = Double.parseDouble(pt.getSalesPrice().replaceAll("\\,", "."));
			}
			promo1 = pt.getPromoName();
			result = true;
		} else {
			percent1 = 0;
			promo1 = "";
		}
		return result;
	}

	/**
	 * A row without a promo number counts as no promotion.
	 */
	private boolean promoNotEmpty(PriceTable pt) {
		return pt != null && pt.getPromoNum() != null;
	}
	
	/**
	 * The second promotion is always a percentage; it has no fixed-price branch.
	 */
	private boolean setPromoPercent2(PriceTable pt) {
		boolean result = false;
		if (promoNotEmpty(pt)) {
			percent2 = Integer.parseInt(pt.getPercent().replace("%", ""));
			promo2 = pt.getPromoName();
			result = true;
		} else {
			percent2 = 0;
			promo2 = "";
		}
		return result;
	}

	/**
	 * Sets price, quantity and both percentages on salesLineGlobal, lets NumberUT compute the
	 * amounts in place, then copies the results into lineAm and totalLineAm.
	 */
	private void calculateAmountsForSalesLine(double qty) {
		// Returns price the line with the item's return price rather than saleP.
		if(SalesStepThreeActivity.ISRETURN) {
			salesLineGlobal.setSalesPrice(getReturnPrice());
		} else {
			salesLineGlobal.setSalesPrice(NumberUT.formatPrice(saleP, false));
		}
		// Overwrites the quantity text with String.valueOf, so the stored quantity and the
		// InventTrans lookup later read, for example, "3.0".
		salesLineGlobal.setQty(String.valueOf(qty));
		salesLineGlobal.setPercent1(String.valueOf(percent1));
		salesLineGlobal.setPercent2(String.valueOf(percent2));
		NumberUT.calcLineAmountsForLine(salesLineGlobal, false,
				SalesStepTwoActivity.docTypeCode);
		// The computed amounts are read back as doubles for the stored row and for logging.
		lineAm = NumberUT.getDoubleValue(salesLineGlobal.getLineAmount());
		totalLineAm = NumberUT.getDoubleValue(salesLineGlobal
				.getTotalLineAmount());
		// After a return's amounts are computed at the return price, the line's price text is set
		// back to saleP.
		if (SalesStepThreeActivity.ISRETURN) {
			if(qty > 0) qty = qty * -1.0D;
			salesLineGlobal.setSalesPrice(NumberUT.formatPrice(saleP, false));
		}
	}

	/**
	 * Uses the stored return price for the item and falls back to its base price when that price
	 * is 0.
	 */
	private String getReturnPrice() {
		datasourceRT.open();
		double slP = datasourceRT.getPriceForItemId(inventGlobal.getItemId());
		// A zero result from the return table means no price was found.
		if (slP == 0){
			slP = Double.parseDouble(inventGlobal.getBasePrice().replaceAll("\\,", "."));
		}
		datasourceRT.close();
		return NumberUT.formatPrice(slP, false);
	}

	/**
	 * Whole-number mode truncates: 2.7 is stored as "2".
	 */
	private void setQtyStringToGlobalTable(double qty) {
		String qtyStr;
		if (!MainActivity.WHOLE_NUMS) {
			qtyStr = NumberUT.formatQty(qty);
		} else {
			qtyStr = String.valueOf((int) qty);
		}
		salesLineGlobal.setQty(qtyStr);
	}

	/**
	 * With inventory, the line gets a new transaction id and stock is allocated against batches.
	 * If no batch row was visited, the id is blanked. Ex-van returns also queue a new inventory
	 * row.
	 */
	private void checkForInventTransCreation() {
		if (SalesStepTwoActivity.usesInventory) {
			// Number sequence type "5" supplies the transaction id that every batch transaction of
			// this line shares; it is moved on at once, so each line has its own id, and recorded
			// so that a cancel gives it back.
			salesLineGlobal.setInventTransId(datasourceNUM
					.getNextNumFromType("5"));
			datasourceNUM.incrementNumberForType("5");
			SummaryActivity.createdInventDimNums.add("5");
			// getInventTrans reads the quantity text written in calculateAmountsForSalesLine.
			if(!getInventTrans(salesLineGlobal.getQty())){
				salesLineGlobal.setInventTransId("");
			}
		}
		// Return stock goes into a new queued row rather than back into an existing batch.
		if(MainActivity.ISEXVAN)
			if(SalesStepThreeActivity.ISRETURN){
				createInventSumRowForReturn(String.valueOf(qty));
			}
	}
	
	/**
	 * A single batch skips date parsing; several batches are allocated in best-before order.
	 */
	@SuppressLint("SimpleDateFormat")
	private boolean getInventTrans(String qty) {
		boolean success=true;
		List<InventSumTable> inventSums = datasourceInSum.getSortedBatchInfo(inventGlobal.getItemId());
		List<InventSumTable> sortedInventSums;
		// Sorting is needed only when there is more than one batch to choose from.
		if (inventSums.size() == 1){
			sortedInventSums = inventSums;
		} else {
			List<Date> bestBeforeDates = getBestBeforeDateForInventSumTables(inventSums);
			sortedInventSums = sortInventSumTablesByBestBeforeDate(inventSums, bestBeforeDates);
		}
		int updated=updateInventTransRowsForQty(sortedInventSums, Double.parseDouble(qty.replaceAll("\\,", ".")));
		if (updated<=0) success=false;
		return success;
	}

	/**
	 * Walks the batches in order and takes stock from each. For example, with batches of 4 and 10
	 * and a quantity of 6, the first is emptied with a transaction of 4, the second drops to 8
	 * with a transaction of 2, and later batches are left alone. Changed rows are only queued in
	 * SummaryActivity.invSumsToUpdate, not written here.
	 */
	private int updateInventTransRowsForQty(List<InventSumTable> sortedInventSums, double quant) {
		int count=0;
		for(InventSumTable ist : sortedInventSums){
			double onHand = Double.parseDouble(ist.getInventOnHand().replaceAll("\\,", "."));
			// A batch is emptied when the remaining quantity equals or exceeds it; the remaining
			// quantity is reduced by the batch's stock.
			if (!NO_QTY_RESTRAINT && (quant > onHand || quant == onHand)){
				quant = quant - onHand;
				ist.setIsEmpty("1");
				ist.setInventOnHand("0");
				SummaryActivity.invSumsToUpdate.add(ist);
				createNewInventTrans(ist,onHand);
			} else if (NO_QTY_RESTRAINT || (quant<onHand && quant != 0.0D)) {
				ist.setInventOnHand(String.valueOf(onHand-quant));
				SummaryActivity.invSumsToUpdate.add(ist);
				createNewInventTrans(ist, quant);
				quant=0;
			}
			// Counts every batch visited, changed or not, so the result is 0 only for an empty
			// list.
			count++;
		}
		return count;
	}

	/**
	 * Every transaction uses the line's shared id, which deleteSalesLine later uses to remove all
	 * of them at once.
	 */
	private void createNewInventTrans(InventSumTable ist, double quant) {
		datasourceInTra.createInventTrans(salesLineGlobal.getInventTransId(),
				 								formatQtyByBaseUnit(quant), 
				 								ist.getInventDimId(),
				 								inventGlobal.getItemId(),
				 								ist.getBatchId(),
				 								"0");
		Log.w(TAG, "Step3: InventTrans Table created.");
	}
	
	/**
	 * Same truncation rule as setQtyStringToGlobalTable, applied to each batch share.
	 */
	private String formatQtyByBaseUnit(double quantity) {
		String quant;
		if(!MainActivity.WHOLE_NUMS){
			quant = NumberUT.formatQty(quantity);
		} else {
			quant = String.valueOf((int)quantity);
		}
		return quant;
	}

	/**
	 * Queues an inventory row for the returned quantity with batch "xx" and an empty best-before.
	 * The row is stored later from SummaryActivity.invSumsToCreate.
	 */
	private void createInventSumRowForReturn(String qty) {
		InventSumTable ist = new InventSumTable();
		// A new dimension id is taken from sequence type "3" and the counter is advanced after
		// use.
		String inventDimId = datasourceNUM.getNextNumFromType(TYPE_INVENT_DIM_ID);
		ist.setInventDimId(inventDimId);
		ist.setBatchId("xx");
		ist.setBestBefore("");
		ist.setItemId(inventGlobal.getItemId());
		ist.setInventOnHand(qty);
		ist.setIsEmpty("0");
		SummaryActivity.invSumsToCreate.add(ist);
		// Advancing the counter after taking the number keeps the next return row from reusing
		// this id.
		datasourceNUM.incrementNumberForType(TYPE_INVENT_DIM_ID);
		SummaryActivity.createdInventDimNums.add(TYPE_INVENT_DIM_ID);
	}

	/**
	 * Stores the line and replaces salesLineGlobal with the returned row. Quantity and transaction
	 * id come from salesLineGlobal; price, percentages and amounts come from the fields.
	 */
	private void createSalesLineTable() {
		// The store here is the one set in initializeSalesLineGlobalTable; getStore falls back to
		// MainActivity.STORE when it is empty.
		String store = getStore(salesLineGlobal.getStore());
		salesLineGlobal = datasourceSLT.createSaleLine(
				salesGlobal.getSalesId(), inventGlobal.getItemId(),
				inventGlobal.getItemName(), store, salesLineGlobal.getQty(),
				NumberUT.formatPrice(saleP, false), String.valueOf(percent1),
				String.valueOf(percent2), NumberUT.formatPrice(lineAm, false),
				String.valueOf(MainActivity.TAX_PERCENT),
				NumberUT.formatPrice(totalLineAm, false), promo1, promo2,
				salesLineGlobal.getInventTransId(), ACTIVE);
		Log.w("PFL:",
				"Step3: Data: "
				+ "sales_id=" + salesGlobal.getSalesId()
				+ "; item_id=" + inventGlobal.getItemId()
				+ "; item_name=" + inventGlobal.getItemName()
				+ "; store=" + inventGlobal.getStore()
				+ "; qty=" + qty
				+ "; sales_price=" + NumberUT.formatPrice(saleP, false)
				+ "; percent1=" + percent1
				+ "; percent2=" + percent2
				+ "; line_amount=" + NumberUT.formatPrice(lineAm, false)
				+ "; tax=" + String.valueOf(MainActivity.TAX_PERCENT)
				+ "; total_line_amount=" + NumberUT.formatPrice(totalLineAm, false)
				+ "; promo1=" + promo1
				+ "; promo2=" + promo2
				+ "; invent_trans_id=" + salesLineGlobal.getInventTransId());
	}

	/**
	 * A null or empty store falls back to MainActivity.STORE.
	 */
	private String getStore(String store) {
		return (store == null || store.equals("")) 
				? MainActivity.STORE 
				: store;
	}

	private void createSalesLineData() {
	}

	/**
	 * Offers a quantity change, deletion of the stored line, or cancel for an item already on this
	 * sale.
	 */
	private void showItemSelectedDialog() {
		builder = new AlertDialog.Builder(context);
		builder.setMessage("Артикулът е вече маркиран. Желаете ли да промените количеството или да изтриете записа?");
		builder.setPositiveButton("Промени",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						resetItemIdSelected();
						showChangeQtyDialog();
					}
				});
		builder.setNeutralButton("Изтрий",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						resetItemIdSelected();
						deleteSalesLine();
					}
				});
		builder.setNegativeButton("Отмени",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						cancelDialogAction();
					}
				});
		AlertDialog adDialog = builder.create();
		adDialog.show();
	}

	/**
	 * Clears the pending selection and refreshes the list; both the input field and the adapter
	 * may still be null here.
	 */
	private void cancelDialogAction() {
		resetItemIdSelected();
		if (input != null) {
			input.clearFocus();
		}
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * itemIdSelected must not be null, because equals is called on it; handleItemSelection sets it
	 * before any dialog opens.
	 */
	private void resetItemIdSelected() {
		if (!itemIdSelected.equals("")) {
			itemIdSelected = "";
		}
	}

	/**
	 * Unlike the new-line dialog, this one does not call setOnHand after reading qty, so the
	 * ceiling is whatever the last selection left.
	 */
	private void showChangeQtyDialog() {
		builder = new AlertDialog.Builder(context);
		setAlertDialogTitleFromBaseUnitType(builder, "Промени Брой");
		setUpNumberEditTextForDialog(builder);
		builder.setPositiveButton("Ок",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						hideSoftKeypad(input);
						String inputQty = input.getText().toString();
						inputQty = inputQty.replaceAll("\\,", ".");
						if (isValidQty(inputQty)) {
							qty = Double.parseDouble(inputQty);
							// A stock shortfall asks for confirmation, then routes to
							// continueWithChangeOfQty.
							if (warnForQty()) {
								showQtyWarningDialog(true, false);
							} else {
								continueWithChangeOfQty();
							}
						} else {
							showChangeQtyDialog();
						}
					}
				});
		builder.setNegativeButton("Отмени",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						hideSoftKeypad(input);
						mAdapter.notifyDataSetChanged();
					}
				});
		AlertDialog adDialog = builder.create();
		adDialog.show();
	}

	/**
	 * Reloads the stored line, restores its percentages, and updates it when the new quantity
	 * differs from the stored one.
	 */
	private void continueWithChangeOfQty() {
		String perc, perc2, test1, test2;
		double newQty;
		double oldQty;
		
		// The line is read again from storage, so amounts are recomputed from its saved state.
		salesLineGlobal = datasourceSLT.getTableForItem(salesId, inventGlobal.getItemId());
		
		if (!SalesStepTwoActivity.usesInventory) {
			onHand = qty;
		}

		newQty = this.qty;
		oldQty = Double.parseDouble(salesLineGlobal.getQty().replaceAll("\\,", "."));
		perc = salesLineGlobal.getPercent1();
		perc2 = salesLineGlobal.getPercent2();
		// Stored percentages may carry decimals, such as "10.0"; only the integer part before the
		// dot is kept.
		if (perc.indexOf(".") != -1) {
			test1 = perc.substring(0, perc.indexOf("."));
			percent1 = Integer.parseInt(test1);
			if (perc2.indexOf(".") != -1) {
				test2 = perc2.substring(0, perc2.indexOf("."));
				percent2 = Integer.parseInt(test2);
			}
		} else {
			percent1 = Integer.parseInt(perc);
			percent2 = Integer.parseInt(perc2);
		}
		
		// Entering the stored quantity again shows a toast and reopens the dialog.
		if (newQty != oldQty) {
			// Returns negate the entered quantity, as in populateSalesLineTable.
			if (SalesStepTwoActivity.docTypeCode.equals("1")) {
				newQty = newQty * -1.0D;
			}
			// the returned-stock row is found by the line's old quantity, so it is moved on first
			if(SalesStepThreeActivity.ISRETURN) {
				updateInventSumRow(salesLineGlobal, newQty);
			}
			performQtyChangeFromOldtoNew(oldQty, newQty);
			// the line's stock moves and queued stock are booked again for the new quantity
			if (SalesStepTwoActivity.usesInventory) {
				datasourceInTra.deleteWithId(salesLineGlobal.getInventTransId());
				SummaryActivity.dropQueuedInventSumsForItem(salesLineGlobal.getItemId());
				if (!getInventTrans(salesLineGlobal.getQty())) salesLineGlobal.setInventTransId("");
			}
			datasourceSLT.update(salesLineGlobal);
			mAdapter.notifyDataSetChanged();
		} else {
			showLongToast("Зададената бройка е същата като старата!");
			showChangeQtyDialog();
		}
	}

	/**
	 * Recomputes the amounts for the new quantity, then writes the total, quantity and line amount
	 * back onto salesLineGlobal.
	 */
	private void performQtyChangeFromOldtoNew(double oldQty, double newQty) {
		saleP = NumberUT.getDoubleValue(salesLineGlobal.getSalesPrice());
		calculateAmountsForSalesLine(newQty);
		Log.w("PFL:", "Step3: Old Qty="
				+ salesLineGlobal.getQty()
				+ ", new QTY=" + newQty+".");
		Log.w("PFL:", "Step3: Old line-amount="
								+ salesLineGlobal.getLineAmount()
								+ ", new line_amount="
								+ NumberUT.formatPrice(lineAm, false)+".");
		Log.w("PFL:", "Step3: Old total_line_amount="
				+ salesLineGlobal.getTotalLineAmount()
				+ ", new total_line_amount="
				+ NumberUT.formatPrice(totalLineAm, false)+".");

		salesLineGlobal.setTotalLineAmount(NumberUT
				.formatPrice(totalLineAm, false));
		salesLineGlobal.setQty(String.valueOf(newQty));
		salesLineGlobal.setLineAmount(NumberUT.formatPrice(lineAm, false));
	}
	
	/**
	 * Walks the queued new inventory rows backwards, so removing a row does not shift the ones
	 * still to visit. A matching row, by item id and on-hand text equal to the line's quantity, is
	 * re-queued with the new quantity.
	 */
	private void updateInventSumRow(SalesLineTable slt, double newQty) {
		// Re-added rows go to the end, past the index already visited, so they are not matched
		// twice.
		for(int i = SummaryActivity.invSumsToCreate.size()-1 ; i >= 0 ; i--){
			InventSumTable delSlt = SummaryActivity.invSumsToCreate.get(i);
			// The match compares strings, so "3.0" and "3" count as different.
			if(delSlt.getItemId().equals(slt.getItemId()) &&
					delSlt.getInventOnHand().equals(slt.getQty())){
				SummaryActivity.invSumsToCreate.remove(delSlt);
				InventSumTable ist = delSlt;
				ist.setInventOnHand(String.valueOf(newQty));
				datasourceSLT.update(slt);
				SummaryActivity.invSumsToCreate.add(ist);
				Log.w("PFL:", "Step3: Updated InventSum Table with ID="
							+ ist.getInventDimId()
							+ "; item_id=" + ist.getItemId()
							+ "; qty=" + String.valueOf(newQty));
			}
		}
	}

	/**
	 * Deletes the item's stored line and, with inventory, every transaction that shares its id.
	 */
	private void deleteSalesLine() {
		SalesLineTable slt = datasourceSLT.getTableForItem(
				salesId, inventGlobal.getItemId());
		// The transaction id is read before the line is deleted.
		String inventTransId = slt.getInventTransId();
		datasourceSLT.deleteLineWithId(slt.getId());
		if (SalesStepTwoActivity.usesInventory) {
			datasourceInTra.deleteWithId(inventTransId);
			SummaryActivity.dropQueuedInventSumsForItem(slt.getItemId());
			Log.w("PFL:", "Step3: Deleting InventTrans tables with ID=" + inventTransId+" ...");
		}
		SummaryActivity.dropQueuedReturnRowsForItem(slt.getItemId());
		mAdapter.notifyDataSetChanged();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Whole stock values drop their decimals: 5.0 becomes "5", while 2.5 goes through
	 * NumberUT.formatQty.
	 */
	private void setOnHandString() {
		String onHandStrA;
		onHand = datasourceInSum.getOnHandForItem(inventGlobal.getItemId());
		// The difference from the truncated value is zero only for whole numbers.
		int onHandInt = (int) onHand;
		onHandStrA = (onHand - onHandInt) == 0 ? String.valueOf(onHandInt)
				: NumberUT.formatQty(onHand);
		onHandStr = onHandStrA;
	}
	
	private void setOnHandString(String limit) {
		String onHandStrA;
		onHand = Double.parseDouble(limit);
		int onHandInt = (int) onHand;
		onHandStrA = (onHand - onHandInt) == 0 ? String.valueOf(onHandInt) : NumberUT.formatQty(onHand);
		onHandStr = onHandStrA;
	}

	/**
	 * The limit is the third dash-separated part of the batch row. This relies on neither the
	 * batch id nor the best-before text containing a dash.
	 */
	private String getlimitOnHandLimitForItemInAdapter(
			final ArrayAdapter<String> arrayAdapter, int which) {
		// trim removes the spaces around " - " in the row text.
		return arrayAdapter.getItem(which).split("-")[2].trim();
	}

	/**
	 * isFiltered is the OR of the three flags. Callers set at most one, and loadItems checks them
	 * in group, name, EAN order.
	 */
	private void setListFiltering(boolean filterByGroup, boolean filteredName, boolean filteredEAN) {
		isFiltered = filterByGroup || filteredName || filteredEAN;
		this.filteredGroup = filterByGroup;
		this.filteredName = filteredName;
		this.filteredEAN = filteredEAN;
	}

	/**
	 * A long press on Back asks to cancel the whole sale instead of leaving the screen.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("Прекратяване на заявка");
			alert.setIcon(R.drawable.alert_warning);
			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							cancelSale();
						}
					});
			alert.setNegativeButton("Отмени",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * Deletes the sale's data, closes the data sources, then returns to the main screen.
	 */
	protected void cancelSale() {
		Log.w("PFL:", "Step3: Canceling sale: " + salesGlobal.getSalesId());
		performSaleCancelation();
		closeDBSources();
		closeActivityToMain();
	}

	/**
	 * Opens its own header and data-table sources for the deletions, releases the SalesIdSelector,
	 * clears step two's flags, and rolls back queued dimension numbers for returns.
	 */
	private void performSaleCancelation() {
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
		// The queued stock changes are dropped and every recorded number given back.
		SummaryActivity.invSumsToUpdate.clear();
		SummaryActivity.invSumsToCreate.clear();
		// The number list is cleared only after at least one counter was decremented.
		if(SummaryActivity.createdInventDimNums != null){
			if(decrementTypeThreeNumberForEverySaleLine()) {
				SummaryActivity.createdInventDimNums.clear();
			}
		}
		datasourceST.close();
		datasourceSDT.close();
		datasourceSLDT.close();
	}

	/**
	 * Clears SalesStepTwoActivity's loaded and noChange flags.
	 */
	private void resetLoadOfStepTwo() {
		if (SalesStepTwoActivity.loaded)
			SalesStepTwoActivity.loaded = false;
		if (SalesStepTwoActivity.noChange)
			SalesStepTwoActivity.noChange = false;
	}

	/**
	 * Line data is found through line ids, so the ids are collected before the lines themselves
	 * are deleted.
	 */
	private void deleteDataForSale() {
		datasourceSDT.deleteLinesWithSalesId(salesGlobal.getSalesId());
		Log.w("PFL:", "Step3: Deleting data from SalesDataTable.");
		datasourceST.deleteSalesTableWithId(salesGlobal.getSalesId());
		Log.w("PFL:", "Step3: Deleting data from SalesTable.");
		// Line data rows are looked up by the ids of this sale's lines.
		List<SalesLineTable> saleLines = datasourceSLT
				.getAllItemsWithSalesId(salesGlobal.getSalesId());
		if (saleLines.size() > 0) {
			List<String> saleLineIDs = new ArrayList<String>();
			for (SalesLineTable tab : saleLines) {
				saleLineIDs.add(String.valueOf(tab.getId()));
				// the line's stock moves go with it
				if (StringUT.validate(tab.getInventTransId()))
					datasourceInTra.deleteWithId(tab.getInventTransId());
			}
			datasourceSLDT.deleteLinesWithSalesId(saleLineIDs);
		}
		datasourceSLT.deleteLinesWithSaleId(salesGlobal.getSalesId());
	}
	
	/**
	 * Decrements the counter once for each recorded entry, so a type listed twice is decremented
	 * twice. It returns false when nothing was recorded.
	 */
	private boolean decrementTypeThreeNumberForEverySaleLine() {
		if (SummaryActivity.createdInventDimNums.size() > 0){
			for(String type : SummaryActivity.createdInventDimNums){
				datasourceNUM.decrementNumberForType(type);
			}
			return true;
		}
		return false;
	}

	/**
	 * CLEAR_TOP brings an existing MainActivity forward and removes the activities above it.
	 */
	private void closeActivityToMain() {
		Intent intent = new Intent(context, MainActivity.class);
		// The flag is added to the intent before it is started.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public static SalesStepThreeActivity getInstance() {
		return activity;
	}

	private void showLongToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	private void showShortToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Sources are reopened on every resume, so queries made after a pause still work.
	 */
	@Override
	protected void onResume() {
		closePending = false;
		openDBSources();
		super.onResume();
	}

	@Override
	protected void onPause() {
		closeDBSources();
		super.onPause();
	}

	/**
	 * Closes the data sources and finishes, without calling super.
	 */
	@Override
	public void onBackPressed() {
		closeDBSources();
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sales_step_three, menu);
		return true;
	}

	/**
	 * Either sort choice stores the order and reloads the list in the background.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.sort_by_name:
			setSort(false);
			updateList(0);
			break;
		case R.id.sort_by_num:
			setSort(true);
			updateList(0);
			break;
		}
		return true;
	}

	private void setSort(boolean sortByNum) {
		this.sortByNum = sortByNum;
	}

	/**
	 * Children handle every touch first, then the scale detector sees it; the event always counts
	 * as consumed.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		scaleGestureDetector.onTouchEvent(ev);
		return true;
	}

	/**
	 * Returns the tapped item's name while a dialog is pending, and an empty string after reset.
	 */
	public String getItemIdOfSelection() {
		return itemIdSelected;
	}

	/**
	 * The return, sales header and data-table sources are not opened here; they are opened where
	 * they are used.
	 */
	private void openDBSources() {
		datasourcePL.open();
		datasourceInTra.open();
		datasourceInSum.open();
		datasourceNUM.open();
		datasourcePT.open();
		datasourceCT.open();
		datasourceIT.open();
		datasourceSLT.open();
		datasourceSTORE.open();
	}

	private void closeDBSources() {
		// A load still running keeps the sources open until it ends.
		if (loading) {
			closePending = true;
			return;
		}
		closePending = false;
		datasourcePL.close();
		datasourceInTra.close();
		datasourceInSum.close();
		datasourceNUM.close();
		datasourcePT.close();
		datasourceCT.close();
		datasourceIT.close();
		datasourceSLT.close();
		datasourceSTORE.close();
	}

	/**
	 * Uses context, which onCreate assigns before calling this.
	 */
	private void initializeDBSources() {
		datasourceIT = new InventTableDataSource(context);
		datasourceSLT = new SalesLineTableDataSource(context);
		datasourceSLDT = new SalesLineDataTableDataSource(context);
		datasourceSDT = new SalesDataTableDataSource(context);
		datasourcePT = new PriceTableDataSource(context);
		datasourceCT = new CustTableDataSource(context);
		datasourceNUM = new NumSeqTableDataSource(context);
		datasourceInTra = new InventTransTableDataSource(context);
		datasourceInSum = new InventSumTableDataSource(context);
		datasourcePL = new PriceListDataSource(context);
		datasourceRT = new ReturnTableDataSource(context);
		datasourceSTORE = new StoreTableDataSource(context);
	}

	/**
	 * Duplicates are harmless, since only contains is checked.
	 */
	protected void addToRestrictedList(String itemId) {
		restricted.add(itemId);
	}

	/**
	 * Pinching in clears all filters and reloads; pinching out opens the search dialogs.
	 */
	private class myOnScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Returning false makes the detector keep accumulating scale, so the factor at the end
			// covers the whole gesture.
			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// A factor below 1 means the fingers moved together.
			if (detector.getScaleFactor() < 1.0f) {
				setListFiltering(false, false, false);
				updateList(0);
			} else {
				showSearchByGroupDialog();
			}
		}

		/**
		 * Lists the item groups and offers name or EAN search as other buttons.
		 */
		private void showSearchByGroupDialog() {
			builder = new AlertDialog.Builder(context);
			builder.setTitle("Търси по група");
			fillDialogWithAdapterData(builder);
			builder.setPositiveButton("Търси по име",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							showSearchByNameDialog();
						}
					});
			builder.setNegativeButton("Отмени",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			builder.setNeutralButton("Търси по EAN",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showSearchByEANDialog();
						}
					});
			AlertDialog adDialog = builder.create();
			adDialog.show();
		}

		/**
		 * Picking a group sets the group filter and reloads the list.
		 */
		private void fillDialogWithAdapterData(AlertDialog.Builder builder) {
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					context, android.R.layout.select_dialog_singlechoice);
			Set<String> itemGroups = datasourceIT.getAllItemGroups();
			for (String gr : itemGroups) {
				// Blank group names are left out of the choices.
				if (!gr.equals(""))
					arrayAdapter.add(gr);
			}
			builder.setAdapter(arrayAdapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setListFiltering(true, false, false);
							value = arrayAdapter.getItem(which);
							updateList(which);
						}
					});
		}

		private void showSearchByEAN() {
			builder = new AlertDialog.Builder(context);
			builder.setTitle("Търси по \u0415\u0410N");
			setTextEditTextForDialog(builder);
			builder.setPositiveButton("Готово",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.setNegativeButton("Отмени",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						}
					});
			builder.setNeutralButton("Отмени последно",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						}
					});
			final AlertDialog mAlertDialog = builder.create();
			mAlertDialog.show();
			// Replaces the default handler so the positive button keeps the dialog open
			Button b = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Boolean wantToCloseDialog = false;
					if (wantToCloseDialog) {
						mAlertDialog.dismiss();
					}
				}
			});
		}

		/**
		 * Pressing Enter searches and dismisses the dialog; OK searches through the normal button
		 * path.
		 */
		private void showSearchByEANDialog() {
			builder = new AlertDialog.Builder(context);
			builder.setTitle("Търси по EAN");
			setTextEditTextForDialog(builder);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// -1 is passed as the list position, which updateList receives.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						sortListByEAN(-1);
						dialog.dismiss();
						return true;
					}
					return false;
				}
			});
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sortListByEAN(which);
						}
					});
			builder.setNegativeButton("Отмени",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						}
					});
			AlertDialog adDialog = builder.create();
			adDialog.show();
		}

		/**
		 * OK filters by the typed name; Cancel only hides the keyboard.
		 */
		private void showSearchByNameDialog() {
			builder = new AlertDialog.Builder(context);
			builder.setTitle("Търси по име");
			setTextEditTextForDialog(builder);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sortListByName(which);
						}
					});
			builder.setNegativeButton("Отмени",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						}
					});
			AlertDialog adDialog = builder.create();
			adDialog.show();
		}

		/**
		 * Reads the shared input field, which setTextEditTextForDialog set for this dialog.
		 */
		private void sortListByName(int which) {
			setListFiltering(false, true, false);
			value = input.getText().toString();
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			updateList(which);
		}

		/**
		 * Same as the name search, but sets the EAN filter.
		 */
		private void sortListByEAN(int which) {
			setListFiltering(false, false, true);
			value = input.getText().toString();
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			updateList(which);
		}

		/**
		 * Replaces the shared input with a text field that capitalises the characters typed.
		 */
		private void setTextEditTextForDialog(AlertDialog.Builder builder) {
			input = new EditText(context);
			DialogUT.showSoftKeyboard(context, input);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			input.requestFocus();
			builder.setView(input);
		}
	}

}
