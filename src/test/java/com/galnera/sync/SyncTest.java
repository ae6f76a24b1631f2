/*
 * Runs the sync screens end to end under Robolectric. Each test copies the server data into a
 * temporary FTP root and starts an FTP server over it, plus a config server that reads a devices
 * list. It then registers the phone's device id and drives MainActivity to the sync screen and its
 * download, upload, GPS, archive and app-update jobs. A background job counts as finished once the
 * main looper has been idled until a new dialog shows that is not a progress dialog. Results are
 * checked in that dialog's text, in the SQLite tables through MySQLiteHelper, and in the files
 * under AG01/out on the FTP root. A device authenticated without entering the voucher runs as a
 * demo and puts nothing on the server.
 */
package com.galnera.sync;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.galnera.clients.EditClientActivity;
import com.galnera.dbsources.CompanyTableDataSource;
import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.NumSeqTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PaymentTransTableDataSource;
import com.galnera.dbsources.SalesDataTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.OptionsTable;
import com.galnera.gen.R;
import com.galnera.main.FtpData;
import com.galnera.main.Licence;
import com.galnera.main.MainActivity;
import com.galnera.main.MySQLiteHelper;
import com.galnera.settings.SettingsActivity;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ConfigServer;
import standin.FtpLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync jobs against the config server stand-in and a real FTP server over a copy of
 * stubs/ftp-data, for the registered device of stubs/devices.txt (agent AG01).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * IMEI is the id the telephony shadow reports and the one the config server recognises;
	 * VOUCHER is its matching voucher, and updateAuth returns false for any other id or voucher.
	 */
	private static final String IMEI = "356938035643809";
	private static final String VOUCHER = "PFL-1001";
	/**
	 * Server CSV files are read and written in Windows-1251, so Cyrillic fields compare equal to
	 * what the app wrote.
	 */
	private static final Charset WIN1251 = Charset.forName("Windows-1251");

	/**
	 * Each test gets its own FTP root, removed afterwards, so files uploaded by one test never
	 * show up in the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private FtpLauncher ftp;
	private ConfigServer config;
	private Application app;

	@Before
	public void setUp() throws Exception {
		root = tmp.newFolder("ftp");
		// A fresh copy lets tests overwrite, block or delete server files without touching the
		// stubs.
		FtpData.copyTo(root);
		// Login ag01/ag01pass matches the FTP password in the devices list; the company test
		// restarts both with a changed password.
		ftp = FtpLauncher.start(root, "ag01", "ag01pass");
		config = ConfigServer.start(new File("stubs/devices.txt"));
		app = RuntimeEnvironment.getApplication();
		// The permission and the shadow's device id let the app read IMEI through
		// TelephonyManager.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
	}

	@After
	public void tearDown() {
		// Null checks cover a setUp that failed before a server started; tests that restart a
		// server reassign these fields, so the running one is stopped.
		if (config != null) config.stop();
		if (ftp != null) ftp.stop();
	}

	/** The registered device: its settings row from the config server, then the voucher entered. */
	private void registerDevice() throws Exception {
		// Asserted so that a device the config server does not recognise fails here rather than
		// later in a screen.
		assertTrue(new SalesRaiderAuth(app, false).authenticate(IMEI, VOUCHER, false));
		Licence.enterVoucher(app, IMEI, VOUCHER);
	}

	private MainActivity startMain() {
		// setup() runs create, start and resume; idling then runs the work those posted to the
		// main looper, so the dashboard buttons are ready.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * Robolectric records a started activity but never launches it. This takes the recorded
	 * intent, checks it names the expected class, and builds that activity from it.
	 */
	private <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private SynchronizationActivity openSync() {
		MainActivity main = startMain();
		main.findViewById(R.id.syncBtn).performClick();
		return next(main, SynchronizationActivity.class);
	}

	/** Answers the latest dialog ("Да", a date) and waits for the background job's closing dialog. */
	private AlertDialog confirmAndWait() throws InterruptedException {
		// For the archive job the latest dialog is the date picker, so its positive button
		// confirms the chosen date.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 400 rounds of 50 ms give the job about 20 seconds. Each round idles the main looper,
		// where the job's closing dialog is shown, then looks for a showing dialog that is neither
		// the question nor a ProgressDialog.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog latest = ShadowAlertDialog.getLatestDialog();
			if (latest != question && !(latest instanceof ProgressDialog) && latest.isShowing()) {
				return (AlertDialog) latest;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no answer from the background job");
	}

	private String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * where is a SQL selection such as "isExported='0'"; null counts every row. The helper is
	 * closed after each count.
	 */
	private long count(String table, String where) {
		MySQLiteHelper helper = new MySQLiteHelper(app);
		long rows = DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table, where);
		helper.close();
		return rows;
	}

	private AlertDialog download() throws InterruptedException {
		SynchronizationActivity sync = openSync();
		sync.findViewById(R.id.load).performClick();
		DataDownloadActivity download = next(sync, DataDownloadActivity.class);
		// The click raises the loading question that confirmAndWait answers.
		download.findViewById(R.id.dummyBtn).performClick();
		return confirmAndWait();
	}

	private AlertDialog upload() throws InterruptedException {
		SynchronizationActivity sync = openSync();
		sync.findViewById(R.id.upload).performClick();
		return confirmAndWait();
	}

	private void createSale(String salesId) {
		// The default is an unexported sale dated 18.12.2026.
		createSale(salesId, "18.12.2026", "0");
	}

	private void createSale(String salesId, String date, String exported) {
		SalesTableDataSource sales = new SalesTableDataSource(app);
		sales.open();
		// Amounts are stored with decimal commas; the upload test expects them with dots in
		// sales.csv, so "10,20" becomes "10.20".
		sales.createSale(salesId, "C001", "МАГАЗИН СЛЪНЦЕ", "C001", date, "1", date, date,
				"", "", "1", "2000000301", date, "AG01", "10:00:00", "10:05:00", "300", "1", "10,20",
				"42.6977", "23.3219", exported);
		sales.close();
		SalesLineTableDataSource lines = new SalesLineTableDataSource(app);
		lines.open();
		// exported is passed to both the sale and its single line, so the archive test can age or
		// keep both together.
		lines.createSaleLine(salesId, "1001", "МИНЕРАЛНА ВОДА 1,5 Л", "1", "12", "0,85", "0", "0", "10,20", "0", "10,20",
				"", "", "", exported);
		lines.close();
	}

	private void createPayment() {
		PaymentTransTableDataSource pays = new PaymentTransTableDataSource(app);
		pays.open();
		pays.createPaymentTrans("4000000001", "C001", "МАГАЗИН СЛЪНЦЕ", "18.12.2026", "140,00", "10:10:00", "2000000101", "0");
		pays.close();
	}

	private void createNewClient() {
		CustTableDataSource custs = new CustTableDataSource(app);
		custs.open();
		// C100 carries coordinates 43.85 and 25.97; it goes up as a new client on upload and as a
		// coordinates row on GPS sync.
		custs.createCustomer("C100", "НОВ КЛИЕНТ", "C100", "1", "10", "Русе", "Русе", "1", "BG1", "Петър", "", "", "", "", "",
				"1", "43.85", "25.97", "0", "0", "1", "0", "PL1", "");
		custs.close();
	}

	private DataSettingsActivity openDataSettings() {
		SynchronizationActivity sync = openSync();
		sync.findViewById(R.id.syncSettings).performClick();
		return next(sync, DataSettingsActivity.class);
	}

	private List<String> serverFile(String name) throws Exception {
		// Reads an uploaded file from AG01/out on the FTP root as lines.
		return Files.readAllLines(new File(root, "AG01/out/" + name).toPath(), WIN1251);
	}

	@Test
	public void authenticationFillsSettingsAndCompanyAndUnknownDeviceGetsNone() throws Exception {
		registerDevice();
		SalesRaiderAuth auth = new SalesRaiderAuth(app, false);
		// Both the settings refresh and the company refresh succeed for the registered device.
		assertTrue(auth.updateAuth(IMEI, VOUCHER));
		assertTrue(auth.updateCmp(null));
		// An unknown device id or a different voucher makes updateAuth return false.
		assertFalse(new SalesRaiderAuth(app, false).updateAuth("000000000000000", VOUCHER));
		assertFalse(new SalesRaiderAuth(app, false).updateAuth(IMEI, "PFL-9999"));

		OptionTableDataSource source = new OptionTableDataSource(app);
		source.open();
		OptionsTable ot = source.getSettings();
		source.close();
		assertEquals("AG01", ot.getUser());
		assertEquals("1", ot.getTypeSales());
		assertEquals("Търговска фирма", ot.getCompany());
		assertEquals(VOUCHER, ot.getPassword());
		assertEquals("", ot.getUsername());
		CompanyTableDataSource company = new CompanyTableDataSource(app);
		company.open();
		assertEquals("Търговска фирма ЕООД", company.getTable().getCompanyName());
		company.close();
	}

	@Test
	public void companyDataComesWithAnFtpPasswordThatHoldsAnAt() throws Exception {
		ftp.stop();
		config.stop();
		ftp = FtpLauncher.start(root, "ag01", "ag01@pass");
		File devices = tmp.newFile("devices.txt");
		// The config server hands the FTP password to the app, so the copied devices list must
		// carry the same changed password in its ";…;" field.
		Files.write(devices.toPath(), new String(Files.readAllBytes(new File("stubs/devices.txt").toPath()), "UTF-8")
				.replace(";ag01pass;", ";ag01@pass;").getBytes("UTF-8"));
		config = ConfigServer.start(devices);
		registerDevice();
		assertTrue(new SalesRaiderAuth(app, false).updateCmp(null));
		CompanyTableDataSource company = new CompanyTableDataSource(app);
		company.open();
		assertEquals("Търговска фирма ЕООД", company.getTable().getCompanyName());
		company.close();
	}

	@Test
	public void downloadFillsEachTableFromTheServerFiles() throws Exception {
		registerDevice();
		AlertDialog result = download();
		// The dialog text is passed as the assertion message, so a failure shows what the job
		// reported.
		assertTrue(message(result), message(result).contains("3 Клиента"));
		assertTrue(message(result).contains("4 Артикула"));
		assertEquals(3, count("CustTable", null));
		assertEquals(4, count("InventTable", null));
		assertEquals(6, count("PriceList", null));
		assertEquals(2, count("ReqInvent", null));
		assertEquals(4, count("InventSum", null));
		assertEquals(2, count("Store", null));
		assertEquals(2, count("Payment", null));
		assertEquals(2, count("PriceTable", null));
		// NumSeqTable receives every sequence row from the server files; the next test shows that
		// a row without a number is left out.
		assertEquals(9, count("NumSeqTable", null));

		NumSeqTableDataSource numbers = new NumSeqTableDataSource(app);
		numbers.open();
		// The next number of type 1 is the first value read from the server, 1000000001.
		assertEquals("1000000001", numbers.getNextNumFromType("1"));
		numbers.close();
		CustTableDataSource custs = new CustTableDataSource(app);
		custs.open();
		Intent intent = new Intent(app, EditClientActivity.class).putExtra("customer", custs.getCustTableFromCustNum("C001"));
		// The downloaded client C001 is edited: the new phone is typed in and the parent of
		// dummyBtn is clicked, and the stored row must then carry it.
		EditClientActivity edit = Robolectric.buildActivity(EditClientActivity.class, intent).setup().get();
		((EditText) edit.findViewById(R.id.phone1)).setText("029999999");
		((View) edit.findViewById(R.id.dummyBtn).getParent()).performClick();
		assertEquals("029999999", custs.getCustTableFromCustNum("C001").getTel());
		custs.close();
	}

	@Test
	public void downloadSkipsANumberSequenceWithoutANumber() throws Exception {
		registerDevice();
		// the back office has no number yet for the goods protocols
		Files.write(new File(root, "AG01/in/numberseq.csv").toPath(),
				"1;##########;1000000001;AG01\r\n7;##########;;AG01\r\n".getBytes(WIN1251));
		// The file has two rows and the second, type 7, has an empty number field. Only the first
		// is loaded, so the dialog reports one and the table holds one row.
		AlertDialog result = download();
		assertTrue(message(result), message(result).contains("1 Номератора"));
		assertEquals(1, count("NumSeqTable", null));
	}

	@Test
	public void uploadPutsRowsOnServerMarksThemExportedAndLockRefusesTheNext() throws Exception {
		registerDevice();
		createSale("1000000001");
		createPayment();
		createNewClient();

		AlertDialog result = upload();
		// One sale, one payment and one new client go up in a single upload.
		assertEquals("Данните бяха отчетени успешно!", message(result));
		// The sale's row appears with dots in place of decimal commas; 10,20 is written as 10.20.
		assertEquals("1000000001;C001;МАГАЗИН СЛЪНЦЕ;C001;18.12.2026;1;18.12.2026;18.12.2026;;;1;2000000301;18.12.2026;"
				+ "AG01;10:00:00;10:05:00;300;1;10.20;42.6977;23.3219;1;", serverFile("sales.csv").get(0));
		assertTrue(serverFile("salesLines.csv").get(0).startsWith("1;1000000001;1001;МИНЕРАЛНА ВОДА 1,5 Л;1;12;0.85;"));
		// Payment and new-client files are named with a prefix, the agent and a time suffix, so
		// they are counted by prefix.
		File[] out = new File(root, "AG01/out").listFiles();
		int payFiles = 0, custFiles = 0;
		for (File f : out) {
			if (f.getName().startsWith("payTrans_AG01_")) payFiles++;
			if (f.getName().startsWith("newCusts_AG01_")) custFiles++;
		}
		assertEquals(1, payFiles);
		assertEquals(1, custFiles);
		// A successful upload removes the lock file it holds on the server.
		assertFalse(new File(root, "AG01/locked.txt").exists());
		// Every uploaded row is marked exported, and the new client loses its new flag.
		assertEquals(0, count("SalesTable", "isExported='0'"));
		assertEquals(0, count("SalesLine", "isExported='0'"));
		assertEquals(0, count("PaymentTrans", "isExported='0'"));
		assertEquals(0, count("CustTable", "isNew='1'"));

		// the back office has not taken sales.csv yet: a download and a second upload are refused
		assertTrue(message(download()).startsWith("Има несинхронизирани данни на сървъра!"));
		// The refused upload must leave this second sale unexported and must not append it to
		// sales.csv.
		createSale("1000000002");
		result = upload();
		assertTrue(message(result).startsWith("Има несинхронизирани данни на сървъра!"));
		assertEquals(1, count("SalesTable", "isExported='0'"));
		assertEquals(1, serverFile("sales.csv").size());
	}

	@Test
	public void gpsUploadPutsNewClientsCoordinatesOnServer() throws Exception {
		registerDevice();
		createNewClient();
		openDataSettings().findViewById(R.id.syncGPSBtn).performClick();
		AlertDialog result = confirmAndWait();
		// The GPS job reports in the dialog's title, not its message.
		assertEquals("Координатите бяха синхронизирани успешно!", String.valueOf(shadowOf(result).getTitle()));
		String uploaded = null;
		// The uploaded name ends in a time suffix, so it is found by prefix.
		for (File f : new File(root, "AG01/out").listFiles()) {
			if (f.getName().startsWith("customerUpdateGPSCo_AG01_")) uploaded = f.getName();
		}
		// Each row is client id, latitude and longitude, each followed by a semicolon.
		assertEquals("C100;43.85;25.97;", serverFile(uploaded).get(0));
	}

	@Test
	public void archiveDeletesExportedSalesUpToTheChosenDate() throws Exception {
		registerDevice();
		// Three exported sales on 10.11, 30.11 and 01.12, and one unexported sale on 20.11.
		createSale("1000000001", "10.11.2026", "1");
		createSale("1000000002", "30.11.2026", "1");
		createSale("1000000003", "01.12.2026", "1");
		createSale("1000000004", "20.11.2026", "0");
		openDataSettings().findViewById(R.id.archiveBtn).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		// DatePicker months are zero-based, so 10 is November and the cutoff is 30.11.2026.
		picker.updateDate(2026, 10, 30);
		AlertDialog result = confirmAndWait();
		assertEquals("Данните за продажби бяха архивирани.", String.valueOf(shadowOf(result).getTitle()));
		// Only the exported sales dated up to and including the cutoff, 1 and 2, are deleted. Sale
		// 3 is after the cutoff, and sale 4 is kept though older because it is unexported.
		assertEquals(0, count("SalesTable", "salesId in ('1000000001','1000000002')"));
		assertEquals(2, count("SalesTable", null));
		// Each sale has one line, so the lines of the deleted sales go with them.
		assertEquals(2, count("SalesLine", null));
	}

	@Test
	public void failedSalesUploadIsReportedAsFailureEvenWhenItsSalesDataGoesUp() throws Exception {
		registerDevice();
		createSale("1000000001");
		SalesDataTableDataSource data = new SalesDataTableDataSource(app);
		data.open();
		// Sales data row for the sale, which the upload sends after the sale itself.
		data.createSaleData("1000000001", "fiscalNumber", "17");
		data.close();
		// an upload broke off earlier: its lock is left, and sales.csv can't be written over
		assertTrue(new File(root, "AG01/locked.txt").createNewFile());
		assertTrue(new File(root, "AG01/out/sales.csv/part").mkdirs());

		AlertDialog result = upload();
		assertTrue(message(result), message(result).startsWith("Възникна проблем с връзката към сървъра при отчитане на продажби!"));
		// The failed sale stays unexported so the next upload sends it again.
		assertEquals(1, count("SalesTable", "isExported='0'"));
		assertFalse(new File(root, "AG01/out/salesdata.csv").exists());
	}

	private File newCustsFile(long time) {
		// Builds the name the app is expected to give the new-clients file: hours, minutes, day
		// and month without zero padding. Date's month is zero-based, hence +1, so 14:07 on 18
		// December gives newCusts_AG01_14-7-18-12.csv. The fields follow the default time zone.
		Date d = new Date(time);
		return new File(root, "AG01/out/newCusts_AG01_" + d.getHours() + "-" + d.getMinutes() + "-" + d.getDate() + "-"
				+ (d.getMonth() + 1) + ".csv");
	}

	private int filesOnServer(String prefix) {
		// Counts the files in AG01/out whose names start with the prefix.
		int n = 0;
		for (String name : new File(root, "AG01/out").list()) {
			if (name.startsWith(prefix)) n++;
		}
		return n;
	}

	@Test
	public void uploadAfterAFailedOneDeletesTheFilesThatWentUpAndSendsThemAgain() throws Exception {
		registerDevice();
		createSale("1000000001");
		createPayment();
		createNewClient();
		// the new clients' file can't be written: the upload breaks off after the payments went up
		long now = System.currentTimeMillis();
		// Directories named for this minute and the next block the file even if the minute turns
		// during the upload.
		File[] blocks = { newCustsFile(now), newCustsFile(now + 60000) };
		for (File f : blocks) f.mkdirs();
		// The upload stops at the new clients after the payments file went up, and its lock stays
		// on the server.
		assertTrue(message(upload()).contains("нови клиенти"));
		assertTrue(new File(root, "AG01/locked.txt").exists());
		assertEquals(1, filesOnServer("payTrans_AG01_"));
		// With the blocks gone the next upload can write the new-clients file.
		for (File f : blocks) f.delete();

		// an hour later the payments' file gets another name
		TimeZone zone = TimeZone.getDefault();
		// A zone one hour ahead changes the hour field of the file names, so the payments file is
		// sent again under a new name. The single payments file counted afterwards shows the
		// earlier copy was removed rather than left beside it.
		TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(now) + 3600000, "later"));
		try {
			assertEquals("Данните бяха отчетени успешно!", message(upload()));
		} finally {
			// Restored in finally so a failing assertion does not leave other tests on the shifted
			// zone.
			TimeZone.setDefault(zone);
		}
		assertEquals(1, filesOnServer("payTrans_AG01_"));
		assertEquals(1, filesOnServer("newCusts_AG01_"));
		// sales.csv still holds one row: the resend did not duplicate the sale.
		assertEquals(1, serverFile("sales.csv").size());
		assertFalse(new File(root, "AG01/locked.txt").exists());
		assertEquals(0, count("PaymentTrans", "isExported='0'"));
	}

	@Test
	public void appUpdateWithNoNewVersionOnTheServerSaysSo() throws Exception {
		registerDevice();
		MainActivity main = startMain();
		// App update is reached through the settings screen; only the message of its result dialog
		// is checked.
		main.findViewById(R.id.settingsBtn).performClick();
		SettingsActivity settings = next(main, SettingsActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		settings.findViewById(R.id.updateApp).performClick();
		assertEquals("Не е налична версия за обновяване!", message(confirmAndWait()));
	}

	@Test
	public void deviceWithoutVoucherOnlySimulatesTheUpload() throws Exception {
		ftp.stop();
		// Demo login on the FTP server; the voucher is never entered here.
		ftp = FtpLauncher.start(root, "demo", "demo");
		assertTrue(new SalesRaiderAuth(app, false).authenticate(IMEI, VOUCHER, false));
		createSale("1000000001");

		assertEquals("Данните бяха отчетени успешно!", message(upload()));
		assertTrue(MainActivity.isDemo());
		// The upload reports success yet writes nothing to the demo folder.
		assertEquals(0, new File(root, "demo/out").list().length);
	}
}
