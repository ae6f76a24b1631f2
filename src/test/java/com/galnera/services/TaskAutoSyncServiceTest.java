/*
 * Runs the background task sync end to end under Robolectric: setUp writes one task line into the
 * agent's FTP inbox and starts the FTP and config servers, and tearDown stops both. Each test
 * builds TaskAutoSyncService and polls until the service stops itself. The first test registers
 * and licenses the device, lets MainActivity schedule the repeating alarm, starts the service from
 * that alarm's saved intent and checks that the task reached the database. The second test removes
 * the active network and checks that the service still stops and leaves its wake lock unheld.
 */
package com.galnera.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.galnera.dbsources.TaskTableDataSource;
import com.galnera.main.Licence;
import com.galnera.main.MainActivity;
import com.galnera.sync.SalesRaiderAuth;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.ConfigServer;
import standin.FtpLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The periodic task sync that MainActivity schedules, for the registered device of
 * stubs/devices.txt (agent AG01) against the config server stand-in and a real FTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskAutoSyncServiceTest {

	/**
	 * Device id that the telephony shadow reports; authentication and the licence are both tied to
	 * it together with the voucher.
	 */
	private static final String IMEI = "356938035643809";
	private static final String VOUCHER = "PFL-1001";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpLauncher ftp;
	private ConfigServer config;

	@Before
	public void setUp() throws Exception {
		// The FTP root lives in the rule's temporary folder, so every test gets a fresh inbox.
		File root = tmp.newFolder("ftp");
		new File(root, "AG01/tasks/in").mkdirs();
		// The line is encoded in Windows-1251 and ends in CRLF; its first field, T7, is the id
		// that the first test expects to find pending after the sync.
		Files.write(new File(root, "AG01/tasks/in/tasks.csv").toPath(),
				"T7;3;Отчитане на продажбите;1;0;;;;18.12.2026;08:00:00;;;\r\n".getBytes(Charset.forName("Windows-1251")));
		ftp = FtpLauncher.start(root, "ag01", "ag01pass");
		config = ConfigServer.start(new File("stubs/devices.txt"));
	}

	@After
	public void tearDown() {
		// Servers stop in the reverse of their start order.
		config.stop();
		ftp.stop();
	}

	@Test
	public void scheduledSyncImportsTheNewTasksAndStops() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted before the device id is set, so the app can read the id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// The config server must confirm this device and voucher; assertTrue stops the test here
		// if it doesn't, before the licence is entered.
		assertTrue(new SalesRaiderAuth(app, false).authenticate(IMEI, VOUCHER, false));
		Licence.enterVoucher(app, IMEI, VOUCHER);

		// as on the devices since Android 4.0, where background data is always allowed
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);

		// setup() runs MainActivity through create, start and resume, and the test expects the
		// sync alarm to be scheduled during that, repeating every half hour.
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
		// Taking the intent saved in the alarm's PendingIntent starts the service exactly as the
		// alarm would.
		Intent start = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(TaskAutoSyncService.class.getName(), start.getComponent().getClassName());

		ServiceController<TaskAutoSyncService> service = Robolectric.buildService(TaskAutoSyncService.class, start).create()
				.startCommand(0, 1);
		// Polls for at most 200 rounds of 50 ms, about 10 s of real time. Each round idles the
		// main looper so that work posted back from other threads can run; if the time runs out,
		// the assert below fails.
		for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		TaskTableDataSource tasks = new TaskTableDataSource(app);
		tasks.open();
		// The first pending task is the T7 line from setUp.
		assertEquals("T7", tasks.getPending().get(0).getId());
		tasks.close();
	}

	@Test
	public void withoutANetworkTheSyncGivesUpAndLetsTheDeviceSleep() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Background data is allowed but no network is active, so connectivity is the only thing
		// that stops the sync.
		shadowOf(cm).setBackgroundDataSetting(true);
		shadowOf(cm).setActiveNetworkInfo(null);
		ServiceController<TaskAutoSyncService> service = Robolectric.buildService(TaskAutoSyncService.class).create()
				.startCommand(0, 1);
		for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			// Each round advances the looper clock by 7 s, so any delayed retries fire; 100 rounds
			// cover 700 s of looper time, while the sleep gives other threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// mWakeLock is a static field on the service class, so the test can read it without
		// holding an instance.
		assertTrue(!TaskAutoSyncService.mWakeLock.isHeld());
	}
}
