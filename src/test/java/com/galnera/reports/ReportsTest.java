/*
 * Runs the report screens end to end under Robolectric. setUp fills the app's tables with two
 * clients, three items, five sales with their lines, four invoice rows and three payments, and
 * each test opens a report the way a user does and checks its rows and sums against that data. A
 * screen is started from the intent the previous screen fired and is built with its own
 * controller, kept in screens, so the launching screen can be stopped and resumed as after Back.
 * The main looper is paused, so helpers call idle after each click. AsyncTask work runs inline on
 * the calling thread unless a test swaps in a queuing executor.
 */
package com.galnera.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.InventSumTableDataSource;
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.NumSeqTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PaymentTransTableDataSource;
import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbsources.PriceTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.gen.R;
import com.galnera.main.Licence;
import com.galnera.main.MainActivity;
import com.galnera.print.DatecsFiscalPrintActivity;
import com.galnera.print.DatecsPrintActivity;
import com.galnera.sales.SalesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The reports, each from the dashboard's reports tile, on rows made here.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/**
	 * The shadowed telephony service reports this value as the device id, and option() uses the
	 * same value as the key of the option row and of the voucher.
	 */
	private static final String IMEI = "356938035643809";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Grants READ_PHONE_STATE, which Android requires for reading the device id, then has the
		// telephony service report IMEI as that id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// AsyncTask work runs at once on the caller's thread, so a list loaded through an
		// AsyncTask is in place after the next idle; the day report loads on its own thread and
		// still needs waitForList.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		// Client 100 is in group МАГАЗИНИ and client 200 in ЗАВЕДЕНИЯ; these are the groups the
		// promotion search by group picks from.
		CustTableDataSource custs = new CustTableDataSource(app);
		custs.open();
		custs.createCustomer("100", "АЛФА ЕООД", "100", "МАГАЗИНИ", "", "София", "София, ул. Рила 1", "BG111222333",
				"111222333", "Иван Петров", "", "", "", "", "", "1", "", "", "0", "0", "0", "0", "", "");
		custs.createCustomer("200", "БЕТА ООД", "200", "ЗАВЕДЕНИЯ", "", "Пловдив", "Пловдив, ул. Марица 2", "BG444555666",
				"444555666", "Мария Иванова", "", "", "", "", "", "1", "", "", "0", "0", "0", "0", "", "");
		custs.close();
		InventTableDataSource items = new InventTableDataSource(app);
		items.open();
		// Amounts and quantities here use a decimal comma; the reports show sums with a comma and
		// a quantity such as 2,5 as 2.500.
		items.createItem("1001", "ВОДА 0.5Л", "НАПИТКИ", "", "бр", "1,00", "", "", "", "", "", "", "");
		items.createItem("1002", "СОК 1Л", "НАПИТКИ", "", "бр", "2,50", "", "", "", "", "", "", "");
		items.createItem("2001", "ХЛЯБ", "ХРАНИ", "", "бр", "1,20", "", "", "", "", "", "", "");
		items.close();
		SalesTableDataSource sales = new SalesTableDataSource(app);
		sales.open();
		// All five sales carry agent ag01. On 05.03.2026 the day report adds S1 to S4: 24,00 +
		// 10,00 - 5,00 + 7,50 = 36,50. S5 falls on the next day and shows up only in the client's
		// own sales.
		sale(sales, "S1", "100", "АЛФА ЕООД", "05.03.2026", "3", "F1", "24,00");
		sale(sales, "S2", "200", "БЕТА ООД", "05.03.2026", "2", "F2", "10,00");
		sale(sales, "S3", "100", "АЛФА ЕООД", "05.03.2026", "1", "F3", "-5,00");
		sale(sales, "S4", "200", "БЕТА ООД", "05.03.2026", "0", "", "7,50");
		sale(sales, "S5", "100", "АЛФА ЕООД", "06.03.2026", "3", "F5", "100,00");
		sales.close();
		SalesLineTableDataSource lines = new SalesLineTableDataSource(app);
		lines.open();
		// S1 holds 10 water for 12,00 and 2,5 juice for 12,00, and S2 adds 5 water for 10,00, so
		// the item report shows water as 15 for 22,00; S4's bread stays out of it.
		lines.createSaleLine("S1", "1001", "ВОДА 0.5Л", "", "10", "1,00", "0", "0", "10,00", "20", "12,00", "", "", "", "0");
		lines.createSaleLine("S1", "1002", "СОК 1Л", "", "2,5", "4,00", "0", "0", "10,00", "20", "12,00", "", "", "", "0");
		lines.createSaleLine("S2", "1001", "ВОДА 0.5Л", "", "5", "1,67", "0", "0", "8,33", "20", "10,00", "", "", "", "0");
		lines.createSaleLine("S4", "2001", "ХЛЯБ", "", "6", "1,04", "0", "0", "6,25", "20", "7,50", "", "", "", "0");
		lines.close();
		PaymentsTableDataSource payments = new PaymentsTableDataSource(app);
		payments.open();
		// Each invoice row gives a total, then an open amount: F1 24,00 with 4,00 open, F7 30,00
		// open, F8 15,00 open and F9 with 0,00. Per client this gives 4,00 + 30,00 = 34,00 for 100
		// and 15,00 + 0,00 = 15,00 for 200.
		payments.createPayment("F1", "100", "АЛФА ЕООД", "05.03.2026", "19.03.2026", "100", "24,00", "4,00");
		payments.createPayment("F7", "100", "АЛФА ЕООД", "01.02.2026", "15.02.2026", "100", "30,00", "30,00");
		payments.createPayment("F8", "200", "БЕТА ООД", "02.02.2026", "16.02.2026", "200", "15,00", "15,00");
		payments.createPayment("F9", "200", "БЕТА ООД", "03.02.2026", "17.02.2026", "200", "9,00", "0,00");
		payments.close();
		PaymentTransTableDataSource trans = new PaymentTransTableDataSource(app);
		trans.open();
		// P1 pays 20,00 on F1 and P2 pays 5,50 on F8, both on the fifth; P3 pays 30,00 on F7 on
		// 28.02. That is 55,50 in all and 25,50 for the fifth or for 1 to 6 March.
		trans.createPaymentTrans("P1", "100", "АЛФА ЕООД", "05.03.2026", "20,00", "10:00:00", "F1", "0");
		trans.createPaymentTrans("P2", "200", "БЕТА ООД", "05.03.2026", "5,50", "11:00:00", "F8", "0");
		trans.createPaymentTrans("P3", "100", "АЛФА ЕООД", "28.02.2026", "30,00", "12:00:00", "F7", "0");
		trans.close();
	}

	@After
	public void tearDown() {
		// Clears the executor override set in setUp or in a test, so it does not carry into other
		// tests.
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * Fixes every field of the sales row except these. custNum and date each fill two positions,
	 * and the agent is always "ag01", the code the option row also carries.
	 */
	private static void sale(SalesTableDataSource sales, String id, String custNum, String custName, String date,
			String type, String invoiceId, String total) {
		sales.createSale(id, custNum, custName, custNum, date, type, "", "", "", "", "1", invoiceId, date, "ag01", "", "",
				"", "1", total, "", "", "0");
	}

	/** An ex-van agent printing on a non-fiscal Datecs printer; voucher "" is the demo profile. */
	private void option(String voucher) throws Exception {
		OptionTableDataSource options = new OptionTableDataSource(app);
		options.open();
		options.createOption(IMEI, "1", "0", "", "Фирма", "AG01", "ag01", "", 0, "1", "0", "1", "", "", "1", "0",
				"1", "0", "0", "0", "0", "0");
		options.close();
		// A voucher is entered only when it is non-empty. The promotion tests pass one; with ""
		// the promotion screens show a warning and open nothing.
		if (!voucher.isEmpty()) Licence.enterVoucher(app, IMEI, voucher);
	}

	private static void idle() {
		// Runs the tasks now due on the paused main looper; anything posted there waits until this
		// is called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Maps each screen that start() built to its controller, so a later start() can stop and
	 * resume the launching screen and leaveWhileLoading can pause one. Screens built directly,
	 * such as the main screen, are not in it.
	 */
	private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<Activity, ActivityController<? extends Activity>>();

	/**
	 * Starts the screen that from has asked for; from is left for it and, as after Back, shown
	 * again.
	 */
	private <T extends Activity> T start(Activity from, Class<T> expected) {
		// Lets the work posted by the click finish before the started intent is read.
		idle();
		// getNextStartedActivity takes the intent off the shadow's queue, so each started intent
		// is read once, and the next call sees the one after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup() takes the screen through create, start, postCreate, resume and visible, with the
		// real intent so its extras arrive.
		ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
		screens.put(controller.get(), controller);
		// A launching screen that came from start() is stopped and brought back as after Back, so
		// whatever it does on return has run before the caller goes on.
		if (screens.containsKey(from)) {
			screens.get(from).pause().stop().restart().start().resume();
		}
		idle();
		return controller.get();
	}

	/**
	 * Builds the option row, then the main screen, then taps the reports button. The main screen
	 * is not in screens, so it is never cycled.
	 */
	private ReportsMainActivity openReports(String voucher) throws Exception {
		option(voucher);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.reportsBtn).performClick();
		return start(main, ReportsMainActivity.class);
	}

	/** Sets the date on the picker that the screen has just shown and confirms it. */
	private static void pickDate(int year, int month, int day) {
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so pickDate(2026, 3, 5) calls updateDate(2026, 2, 5),
		// which is 5 March.
		picker.updateDate(year, month - 1, day);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of a row's views with the given ids, as the list shows them. */
	private static String row(ListView list, int position, int... ids) {
		// Asks the adapter for a fresh view instead of reading a laid-out child, so the text does
		// not depend on layout or scrolling. Example: big and small give "БЕТА ООД | Стоков Пр.:
		// S2, ...".
		View v = list.getAdapter().getView(position, null, list);
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			if (sb.length() > 0) sb.append(" | ");
			sb.append(((TextView) v.findViewById(id)).getText());
		}
		return sb.toString();
	}

	private static List<String> rows(ListView list, int... ids) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(row(list, i, ids));
		}
		return rows;
	}

	/**
	 * Returns the first row whose single view reads exactly text, so a test can reach a client
	 * without depending on row order.
	 */
	private static int find(ListView list, String text, int id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (row(list, i, id).equals(text)) return i;
		}
		// fail throws an AssertionError, so -1 is never returned.
		fail("no row " + text);
		return -1;
	}

	private static void tap(ListView list, int position) {
		// Passes the position as the row id too, and idles so any screen or dialog the click
		// requests is posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Long-presses a row and picks the context menu entry with the title. */
	private static void longPress(ListView list, int position, String title) {
		idle();
		// getChildAt counts on-screen rows from the top, so position matches the adapter position
		// only while the list is not scrolled.
		list.getChildAt(position).performLongClick();
		idle();
		// Robolectric shows the context menu as an AlertDialog whose list holds the MenuItems.
		// Entries are therefore matched by title and clicked through the shadow.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		fail("no context menu entry " + title);
	}

	/** The day report loads on a thread of its own and posts the list back, in a new adapter. */
	private static void waitForList(ListActivity list, int count) {
		// With no old adapter, the wait ends at the first adapter that has count rows.
		waitForList(list, null, count);
	}

	private static void waitForList(ListActivity list, ListAdapter old, int count) {
		// Polls up to 200 times with 20 ms sleeps, about four seconds, since idle cannot drive the
		// loader's own thread; idle then runs the posted update that sets the adapter.
		for (int i = 0; i < 200; i++) {
			idle();
			// A new adapter is required as well as the count. Otherwise a filter whose result has
			// as many rows as before would pass at once, such as going from the one return to the
			// one order.
			if (list.getListAdapter() != null && list.getListAdapter() != old && list.getListAdapter().getCount() == count) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("the list did not get " + count + " rows");
	}

	private static void filter(SaleReportByDayActivity report, int itemId, int count) {
		// Keeps the adapter shown before the menu click, so the wait ends only on the adapter this
		// filter posts.
		ListAdapter old = report.getListAdapter();
		shadowOf(report).clickMenuItem(itemId);
		waitForList(report, old, count);
	}

	@Test
	public void salesByDayWithFiltersDetailsAndReprint() throws Exception {
		ReportsMainActivity reports = openReports("");
		// The day report first asks for a date; its screen is started only once the picker
		// confirms 5 March.
		reports.findViewById(R.id.day_repBtn).performClick();
		pickDate(2026, 3, 5);
		SaleReportByDayActivity report = start(reports, SaleReportByDayActivity.class);
		waitForList(report, 4);
		assertEquals("36,50лв", text(report, R.id.sum));

		// Each filter leaves one document, by the type that sale() stored: type 1 gives S3 at
		// -5,00, type 0 gives S4 at 7,50, type 2 gives S2 and type 3 gives S1 at 24,00.
		filter(report, R.id.show_return_docs, 1);
		assertEquals("-5,00лв", text(report, R.id.sum));
		filter(report, R.id.show_all_order_docs, 1);
		assertEquals("7,50лв", text(report, R.id.sum));
		filter(report, R.id.show_exvan_nonfiscal_docs, 1);
		assertEquals("БЕТА ООД | Стоков Пр.: S2, Дата: 05.03.2026, Сума: 10,00", row(report.getListView(), 0, R.id.big, R.id.small));
		// a document with no payments row reprints with nothing paid
		longPress(report.getListView(), 0, "Принтиране на Стоков Протокол");
		assertEquals("0", shadowOf(report).getNextStartedActivity().getStringExtra("PAID"));
		filter(report, R.id.show_exvan_fiscal_docs, 1);
		assertEquals("24,00лв", text(report, R.id.sum));

		// the invoice's details: header, lines and total
		tap(report.getListView(), 0);
		// The tap also posts a new one-row adapter on the report; it is awaited before row 0 is
		// long-pressed below.
		ListAdapter shown = report.getListAdapter();
		SaleReportByDayViewDetailsActivity details = start(report, SaleReportByDayViewDetailsActivity.class);
		waitForList(report, shown, 1);
		// The header names the sale id S1, not its invoice number F1.
		assertTrue(text(details, R.id.sum_lbl).startsWith("Фактура №: S1"));
		assertEquals("24,00лв", text(details, R.id.sum));
		List<String> lines = rows(details.getListView(), R.id.big, R.id.small, R.id.sumInv);
		assertEquals(2, lines.size());
		assertTrue(lines.toString(), lines.contains("СОК 1Л | БР: 2.500 | Сума: 12,00"));
		assertTrue(lines.contains("ВОДА 0.5Л | БР: 10 | Сума: 12,00"));

		// reprint: the amount still owed on the invoice goes to the printer screen
		longPress(report.getListView(), 0, "Принтиране на Фактура");
		Intent print = shadowOf(report).getNextStartedActivity();
		assertEquals(DatecsPrintActivity.class.getName(), print.getComponent().getClassName());
		assertEquals("S1", print.getStringExtra("ID"));
		// F1 has a total of 24,00 with 4,00 open, and P1 paid 20,00 on it; the intent carries
		// 20,00.
		assertEquals("20,00", print.getStringExtra("PAID"));
		// The print type is 0 here, while the fiscal payment print below uses 1 and a payment on
		// an invoice with no local sale uses 10.
		assertEquals(0, print.getIntExtra("TYPE", -1));
		assertFalse(print.getBooleanExtra("PPP", true));
	}

	@Test
	public void salesByItemForADay() throws Exception {
		ReportsMainActivity reports = openReports("");
		reports.findViewById(R.id.item_repBtn).performClick();
		pickDate(2026, 3, 5);
		// The item report is read straight away, since its list is in place once start() has
		// idled.
		SaleReportByItemActivity report = start(reports, SaleReportByItemActivity.class);
		// the van's documents of the day (invoice S1, goods protocol S2), one row an item
		List<String> lines = rows(report.getListView(), R.id.big, R.id.small, R.id.sumInv);
		assertEquals(2, lines.size());
		assertTrue(lines.toString(), lines.contains("ВОДА 0.5Л | БР: 15 | Сума: 22,00"));
		assertTrue(lines.toString(), lines.contains("СОК 1Л | БР: 2.500 | Сума: 12,00"));
		assertFalse(lines.toString().contains("ХЛЯБ"));
	}

	@Test
	public void paymentsByClientAndAClientsOpenInvoices() throws Exception {
		ReportsMainActivity reports = openReports("");
		reports.findViewById(R.id.client_repBtn).performClick();
		PaymentReportByClientActivity report = start(reports, PaymentReportByClientActivity.class);
		ListView list = report.getListView();
		// One row per client in the payments table.
		assertEquals(2, list.getAdapter().getCount());
		int alfa = find(list, "АЛФА ЕООД", R.id.big);
		assertEquals("Сума общо: 34,00", row(list, alfa, R.id.small));
		// With two rows, 1 - alfa is the other client's index; its 15,00 is F8's 15,00 plus F9's
		// 0,00.
		assertEquals("Сума общо: 15,00", row(list, 1 - alfa, R.id.small));

		tap(list, alfa);
		PaymentReportByClientDetailsActivity details = start(report, PaymentReportByClientDetailsActivity.class);
		List<String> open = rows(details.getListView(), R.id.small, R.id.sumInv);
		assertEquals(2, open.size());
		// F1's open amount is listed under the sale id S1, while F7 has no sale and keeps its own
		// number.
		assertTrue(open.contains("Фак: S1, Дата: 05.03.2026 | Сума: 4,00"));
		assertTrue(open.contains("Фак: F7, Дата: 01.02.2026 | Сума: 30,00"));
	}

	/**
	 * Entry 0 lists all payments, and entry 1 asks for a day and is given 5 March. Entry 2 leads
	 * to the period screen, so null is returned and the caller starts that screen itself.
	 */
	private PaidForReportActivity paidFor(ReportsMainActivity reports, int choice) {
		reports.findViewById(R.id.paidForBtn).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		idle();
		if (choice == 1) pickDate(2026, 3, 5);
		return choice == 2 ? null : start(reports, PaidForReportActivity.class);
	}

	@Test
	public void paidForAllAndForADayWithPrintingAPayment() throws Exception {
		ReportsMainActivity reports = openReports("");
		PaidForReportActivity all = paidFor(reports, 0);
		// All three payments: 20,00 + 5,50 + 30,00 = 55,50.
		assertEquals(3, all.getListAdapter().getCount());
		assertEquals("55,50лв", text(all, R.id.sum));
		// newest first
		assertEquals("Плащане №: P3", row(all.getListView(), 2, R.id.small2));
		assertEquals("№: F7,  Платено: 28.02.2026", row(all.getListView(), 2, R.id.small));
		// a payment for an invoice with no sale here prints by the invoice's number, non-fiscal
		longPress(all.getListView(), 2, "Принтиране на Служебно плащане");
		// The print first asks for confirmation; the positive button starts the print screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent serverInvoice = shadowOf(all).getNextStartedActivity();
		assertEquals("F7", serverInvoice.getStringExtra("ID"));
		assertEquals(10, serverInvoice.getIntExtra("TYPE", -1));

		PaidForReportActivity day = paidFor(reports, 1);
		// Only P1 and P2 fall on the fifth, 20,00 + 5,50 = 25,50, and getDatePeriod gives that
		// single date.
		assertEquals(2, day.getListAdapter().getCount());
		assertEquals("25,50лв", text(day, R.id.sum));
		assertEquals("АЛФА ЕООД | №: S1,  Платено: 05.03.2026 | Сума: 20,00",
				row(day.getListView(), 0, R.id.big, R.id.small, R.id.sumInv));
		assertEquals("05.03.2026", day.getDatePeriod());

		// the invoice's payment, no fiscal receipt printed for it yet
		longPress(day.getListView(), 0, "Принтиране на Фискално плащане");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent print = shadowOf(day).getNextStartedActivity();
		assertEquals(DatecsFiscalPrintActivity.class.getName(), print.getComponent().getClassName());
		assertEquals("S1", print.getStringExtra("ID"));
		assertEquals("P1", print.getStringExtra("PAYID"));
		assertEquals("20,00", print.getStringExtra("SUM"));
		assertEquals(1, print.getIntExtra("TYPE", -1));
		// The static instance is the report opened last, day, not the earlier all.
		assertTrue(PaidForReportActivity.getInstance() == day);
	}

	@Test
	public void periodPickerRefusesAStartAfterTheEnd() throws Exception {
		ReportsMainActivity reports = openReports("");
		// Choice 2 returns null; the period screen is then taken from the reports screen's started
		// intent.
		paidFor(reports, 2);
		PaidForReportPeriodSelectionActivity period = start(reports, PaidForReportPeriodSelectionActivity.class);

		period.findViewById(R.id.startValue).performClick();
		pickDate(2026, 3, 1);
		period.findViewById(R.id.endValue).performClick();
		pickDate(2026, 3, 6);
		assertEquals("01.03.2026", text(period, R.id.startValue));
		assertEquals("06.03.2026", text(period, R.id.endValue));

		// a start after the chosen end is refused and the start stays
		period.findViewById(R.id.startValue).performClick();
		pickDate(2026, 3, 7);
		assertEquals("01.03.2026", text(period, R.id.startValue));
		// The refusal shows this warning, which is dismissed before the end date is tried.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Начлната дата не може да бъде по-голяма от крайната!", shadowOf(warning).getMessage().toString());
		warning.dismiss();
		// so is an end before the start
		period.findViewById(R.id.endValue).performClick();
		// 27 February is before the 1 March start, so the end stays 06.03.2026.
		pickDate(2026, 2, 27);
		assertEquals("06.03.2026", text(period, R.id.endValue));

		((View) period.findViewById(R.id.continueBtn)).performClick();
		PaidForReportActivity report = start(period, PaidForReportActivity.class);
		// P1 and P2 fall within 1 to 6 March, while P3 on 28 February does not; the period text
		// joins both dates with " - ".
		assertEquals(2, report.getListAdapter().getCount());
		assertEquals("25,50лв", text(report, R.id.sum));
		assertEquals("01.03.2026 - 06.03.2026", report.getDatePeriod());
	}

	@Test
	public void inventoryByItemWithReturnedStockApart() throws Exception {
		InventSumTableDataSource stock = new InventSumTableDataSource(app);
		stock.open();
		// Item 1001 has 10 and 4 in two dated batches and 3 in batch xx with no date; 2001 has 7.
		stock.createInventSum("D1", "B1", "01.01.2031", "1001", "10", "0");
		stock.createInventSum("D2", "B2", "01.06.2031", "1001", "4", "0");
		stock.createInventSum("D3", "B3", "01.01.2031", "2001", "7", "0");
		stock.createInventSum("D4", "xx", "", "1001", "3", "0");
		stock.close();
		ReportsMainActivity reports = openReports("");
		reports.findViewById(R.id.inventoryBtn).performClick();
		ReportInventoryActivity report = start(reports, ReportInventoryActivity.class);
		List<String> rows = rows(report.getListView(), R.id.big, R.id.small);
		// Water sums 10 + 4 = 14, bread stays at 7, and D4's 3 makes the third row.
		assertEquals(3, rows.size());
		// the returned stock of an item stays out of its sum and gets a row of its own, last
		assertTrue(rows.toString(), rows.contains("ВОДА 0.5Л\n№. 1001 | Брой: 14.000"));
		assertTrue(rows.toString(), rows.contains("ХЛЯБ\n№. 2001 | Брой: 7.000"));
		assertEquals("ВОДА 0.5Л\n№. 1001, Върнато | Брой: 3.000", rows.get(2));
	}

	private void promos() {
		PriceTableDataSource prices = new PriceTableDataSource(app);
		prices.open();
		// 10% off water for one client (type "2" each side)
		prices.createPriceTable("PR1", "1", "1", "ПРОЛЕТ", "2", "1001", "2", "100", "01.01.2020", "31.12.2099", "10", "");
		// bread at 2,00 for every client (cust type "0"), by item group (type "1")
		prices.createPriceTable("PR2", "2", "1", "ХЛЯБ ЦЕНА", "1", "ХРАНИ", "0", "", "01.01.2020", "31.12.2099", "0", "2,00");
		// over
		prices.createPriceTable("PR3", "1", "1", "ЗИМА", "0", "", "0", "", "01.01.2020", "31.12.2020", "5", "");
		prices.close();
	}

	@Test
	public void promotionsByClientByItemAndAll() throws Exception {
		promos();
		// Entering PFL-1001 as the voucher lets the promotion screens open; with "" they refuse.
		ReportsMainActivity reports = openReports("PFL-1001");
		reports.findViewById(R.id.promosBtn).performClick();
		PromoReportActivity promoReport = start(reports, PromoReportActivity.class);

		promoReport.findViewById(R.id.byClientBtn).performClick();
		PromoByClientActivity byClient = start(promoReport, PromoByClientActivity.class);
		ListView clients = byClient.getListView();
		// Both clients are listed, since PR2 applies to every client.
		assertEquals("[АЛФА ЕООД, БЕТА ООД]", rows(clients, R.id.big).toString());
		tap(clients, 0);
		ViewPromoByClientActivity alfa = start(byClient, ViewPromoByClientActivity.class);
		List<String> alfaRows = rows(alfa.getListView(), R.id.big, R.id.sumInv);
		// Client 100 gets PR1's 10% on water and PR2's group price on bread.
		assertEquals(2, alfaRows.size());
		assertTrue(alfaRows.toString(), alfaRows.contains("ВОДА 0.5Л | Отстъпка: 10%"));
		assertTrue(alfaRows.toString(), alfaRows.contains("Артикули от група: ХЛЯБ | Цена: 2,00 лв."));

		promoReport.findViewById(R.id.byItemBtn).performClick();
		PromoByItemActivity byItem = start(promoReport, PromoByItemActivity.class);
		ListView items = byItem.getListView();
		assertEquals("[ВОДА 0.5Л, ХЛЯБ]", rows(items, R.id.big).toString());
		tap(items, 1);
		ViewPromoByItemActivity bread = start(byItem, ViewPromoByItemActivity.class);
		assertEquals("[Всички клиенти | Цена: 2,00 лв., Всички клиенти | Цена: 2,00 лв.]",
				rows(bread.getListView(), R.id.big, R.id.sumInv).toString());

		promoReport.findViewById(R.id.allPromosBtn).performClick();
		AllPromosActivity all = start(promoReport, AllPromosActivity.class);
		ListView names = all.getListView();
		// PR1 and PR2 are listed; PR3 ended in 2020.
		assertEquals(2, names.getAdapter().getCount());
		// Found by name, so the test does not depend on list order.
		tap(names, find(names, "ПРОЛЕТ", R.id.big));
		AllPromosDetailsActivity details = start(all, AllPromosDetailsActivity.class);
		assertEquals("[АЛФА ЕООД | ВОДА 0.5Л | 10%]", rows(details.getListView(), R.id.big, R.id.small, R.id.sumInv).toString());
	}

	/** Leaves the screen before its list loads in the background, and comes back to it. */
	private <T extends Activity> T leaveWhileLoading(T screen, List<Runnable> loads) {
		// Uses the controller that start() stored; only screens started through start() are in
		// screens.
		ActivityController<? extends Activity> controller = screens.get(screen);
		// The screen is stopped first; queued background work runs while it is stopped, and idle
		// delivers the results there, as if the user left during loading.
		controller.pause().stop();
		while (!loads.isEmpty()) loads.remove(0).run();
		idle();
		// Coming back, the screen may queue loads of its own; those run after it resumes.
		controller.restart().start().resume();
		while (!loads.isEmpty()) loads.remove(0).run();
		idle();
		return screen;
	}

	@Test
	public void promotionListsLoadWhenTheScreenIsLeftMeanwhile() throws Exception {
		promos();
		ReportsMainActivity reports = openReports("PFL-1001");
		reports.findViewById(R.id.promosBtn).performClick();
		PromoReportActivity promoReport = start(reports, PromoReportActivity.class);
		final List<Runnable> loads = new ArrayList<Runnable>();
		// From here AsyncTask work is queued in loads instead of run, so each screen is left
		// before its list has loaded.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				loads.add(r);
			}
		});

		promoReport.findViewById(R.id.byClientBtn).performClick();
		// start() idles, but the list's load waits in loads until leaveWhileLoading runs it.
		PromoByClientActivity byClient = leaveWhileLoading(start(promoReport, PromoByClientActivity.class), loads);
		assertEquals("[АЛФА ЕООД, БЕТА ООД]", rows(byClient.getListView(), R.id.big).toString());
		tap(byClient.getListView(), 0);
		ViewPromoByClientActivity alfa = leaveWhileLoading(start(byClient, ViewPromoByClientActivity.class), loads);
		assertEquals(2, alfa.getListAdapter().getCount());

		promoReport.findViewById(R.id.byItemBtn).performClick();
		PromoByItemActivity byItem = leaveWhileLoading(start(promoReport, PromoByItemActivity.class), loads);
		assertEquals("[ВОДА 0.5Л, ХЛЯБ]", rows(byItem.getListView(), R.id.big).toString());
		tap(byItem.getListView(), 1);
		ViewPromoByItemActivity bread = leaveWhileLoading(start(byItem, ViewPromoByItemActivity.class), loads);
		assertEquals(2, bread.getListAdapter().getCount());
	}

	/** Two fingers spread apart on the screen, which opens a promotion list's search dialog. */
	private static void pinchOut(Activity a) {
		// Pointer 0 stays at x 100. Pointer 1 goes down at 300 and moves to 600 in six steps of
		// 50, so the span grows from 200 to 500. All events share time t.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 300));
		// Putting 1 in the pointer index bits marks the second finger going down.
		a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300));
		for (int x = 350; x <= 600; x += 50) {
			a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 100, x));
		}
		a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 600));
		a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 100, 600));
		idle();
	}

	private static MotionEvent touch(long t, int action, float x1, float x2) {
		// DOWN and UP carry one pointer and the rest carry two. Each pointer's id equals its
		// index, its y is 200 and its x comes from x1 or x2.
		boolean one = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[one ? 1 : 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = i == 0 ? x1 : x2;
			at[i].y = 200;
		}
		// Down time and event time are both t; meta state, button state, device id, edge flags,
		// source and flags are 0, and both precisions are 1.
		return MotionEvent.obtain(t, t, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Searches a promotion list by name, or by the group picked in the dialog's "По Група". */
	private static List<String> search(ListActivity promos, String name, String group) {
		// The pinch opens a dialog whose view is the search field. Positive searches by name;
		// negative opens the group chooser.
		pinchOut(promos);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (name != null) {
			((TextView) shadowOf(dialog).getView()).setText(name);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} else {
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
			ListAdapter items = groups.getListView().getAdapter();
			for (int i = 0; i < items.getCount(); i++) {
				// The group chooser's items are the group strings, so the entry equal to group is
				// clicked.
				if (group.equals(items.getItem(i))) shadowOf(groups).clickOnItem(i);
			}
		}
		idle();
		return rows(promos.getListView(), R.id.big);
	}

	@Test
	public void promotionsSearchedByNameAndGroup() throws Exception {
		promos();
		ReportsMainActivity reports = openReports("PFL-1001");
		reports.findViewById(R.id.promosBtn).performClick();
		PromoReportActivity promoReport = start(reports, PromoReportActivity.class);
		promoReport.findViewById(R.id.byClientBtn).performClick();
		PromoByClientActivity byClient = start(promoReport, PromoByClientActivity.class);
		// The search ignores case: "бета" finds БЕТА ООД, and group МАГАЗИНИ finds only client
		// 100.
		assertEquals("[БЕТА ООД]", search(byClient, "бета", null).toString());
		assertEquals("[АЛФА ЕООД]", search(byClient, null, "МАГАЗИНИ").toString());

		promoReport.findViewById(R.id.byItemBtn).performClick();
		PromoByItemActivity byItem = start(promoReport, PromoByItemActivity.class);
		assertEquals("[ХЛЯБ]", search(byItem, "хляб", null).toString());
	}

	@Test
	public void promotionsWarnInTheDemoProfile() throws Exception {
		promos();
		ReportsMainActivity reports = openReports("");
		reports.findViewById(R.id.promosBtn).performClick();
		PromoReportActivity promoReport = start(reports, PromoReportActivity.class);
		promoReport.findViewById(R.id.byClientBtn).performClick();
		idle();
		// In the demo profile the button starts no screen and shows the profile warning instead.
		assertNull(shadowOf(promoReport).getNextStartedActivity());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_functionallity_unavailable_for_profile),
				shadowOf(warning).getMessage().toString());
	}

	@Test
	public void aClientsSalesAndPaymentsFromTheSalesClientList() throws Exception {
		// The clients screen is reached through the main screen's sales button, with the demo
		// option row.
		option("");
		NumSeqTableDataSource num = new NumSeqTableDataSource(app);
		num.open();
		num.createNumSeq("1", 41, "", "##########", "orders");
		num.close();
		// a back-office invoice keeps the client's name as sent
		PaymentsTableDataSource invoices = new PaymentsTableDataSource(app);
		invoices.open();
		// F10 adds 50,00 open for client 100, stored under a name cased differently from the
		// client's.
		invoices.createPayment("F10", "100", "Алфа ЕООД", "04.03.2026", "18.03.2026", "100", "50,00", "50,00");
		invoices.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.salesBtn).performClick();
		SalesActivity clients = start(main, SalesActivity.class);
		ListView list = clients.getListView();
		int alfa = -1;
		// Rows are CustTable items, and client 100 is found by scanning, so row order does not
		// matter.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("100".equals(((com.galnera.dbtables.CustTable) list.getAdapter().getItem(i)).getNum())) alfa = i;
		}

		longPress(list, alfa, "Справка продажби");
		ReportForClientSaleActivity sales = start(clients, ReportForClientSaleActivity.class);
		// S1, S3 and S5 give 24,00 - 5,00 + 100,00 = 119,00.
		assertEquals(3, sales.getListAdapter().getCount());
		assertEquals("119,00лв", text(sales, R.id.sum));
		assertEquals("АЛФА ЕООД", text(sales, R.id.sum_lbl));

		// The same list is long-pressed again, since start() brought the clients screen back after
		// the sales report.
		longPress(list, alfa, "Справка задължения");
		ReportForClientPaymentActivity payments = start(clients, ReportForClientPaymentActivity.class);
		assertEquals(3, payments.getListAdapter().getCount());
		// F1's 4,00, F7's 30,00 and F10's 50,00 make 84,00, so F10 counts despite the different
		// casing of its name.
		assertEquals("84,00лв", text(payments, R.id.sum));
	}
}
