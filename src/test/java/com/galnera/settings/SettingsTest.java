/*
 * Exercises SettingsActivity as it is opened from MainActivity's settings button. Each test seeds
 * the option row, and in one test a server settings row, then opens settings, switches ViewPager
 * pages and drives buttons and AlertDialogs. It then checks stored rows, started intents and
 * dialog texts. Robolectric's main looper runs queued work only when idled, so the helpers idle it
 * after a page switch or a dialog press, and runJob also polls while a ProgressDialog is the
 * latest dialog. setUp resets the static theme and ServerSettingsFragment's static data, because
 * static fields outlive a single test.
 */
package com.galnera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galnera.dbsources.CompanyTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.ServerSettingsDataSource;
import com.galnera.gen.R;
import com.galnera.main.ChangePasswordActivity;
import com.galnera.main.Licence;
import com.galnera.main.MainActivity;
import com.galnera.print.DatecsFiscalPrintActivity;
import com.galnera.utils.ThemeUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import standin.ConfigServer;
import standin.FtpLauncher;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final String IMEI = "356938035643809";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private MainActivity main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// Theme 0 is restored because themeChoiceIsStoredAndRestartsMainInIt stores a different
		// theme.
		ThemeUtils.setCurrentTheme(0);
		ServerSettingsFragment.resetStaticData();
	}

	/** The settings row as the first start stores it; voucher "" is the demo profile, printType "1" fiscal. */
	private void option(String voucher, String printType) throws Exception {
		// The company name, the agent code AG01 and the agent name in this row reappear in the
		// device line that otherSettingsShowTheDeviceAndRunTheServerJobs asserts; the last
		// argument carries the print type.
		OptionTableDataSource ds = new OptionTableDataSource(app);
		ds.open();
		ds.createOption(IMEI, "1", "1", "ftp://ftp.vendor.example", "Търговска фирма", "AG01", "ag01", "", 1, "1",
				"0", "", "", "Агент 1", "1", "0", "1", "1", "0", "1", "0", printType);
		ds.close();
		// No voucher means no licence, which is what makes MainActivity.isDemo() true in
		// demoProfileIsWarnedAndNothingRuns.
		if (!voucher.isEmpty()) Licence.enterVoucher(app, IMEI, voucher);
	}

	private SettingsActivity openSettings() {
		// The activity is kept in the field so the theme test can check that it finishes.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.settingsBtn).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
		// only newer starts.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// SettingsActivity is built from the captured intent, so it gets whatever extras
		// MainActivity put there.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Idling lets work posted during setup finish before the tests look up views.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	private void showPage(SettingsActivity settings, int page) {
		((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(page, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	private static void press(AlertDialog d, int which) {
		// which is one of the DialogInterface.BUTTON_ constants. Idling runs what the click
		// posted, so a dialog it opens becomes the latest dialog for the next latestDialog call.
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void themeChoiceIsStoredAndRestartsMainInIt() throws Exception {
		option("PFL-1001", "0");
		SettingsActivity settings = openSettings();
		// Page 2 holds the theme buttons.
		showPage(settings, 2);

		settings.findViewById(R.id.pfl_greenBtn).performClick();

		// Both activities finish, and MainActivity starts again so that it comes up in the new
		// theme.
		assertTrue(settings.isFinishing());
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		OptionTableDataSource ds = new OptionTableDataSource(app);
		ds.open();
		assertEquals(ThemeUtils.THEME_GREEN, ds.getUserTheme());
		ds.close();

		// a later start takes the theme from the settings row
		ThemeUtils.setCurrentTheme(0);
		MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals(R.style.GreenAppTheme, (int) shadowOf(again).callGetThemeResId());
	}

	@Test
	public void protectedServerSettingsOpenOnlyWithThePassword() throws Exception {
		option("PFL-1001", "0");
		ServerSettingsDataSource ss = new ServerSettingsDataSource(app);
		ss.open();
		// The row holds the password secret123, which makes page 1 open locked, as the asserts
		// below show.
		ss.createOption("", "1", "secret123", "/in", "/out", "0", "/convert", "synclocked.txt", "", ";", ";", "0", "");
		ss.close();
		SettingsActivity settings = openSettings();
		showPage(settings, 1);
		CheckBox exportOn = (CheckBox) settings.findViewById(R.id.exportInventTransOn);
		EditText importPath = (EditText) settings.findViewById(R.id.importPath);
		assertFalse(importPath.isEnabled());
		assertTrue(((CheckBox) settings.findViewById(R.id.exportPathSalesOff)).isChecked());

		// locked: the change is taken back and a password is asked for
		exportOn.performClick();
		// While locked, the click is reverted at once and the password question appears instead.
		assertFalse(exportOn.isChecked());
		AlertDialog ask = latestDialog();
		assertEquals("Нужна е парола!", title(ask));
		press(ask, DialogInterface.BUTTON_POSITIVE);

		AlertDialog enter = latestDialog();
		((EditText) shadowOf(enter).getView()).setText("Secret123");
		press(enter, DialogInterface.BUTTON_POSITIVE);
		AlertDialog wrong = latestDialog();
		assertEquals("Грешна парола!", title(wrong));
		assertFalse(importPath.isEnabled());

		// Confirming the wrong-password dialog brings the entry dialog back for another try.
		press(wrong, DialogInterface.BUTTON_POSITIVE);
		enter = latestDialog();
		((EditText) shadowOf(enter).getView()).setText("secret123");
		press(enter, DialogInterface.BUTTON_POSITIVE);
		// The matching password unlocks the page and enables the path fields.
		assertTrue(importPath.isEnabled());

		exportOn.performClick();
		assertTrue(exportOn.isChecked());
		((EditText) settings.findViewById(R.id.exportPath)).setText("/out/agent1");
		// Save writes both the checkbox and the path field into the server settings row.
		settings.findViewById(R.id.save).performClick();
		ss.open();
		assertEquals("1", ss.getSettings().getExportInventTrans());
		assertEquals("/out/agent1", ss.getSettings().getExportPath());
		ss.close();
	}

	@Test
	public void turningProtectionOnStoresTheNewPassword() throws Exception {
		option("PFL-1001", "0");
		SettingsActivity settings = openSettings();
		showPage(settings, 1);

		// Turning protection on starts ChangePasswordActivity instead of changing the checkbox
		// directly.
		settings.findViewById(R.id.protectOn).performClick();
		Intent ask = shadowOf(settings).getNextStartedActivity();
		assertEquals(ChangePasswordActivity.class.getName(), ask.getComponent().getClassName());
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, ask).setup().get();
		EditText confirm = (EditText) change.findViewById(R.id.newPassConfirm);
		((EditText) change.findViewById(R.id.newPass)).setText("secret123");
		// secret12 does not match secret123, so the confirm field gets an error and the activity
		// stays open.
		confirm.setText("secret12");
		change.findViewById(R.id.finish).performClick();
		assertNotNull(confirm.getError());
		assertFalse(change.isFinishing());

		confirm.setText("secret123");
		change.findViewById(R.id.finish).performClick();
		// After a match a confirmation dialog appears, and only its positive button finishes the
		// activity.
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(change.isFinishing());

		// Robolectric does not return results between activities by itself, so the finished
		// activity's code and intent are handed to settings here.
		shadowOf(settings).receiveResult(ask, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
		ServerSettingsDataSource ss = new ServerSettingsDataSource(app);
		ss.open();
		assertEquals("secret123", ss.getSettings().getPassword());
		ss.close();
		// The change-password button appears only once a password is stored.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.changePass).getVisibility());

		// changing it: a wrong old password is marked on the old password's field
		settings.findViewById(R.id.changePass).performClick();
		change = Robolectric.buildActivity(ChangePasswordActivity.class, shadowOf(settings).getNextStartedActivity())
				.setup().get();
		EditText old = (EditText) change.findViewById(R.id.oldPass);
		old.setText("wrong1234");
		((EditText) change.findViewById(R.id.newPass)).setText("secret456");
		((EditText) change.findViewById(R.id.newPassConfirm)).setText("secret456");
		change.findViewById(R.id.finish).performClick();
		// The error is set on the old-password field, not on the new-password fields.
		assertEquals("Грешна парола!", String.valueOf(old.getError()));
		assertFalse(change.isFinishing());
	}

	@Test
	public void cancellingThePasswordLeavesTheSettingsUnprotected() throws Exception {
		option("PFL-1001", "0");
		SettingsActivity settings = openSettings();
		showPage(settings, 1);
		settings.findViewById(R.id.protectOn).performClick();
		// A cancelled result with no data must leave protection off and the path fields editable.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) settings.findViewById(R.id.protectOff)).isChecked());
		assertTrue(settings.findViewById(R.id.importPath).isEnabled());
	}

	private String text(SettingsActivity settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	/** Confirms the job's question and waits for its answer after the progress dialog. */
	private AlertDialog runJob(SettingsActivity settings, int button) throws InterruptedException {
		settings.findViewById(button).performClick();
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 200 && latestDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return latestDialog();
	}

	@Test
	public void otherSettingsShowTheDeviceAndRunTheServerJobs() throws Exception {
		File root = tmp.newFolder("ftp");
		// The company update job reads company.csv from the FTP root.
		Files.copy(new File("stubs/ftp-data/company.csv").toPath(), new File(root, "company.csv").toPath());
		new File(root, "AG01/update").mkdirs();
		// The file holds only the ZIP signature bytes that an APK file begins with.
		Files.write(new File(root, "AG01/update/DDR.apk").toPath(), new byte[] { 'P', 'K', 3, 4 });
		FtpLauncher ftp = FtpLauncher.start(root, "ag01", "ag01pass");
		ConfigServer config = ConfigServer.start(new File("stubs/devices.txt"));
		try {
			option("PFL-1001", "0");
			SettingsActivity settings = openSettings();
			// The fields are joined with single spaces: the company name, agent code and agent
			// name come from the option row, and the voucher and device id come from the licence
			// and the telephony shadow.
			assertEquals("Търговска фирма AG01 Агент 1 1.0 - A ExVan PFL-1001 " + IMEI, text(settings, R.id.company) + " "
					+ text(settings, R.id.clientNum) + " " + text(settings, R.id.clientName) + " " + text(settings, R.id.version)
					+ " " + text(settings, R.id.saleType) + " " + text(settings, R.id.vaucher) + " " + text(settings, R.id.deviceID));
			// a stored voucher is changed only after the question
			settings.findViewById(R.id.vaucher).performClick();
			// Because a voucher is already stored, clicking it asks a question before anything
			// changes.
			assertEquals("Внимание!", title(latestDialog()));

			assertEquals("Данните бяха обновени успешно!", shadowOf(runJob(settings, R.id.checkForCompanyUpdate)).getMessage().toString());
			CompanyTableDataSource company = new CompanyTableDataSource(app);
			company.open();
			// The company name comes from the copied company.csv.
			assertEquals("Търговска фирма ЕООД", company.getTable().getCompanyName());
			company.close();

			AlertDialog downloaded = runJob(settings, R.id.updateApp);
			assertEquals("Изтеглянето завърши успешно!", shadowOf(downloaded).getMessage().toString());
			// The positive button starts an install intent, which is recognised by its APK MIME
			// type.
			press(downloaded, DialogInterface.BUTTON_POSITIVE);
			assertEquals("application/vnd.android.package-archive", shadowOf(settings).getNextStartedActivity().getType());

			assertEquals("Базата данни беше изпратена успешно!", title(runJob(settings, R.id.sendDatabase)));
			// The database is uploaded into the agent's messages folder on the FTP root.
			assertTrue(new File(root, "AG01/messages/PflDB.sqlite").exists());

			// without a network the job warns and doesn't start
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			// With no active network, the job shows a warning message and starts no progress
			// dialog.
			settings.findViewById(R.id.checkForCompanyUpdate).performClick();
			assertEquals("Няма връзка с интернет!", shadowOf(latestDialog()).getMessage().toString());
		} finally {
			// The servers are stopped in finally, so they stop even if an assert fails; only this
			// test starts them.
			config.stop();
			ftp.stop();
		}
	}

	@Test
	public void demoProfileIsWarnedAndNothingRuns() throws Exception {
		option("", "1");
		SettingsActivity settings = openSettings();
		assertTrue(MainActivity.isDemo());

		settings.findViewById(R.id.updateApp).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.title_demo_user), title(latestDialog()));
		// The dialog is dismissed before the next click so it does not stay on screen.
		latestDialog().dismiss();
		settings.findViewById(R.id.sendDatabase).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.title_demo_user), title(latestDialog()));

		showPage(settings, 1);
		assertFalse(settings.findViewById(R.id.importPath).isEnabled());
		// In demo mode, protection can't be turned on either.
		assertFalse(settings.findViewById(R.id.protectOn).isClickable());

		showPage(settings, 3);
		settings.findViewById(R.id.reportsBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.title_demo_user), title(latestDialog()));
		// The reports button in demo mode shows only the warning dialog and starts no screen.
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void fiscalPrinterPageAndInitStartTheirScreens() throws Exception {
		option("PFL-1001", "1");
		SettingsActivity settings = openSettings();
		showPage(settings, 3);

		settings.findViewById(R.id.dailyReportsBtn).performClick();
		Intent daily = shadowOf(settings).getNextStartedActivity();
		// The daily reports screen is identified by its class name string.
		assertEquals("com.galnera.print.FiscPrintDailyReportsActivity", daily.getComponent().getClassName());

		// clickMenuItem returns true when the activity handled the init menu item.
		assertTrue(shadowOf(settings).clickMenuItem(R.id.init));
		Intent init = shadowOf(settings).getNextStartedActivity();
		assertEquals(DatecsFiscalPrintActivity.class.getName(), init.getComponent().getClassName());
		// every extra that the fiscal print screen unboxes
		for (String key : new String[] {"SUM", "ID", "PAYID", "DOC", "NOTSALE", "TYPE", "PAYMENTONLY"}) {
			// The key doubles as the assertion message, so a failure names the missing extra.
			assertNotNull(key, init.getExtras().getSerializable(key));
		}
	}
}
