/*
 * Robolectric tests of the print screens against a PrinterDevice that reads what a screen sends
 * over a printer connection. It records each command frame and writes the printed text to a temp
 * file. Bluetooth printers are set up by bonding a fake device under the name a screen looks for
 * and wiring the shadow socket's streams to a PrinterDevice; network printers by opening a plain
 * socket to the screen's printer server on localhost. setUp seeds the settings, company and
 * customer rows, and invoice() adds a two-line sale with its payment. Printing runs on other
 * threads, so every wait loop alternates 100 ms of looper time with a 50 ms real sleep until a
 * wall-clock limit.
 */
package com.galnera.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnera.dbsources.CompanyTableDataSource;
import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbsources.SalesDataTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.PrinterSettings;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.utils.ThemeUtils;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import standin.PrinterDevice;

/**
 * The print jobs against the printer stand-in, which sits behind the Bluetooth socket of a bonded
 * device with the name that the print screen looks for.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {

	private Application app;
	/**
	 * Replaced each time bondedPrinter or networkPrinter runs; commands() reads only the latest,
	 * so after a reconnect it shows just the new connection's frames.
	 */
	private PrinterDevice printer;
	/**
	 * The temp file that the PrinterDevice writes to; deleteOnExit removes it only when the JVM
	 * ends.
	 */
	private File printed;
	/**
	 * Each activity started through start(), so that tearDown can take it through pause, stop and
	 * destroy.
	 */
	private List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	/**
	 * Client socket opened by networkPrinter; tearDown closes it.
	 */
	private Socket network;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		ThemeUtils.setCurrentTheme(0);
		printed = File.createTempFile("printed", ".txt");
		printed.deleteOnExit();
		OptionTableDataSource o = new OptionTableDataSource(app);
		o.open();
		// Store STORE1 is the same store the sale lines in invoice() use.
		o.createOption("356938035643809", "1", "0", "", "Фирма", "STORE1", "agent", "", 0, "0",
				"0", "1", "", "Агент 1", "1", "0", "0", "1", "0", "1", "0", "1");
		o.close();
		CompanyTableDataSource c = new CompanyTableDataSource(app);
		c.open();
		c.createCompany("ПРИМЕР ЕООД", "София, ул. Витоша 1", "Петър Петров", "София", "200300400",
				"BG200300400", "BG00BANK", "BANKBGSF", "Банка");
		c.close();
		CustTableDataSource cust = new CustTableDataSource(app);
		cust.open();
		// Customer "100" is the customer of the sale and the payment in invoice().
		cust.createCustomer("100", "АЛФА ЕООД", "", "", "", "Пловдив, ул. Рила 1", "Пловдив",
				"111222333", "BG111222333", "Иван Иванов", "", "", "", "", "", "1", "", "", "0", "500",
				"0", "", "", "");
		cust.close();
	}

	@After
	public void tearDown() throws Exception {
		// Null in tests that never set up a printer, such as the report-details test.
		if (printer != null) {
			printer.stop();
		}
		// Activities built directly with Robolectric.buildActivity are not in this list and are
		// not torn down here.
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
		if (network != null) {
			network.close();
		}
	}

	private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		started.add(c);
		return c.setup().get();
	}

	/** A bonded printer with the given name; the stand-in answers on its socket. */
	private void bondedPrinter(String name, boolean paperOut) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The same address that the reply-in-two-reads test uses for its own socket.
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(PrinterSettings.APPLIACATION_UUID);
		ShadowBluetoothSocket s = shadowOf(socket);
		// What the app writes comes out of the output sink and is PrinterDevice's input; its
		// replies go into the input feeder, in the same order as networkPrinter passes them.
		printer = new PrinterDevice(s.getOutputStreamSink(), s.getInputStreamFeeder(), printed);
		printer.setPaperOut(paperOut);
		printer.start();
	}

	/** The stand-in connects to the print screen's printer server once it listens. */
	private void networkPrinter() throws Exception {
		// Retries the connection for up to 10 seconds, idling before each try so the screen gets
		// to open its server; on timeout network stays null and the next step throws a
		// NullPointerException.
		long end = System.currentTimeMillis() + 10000;
		while (network == null && System.currentTimeMillis() < end) {
			idle();
			try {
				network = new Socket("localhost", PrinterSettings.DEFAULT_NETWORK_PORT);
			} catch (java.io.IOException e) {
				network = null;
			}
		}
		// Here the socket's input stream carries what the screen sends, and its output stream
		// carries the printer's replies back.
		printer = new PrinterDevice(network.getInputStream(), network.getOutputStream(), printed);
		printer.start();
	}

	/** An invoice of two items, 24.00 with tax, paid in cash. */
	private void invoice() {
		SalesTableDataSource s = new SalesTableDataSource(app);
		s.open();
		// Sale 0000000501 for customer 100 with 24,00 in total; fiscalPrint and the plain and
		// protocol print tests use the same ID.
		s.createSale("0000000501", "100", "АЛФА ЕООД", "100", "2026-12-18", "3", "2026-12-18",
				"2026-12-28", "", "", "1", "0000000501", "2026-12-18", "agent", "10:00", "10:05", "5",
				"2", "24,00", "", "", "0");
		s.close();
		SalesLineTableDataSource l = new SalesLineTableDataSource(app);
		l.open();
		// Two lines: 10 × 1,00 and 4 × 2,50, each 10,00 net plus 2,00 tax = 12,00, so 12,00 +
		// 12,00 = 24,00, the sale's total.
		l.createSaleLine("0000000501", "1001", "ВОДА 0.5Л", "STORE1", "10", "1,00", "0", "0", "10,00",
				"2,00", "12,00", "", "", "", "0");
		l.createSaleLine("0000000501", "1002", "СОК 1Л", "STORE1", "4", "2,50", "0", "0", "10,00",
				"2,00", "12,00", "", "", "", "0");
		l.close();
		PaymentsTableDataSource p = new PaymentsTableDataSource(app);
		p.open();
		p.createPayment("0000000501", "100", "АЛФА ЕООД", "2026-12-18", "2026-12-28", "100", "24,00", "0,00");
		p.close();
	}

	private String printedText() throws Exception {
		// Reads the whole file each time, so a wait sees everything printed so far, earlier jobs
		// of the same test included.
		return new String(Files.readAllBytes(printed.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the main looper and the print threads until the text shows up or time runs out. */
	private void waitFor(String text) throws Exception {
		// 30 seconds of wall-clock time; on timeout the assert message carries the full printed
		// text.
		long end = System.currentTimeMillis() + 30000;
		while (!printedText().contains(text) && System.currentTimeMillis() < end) {
			idle();
		}
		assertTrue("not printed: " + text + "\n" + printedText(), printedText().contains(text));
	}

	private void idle() throws InterruptedException {
		// idleFor moves the looper's clock 100 ms and runs what falls due, and the real sleep
		// gives the print threads time to work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(50);
	}

	private AlertDialog waitForDialog(String message) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Only the latest dialog is checked, so a dialog that is replaced between two polls is
			// missed.
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// String.valueOf turns a null message into "null" instead of throwing.
			if (d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()))) {
				return d;
			}
			idle();
		}
		throw new AssertionError("no dialog: " + message);
	}

	private List<String> commands() {
		List<String> list = new ArrayList<String>();
		for (PrinterDevice.Frame f : printer.getFrames()) {
			// Frames come out as strings such as "48:1,0000,1", in the order the PrinterDevice
			// holds them.
			list.add(f.toString());
		}
		return list;
	}

	/** The extras of a fiscal print of the invoice, or of a payment on it. */
	private Intent fiscalPrint(Class<?> screen, String payId, String doc, boolean paymentOnly) {
		Intent intent = new Intent(app, screen);
		// SUM matches the invoice's 24,00; the payment ID and the document name differ from one
		// caller to the next.
		intent.putExtra("SUM", "24,00");
		intent.putExtra("ID", "0000000501");
		intent.putExtra("PAYID", payId);
		intent.putExtra("DOC", doc);
		intent.putExtra("NOTSALE", false);
		intent.putExtra("TYPE", 1);
		intent.putExtra("PAYMENTONLY", paymentOnly);
		return intent;
	}

	/** The invoice's fiscal receipt, with the extras as the sale's summary hands them over. */
	private FiscalPrintActivity printInvoice() throws Exception {
		invoice();
		// Bonded before the screen starts, so it finds the printer at once.
		bondedPrinter("FMP-10", false);
		Intent intent = fiscalPrint(FiscalPrintActivity.class, "", "Фактура", false);
		return start(FiscalPrintActivity.class, intent);
	}

	@Test
	public void invoiceIsPrintedAsAFiscalReceipt() throws Exception {
		printInvoice();

		waitFor("ФИСКАЛЕН БОН N 1");
		waitForDialog("Искате ли да принтирате ДУБЛИКАТ?");

		List<String> cmds = commands();
		assertEquals("48:1,0000,1", cmds.get(0));
		assertTrue(cmds.toString(), cmds.contains("49:Сума Общо...\tБ24.00*1.000"));
		assertTrue(cmds.toString(), cmds.contains("53:\tP+24.00"));
		// The order is checked only loosely: the first frame is fixed, the other frames need only
		// be present, and "56:" must come after the payment frame.
		assertTrue(cmds.toString(), cmds.indexOf("56:") > cmds.indexOf("53:\tP+24.00"));
		String text = printedText();
		assertTrue(text, text.contains("ВОДА 0.5Л"));
		assertTrue(text, text.contains("СОК 1Л"));
		assertTrue(text, text.contains("АЛФА ЕООД"));
		// The printout uses fixed columns, so the spaces are part of the match.
		assertTrue(text, text.contains("ОБЩА СУМА            24.00"));
		assertTrue(text, text.contains("В БРОЙ               24.00"));
		// the receipt's number is kept and offered by the number-range report
		TextView start = (TextView) numberRange().findViewById(R.id.startValue);
		assertEquals("0001", start.getText().toString());
	}

	@Test
	public void printerMenuCancelVoidsTheOpenReceipt() throws Exception {
		FiscalPrintActivity activity = printInvoice();
		waitFor("ВОДА 0.5Л");
		// Cancel is chosen after the first item has printed, so a receipt is open when it is
		// voided.
		shadowOf(activity).clickMenuItem(R.id.cancel);

		waitFor("АНУЛИРАН БОН");
		// Allows up to 10 seconds for the screen to start MainActivity after the void.
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			idle();
		}
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// the rest of the job is refused by the printer: the receipt is never closed
		waitForDialog("Искате ли да принтирате ДУБЛИКАТ?");
		assertTrue(printedText(), !printedText().contains("ФИСКАЛЕН БОН N"));
	}

	@Test
	public void printerMenuRetryPrintsOnceOnTheNewConnection() throws Exception {
		FiscalPrintActivity activity = printInvoice();
		waitForDialog("Искате ли да принтирате ДУБЛИКАТ?");
		PrinterDevice first = printer;
		// The number of frames the first connection got before the retry; it must not grow
		// afterwards.
		int sent = first.getFrames().size();
		// the status's OK opens the recovery menu, whose retry connects anew
		shadowOf(activity).clickMenuItem(R.id.status);
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The retry's new connection arrives over the network printer server, not over Bluetooth.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		networkPrinter();

		waitForDialog("Искате ли да принтирате ДУБЛИКАТ?");
		assertEquals(sent, first.getFrames().size());
		// Exactly one "56:" frame on the new connection: the job was not sent twice.
		assertEquals(commands().toString(), 1, Collections.frequency(commands(), "56:"));
	}

	@Test
	public void printerMenuStatusShowsThePrintersWarning() throws Exception {
		FiscalPrintActivity activity = printInvoice();
		waitFor("ВОДА 0.5Л");

		// while the receipt is open, each reply carries the printer's open fiscal receipt bit
		String expected = "128 128 136 128 134 154 \n\nОтворен е фискален бон!\n";
		String message = null;
		long end = System.currentTimeMillis() + 5000;
		// Asks for the status again each round, for up to 5 seconds, because an early reply may
		// not match the expected message yet.
		while (!expected.equals(message) && System.currentTimeMillis() < end) {
			idle();
			shadowOf(activity).clickMenuItem(R.id.status);
			message = String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
		}
		assertEquals(expected, message);
	}

	@Test
	public void zReportNullifiesTheDay() throws Exception {
		bondedPrinter("FMP-10", false);
		// Built directly, so tearDown does not destroy this screen.
		FiscPrintDailyReportsActivity reports = Robolectric.buildActivity(FiscPrintDailyReportsActivity.class)
				.setup().get();
		reports.findViewById(R.id.standardBtn).performClick();
		AlertDialog nullify = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		nullify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(reports).getNextStartedActivity();
		assertEquals(FiscalPrintActivity.class.getName(), intent.getComponent().getClassName());

		start(FiscalPrintActivity.class, intent);
		waitForDialog("Искате ли да изчистите натрупаните данни по оператори?")
				.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		waitFor("Z ОТЧЕТ N 1");
		// A single "69:0" frame is the whole exchange for this report.
		assertEquals("[69:0]", commands().toString());
		assertTrue(printedText().contains("ДНЕВЕН ФИНАНСОВ ОТЧЕТ"));
	}

	@Test
	public void goodsProtocolIsPrintedOnTheDpp350() throws Exception {
		invoice();
		bondedPrinter("DPP-350", false);
		Intent intent = new Intent(app, DatecsPrintActivity.class);
		intent.putExtra("ID", "0000000501");
		intent.putExtra("PAID", "0");
		intent.putExtra("TYPE", 0);
		intent.putExtra("DOC", "Стоков Протокол");
		intent.putExtra("PPP", true);
		intent.putExtra("OTHER_ID", "");
		start(DatecsPrintActivity.class, intent);

		waitFor("Стоков Протокол");
		waitForDialog("Искате ли да принтирате КОПИЕ?");
		String text = printedText();
		assertTrue(text, text.contains("ВОДА 0.5Л"));
		assertTrue(text, text.contains("СОК 1Л"));
		assertTrue(text, text.contains("АЛФА ЕООД"));
		assertTrue(text, !text.contains("{"));
	}

	@Test
	public void refusedPrintIsReportedAndResumedOnReconnect() throws Exception {
		invoice();
		// With paper out, the printer refuses the print.
		bondedPrinter("FMP-10", true);
		Intent intent = fiscalPrint(DatecsFiscalPrintActivity.class, "", "Фактура", false);
		DatecsFiscalPrintActivity activity = start(DatecsFiscalPrintActivity.class, intent);

		String message = "Връзката с Принтера беше прекъсната! Моля уверете се че принтера е включен и опитайте отново!";
		long end = System.currentTimeMillis() + 30000;
		// The loop ends only once both the disconnect toast and an activity start are seen.
		while ((!message.equals(ShadowToast.getTextOfLatestToast())
				|| shadowOf(activity).peekNextStartedActivity() == null) && System.currentTimeMillis() < end) {
			idle();
		}
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		// the refused opening was tried again, then the user is asked for a printer
		assertEquals(30, commands().size());
		assertEquals(Collections.nCopies(30, "48:1,0000,1"), commands());
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals("", printedText());

		// the printer, with paper again, connects to the printer server: the print resumes with
		// the refused opening
		printer.stop();
		networkPrinter();
		waitFor("ФИСКАЛЕН БОН N 1");
		assertEquals("48:1,0000,1", commands().get(0));
		assertTrue(printedText(), printedText().contains("ВОДА 0.5Л"));
	}

	@Test
	public void invoiceOfManyLinesIsPrintedWhole() throws Exception {
		invoice();
		SalesLineTableDataSource l = new SalesLineTableDataSource(app);
		l.open();
		// i from 10 to 29 adds 20 lines, item codes "2010" to "2029", each 1 × 1,00, on top of the
		// invoice's two.
		for (int i = 10; i < 30; i++) {
			l.createSaleLine("0000000501", "20" + i, "АРТИКУЛ " + i, "STORE1", "1", "1,00", "0", "0",
					"1,00", "0,20", "1,20", "", "", "", "0");
		}
		l.close();
		bondedPrinter("FMP-10", false);
		Intent intent = fiscalPrint(DatecsFiscalPrintActivity.class, "", "Фактура", false);
		start(DatecsFiscalPrintActivity.class, intent);

		// more commands than there are sequence numbers: each is sent once, in order
		waitFor("ФИСКАЛЕН БОН N 1");
		waitForDialog("Искате ли да принтирате ДУБЛИКАТ?");
		List<String> cmds = commands();
		assertTrue(cmds.toString(), cmds.size() > 96);
		assertEquals("48:1,0000,1", cmds.get(0));
		assertEquals("56:", cmds.get(cmds.size() - 1));
		String text = printedText();
		assertTrue(text, text.contains("ВОДА 0.5Л"));
		// The last added item prints exactly once, so no command was sent twice.
		assertEquals(text, text.indexOf("АРТИКУЛ 29"), text.lastIndexOf("АРТИКУЛ 29"));
		assertTrue(text, text.indexOf("АРТИКУЛ 10") < text.indexOf("АРТИКУЛ 29"));
	}

	@Test
	public void aReplyThatArrivesInTwoReadsKeepsItsErrorStatus() throws Exception {
		// a refused command: the general error bit of the first status byte is raised
		byte[] head = { 0x01, 0x2C, 0x20, 0x30, 0x04, (byte) 0xA0, (byte) 0x80 };
		byte[] tail = { (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x05, '0', '0', '0', '0', 0x03 };
		// Nothing is bonded here: the listener reads this socket directly.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(PrinterSettings.APPLIACATION_UUID);
		BlockingBuffer shared = new BlockingBuffer();
		// The listener puts its result for each exchange into the shared buffer that the test
		// reads from.
		BTSocketListener listener = new BTSocketListener(socket, null, shared);
		listener.start();
		// The reply arrives as two separate reads 300 ms apart.
		inTwoReads(shadowOf(socket).getInputStreamFeeder(), head, tail);
		// no piece alone reports the exchange as one that went well
		boolean refused = false;
		for (int i = 0; i < 20 && !refused; i++) {
			// Takes up to 20 results and stops at the first true one; if none is true, the test
			// fails.
			refused = shared.get();
		}
		assertTrue(refused);
		// The listener stores the status bytes in FiscalPrintActivity's static status array; index
		// 0 must hold the sixth byte of head.
		assertEquals(0xA0, FiscalPrintActivity.status[0]);
		listener.stop();
		socket.close();

		// the listener of the Datecs screens' command sender
		final List<Boolean> errors = Collections.synchronizedList(new ArrayList<Boolean>());
		java.io.PipedOutputStream device = new java.io.PipedOutputStream();
		// Piped streams: what the test writes to device is read by the sender through the
		// connected PipedInputStream.
		NewBTSocketListener sender = new NewBTSocketListener(new java.io.PipedInputStream(device));
		sender.addListener(new SalesRaiderPrinterListener() {
			public void update(SalesRaiderPrinterResponse response) {
				errors.add(response.hasErrors());
			}
		});
		inTwoReads(device, head, tail);
		// Waits up to 100 × 50 ms for a response.
		for (int i = 0; i < 100 && errors.isEmpty(); i++) {
			Thread.sleep(50);
		}
		// Exactly one response, and it has errors: the two reads were joined into one reply.
		assertEquals(Collections.singletonList(true), errors);
		sender.stop();
	}

	private static void inTwoReads(java.io.OutputStream out, byte[] head, byte[] tail) throws Exception {
		out.write(head);
		out.flush();
		Thread.sleep(300);
		out.write(tail);
		out.flush();
	}

	/** The reports screen's "Съкратен" / "От номер до номер" opens the number-range screen. */
	private FiscPrintReportDetailsActivity numberRange() {
		// Built directly, so tearDown does not destroy it.
		FiscPrintReportsActivity reports = Robolectric.buildActivity(FiscPrintReportsActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) reports.findViewById(R.id.exp_list_view);
		FiscPrintReportsAdapter adapter = (FiscPrintReportsAdapter) list.getExpandableListAdapter();
		// Child 0 of group 1 is the number-range entry; the next test uses child 1, the date
		// entry.
		adapter.getChildView(1, 0, false, null, list).performClick();
		Intent intent = shadowOf(reports).getNextStartedActivity();
		assertEquals(FiscPrintReportDetailsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FiscPrintReportDetailsActivity.class, intent).setup().get();
	}

	@Test
	public void reportDetailsTakeAnEmptyNumberAndAPeriodSwitch() throws Exception {
		// no stored fiscal numbers: the number is typed in, and an empty one is ignored
		FiscPrintReportDetailsActivity byNumber = numberRange();
		byNumber.findViewById(R.id.startValue).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An empty input is taken as it is and leaves "0000" shown.
		assertEquals("0000", ((TextView) byNumber.findViewById(R.id.startValue)).getText().toString());

		// by date: monthly, then back to dates, keeps today's dates
		FiscPrintReportsActivity reports = Robolectric.buildActivity(FiscPrintReportsActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) reports.findViewById(R.id.exp_list_view);
		FiscPrintReportsAdapter adapter = (FiscPrintReportsAdapter) list.getExpandableListAdapter();
		adapter.getChildView(1, 1, false, null, list).performClick();
		FiscPrintReportDetailsActivity byDate = Robolectric.buildActivity(FiscPrintReportDetailsActivity.class,
				shadowOf(reports).getNextStartedActivity()).setup().get();
		Spinner period = (Spinner) byDate.findViewById(R.id.report_type_spinner);
		period.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		period.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		byDate.findViewById(R.id.continueBtn).performClick();
		// Today in ddMMyy under the US locale; with the dates kept, DATA is today's date twice,
		// joined by a comma.
		String today = new SimpleDateFormat("ddMMyy", Locale.US).format(new Date());
		assertEquals(today + "," + today, shadowOf(byDate).getNextStartedActivity().getStringExtra("DATA"));
	}

	@Test
	public void reportByNumberSendsTheChosenRange() throws Exception {
		SalesDataTableDataSource sd = new SalesDataTableDataSource(app);
		sd.open();
		// With stored fiscal numbers 1 and 3, both ends of the range default to the highest, 3,
		// padded to "0003".
		sd.createSaleData("0000000501", "fiscNum", "1");
		sd.createSaleData("0000000502", "fiscNum", "3");
		sd.close();
		FiscPrintReportDetailsActivity details = numberRange();
		details.findViewById(R.id.continueBtn).performClick();
		Intent print = shadowOf(details).getNextStartedActivity();
		assertEquals(PrinterSettings.FISC_REPORT_FISCAL_MEMORY_SHORT_BYNUM, print.getIntExtra("TYPE", 0));
		assertEquals("0003,0003", print.getStringExtra("DATA"));

		bondedPrinter("FMP-10", false);
		start(FiscalPrintActivity.class, print);
		waitFor("ОТЧЕТ НА ФИСКАЛНАТА ПАМЕТ");
		// The chosen range is sent unchanged as the data of the single command.
		assertEquals("[95:0003,0003]", commands().toString());
	}
	@Test
	public void paymentFromThePaidForReportPrintsOnANetworkPrinter() throws Exception {
		invoice();
		// The adapter is on but nothing is bonded, so the screen finds no printer.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// the extras as the paid-for report hands over a payment
		Intent intent = fiscalPrint(DatecsFiscalPrintActivity.class, "P0001", "Плащане", true);
		DatecsFiscalPrintActivity activity = start(DatecsFiscalPrintActivity.class, intent);

		// no bonded printer: the picker opens and the printer server waits for a network printer
		networkPrinter();
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		waitFor("ФИСКАЛЕН БОН N 1");
		waitForDialog("Искате ли да принтирате ДУБЛИКАТ?");
		String text = printedText();
		assertTrue(text, text.contains("Сума Общо..."));
		assertTrue(text, text.contains("В БРОЙ               24.00"));
		// the printer's SYN on the total only held off that reply: the receipt was printed once
		List<String> cmds = commands();
		assertEquals("48:1,0000,1", cmds.get(0));
		assertEquals("56:", cmds.get(cmds.size() - 1));
		// "ОБЩА СУМА" is printed only once, so the total was not printed twice.
		assertEquals(text, text.indexOf("ОБЩА СУМА"), text.lastIndexOf("ОБЩА СУМА"));
	}

	@Test
	public void networkPrintGoesOnWhenThePickerIsCancelled() throws Exception {
		invoice();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Intent intent = fiscalPrint(FiscalPrintActivity.class, "", "Фактура", false);
		FiscalPrintActivity activity = start(FiscalPrintActivity.class, intent);

		// the network printer connects; the picker that this closes answers cancelled
		networkPrinter();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		waitFor("ФИСКАЛЕН БОН");
		// The cancelled picker result arrives after network printing has begun; the screen must go
		// on printing and not finish.
		shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_CANCELED, null);

		waitFor("ФИСКАЛЕН БОН N 1");
		waitForDialog("Искате ли да принтирате ДУБЛИКАТ?");
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void saleIsPrintedOnThePlainPrinter() throws Exception {
		invoice();
		// A bonded printer with the name this plain print screen looks for.
		bondedPrinter("DPP-250", false);
		Intent intent = new Intent(app, PrintActivity.class);
		intent.putExtra("ID", "0000000501");
		intent.putExtra("PAID", "24,00");
		intent.putExtra("TYPE", 0);
		intent.putExtra("DOC", "Фактура");
		PrintActivity activity = start(PrintActivity.class, intent);

		waitFor("Платено");
		long end = System.currentTimeMillis() + 10000;
		// PrintActivity finishes itself when the job is done; this waits up to 10 seconds for
		// that.
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			idle();
		}
		assertTrue(activity.isFinishing());
		String text = printedText();
		assertTrue(text, text.contains("ПРИМЕР ЕООД"));
		assertTrue(text, text.contains(" Фактура"));
		assertTrue(text, text.contains("ВОДА 0.5Л"));
		assertTrue(text, text.contains("АЛФА ЕООД"));
	}
}
