/*
 * Robolectric tests of the dashboard's first start and of the licence check against a ConfigServer
 * that each test starts from stubs/devices.txt. setUp grants READ_PHONE_STATE and fixes the
 * telephony device id, so the settings row that the first start writes gets a known IMEI. tearDown
 * waits for the serial AsyncTask executor to drain before it stops the server, so one test's
 * background work does not run into the next. settingsAfterStart and enterVoucher drive the
 * screens, and the tests then read MainActivity's static STORE and isDemo().
 */
package com.galnera.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.galnera.clients.ClientsActivity;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbtables.OptionsTable;
import com.galnera.gen.R;
import com.galnera.settings.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ConfigServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Started in setUp and stopped at the end of tearDown, so each test talks to its own server.
	 */
	private ConfigServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = ConfigServer.start(new File("stubs/devices.txt"));
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The first start stores this device id as the settings row's IMEI, and the tests compare
		// the row with this same value.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
	}

	@After
	public void tearDown() throws Exception {
		// the background work that a start began ends within its own test
		final CountDownLatch done = new CountDownLatch(1);
		// A no-op queued on the serial executor runs only after every task queued before it, so
		// the latch opens once the start's background work is done; the wait is capped at 30
		// seconds and its result is not checked.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await(30, TimeUnit.SECONDS);
		// Idling after the drain delivers any results those tasks posted to the main thread while
		// the server is still up.
		shadowOf(Looper.getMainLooper()).idle();
		// Undoes the executor override that the close-before-answer test installs, so later tests
		// run their tasks again.
		ShadowPausedAsyncTask.reset();
		server.stop();
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, because the IMEI is written by background
	 * work; each round idles the main looper so posted results land. On timeout the row is
	 * returned with a null IMEI and the caller's asserts fail.
	 */
	private OptionsTable settingsAfterStart() throws InterruptedException {
		Robolectric.buildActivity(MainActivity.class).setup();
		OptionTableDataSource source = new OptionTableDataSource(app);
		source.open();
		OptionsTable ot = source.getSettings();
		for (int i = 0; i < 100 && ot.getImei() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			ot = source.getSettings();
		}
		source.close();
		return ot;
	}

	@Test
	public void tileOpensItsSection() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.clientsBtn).performClick();
		assertEquals(ClientsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Types a voucher in Settings > Other, as the agent does, and starts the dashboard again.
	 */
	private void enterVoucher(String voucher) throws InterruptedException {
		settingsAfterStart();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		settings.findViewById(R.id.vaucher).performClick();
		// Item 0 of the list dialog that the voucher button opens; the dialog that follows is the
		// text input.
		shadowOf(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView()).performItemClick(0);
		AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(input).getView()).setText(voucher);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A fixed 60 rounds of 50 ms, about 3 seconds, with no early exit, so the voucher check
		// has time to finish whether it is accepted or refused.
		for (int i = 0; i < 60; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A new start re-reads the stored settings; this is what sets STORE and the demo flag that
		// the tests check.
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void registeredVoucherLeavesDemoProfile() throws Exception {
		enterVoucher("PFL-1001");
		assertFalse(MainActivity.isDemo());
		assertEquals("AG01", MainActivity.STORE);
	}

	@Test
	public void unknownVoucherIsRefusedAndDeviceStaysDemo() throws Exception {
		enterVoucher("PFL-9999");
		assertTrue(MainActivity.isDemo());
		assertEquals("demo", MainActivity.STORE);
	}

	@Test
	public void closingTheDashboardBeforeTheConfigServerAnswersDoesNotCrash() throws Exception {
		// the config server's answer comes after the dashboard was closed
		final List<Runnable> held = new ArrayList<Runnable>();
		// Each Runnable handed to the AsyncTask executor is only held, so the activity can be
		// destroyed before its background work has begun.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				held.add(r);
			}
		});
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		// Runs the first held task only after destroy; the test passes if this and the posted
		// results do not throw and the IMEI is still stored.
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		OptionTableDataSource source = new OptionTableDataSource(app);
		source.open();
		assertEquals("356938035643809", source.getSettings().getImei());
		source.close();
	}

	@Test
	public void firstStartCreatesSettingsRowFromConfigServerAndRunsDemo() throws Exception {
		OptionsTable ot = settingsAfterStart();
		assertEquals("356938035643809", ot.getImei());
		assertEquals("demo", ot.getUser());
		assertEquals("2", ot.getPrintType());
		// A further idle lets the rest of the posted start work set STORE before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("demo", MainActivity.STORE);
		assertTrue(MainActivity.isDemo());
	}
}
