/*
 * Runs the sales screens end to end under Robolectric and checks what they write to the tables.
 * setUp seeds number sequences, customers, items, a price list and stock batches through their
 * data sources and makes AsyncTask work run inline. Each test then walks from the dashboard's
 * sales tile through the client list, header, summary and items screens by clicking views and
 * dialog buttons, and reads the tables back to check numbers, prices, totals, stock, moves and
 * payments. The flow helpers must be called in screen order: startSaleFor or chooseClient, then
 * toSummary, which sets the summary field that addItem, changeOnItemsScreen, changeDiscount and
 * finish read. resetSale clears the static sale state the screens share, both before and after
 * each test.
 */
package com.galnera.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.view.View;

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
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.InventSumTable;
import com.galnera.dbtables.InventTransTable;
import com.galnera.dbtables.PaymentTransTable;
import com.galnera.dbtables.PaymentsTable;
import com.galnera.dbtables.SalesLineTable;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.print.PrintActivity;
import com.galnera.utils.DateUT;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The sales documents, each made from the dashboard's sales tile through the screens, on data in
 * the tables.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {

	/**
	 * Set as the device id on the telephony shadow and passed as the first field of the options
	 * row, so both hold the same value.
	 */
	private static final String IMEI = "356938035643809";

	/**
	 * Context for every data source and system service these tests use; it comes from the
	 * Robolectric runtime.
	 */
	private Application app;
	/**
	 * Dashboard controller, built anew by each walk that starts from the sales tile.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Summary screen controller, set only by toSummary; the helpers that add, change or finish
	 * lines dereference it, so they need toSummary to have run earlier in the same test.
	 */
	private ActivityController<SummaryActivity> summary;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Granting both permissions lets the screens read the device id and the last known
		// location without a refusal in the test.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// background work of the screens runs at once, in order
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			// Each task runs on the calling thread as soon as it is submitted, so a screen's
			// background work has finished by the time the call that started it returns, and the
			// table reads that follow see its writes.
			public void execute(Runnable r) {
				r.run();
			}
		});
		// Each sequence row takes a type code, a next value and a mask; the tests expect type 1 at
		// 41 with ten # signs to give "0000000041", and type 5 at 100 with "T#####" to give
		// "T00100".
		NumSeqTableDataSource num = new NumSeqTableDataSource(app);
		num.open();
		num.createNumSeq("1", 41, "", "##########", "orders");
		num.createNumSeq("3", 1, "", "D#####", "returned stock rows");
		num.createNumSeq("4", 7, "", "P#####", "payments");
		num.createNumSeq("5", 100, "", "T#####", "stock moves");
		num.createNumSeq("6", 500, "", "##########", "invoices");
		num.createNumSeq("7", 700, "", "##########", "goods protocols");
		num.createNumSeq("8", 800, "", "##########", "returns");
		num.close();
		// Client 100 is the one each sale is made for; STORE1 is the store named in the options
		// row.
		CustTableDataSource custs = new CustTableDataSource(app);
		custs.open();
		// cash client on price list PL1, limit 500
		custs.createCustomer("100", "АЛФА ЕООД", "", "МАГАЗИНИ", "", "София", "София, ул. Рила 1", "BG111222333",
				"111222333", "Иван Петров", "", "", "", "", "", "1", "", "", "0", "500", "0", "", "PL1", "");
		// the store that loading requests go to
		custs.createCustomer("STORE1", "СКЛАД ЦЕНТРАЛЕН", "", "", "", "", "", "000", "", "", "", "", "", "", "",
				"1", "", "", "0", "", "0", "", "", "");
		custs.close();
		// Base prices of 1,00 and 2,50 apply where no price list entry exists; the EAN of item
		// 1001 is the code typed in the EAN test.
		InventTableDataSource items = new InventTableDataSource(app);
		items.open();
		items.createItem("1001", "ВОДА 0.5Л", "НАПИТКИ", "", "бр", "1,00", "3800001000017", "", "", "", "", "", "");
		items.createItem("1002", "СОК 1Л", "НАПИТКИ", "", "бр", "2,50", "3800001000024", "", "", "", "", "", "");
		items.close();
		// PL1 prices only item 1001, so an order for client 100 takes 0,90 for the water and the
		// base 2,50 for the juice.
		PriceListDataSource pl = new PriceListDataSource(app);
		pl.open();
		pl.createPriceList("PL1", "1001", "0,90", "");
		pl.close();
		// Item 1001 has 14 in stock over B1 and B2, and item 1002 has 5 in B3; selling 6 of 1001
		// is expected to empty B1 with 4 and take the other 2 from B2.
		InventSumTableDataSource stock = new InventSumTableDataSource(app);
		stock.open();
		// the later batch is stored first: the earlier expiry is still taken first
		stock.createInventSum("S2", "B2", "20.06.2031", "1001", "10", "0");
		stock.createInventSum("S1", "B1", "10.01.2031", "1001", "4", "0");
		stock.createInventSum("S3", "B3", "01.01.2031", "1002", "5", "0");
		stock.close();
		// Called here as well as in tearDown, so the statics start from known values even if an
		// earlier test left them set.
		resetSale();
	}

	@After
	public void tearDown() {
		// Undoes the AsyncTask shadow setup made in setUp.
		ShadowPausedAsyncTask.reset();
		resetSale();
	}

	/**
	 * The sale screens keep their state in static fields and in the SalesIdSelector singleton,
	 * which outlive a single activity; each is set back to its starting value here.
	 */
	private void resetSale() {
		SalesIdSelector.getSingletonInstatnce(app).releaseInstance(false);
		SalesStepTwoActivity.loaded = false;
		SalesStepTwoActivity.noChange = false;
		SalesStepTwoActivity.docTypeCode = "0";
		SalesStepTwoActivity.usesInventory = false;
		SalesStepTwoActivity.isFiscal = false;
		SalesStepTwoActivity.ISINTERNAL = false;
		SummaryActivity.invSumsToCreate = null;
		SummaryActivity.invSumsToUpdate = null;
		SummaryActivity.createdInventDimNums = null;
	}

	// ------------------------------------------------------------------ the screens

	/** presale ("0") or ex-van ("1") agent, returns allowed, printing by printType */
	private void options(String typeSales, String printType) {
		// Writes the single options row that the screens read for this device.
		OptionTableDataSource options = new OptionTableDataSource(app);
		options.open();
		// typeSales is the second field, "0" for a presale agent and "1" for ex-van; STORE1 is the
		// customer that a loading request is addressed to; printType is last, where the tests use
		// "2" for normal printing and "1" for the fiscal printer.
		options.createOption(IMEI, typeSales, "0", "", "Фирма", "STORE1", "agent", "", 0, "0", "0", "1", "", "",
				"1", "0", "0", "1", "0", "1", "0", printType);
		options.close();
	}

	private static void idle() {
		// Nothing queued on the main looper runs until this call, so every step that posts work,
		// shows a dialog or clicks is followed by it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		// Idles first so a dialog shown from posted work already exists; fails the test when no
		// alert dialog has been shown.
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		return d;
	}

	/**
	 * which is one of the DialogInterface.BUTTON_* constants; the idle after the click lets the
	 * button's handler and anything it posts finish.
	 */
	private static void press(int which) {
		AlertDialog d = dialog();
		d.getButton(which).performClick();
		idle();
	}

	private static void type(String text, int which) {
		// Assumes the dialog's custom view is itself an EditText; a dialog with a different view
		// makes the cast throw.
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(which).performClick();
		idle();
	}

	private static Intent next(Activity a) {
		// Each call takes one intent off the shadow's queue of started activities, so two calls in
		// a row return different intents.
		idle();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	/** the activity of the class among those the screen started */
	private static Intent started(Activity a, Class<?> c) {
		// Intents of other classes met before the wanted one are taken off the queue and dropped;
		// when the queue runs out it returns null.
		idle();
		for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
			if (i.getComponent().getClassName().equals(c.getName())) {
				return i;
			}
		}
		return null;
	}

	private static void click(ListView list, int position) {
		// A fresh row view is built for the position, and the position is also passed as the row
		// id, so a listener that reads either value gets the same number.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** from the dashboard to the client list of a new sale, where the client is chosen */
	private SalesActivity chooseClient(String custNum) {
		// The intent started by the sales tile is used to build the client list, as a real tap
		// would open it.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.salesBtn).performClick();
		SalesActivity clients = Robolectric.buildActivity(SalesActivity.class, next(main.get())).setup().get();
		ListView list = clients.getListView();
		// The loop does not stop at the first match, so every row with that client number is
		// clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((com.galnera.dbtables.CustTable) list.getAdapter().getItem(i)).getNum().equals(custNum)) {
				click(list, i);
			}
		}
		// Confirms the dialog that the client click opens.
		press(DialogInterface.BUTTON_POSITIVE);
		return clients;
	}

	/** from the dashboard to the header of a new sale for the client */
	private SalesStepTwoActivity startSaleFor(String custNum) {
		SalesActivity clients = chooseClient(custNum);
		// The intent that the client list started builds the header screen of the new sale.
		SalesStepTwoActivity header = Robolectric.buildActivity(SalesStepTwoActivity.class, next(clients))
				.setup().get();
		// Lets posted work from the header's start run before the test reads views such as the
		// sale number or the remaining limit.
		idle();
		return header;
	}

	private void chooseType(SalesStepTwoActivity header, int position) {
		((Spinner) header.findViewById(R.id.saleType_spinner)).setSelection(position);
		idle();
	}

	private SummaryActivity toSummary(SalesStepTwoActivity header) {
		header.findViewById(R.id.sales_next_btn).performClick();
		// Keeps the controller in the summary field, which the later helpers use.
		summary = Robolectric.buildActivity(SummaryActivity.class, next(header)).setup();
		idle();
		return summary.get();
	}

	/** adds the item with the quantity through the items screen */
	private void addItem(String itemId, String qty) {
		// The summary is paused while the items screen is in front and resumed after it is
		// destroyed, as a real switch between the two screens would do, so whatever the summary
		// runs on resume happens before the test reads it.
		summary.get().findViewById(R.id.summary_add_btn).performClick();
		Intent i = next(summary.get());
		summary.pause();
		ActivityController<SalesStepThreeActivity> items = Robolectric.buildActivity(SalesStepThreeActivity.class, i)
				.setup();
		idle();
		ListView list = items.get().getListView();
		int position = 0;
		// Searches the items list for the id; an id that is not listed runs past the adapter's end
		// and fails the test with an exception.
		while (!((com.galnera.dbtables.InventTable) list.getAdapter().getItem(position)).getItemId().equals(itemId)) {
			position++;
		}
		click(list, position);
		type(qty, DialogInterface.BUTTON_POSITIVE);
		// Confirming the quantity closes the items screen by itself; this is checked before the
		// screen is torn down.
		assertTrue(items.get().isFinishing());
		items.pause().stop().destroy();
		summary.resume();
		idle();
	}

	/** changes the quantity of the item's line through the items screen */
	private void changeOnItemsScreen(String itemId, String qty) {
		// Same walk as addItem, but for an item that already has a line on the sale.
		summary.get().findViewById(R.id.summary_add_btn).performClick();
		Intent i = next(summary.get());
		summary.pause();
		ActivityController<SalesStepThreeActivity> items = Robolectric.buildActivity(SalesStepThreeActivity.class, i)
				.setup();
		idle();
		ListView list = items.get().getListView();
		int position = 0;
		while (!((com.galnera.dbtables.InventTable) list.getAdapter().getItem(position)).getItemId().equals(itemId)) {
			position++;
		}
		click(list, position);
		// For an item already on the sale the click first asks what to do, and the positive button
		// chooses the change.
		press(DialogInterface.BUTTON_POSITIVE); // Промени
		type(qty, DialogInterface.BUTTON_POSITIVE);
		// After a change the items screen stays open, so it is left with back instead of closing
		// by itself.
		items.get().onBackPressed();
		items.pause().stop().destroy();
		summary.resume();
		idle();
	}

	private void finish() {
		// Only the first confirmation is pressed here; any payment or print dialogs that follow
		// are left to the caller.
		summary.get().findViewById(R.id.summary_finish_btn).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
	}

	// ------------------------------------------------------------------ the tables

	private SalesTable sale(String salesId) {
		// Each table helper opens and closes its own data source, so it reads whatever the screens
		// have already written.
		SalesTableDataSource s = new SalesTableDataSource(app);
		s.open();
		SalesTable st = s.getSalesTableFromId(salesId);
		s.close();
		return st;
	}

	private List<SalesTable> sales() {
		SalesTableDataSource s = new SalesTableDataSource(app);
		s.open();
		// Returns are included, so the count after a cancel covers sales of every type.
		List<SalesTable> l = s.getAllSalesWithReturned();
		s.close();
		return l;
	}

	private List<SalesLineTable> lines(String salesId) {
		SalesLineTableDataSource s = new SalesLineTableDataSource(app);
		s.open();
		List<SalesLineTable> l = s.getAllItemsWithSalesId(salesId);
		s.close();
		return l;
	}

	private String nextNum(String type) {
		NumSeqTableDataSource s = new NumSeqTableDataSource(app);
		s.open();
		// The tests treat this as a read that does not move the sequence on: after cancelling a
		// protocol it reads "0000000700", and after the next protocol is finished it reads
		// "0000000701".
		String n = s.getNextNumFromType(type);
		s.close();
		return n;
	}

	private List<InventTransTable> stockMoves() {
		InventTransTableDataSource s = new InventTransTableDataSource(app);
		s.open();
		// The moves written during a test have not been exported, so this returns all of them.
		List<InventTransTable> l = s.getAllNotExportedInventTrans();
		s.close();
		return l;
	}

	private List<InventSumTable> batches(String itemId) {
		InventSumTableDataSource s = new InventSumTableDataSource(app);
		s.open();
		List<InventSumTable> l = s.getBatchInfoForItem(itemId);
		s.close();
		return l;
	}

	private String onHand(String itemId, String batchId) {
		// Returns the on-hand text of the batch's row, or null when the item has no row with that
		// batch id.
		for (InventSumTable ist : batches(itemId)) {
			if (ist.getBatchId().equals(batchId)) {
				return ist.getInventOnHand();
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ the jobs

	@Test
	public void orderTakesPriceListPricesAndSavesTheSaleWithItsGps() {
		// A presale agent, so the sale stays an order.
		options("0", "2");
		// The last known GPS fix is set before the sale starts, and the saved sale is expected to
		// carry its coordinates.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(42.6977);
		here.setLongitude(23.3219);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		SalesStepTwoActivity header = startSaleFor("100");
		// The order takes the next number of type 1, starting at 41, shown with ten digits.
		assertEquals("0000000041", ((android.widget.TextView) header.findViewById(R.id.sale_id)).getText().toString());
		toSummary(header);
		addItem("1001", "3"); // ВОДА on price list PL1 at 0,90
		addItem("1002", "2"); // СОК, not on the list: base price 2,50
		finish();

		SalesTable st = sale("0000000041");
		assertEquals("100", st.getCustNum());
		// Orders are saved with sales type "0".
		assertEquals("0", st.getSalesType());
		assertEquals("2", st.getNumberSalesLines());
		// 3 x 0,90 + 2 x 2,50 = 7,70 without tax, 9,24 with 20% tax
		assertEquals("9,24", st.getTotalAmount());
		assertEquals("42.6977", st.getGps_lat());
		assertEquals("23.3219", st.getGps_lon());
		List<SalesLineTable> l = lines("0000000041");
		assertEquals(2, l.size());
		for (SalesLineTable line : l) {
			if (line.getItemId().equals("1001")) {
				assertEquals("0,90", line.getSalesPrice());
			} else {
				assertEquals("2,50", line.getSalesPrice());
			}
		}
		// The order used up 41, so the sequence now stands at 42.
		assertEquals("0000000042", nextNum("1"));
		// an order takes no stock and no payment
		assertEquals("10", onHand("1001", "B2"));
		assertEquals(0, stockMoves().size());
	}

	@Test
	public void aLineOfAnItemWithoutAStoreTakesTheClientsStoreForItsGroup() {
		options("0", "2");
		// Item 1001 is in the group given to this store row for client 100, and the row has no
		// item of its own, so the line takes STORE2.
		com.galnera.dbsources.StoreTableDataSource stores = new com.galnera.dbsources.StoreTableDataSource(app);
		stores.open();
		stores.createStore("100", "НАПИТКИ", "", "STORE2");
		stores.close();
		toSummary(startSaleFor("100"));
		addItem("1001", "1");
		assertEquals("STORE2", lines("0000000041").get(0).getStore());
	}

	@Test
	public void aStoreForTheItemItselfComesBeforeTheOneForItsGroup() {
		options("0", "2");
		com.galnera.dbsources.StoreTableDataSource stores = new com.galnera.dbsources.StoreTableDataSource(app);
		stores.open();
		stores.createStore("100", "", "1001", "STORE3"); // the client's store for the water
		stores.createStore("", "", "1002", "STORE4"); // the juice's store for every client
		stores.close();
		toSummary(startSaleFor("100"));
		addItem("1001", "1");
		addItem("1002", "1");
		assertEquals("STORE3", lineFor("0000000041", "1001").getStore());
		assertEquals("STORE4", lineFor("0000000041", "1002").getStore());
	}

	@Test
	public void anEmptyPaymentAmountAsksForTheAmountAgain() {
		// An ex-van agent; the cash invoice asks for the amount paid once the sale is finished.
		options("1", "2");
		SalesStepTwoActivity header = startSaleFor("100");
		chooseType(header, 0); // Фактура, paid in cash
		toSummary(header);
		addItem("1001", "1");
		finish();
		// An empty amount opens the amount dialog again, so the second call types into a new
		// dialog.
		type("", DialogInterface.BUTTON_POSITIVE);
		type("1", DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE);
		PaymentTransTableDataSource trans = new PaymentTransTableDataSource(app);
		trans.open();
		// The accepted amount is stored with a comma and two decimals.
		assertEquals("1,00", trans.getAllTransactions().get(0).getPaymentAmount());
		trans.close();
	}

	@Test
	public void withoutANumberForTheDocumentNoSaleIsStarted() {
		options("0", "2");
		NumSeqTableDataSource num = new NumSeqTableDataSource(app);
		num.open();
		// With every sequence deleted there is no number for a new document, so the client list
		// finishes at once and shows the toast checked below.
		num.deleteAll();
		num.close();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.salesBtn).performClick();
		SalesActivity clients = Robolectric.buildActivity(SalesActivity.class, next(main.get())).setup().get();
		assertTrue(clients.isFinishing());
		assertEquals("Няма номератор за нов документ!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exVanInvoiceTakesStockByExpiryAndRecordsThePaymentBeforePrinting() {
		options("1", "2");
		SalesStepTwoActivity header = startSaleFor("100");
		chooseType(header, 0); // Фактура, paid in cash
		// An invoice takes its number from type 6, starting at 500, not from the order sequence.
		assertEquals("0000000500", ((android.widget.TextView) header.findViewById(R.id.sale_id)).getText().toString());
		toSummary(header);
		addItem("1001", "6"); // ВОДА: 4 from batch B1 (expires first), 2 from B2
		finish();
		// 6 x 0,90 = 5,40 without tax, 6,48 with 20% tax; paying 5,00 leaves the 1,48 checked in
		// the payments row.
		type("5", DialogInterface.BUTTON_POSITIVE); // pays 5 of 6,48
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE); // print: yes
		// Moves the main looper's clock on by two seconds, so tasks posted with a delay within
		// that time run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

		SalesTable st = sale("0000000500");
		// Invoices are saved with sales type "3", and their invoice id is the sale's own number.
		assertEquals("3", st.getSalesType());
		assertEquals("0000000500", st.getInvoiceId());
		assertEquals("6,48", st.getTotalAmount());
		SalesLineTable line = lines("0000000500").get(0);
		// The line's stock move id is the first number of type 5, from 100 with the T mask.
		assertEquals("T00100", line.getInventTransId());
		List<InventTransTable> moves = stockMoves();
		// One move per batch in expiry order: B1 is emptied with 4, then 2 come from B2, which
		// leaves 8 in B2.
		assertEquals(2, moves.size());
		assertEquals("B1", moves.get(0).getBatchId());
		assertEquals("4.000", moves.get(0).getQty());
		assertEquals("B2", moves.get(1).getBatchId());
		assertEquals("2.000", moves.get(1).getQty());
		assertEquals("0", onHand("1001", "B1"));
		assertEquals(8.0, Double.parseDouble(onHand("1001", "B2")), 0.0001);
		assertEquals("0000000501", nextNum("6"));

		PaymentsTableDataSource pay = new PaymentsTableDataSource(app);
		pay.open();
		PaymentsTable pt = pay.getTableFromInvoice("0000000500");
		pay.close();
		assertEquals("6,48", pt.getInvoiceAmount());
		assertEquals("1,48", pt.getPaymentAmount());
		PaymentTransTableDataSource trans = new PaymentTransTableDataSource(app);
		trans.open();
		List<PaymentTransTable> paid = trans.getAllTransactions();
		trans.close();
		assertEquals(1, paid.size());
		// The payment takes the type 4 number, which starts at 7.
		assertEquals("P00007", paid.get(0).getPaymentId());
		assertEquals("5,00", paid.get(0).getPaymentAmount());
		assertEquals("P00008", nextNum("4"));

		// back to the dashboard, and the printing screen with the sale and the paid sum
		Intent print = started(summary.get(), PrintActivity.class);
		assertEquals("0000000500", print.getStringExtra("ID"));
		assertEquals("5,00", print.getStringExtra("PAID"));
	}

	@Test
	public void returnLinkedToAnEarlierSaleTakesReturnPricesNegativeQuantitiesAndStockBack() {
		options("1", "2");
		SalesTableDataSource st = new SalesTableDataSource(app);
		st.open();
		// An earlier invoice of client 100, sales type "3", which the link screen offers as the
		// only choice.
		st.createSale("0000000499", "100", "АЛФА ЕООД", "100", DateUT.getToday(), "3", "", "", "", "", "1",
				"0000000499", DateUT.getToday(), "agent", "", "", "", "1", "12,00", "", "", "1");
		st.close();
		ReturnTableDataSource rt = new ReturnTableDataSource(app);
		rt.open();
		// The return price of item 1001 is 0,80.
		rt.createReturn("1001", "", "0,80", "");
		rt.close();

		SalesStepTwoActivity header = startSaleFor("100");
		chooseType(header, 3); // Връщане
		press(DialogInterface.BUTTON_POSITIVE); // link to an old sale: yes
		// The link screen is started for a result; the result is handed back with receiveResult
		// because separately built Robolectric activities do not pass results to each other.
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(header)
				.getNextStartedActivityForResult();
		SaleLinkChoiceActivity choice = Robolectric.buildActivity(SaleLinkChoiceActivity.class, request.intent)
				.setup().get();
		idle();
		ListView list = choice.getListView();
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.itemCheckBox).performClick();
		choice.findViewById(R.id.finish).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
		shadowOf(header).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(choice).getResultIntent());
		press(DialogInterface.BUTTON_POSITIVE); // keep the link
		// With the link kept, the return takes the type 8 number, starting at 800.
		assertEquals("0000000800", ((android.widget.TextView) header.findViewById(R.id.sale_id)).getText().toString());

		toSummary(header);
		// The quantity is set three times, to 2, then 3 on the items screen, then 4 on the
		// summary; only the last is kept, stored as a negative number.
		addItem("1001", "2");
		changeOnItemsScreen("1001", "3");
		click(summary.get().getListView(), 0); // and 4 on the summary
		type("4", DialogInterface.BUTTON_POSITIVE);
		finish();
		press(DialogInterface.BUTTON_NEGATIVE); // print: no

		SalesTable ret = sale("0000000800");
		// Returns are saved with sales type "1".
		assertEquals("1", ret.getSalesType());
		SalesLineTable line = lines("0000000800").get(0);
		assertEquals("-4.0", line.getQty());
		// 4 x 0,80 at the return price, with 20% tax
		assertEquals("-3,84", ret.getTotalAmount());
		SalesDataTableDataSource data = new SalesDataTableDataSource(app);
		data.open();
		com.galnera.dbtables.SalesDataTable link = data.getAllDataForSalesId("0000000800").get(0);
		assertEquals("saleLink", link.getSalesdata());
		assertEquals("0000000499", link.getSalesdataValue());
		data.close();
		// the stock comes back as a row of its own, numbered from type 3
		android.database.Cursor back = new com.galnera.main.MySQLiteHelper(app).getReadableDatabase().query(
				"InventSum", new String[] { "inventDimId", "inventOnHand" }, "batchId=?", new String[] { "xx" },
				null, null, null);
		// Exactly one row has that batch id, and its quantity is checked only by size because its
		// sign is not fixed here.
		assertEquals(1, back.getCount());
		back.moveToFirst();
		assertEquals("D00001", back.getString(0));
		assertEquals(4.0, Math.abs(Double.parseDouble(back.getString(1))), 0.0001);
		back.close();
		// The return used D00001 and 800, and the order sequence still stands at 41.
		assertEquals("D00002", nextNum("3"));
		assertEquals("0000000801", nextNum("8"));
		assertEquals("0000000041", nextNum("1"));
	}

	@Test
	public void aCheckedSaleStaysWithItsRowAndIsDroppedForANumberTypedByHand() {
		options("1", "2");
		SalesTableDataSource st = new SalesTableDataSource(app);
		st.open();
		// Two earlier invoices, so the link list has two rows.
		for (String id : new String[] { "0000000498", "0000000499" }) {
			st.createSale(id, "100", "АЛФА ЕООД", "100", DateUT.getToday(), "3", "", "", "", "", "1", id,
					DateUT.getToday(), "agent", "", "", "", "1", "12,00", "", "", "1");
		}
		st.close();
		SalesStepTwoActivity header = startSaleFor("100");
		chooseType(header, 3); // Връщане
		press(DialogInterface.BUTTON_POSITIVE); // link to an old sale: yes
		SaleLinkChoiceActivity choice = Robolectric.buildActivity(SaleLinkChoiceActivity.class,
				shadowOf(header).getNextStartedActivityForResult().intent).setup().get();
		idle();
		ListView list = choice.getListView();
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.itemCheckBox).performClick();
		// the row's view, scrolled away, now shows the other sale
		View other = list.getAdapter().getView(1, row, list);
		assertTrue(!((android.widget.CheckBox) other.findViewById(R.id.itemCheckBox)).isChecked());
		// Entering a number by hand first asks whether to drop the check, then takes the number
		// and asks to confirm it; declining returns to the list with nothing chosen, so finishing
		// shows the toast checked below.
		shadowOf(choice).clickMenuItem(R.id.action_add); // a number by hand
		press(DialogInterface.BUTTON_POSITIVE); // the check goes
		type("0000000123", DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_NEGATIVE); // not this number either: back at the list
		choice.findViewById(R.id.finish).performClick();
		assertEquals("Няма избрана 'Продажбва'!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReturnLineDeletedOnTheSummaryGivesNoStockBack() {
		options("1", "2");
		ReturnTableDataSource rt = new ReturnTableDataSource(app);
		rt.open();
		rt.createReturn("1001", "", "0,80", "");
		rt.createReturn("1002", "", "2,00", "");
		rt.close();
		SalesStepTwoActivity header = startSaleFor("100");
		chooseType(header, 3); // Връщане
		// A return without a link to an earlier sale.
		press(DialogInterface.BUTTON_NEGATIVE); // without a link
		SummaryActivity sum = toSummary(header);
		addItem("1001", "2");
		addItem("1002", "1");
		ListView list = sum.getListView();
		// The order of the summary's lines is not fixed, so the water's position is looked up.
		int water = ((SalesLineTable) list.getAdapter().getItem(0)).getItemId().equals("1001") ? 0 : 1;
		View row = list.getAdapter().getView(water, null, list);
		// The context menu is built and filled directly, and its first entry is the delete.
		android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(sum);
		sum.onCreateContextMenu(menu, list, new android.widget.AdapterView.AdapterContextMenuInfo(row, water, water));
		sum.onContextItemSelected(menu.getItem(0)); // Изтрий запис
		idle();
		// The water is added again after its line was deleted; only this later quantity of 3 may
		// come back as stock.
		addItem("1001", "3"); // the water again
		finish();
		press(DialogInterface.BUTTON_NEGATIVE); // print: no

		// a row of its own for each line left, none for the deleted one
		android.database.Cursor back = new com.galnera.main.MySQLiteHelper(app).getReadableDatabase().query(
				"InventSum", new String[] { "itemId", "inventOnHand" }, "batchId=?", new String[] { "xx" },
				null, null, "itemId");
		assertEquals(2, back.getCount());
		back.moveToFirst();
		assertEquals("1001", back.getString(0));
		assertEquals(3.0, Math.abs(Double.parseDouble(back.getString(1))), 0.0001);
		back.moveToNext();
		assertEquals("1002", back.getString(0));
		assertEquals(1.0, Math.abs(Double.parseDouble(back.getString(1))), 0.0001);
		back.close();
	}

	@Test
	public void loadingRequestGoesToTheStoreWithoutPricesPaymentOrStock() {
		options("1", "2");
		SalesStepTwoActivity header = startSaleFor("100");
		chooseType(header, 4); // Заявка зареждане
		toSummary(header);
		addItem("1001", "5");
		finish();

		SalesTable st = sale("0000000041");
		// A loading request is addressed to the store from the options row, not to the chosen
		// client, and is saved as an order with the next type 1 number.
		assertEquals("STORE1", st.getCustNum());
		assertEquals("СКЛАД ЦЕНТРАЛЕН", st.getCustName());
		assertEquals("0", st.getSalesType());
		SalesLineTable line = lines("0000000041").get(0);
		assertEquals("1001", line.getItemId());
		assertEquals("5.0", line.getQty());
		// The line carries no price.
		assertEquals("0,00", line.getSalesPrice());
		assertEquals("0000000042", nextNum("1"));
		PaymentsTableDataSource pay = new PaymentsTableDataSource(app);
		pay.open();
		// No payment row is written for the request: the lookup returns an object whose invoice id
		// is null.
		assertNull(pay.getTableFromInvoice("0000000041").getInvoiceId());
		pay.close();
		assertEquals(0, stockMoves().size());
		// Stock is not touched, and no move is written.
		assertEquals("4", onHand("1001", "B1"));
	}

	@Test
	public void cancelRemovesEveryRowOfTheSaleAndGivesItsNumbersAndStockBack() {
		options("1", "2");
		SalesStepTwoActivity header = startSaleFor("100");
		chooseType(header, 1); // Стоков Протокол
		toSummary(header);
		addItem("1001", "6");
		// On a goods protocol the 6 units are booked at once, as two moves, before the sale is
		// finished.
		assertEquals(2, stockMoves().size());
		// A long press of back on the summary asks whether to cancel the sale, and the positive
		// button confirms it.
		summary.get().onKeyLongPress(android.view.KeyEvent.KEYCODE_BACK,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		press(DialogInterface.BUTTON_POSITIVE);

		// Cancelling removes the sale, its lines and its moves, gives back the numbers 700 and
		// T00100, and returns B1 to 4.
		assertEquals(0, sales().size());
		assertEquals(0, lines("0000000700").size());
		assertEquals(0, stockMoves().size());
		assertEquals("0000000700", nextNum("7"));
		assertEquals("T00100", nextNum("5"));
		assertEquals("4", onHand("1001", "B1"));

		// the next sale writes only its own stock changes
		header = startSaleFor("100");
		chooseType(header, 1);
		toSummary(header);
		addItem("1001", "1");
		finish();
		press(DialogInterface.BUTTON_NEGATIVE); // print: no
		// The new protocol takes 1 from B1, 4 - 1 = 3, and leaves B2 at 10, so nothing of the
		// cancelled sale is written again.
		assertEquals(3.0, Double.parseDouble(onHand("1001", "B1")), 0.0001);
		assertEquals("10", onHand("1001", "B2"));
		assertEquals("0000000701", nextNum("7"));
	}

	@Test
	public void promotionsAndTheClientsDiscountAreCappedByTheItemsMaximum() {
		options("0", "2");
		clientWithEightPercent();
		InventTableDataSource items = new InventTableDataSource(app);
		items.open();
		// The last field, "5", is the item's highest discount, checked below.
		items.createItem("1003", "ЧАЙ", "НАПИТКИ", "", "бр", "10,00", "", "", "", "", "", "", "5");
		items.close();
		PriceTableDataSource promos = new PriceTableDataSource(app);
		promos.open();
		// A promotion on item 1002 giving 15, whose name is expected on the line.
		promos.createPriceTable("PR1", "1", "1", "Лято", "2", "1002", "0", "", "", "", "15", "");
		promos.close();

		SalesStepTwoActivity header = startSaleFor("300");
		toSummary(header); // the client's 8% is the sale's discount
		addItem("1001", "1"); // ВОДА: 8%
		addItem("1002", "1"); // СОК: the 15% promotion
		addItem("1003", "1"); // ЧАЙ: 8% capped by the item's 5%
		String salesId = sale("0000000041").getSalesId();
		for (SalesLineTable line : lines(salesId)) {
			// The water gets the client's 8, the juice the promotion's 15, and the tea 5 because
			// its own maximum caps the 8.
			String expected = line.getItemId().equals("1001") ? "8" : line.getItemId().equals("1002") ? "15" : "5";
			assertEquals(line.getItemId(), expected, line.getPercent1());
		}
		assertEquals("Лято", lineFor(salesId, "1002").getPromoId1());

		// a line's discount changed by hand may not pass the client's maximum
		ListView list = summary.get().getListView();
		int tea = 0;
		while (!((SalesLineTable) list.getAdapter().getItem(tea)).getItemId().equals("1003")) {
			tea++;
		}
		// 9 is above the client's maximum of 8 and is refused, so the tea keeps 5; 7 is accepted
		// and stored as "7.0".
		changeDiscount(list, tea, "9");
		assertEquals("5", lineFor(salesId, "1003").getPercent1());
		changeDiscount(list, tea, "7");
		assertEquals("7.0", lineFor(salesId, "1003").getPercent1());
		// 10,00 less 7% is 9,30 without tax
		assertEquals("9,3", lineFor(salesId, "1003").getLineAmount().replaceAll("0+$", ""));
	}

	@Test
	public void everyDiscountChangedByHandIsCappedByTheClientsMaximum() {
		options("0", "2");
		clientWithEightPercent();
		toSummary(startSaleFor("300"));
		addItem("1002", "1");
		ListView list = summary.get().getListView();
		// 7 is accepted, then the second change to 9 is refused like the first would be, so 7.0
		// stays.
		changeDiscount(list, 0, "7");
		changeDiscount(list, 0, "9"); // the second change too
		assertEquals("7.0", lineFor("0000000041", "1002").getPercent1());
	}

	/** client 300, whose discount is 8% */
	private void clientWithEightPercent() {
		CustTableDataSource custs = new CustTableDataSource(app);
		custs.open();
		// The "8" before PL1 is the client's discount, which a new sale of this client starts
		// with.
		custs.createCustomer("300", "ГАМА АД", "", "", "", "", "", "BG999", "", "", "", "", "", "", "", "1", "", "",
				"0", "", "0", "8", "PL1", "");
		custs.close();
	}

	private SalesLineTable lineFor(String salesId, String itemId) {
		// Returns null when the sale has no line for the item.
		for (SalesLineTable line : lines(salesId)) {
			if (line.getItemId().equals(itemId)) {
				return line;
			}
		}
		return null;
	}

	private void changeDiscount(ListView list, int position, String percent) {
		// The context menu is built for the row; its third entry changes the line's discount, and
		// the new percent is typed into the dialog it opens.
		View row = list.getAdapter().getView(position, null, list);
		android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(summary.get());
		summary.get().onCreateContextMenu(menu, list,
				new android.widget.AdapterView.AdapterContextMenuInfo(row, position, position));
		summary.get().onContextItemSelected(menu.getItem(2)); // Промени % на отстъпка
		type(percent, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aClientOverThePaymentLimitIsStoppedAndOthersSeeWhatIsLeft() {
		options("0", "2");
		// An open invoice of 320,00 against client 100's limit of 500 leaves the 180,00 shown on
		// the header.
		PaymentsTableDataSource pay = new PaymentsTableDataSource(app);
		pay.open();
		pay.createPayment("0000000300", "100", "АЛФА ЕООД", "01.12.2026", "10.12.2026", "100", "320,00", "320,00");
		pay.close();
		SalesStepTwoActivity header = startSaleFor("100");
		assertEquals("180,00лв", ((android.widget.TextView) header.findViewById(R.id.remainLimit)).getText()
				.toString());

		pay.open();
		// A second 200,00 brings the open amount to 520,00, above the limit; resetSale clears the
		// first walk's sale before the second.
		pay.createPayment("0000000301", "100", "АЛФА ЕООД", "01.12.2026", "10.12.2026", "100", "200,00", "200,00");
		pay.close();
		resetSale();
		SalesActivity clients = chooseClient("100");
		// After the confirmation a dialog is still showing, and no header screen was started.
		assertTrue(dialog().isShowing());
		assertNull(shadowOf(clients).getNextStartedActivity());
	}

	@Test
	public void summaryTakesEansChangesAQuantityAndDeletesALineWithItsStockMoves() throws Exception {
		options("1", "2");
		CustTableDataSource custs = new CustTableDataSource(app);
		custs.open();
		custs.createCustomer("400", "ДЕЛТА ООД", "", "", "", "", "", "BG444", "", "", "", "", "", "", "", "1", "",
				"", "0", "", "0", "", "PL2", "");
		custs.close();
		PriceListDataSource pl = new PriceListDataSource(app);
		pl.open();
		pl.createPriceList("PL2", "1001", "1,00", "");
		pl.createPriceList("PL2", "1002", "2,00", "");
		pl.close();
		// a line of an earlier sale, which the EAN entry must leave alone
		SalesLineTableDataSource older = new SalesLineTableDataSource(app);
		older.open();
		older.createSaleLine("0000000300", "1001", "ВОДА 0.5Л", "", "1.0", "1,00", "0", "0", "1,00", "20", "1,20", "",
				"", "", "1");
		older.close();

		SalesStepTwoActivity header = startSaleFor("400");
		chooseType(header, 1); // Стоков Протокол
		SummaryActivity sum = toSummary(header);
		// The detector is a private field, reached by reflection; ending a scale gesture at the
		// default factor opens the EAN dialog.
		java.lang.reflect.Field f = SummaryActivity.class.getDeclaredField("scaleGestureDetector");
		f.setAccessible(true);
		android.view.ScaleGestureDetector detector = (android.view.ScaleGestureDetector) f.get(sum);
		shadowOf(detector).getListener().onScaleEnd(detector);
		// the device's notification sound, which a found EAN plays
		for (android.net.Uri sound : new android.net.Uri[] { android.provider.Settings.System.DEFAULT_NOTIFICATION_URI,
				android.net.Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.error) }) {
			// ShadowMediaPlayer needs media info for a data source before it can play it, so both
			// sounds are registered with a duration of 100 and no preparation delay.
			org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
					org.robolectric.shadows.util.DataSource.toDataSource(app, sound),
					new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
		}
		android.media.RingtoneManager.setActualDefaultRingtoneUri(app, android.media.RingtoneManager.TYPE_NOTIFICATION,
				android.net.Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.error));
		AlertDialog ean = dialog();
		android.view.KeyEvent enter = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_ENTER);
		// The same EAN entered twice with Enter adds one line of quantity 2 to the current sale
		// only.
		for (int i = 0; i < 2; i++) {
			((EditText) shadowOf(ean).getView()).setText("3800001000017");
			ean.dispatchKeyEvent(enter);
			idle();
		}
		ean.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		SalesLineTable water = lineFor("0000000700", "1001");
		assertEquals(2.0, Double.parseDouble(water.getQty()), 0.0001);
		assertEquals(1, lines("0000000300").size());
		addItem("1002", "1"); // СОК

		ListView list = sum.getListView();
		// The juice's position is looked up, since the order of the summary's lines is not fixed.
		int juice = ((SalesLineTable) list.getAdapter().getItem(0)).getItemId().equals("1002") ? 0 : 1;
		View row = list.getAdapter().getView(juice, null, list);
		android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(sum);
		sum.onCreateContextMenu(menu, list, new android.widget.AdapterView.AdapterContextMenuInfo(row, juice, juice));
		sum.onContextItemSelected(menu.getItem(0)); // Изтрий запис
		idle();
		assertNull(lineFor("0000000700", "1002"));
		// Deleting the juice line removes its move; the water's 2 come from B1 as a single move,
		// which stays.
		assertEquals(1, stockMoves().size()); // the water's move stays

		// Item 1001 has 14 in stock in all, so 20 is refused with the toast checked below.
		click(list, 0); // the water line: 20 of the 14 in stock is refused
		type("20", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Въведеното количество не трябва да надвишава наличното!",
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// 5 is rebooked as 4 from B1 and 1 from B2, and both moves carry the line's stock move id.
		click(list, 0); // 5 instead of 2
		type("5", DialogInterface.BUTTON_POSITIVE);
		List<InventTransTable> moves = stockMoves();
		assertEquals(2, moves.size());
		for (InventTransTable move : moves) {
			assertEquals(lineFor("0000000700", "1001").getInventTransId(), move.getInventTransId());
			assertEquals(move.getBatchId().equals("B1") ? "4.000" : "1.000", move.getQty());
		}
		finish();
		press(DialogInterface.BUTTON_NEGATIVE); // no payment now
		press(DialogInterface.BUTTON_NEGATIVE); // print: no
		// B1 is emptied, B2 goes from 10 to 9, and the juice batch stays at 5 because its line was
		// deleted.
		assertEquals("0", onHand("1001", "B1"));
		assertEquals(9.0, Double.parseDouble(onHand("1001", "B2")), 0.0001);
		assertEquals("5", onHand("1002", "B3"));
	}

	@Test
	public void aQuantityChangedOnTheItemsScreenRebooksTheStock() {
		options("1", "2");
		SalesStepTwoActivity header = startSaleFor("100");
		chooseType(header, 1); // Стоков Протокол
		toSummary(header);
		// 6 are first booked as 4 from B1 and 2 from B2; the change to 3 leaves a single move of 3
		// from B1.
		addItem("1001", "6"); // 4 from B1, 2 from B2
		changeOnItemsScreen("1001", "3");
		List<InventTransTable> moves = stockMoves();
		assertEquals(1, moves.size());
		assertEquals("B1", moves.get(0).getBatchId());
		assertEquals("3.000", moves.get(0).getQty());
		finish();
		press(DialogInterface.BUTTON_NEGATIVE); // print: no
		// B1 keeps 1, and B2 is untouched at 10.
		assertEquals(1.0, Double.parseDouble(onHand("1001", "B1")), 0.0001);
		assertEquals("10", onHand("1001", "B2"));
	}

	@Test
	public void batchesOfOneExpiryDateAreTakenOnceOnBothScreens() {
		options("1", "2");
		InventSumTableDataSource stock = new InventSumTableDataSource(app);
		stock.open();
		// B4 shares B1's expiry date; B5 has no date at all.
		stock.createInventSum("S4", "B4", "10.01.2031", "1001", "3", "0"); // the date of B1
		stock.createInventSum("S5", "B5", "", "1001", "1", "0"); // no date
		stock.close();
		SalesStepTwoActivity header = startSaleFor("100");
		chooseType(header, 1); // Стоков Протокол
		toSummary(header);
		// 8 take 4 from B1 and 3 from B4, the two batches of the earliest date, and 1 from B2; B5
		// is not touched.
		addItem("1001", "8"); // 4 from B1, 3 from B4, 1 from B2
		assertEquals(3, stockMoves().size());
		// Raising the quantity to 9 on the summary keeps three moves, with B2 now giving 2.
		click(summary.get().getListView(), 0); // 9 on the summary
		type("9", DialogInterface.BUTTON_POSITIVE);
		List<InventTransTable> moves = stockMoves();
		assertEquals(3, moves.size());
		for (InventTransTable move : moves) {
			assertEquals(move.getBatchId().equals("B1") ? "4.000" : move.getBatchId().equals("B4") ? "3.000" : "2.000",
					move.getQty());
		}
		finish();
		press(DialogInterface.BUTTON_NEGATIVE); // print: no
		// B4 is emptied, B2 goes from 10 to 8, and B5 keeps its 1.
		assertEquals(0.0, Double.parseDouble(onHand("1001", "B4")), 0.0001);
		assertEquals(8.0, Double.parseDouble(onHand("1001", "B2")), 0.0001);
		assertEquals("1", onHand("1001", "B5"));
	}

	@Test
	public void theNextSaleDoesNotKeepTheReturnPricesOfTheLastOne() {
		options("1", "2");
		PriceListDataSource pl = new PriceListDataSource(app);
		pl.open();
		// With the price lists gone, a sale takes the item's base price of 1,00.
		pl.deleteAll(); // no price lists: base prices
		pl.close();
		ReturnTableDataSource rt = new ReturnTableDataSource(app);
		rt.open();
		rt.createReturn("1001", "", "0,80", "");
		rt.close();
		SalesStepTwoActivity header = startSaleFor("100");
		chooseType(header, 3); // Връщане
		press(DialogInterface.BUTTON_NEGATIVE); // without a link
		toSummary(header);
		addItem("1001", "1");
		finish();
		press(DialogInterface.BUTTON_NEGATIVE); // print: no

		// No type is chosen, so this is an order numbered 41; its line must take the base 1,00,
		// not the 0,80 return price of the sale before.
		toSummary(startSaleFor("100")); // an order
		addItem("1001", "1");
		finish();
		assertEquals("1,00", lines("0000000041").get(0).getSalesPrice());
	}

	@Test
	public void theClientListFiltersByGroupAndOpensAClientsReports() throws Exception {
		options("0", "2");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.salesBtn).performClick();
		SalesActivity clients = Robolectric.buildActivity(SalesActivity.class, next(main.get())).setup().get();
		ListView list = clients.getListView();
		// The list shows both clients from setUp.
		assertEquals(2, list.getAdapter().getCount());
		java.lang.reflect.Field f = SalesActivity.class.getDeclaredField("scaleGestureDetector");
		f.setAccessible(true);
		android.view.ScaleGestureDetector detector = (android.view.ScaleGestureDetector) f.get(clients);
		// A scale factor above 1 at the end of the gesture opens the search, whose neutral button
		// filters by group.
		shadowOf(detector).setScaleFactor(2f); // pinch out: the search
		shadowOf(detector).getListener().onScaleEnd(detector);
		press(DialogInterface.BUTTON_NEUTRAL); // По Група
		AlertDialog groups = dialog();
		int shops = 0;
		// Finds the group's position in the list of groups.
		while (!groups.getListView().getAdapter().getItem(shops).equals("МАГАЗИНИ")) {
			shops++;
		}
		shadowOf(groups).clickOnItem(shops);
		idle();
		list = clients.getListView();
		// Only client 100 is in that group.
		assertEquals(1, list.getAdapter().getCount());
		// A factor below 1 at the end of the gesture shows every client again.
		shadowOf(detector).setScaleFactor(0.5f); // pinch in: every client again
		shadowOf(detector).getListener().onScaleEnd(detector);
		list = clients.getListView();
		assertEquals(2, list.getAdapter().getCount());

		int alfa = ((com.galnera.dbtables.CustTable) list.getAdapter().getItem(0)).getNum().equals("100") ? 0 : 1;
		View row = list.getAdapter().getView(alfa, null, list);
		String[] reports = { "com.galnera.reports.ReportForClientSaleActivity",
				"com.galnera.reports.ReportForClientPaymentActivity" };
		// The first two context menu entries start the two report screens, each given the client
		// as a Serializable extra named "CustTable".
		for (int i = 0; i < 2; i++) {
			android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(clients);
			clients.onCreateContextMenu(menu, list, new android.widget.AdapterView.AdapterContextMenuInfo(row, alfa,
					alfa));
			clients.onContextItemSelected(menu.getItem(i));
			Intent report = started(clients, Class.forName(reports[i]));
			assertNotNull(report);
			assertEquals("100", ((com.galnera.dbtables.CustTable) report.getSerializableExtra("CustTable")).getNum());
		}
	}

	@Test
	public void aCashInvoiceOnAFiscalPrinterIsPaidInFullAndGoesToFiscalPrinting() {
		// The last options field "1" selects the fiscal printer.
		options("1", "1");
		SalesStepTwoActivity header = startSaleFor("100");
		chooseType(header, 0); // Фактура
		toSummary(header);
		addItem("1001", "2");
		// The summary changes the quantity from 2 to 6.
		click(summary.get().getListView(), 0); // the quantity changed on the summary: 6
		type("6", DialogInterface.BUTTON_POSITIVE);
		summary.get().findViewById(R.id.summary_finish_btn).performClick();
		// On the fiscal printer a cash invoice is paid in full without an amount dialog.
		press(DialogInterface.BUTTON_POSITIVE); // paid automatically, printed fiscally
		press(DialogInterface.BUTTON_POSITIVE); // print: yes
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

		PaymentTransTableDataSource trans = new PaymentTransTableDataSource(app);
		trans.open();
		List<PaymentTransTable> paid = trans.getAllTransactions();
		trans.close();
		assertEquals(1, paid.size());
		// 6 x 0,90 x 1,2 = 6,48, paid in full by one payment.
		assertEquals("6,48", paid.get(0).getPaymentAmount());
		PaymentsTableDataSource pay = new PaymentsTableDataSource(app);
		pay.open();
		// Nothing is left to pay; the comma is turned into a dot so the amount parses as a double.
		assertEquals(0.0, Double.parseDouble(pay.getTableFromInvoice("0000000500").getPaymentAmount()
				.replace(',', '.')), 0.0001);
		pay.close();
		// The fiscal printing screen gets the sale number, the sum and type 1.
		Intent print = started(summary.get(), com.galnera.print.FiscalPrintActivity.class);
		assertEquals("0000000500", print.getStringExtra("ID"));
		assertEquals("6,48", print.getStringExtra("SUM"));
		assertEquals(1, print.getIntExtra("TYPE", 0));
	}
}
