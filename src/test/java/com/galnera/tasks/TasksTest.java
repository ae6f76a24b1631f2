/*
 * Drives the task screens under Robolectric. setUp copies the server data into a temporary FTP
 * root, starts the FTP and config servers and registers the device. Each test then seeds tasks
 * through the database sources or server CSV files and opens TasksActivity from the dashboard's
 * tasks tile. From the list it reaches SubTasksActivity, TaskDetailsActivity or CameraActivity
 * through the intents each screen started, using Robolectric shadows to work context menus,
 * dialogs, the camera and location. waitFor polls with the main looper idled until background work
 * has shown its result. Results are read back from task and line rows, from files under
 * AG01/tasks/out and AG01/out, and from pictures in external storage.
 */
package com.galnera.tasks;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.ReqInventTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbsources.TaskLineTableDataSource;
import com.galnera.dbsources.TaskTableDataSource;
import com.galnera.dbtables.OptionsTable;
import com.galnera.dbtables.TaskLineTable;
import com.galnera.dbtables.TaskTable;
import com.galnera.gen.R;
import com.galnera.main.FtpData;
import com.galnera.main.Licence;
import com.galnera.main.MainActivity;
import com.galnera.main.MySQLiteHelper;
import com.galnera.sync.SalesRaiderAuth;
import com.galnera.utils.DateUT;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import standin.ConfigServer;
import standin.FtpLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tasks jobs, each from the dashboard's tasks tile, for the registered device of
 * stubs/devices.txt (agent AG01) against the config server stand-in and a real FTP server over a
 * copy of stubs/ftp-data.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	private static final String IMEI = "356938035643809";
	private static final String VOUCHER = "PFL-1001";
	/**
	 * Server files are Windows-1251, so Cyrillic task names and comments are written and read in
	 * that charset.
	 */
	private static final Charset WIN1251 = Charset.forName("Windows-1251");

	/**
	 * Each test gets its own FTP root, so reported task files of one test never reach another.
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
		FtpData.copyTo(root, "demo");
		ftp = FtpLauncher.start(root, "ag01", "ag01pass");
		config = ConfigServer.start(new File("stubs/devices.txt"));
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The permission and the shadow's device id let the app read IMEI, which authentication
		// needs.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// the registered device: its settings row from the config server, then the voucher entered
		assertTrue(new SalesRaiderAuth(app, false).authenticate(IMEI, VOUCHER, false));
		Licence.enterVoucher(app, IMEI, VOUCHER);
	}

	@After
	public void tearDown() {
		config.stop();
		ftp.stop();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Up to 400 rounds of 50 ms, about 20 seconds. Each round idles the main looper first, so
	 * callbacks posted from background threads have run before the condition is checked. On
	 * timeout the test fails naming what was awaited.
	 */
	private void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			idle();
			if (condition.call()) return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	private <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T started = Robolectric.buildActivity(type, intent).setup().get();
		// Idling after setup runs the work the new screen posted while starting, such as filling
		// its list.
		idle();
		return started;
	}

	private TasksActivity openTasks() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		main.findViewById(R.id.tasksBtn).performClick();
		return next(main, TasksActivity.class);
	}

	private void createTask(String id, int type, String priority, int status, String custNum, String deadlineDate,
			String deadlineTime) {
		TaskTableDataSource tasks = new TaskTableDataSource(app);
		tasks.open();
		// The task is given the name "Задача <id>", which confirmExecute checks on the details
		// page. Its creation date is today at 08:00:00.
		tasks.createTask(id, String.valueOf(type), "Задача " + id, priority, status, custNum, deadlineDate, deadlineTime,
				DateUT.getToday(), "08:00:00", "", "", "", "0");
		tasks.close();
	}

	private void createClient(String reqInventListId) {
		CustTableDataSource custs = new CustTableDataSource(app);
		custs.open();
		// reqInventListId ties the client to a required-items list, RL1 in the required-items
		// test, and is left empty elsewhere.
		custs.createCustomer("C001", "Магазин Слънце", "C001", "1", "10", "София", "София, ул. Витоша 10", "201234567",
				"BG201234567", "Иван Петров", "", "0888123456", "", "Иван Петров", "", "1", "", "", "0", "1000", "0", "10",
				"PL1", reqInventListId);
		custs.close();
	}

	private TaskTable task(String id) {
		TaskTableDataSource tasks = new TaskTableDataSource(app);
		tasks.open();
		// Scans every task and closes the source on both paths; returns null when no task has the
		// id.
		for (TaskTable t : tasks.getAll()) {
			if (t.getId().equals(id)) {
				tasks.close();
				return t;
			}
		}
		tasks.close();
		return null;
	}

	private List<TaskLineTable> lines(String taskId) {
		TaskLineTableDataSource source = new TaskLineTableDataSource(app);
		source.open();
		List<TaskLineTable> lines = source.getAllLinesForTask(taskId);
		source.close();
		return lines;
	}

	private long count(String table) {
		// Counts every row of the table.
		return DatabaseUtils.queryNumEntries(new MySQLiteHelper(app).getReadableDatabase(), table);
	}

	private List<String> ids(TasksActivity tasks) {
		List<String> ids = new ArrayList<String>();
		// Ids follow the adapter's current order and filter, so the filter checks compare strings
		// such as "[T1]".
		ListAdapter adapter = tasks.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(((TaskTable) adapter.getItem(i)).getId());
		}
		return ids;
	}

	private void clickRow(android.widget.ListView list, int row) {
		// Idling before the click lets the list lay out its child views. getChildAt counts visible
		// children, so rows are addressed only while the list is short. The row index is passed as
		// both position and id.
		idle();
		list.performItemClick(list.getChildAt(row), row, row);
		idle();
	}

	/** Long-presses a row and picks an entry of its context menu. */
	private void contextAction(android.widget.ListView list, int row, String title) {
		idle();
		// Robolectric shows the context menu as an AlertDialog whose list items are MenuItems,
		// matched here by title.
		list.getChildAt(row).performLongClick();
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

	private AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String title(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	/** Waits for a shown dialog, other than the progress dialog, that is not the given one. */
	private AlertDialog waitForDialogAfter(final Dialog previous) throws Exception {
		waitFor("a dialog", new Callable<Boolean>() {
			public Boolean call() {
				Dialog latest = ShadowAlertDialog.getLatestDialog();
				return latest != previous && !(latest instanceof ProgressDialog) && latest.isShowing();
			}
		});
		// The dialog found by waitFor is still the latest, so it is fetched again and cast.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Completes the list's first task with its long press, then reports it from the completed ones. */
	private void completeAndReport(final String id) throws Exception {
		// Row 0 must be the task: it is completed from the open list, then found again as row 0 of
		// the completed list and reported. The wait ends when its exported flag reads "1".
		TasksActivity tasks = openTasks();
		contextAction(tasks.getListView(), 0, "Приключи");
		shadowOf(tasks).clickMenuItem(R.id.show_completed);
		contextAction(tasks.getListView(), 0, "Отчети");
		waitFor("the report of " + id, new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(task(id).getIsExported());
			}
		});
	}

	/** The task's completion line is the only file in the FTP server's tasks folder. */
	private void assertReported(String id) throws Exception {
		// The line must start with the task id and today's date, separated by a semicolon.
		File[] reported = new File(root, "AG01/tasks/out").listFiles();
		assertEquals(1, reported.length);
		assertTrue(new String(Files.readAllBytes(reported[0].toPath()), WIN1251).startsWith(id + ";" + DateUT.getToday()));
	}

	@Test
	public void taskListSyncsAcceptsOrRejectsFiltersAndCompletes() throws Exception {
		// Written before the screen opens: T1 has a deadline of 31.12.2099 and one line, while T2
		// has no deadline. Both rows end with empty fields.
		Files.write(new File(root, "AG01/tasks/in/tasks.csv").toPath(), ("T1;1;Обновяване на настройките;2;0;;31.12.2099;12:00:00;"
				+ DateUT.getToday() + ";08:00:00;;;\r\nT2;3;Отчитане на продажбите;1;0;;;;" + DateUT.getToday()
				+ ";08:00:00;;;\r\n").getBytes(WIN1251));
		Files.write(new File(root, "AG01/tasks/in/taskLines.csv").toPath(), "T1;Ред 1;1;;Бележка\r\n".getBytes(WIN1251));

		// an empty task table syncs as soon as the menu is there
		final TasksActivity tasks = openTasks();
		// The sync offers the downloaded tasks in a dialog with this title.
		waitFor("the pending tasks", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = latestAlert();
				return d != null && d.isShowing() && title(d).equals("Задачи за приемане");
			}
		});
		// Both tasks are stored as pending before any choice is made.
		assertEquals(TaskTable.STATUS_PENDING, task("T1").getStatus());
		assertEquals("Обновяване на настройките", task("T1").getName());
		assertEquals("31.12.2099", task("T1").getDeadLineDate());
		assertEquals(TaskTable.STATUS_PENDING, task("T2").getStatus());
		assertEquals(1, lines("T1").size());
		assertEquals("Бележка", lines("T1").get(0).getComment());

		// T2 unchecked: rejected; T1 accepted
		AlertDialog accept = latestAlert();
		// Both items start checked, so clicking item 1 unchecks T2.
		shadowOf(accept).clickOnItem(1);
		accept.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(TaskTable.STATUS_OPEN, task("T1").getStatus());
		assertEquals(TaskTable.STATUS_REJECTED, task("T2").getStatus());
		// The default list shows open tasks only.
		assertEquals("[T1]", ids(tasks).toString());

		shadowOf(tasks).clickMenuItem(R.id.show_rejected);
		assertEquals("[T2]", ids(tasks).toString());
		shadowOf(tasks).clickMenuItem(R.id.show_unfinished);
		assertEquals("[T1]", ids(tasks).toString());

		contextAction(tasks.getListView(), 0, "Приключи");
		// Completing sets the status and today's end date.
		assertEquals(TaskTable.STATUS_COMPLETED, task("T1").getStatus());
		assertEquals(DateUT.getToday(), task("T1").getEndDate());
		shadowOf(tasks).clickMenuItem(R.id.show_completed);
		assertEquals("[T1]", ids(tasks).toString());
		// The show-all filter lists T1 alone, so the rejected T2 is not part of it.
		shadowOf(tasks).clickMenuItem(R.id.show_all);
		assertEquals("[T1]", ids(tasks).toString());
	}

	@Test
	public void completedTaskIsReportedFromTheList() throws Exception {
		// Priorities 1 and 3 with a gap, so the renumbering after the report is visible.
		createTask("T1", TaskTable.EXPORT_SALES, "1", TaskTable.STATUS_OPEN, "", "", "");
		createTask("T2", TaskTable.EXPORT_SALES, "3", TaskTable.STATUS_OPEN, "", "", "");

		completeAndReport("T1");
		assertEquals("Задача T1 беше отчетена успешно!", ShadowToast.getTextOfLatestToast());
		assertReported("T1");
		// the open tasks renumbered
		assertEquals("1", task("T2").getPriority());
	}

	@Test
	public void requiredItemsSubTaskIsCheckedAndExported() throws Exception {
		// Client C001 uses list RL1, which holds items 1001 and 1002.
		createClient("RL1");
		InventTableDataSource items = new InventTableDataSource(app);
		items.open();
		items.createItem("1001", "Минерална вода 1,5 л", "1", "1", "бр", "0,85", "", "1.5", "Напитки", "Води", "AG01", "", "0");
		items.createItem("1002", "Бисквити 200 г", "2", "1", "бр", "1,20", "", "0.2", "Храни", "Сладки", "AG01", "", "0");
		items.close();
		ReqInventTableDataSource req = new ReqInventTableDataSource(app);
		req.open();
		req.createReqInventList("RL1", "1001", "1");
		req.createReqInventList("RL1", "1002", "1");
		req.close();
		createTask("T5", TaskTable.ASOR_REQ, "1", TaskTable.STATUS_OPEN, "C001", "31.12.2099", "");

		TasksActivity tasks = openTasks();
		clickRow(tasks.getListView(), 0);
		final SubTasksActivity sub = next(tasks, SubTasksActivity.class);
		// The screen fills its adapter after starting, so the wait ends when both required items
		// are listed.
		waitFor("the lines of the required items", new Callable<Boolean>() {
			public Boolean call() {
				return sub.getListAdapter() != null && sub.getListAdapter().getCount() == 2;
			}
		});
		assertEquals("Минерална вода 1,5 л", ((TextView) sub.getListView().getChildAt(0).findViewById(R.id.big)).getText().toString());

		View export = sub.findViewById(R.id.export);
		// Exporting before every line is answered raises an alert instead of the question.
		sub.onExport(export);
		assertEquals("Незавършена задача!", title(latestAlert()));

		clickRow(sub.getListView(), 0);
		// Row 0 is answered with dialog item 0 and row 1 with item 1; row 1 then shows " Липсва".
		shadowOf(latestAlert()).clickOnItem(0);
		idle();
		clickRow(sub.getListView(), 1);
		shadowOf(latestAlert()).clickOnItem(1);
		idle();
		assertEquals(" Липсва", ((TextView) sub.getListView().getChildAt(1).findViewById(R.id.small)).getText().toString());

		sub.onExport(export);
		AlertDialog question = latestAlert();
		assertEquals("Отчитане на задачата?", title(question));
		// Confirming runs the export in the background; waitForDialogAfter waits for the dialog
		// that follows the question.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialogAfter(question);
		assertEquals(TaskTable.STATUS_COMPLETED, task("T5").getStatus());
		assertEquals("1", task("T5").getIsExported());
		assertReported("T5");
		List<TaskLineTable> values = lines("T5");
		// Answer item 0 is stored as "1" and item 1 as "0".
		assertEquals("1", values.get(0).getValue());
		assertEquals("0", values.get(1).getValue());
	}

	@Test
	public void photoSubTaskTakesThePictureThroughTheCameraAndKeepsComments() throws Exception {
		ActivityController<SubTasksActivity> screen = askForAPhoto();
		SubTasksActivity sub = screen.get();

		// The first start for result is CameraActivity. The list screen is paused, as it would be
		// while the camera is in front.
		Intent cameraIntent = shadowOf(sub).getNextStartedActivityForResult().intent;
		screen.pause();
		assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
		final CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
		// CameraActivity asks a capture app for the picture with ACTION_IMAGE_CAPTURE.
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File picture = tmp.newFile("capture.jpg");
		// A real 40×30 JPEG is written so the camera screen has image data to save.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The capture app's result carries the picture as a file URI.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitFor("the saved picture", new Callable<Boolean>() {
			public Boolean call() {
				return camera.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		Intent result = shadowOf(camera).getResultIntent();
		String name = result.getStringExtra("Path");
		// The saved copy lies in Pictures/Pfl_Mobile_Camera under the name returned in the Path
		// extra.
		File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Pfl_Mobile_Camera"), name);
		assertTrue(saved.length() > 0);
		assertTrue(name.startsWith("PFL_IMG_Task_T6-"));

		// Handing the camera's result to the sub-task screen stores the picture name as the line's
		// value.
		shadowOf(sub).receiveResult(cameraIntent, Activity.RESULT_OK, result);
		screen.resume();
		idle();
		assertEquals(name, lines("T6").get(0).getValue());

		contextAction(sub.getListView(), 0, "Виж снимка");
		// The photo dialog's image view must hold a drawable, that is, the saved picture was
		// loaded.
		assertNotNull(((android.widget.ImageView) shadowOf(latestAlert()).getView().findViewById(R.id.fullimage)).getDrawable());
		contextAction(sub.getListView(), 0, "Добави коментар");
		AlertDialog comment = latestAlert();
		((EditText) shadowOf(comment).getView()).setText("Рафтът е подреден");
		comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Рафтът е подреден", lines("T6").get(0).getComment());
	}

	@Test
	public void photoSubTaskKeepsThePictureWhenTheDeviceTurnsWhileTheCaptureAppIsInFront() throws Exception {
		ActivityController<SubTasksActivity> screen = askForAPhoto();
		Intent cameraIntent = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		screen.pause();
		final ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent)
				.setup();
		Intent capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
		// Cleared so that any capture started again after the recreate would be seen.
		shadowOf(camera.get()).clearNextStartedActivities();

		// the device turns: both screens are made anew, and the capture is not started again
		camera.recreate();
		screen.recreate();
		assertNull(shadowOf(camera.get()).getNextStartedActivityForResult());
		// the capture app wrote the picture where it was asked to and returns no data URI
		shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, new Intent());
		waitFor("the camera screen's result", new Callable<Boolean>() {
			public Boolean call() {
				return camera.get().isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
		Intent result = shadowOf(camera.get()).getResultIntent();
		String name = result.getStringExtra("Path");
		// With no data URI the name still starts with the task prefix, so the camera screen kept
		// its chosen name across recreation.
		assertTrue(name.startsWith("PFL_IMG_Task_T6-"));

		shadowOf(screen.get()).receiveResult(cameraIntent, Activity.RESULT_OK, result);
		// The result reaches the recreated sub-task screen, which must still store it on the line.
		idle();
		assertEquals(name, lines("T6").get(0).getValue());
	}

	/** Opens the details of the only task from the list and confirms its execute button. */
	/** A photo task of client C001, on a device with a front camera: its screen asks for a photo. */
	private ActivityController<SubTasksActivity> askForAPhoto() {
		// C001 with no required-items list, a photo task for it, and a front camera reported by
		// both the camera shadow and the package manager.
		createClient("");
		createTask("T6", TaskTable.TAKE_PHOTO, "1", TaskTable.STATUS_OPEN, "C001", "31.12.2099", "");
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

		TasksActivity tasks = openTasks();
		clickRow(tasks.getListView(), 0);
		// The controller is returned so callers can pause or recreate the sub-task screen around
		// the camera.
		ActivityController<SubTasksActivity> screen = Robolectric.buildActivity(SubTasksActivity.class,
				shadowOf(tasks).getNextStartedActivity()).setup();
		// The add menu asks for confirmation; its positive button starts the camera.
		shadowOf(screen.get()).clickMenuItem(R.id.add);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return screen;
	}

	private TaskDetailsActivity confirmExecute(String id) {
		// The task must be first in the list. Its page name is checked, execute is clicked and the
		// question is confirmed, without waiting for the job.
		TasksActivity tasks = openTasks();
		clickRow(tasks.getListView(), 0);
		TaskDetailsActivity details = next(tasks, TaskDetailsActivity.class);
		View page = page(details);
		assertEquals("Задача " + id, ((TextView) page.findViewById(R.id.name)).getText().toString());
		page.findViewById(R.id.execute).performClick();
		idle();
		AlertDialog question = latestAlert();
		assertEquals("Изпълнение на задачата?", title(question));
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return details;
	}

	@Test
	public void theExecuteQuestionStaysWhenTheDeviceTurns() {
		createTask("T1", TaskTable.UPDATE_SETTINGS, "1", TaskTable.STATUS_OPEN, "", "", "");
		TasksActivity tasks = openTasks();
		clickRow(tasks.getListView(), 0);
		ActivityController<TaskDetailsActivity> details = Robolectric.buildActivity(TaskDetailsActivity.class,
				shadowOf(tasks).getNextStartedActivity()).setup();
		page(details.get()).findViewById(R.id.execute).performClick();
		idle();
		// A copy of the current configuration turned to landscape, applied through
		// configurationChange as a device rotation would be.
		android.content.res.Configuration turned = new android.content.res.Configuration(
				details.get().getResources().getConfiguration());
		turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		details.configurationChange(turned);
		idle();
		// The recreated screen must show the execute question again with the same title.
		assertTrue(latestAlert().isShowing());
		assertEquals("Изпълнение на задачата?", title(latestAlert()));
	}

	/** Runs the only task of the list from its details and waits for its result's dialog. */
	private TaskDetailsActivity execute(String id) throws Exception {
		TaskDetailsActivity details = confirmExecute(id);
		// The latest dialog is the answered question, so the wait is for a newer one.
		waitForDialogAfter(ShadowAlertDialog.getLatestDialog());
		return details;
	}

	private View page(TaskDetailsActivity details) {
		idle();
		// Idling lets the pager create its pages; child 0 is the page of the first task.
		return ((ViewPager) details.findViewById(R.id.pager)).getChildAt(0);
	}

	@Test
	public void updateSettingsTaskRefreshesTheSettingsRow() throws Exception {
		OptionTableDataSource source = new OptionTableDataSource(app);
		source.open();
		OptionsTable ot = source.getSettings();
		// The sales type is changed locally so the task's refresh is observable: afterwards it
		// reads "1" again from the config server.
		ot.setTypeSales("0");
		source.updateOption(ot);
		source.close();
		createTask("T1", TaskTable.UPDATE_SETTINGS, "1", TaskTable.STATUS_OPEN, "", "", "");

		execute("T1");
		assertEquals("Данните бяха обновени успешно!", String.valueOf(shadowOf(latestAlert()).getMessage()));
		source.open();
		assertEquals("1", source.getSettings().getTypeSales());
		// The refresh keeps the voucher stored as the password.
		assertEquals(VOUCHER, source.getSettings().getPassword());
		source.close();
		assertEquals(TaskTable.STATUS_COMPLETED, task("T1").getStatus());
	}

	@Test
	public void updateAppTaskDownloadsTheNewVersion() throws Exception {
		// Four bytes stand for the package. After the task the copy in external storage holds four
		// bytes and the server's file is gone.
		Files.write(new File(root, "AG01/update/DDR.apk").toPath(), new byte[] { 'P', 'K', 3, 4 });
		createTask("T0", TaskTable.UPDATE_APP, "1", TaskTable.STATUS_OPEN, "", "", "");

		execute("T0");
		assertEquals("Изтеглянето завърши успешно!", title(latestAlert()));
		assertEquals(4, new File(Environment.getExternalStorageDirectory(), "DDR.apk").length());
		assertFalse(new File(root, "AG01/update/DDR.apk").exists());
	}

	@Test
	public void updateDataTaskLoadsTheNamedParts() throws Exception {
		createTask("T2", TaskTable.UPDATE_FULL_DATA, "1", TaskTable.STATUS_OPEN, "", "", "");

		execute("T2");
		assertEquals("Успешно заредени данни!", title(latestAlert()));
		assertTrue(count("CustTable") > 0);
		assertTrue(count("InventTable") > 0);
		assertTrue(count("Payment") > 0);
		// The data tables are filled but no number sequence is loaded.
		assertEquals(0, count("NumSeqTable"));
		assertEquals(TaskTable.STATUS_COMPLETED, task("T2").getStatus());
	}

	@Test
	public void exportSalesTaskUploadsTheSalesAndTheTaskIsReported() throws Exception {
		SalesTableDataSource sales = new SalesTableDataSource(app);
		sales.open();
		// An unexported sale of today for the task to upload.
		sales.createSale("2000000301", "C001", "Магазин Слънце", "C001", DateUT.getToday(), "1", DateUT.getToday(),
				DateUT.getToday(), "", "", "1", "2000000301", DateUT.getToday(), "AG01", "10:00:00", "10:05:00", "300", "1",
				"10,20", "42.6977", "23.3219", "0");
		sales.close();
		SalesLineTableDataSource salesLines = new SalesLineTableDataSource(app);
		salesLines.open();
		salesLines.createSaleLine("2000000301", "1001", "Минерална вода 1,5 л", "1", "12", "0,85", "0", "0", "10,20", "0",
				"10,20", "", "", "", "0");
		salesLines.close();
		createTask("T3", TaskTable.EXPORT_SALES, "1", TaskTable.STATUS_OPEN, "", "", "");

		TaskDetailsActivity details = execute("T3");
		AlertDialog done = latestAlert();
		assertEquals("Данните бяха отчетени успешно!", title(done));
		assertTrue(new String(Files.readAllBytes(new File(root, "AG01/out/sales.csv").toPath()), WIN1251).contains("2000000301"));

		// After the result dialog is closed the execute button reads "Отчети" and sends the task
		// report when clicked.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		TextView report = (TextView) page(details).findViewById(R.id.execute);
		assertEquals("Отчети", report.getText().toString());
		report.performClick();
		idle();
		AlertDialog send = latestAlert();
		send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialogAfter(send);
		assertReported("T3");
		assertEquals("1", task("T3").getIsExported());
	}

	@Test
	public void gpsTaskStoresTheClientsCoordinates() throws Exception {
		createClient("");
		createTask("T7", TaskTable.GET_CUST_GPS, "1", TaskTable.STATUS_OPEN, "C001", "", "");
		final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// The GPS provider is enabled before the task starts listening.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.6977);
		fix.setLongitude(23.3219);
		fix.setTime(System.currentTimeMillis());

		TaskDetailsActivity details = confirmExecute("T7");
		waitFor("the completed task", new Callable<Boolean>() {
			public Boolean call() {
				// The location is simulated on every poll, so it arrives whenever the task's
				// listener is registered.
				gps.simulateLocation(fix);
				return task("T7").getStatus() == TaskTable.STATUS_COMPLETED;
			}
		});
		assertEquals("Отчети", ((TextView) page(details).findViewById(R.id.execute)).getText().toString());
		CustTableDataSource custs = new CustTableDataSource(app);
		custs.open();
		// Coordinates are stored as strings with dots.
		assertEquals("42.6977", custs.getCustTableFromCustNum("C001").getGps_lat());
		assertEquals("23.3219", custs.getCustTableFromCustNum("C001").getGps_lon());
		custs.close();
	}

	@Test
	public void photoTaskReportPutsItsPhotoOnTheServer() throws Exception {
		// Four bytes in the camera folder, named like a task picture; the task line refers to the
		// file by name.
		File photo = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Pfl_Mobile_Camera"), "PFL_IMG_Task_T6-1.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		createTask("T6", TaskTable.TAKE_PHOTO, "1", TaskTable.STATUS_OPEN, "C001", "", "");
		TaskLineTableDataSource source = new TaskLineTableDataSource(app);
		source.open();
		source.createTaskLine("T6", "1", "1", photo.getName(), "", "0");
		source.close();

		completeAndReport("T6");
		// Reporting the task copies the picture, all four bytes, to the tasks folder on the
		// server.
		assertEquals(4, new File(root, "AG01/tasks/out/" + photo.getName()).length());
	}

	@Test
	public void timerShowsTheTimeLeftToTheDeadline() throws Exception {
		Calendar deadline = Calendar.getInstance();
		deadline.add(Calendar.DAY_OF_MONTH, 2);
		String date = DateUT.formatDate(deadline.get(Calendar.DAY_OF_MONTH), deadline.get(Calendar.MONTH) + 1,
				deadline.get(Calendar.YEAR));
		// Deadline at midnight two days on.
		createTask("T4", TaskTable.EXPORT_SALES, "1", TaskTable.STATUS_OPEN, "", date, "00:00:00");

		TasksActivity tasks = openTasks();
		clickRow(tasks.getListView(), 0);
		View page = page(next(tasks, TaskDetailsActivity.class));
		// midnight two days on: one whole day and what is left of today
		Calendar now = Calendar.getInstance();
		// Seconds left until tonight's midnight. At 15:30:00, left = 86400 − 55800 = 30600, so the
		// page should show 1 day and 8:30:00. A 5-second margin covers the time taken to start the
		// screens.
		int left = 24 * 3600 - (now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND));
		assertEquals("1", ((TextView) page.findViewById(R.id.days)).getText().toString());
		int shown = Integer.parseInt(((TextView) page.findViewById(R.id.hours)).getText().toString()) * 3600
				+ Integer.parseInt(((TextView) page.findViewById(R.id.minutes)).getText().toString()) * 60
				+ Integer.parseInt(((TextView) page.findViewById(R.id.seconds)).getText().toString());
		assertTrue(shown + " against " + left, Math.abs(shown - left) <= 5);
	}

	@Test
	public void overdueTaskTimerStopsWhenItsCountdownEnds() throws Exception {
		Calendar deadline = Calendar.getInstance();
		deadline.add(Calendar.DAY_OF_MONTH, -1);
		// The deadline is a day ago plus two seconds, so only two seconds of the clock part
		// remain.
		deadline.add(Calendar.SECOND, 2);
		String date = DateUT.formatDate(deadline.get(Calendar.DAY_OF_MONTH), deadline.get(Calendar.MONTH) + 1,
				deadline.get(Calendar.YEAR));
		String time = String.format(java.util.Locale.US, "%02d:%02d:%02d", deadline.get(Calendar.HOUR_OF_DAY),
				deadline.get(Calendar.MINUTE), deadline.get(Calendar.SECOND));
		createTask("T4", TaskTable.EXPORT_SALES, "1", TaskTable.STATUS_OPEN, "", date, time);

		TasksActivity tasks = openTasks();
		clickRow(tasks.getListView(), 0);
		View page = page(next(tasks, TaskDetailsActivity.class));
		// a day overdue: the seconds left of the deadline's time count down, and the timer stops
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		assertEquals("00", ((TextView) page.findViewById(R.id.seconds)).getText().toString());
	}

	@Test
	public void reportedTaskRenumbersTheOpenTasksInTheirPriorityOrder() throws Exception {
		// Eleven tasks make the priorities reach two digits. T10 and T11 must stay after T9, which
		// only numeric ordering gives, since as text "10" sorts before "2".
		for (int i = 1; i <= 11; i++) {
			createTask("T" + i, TaskTable.EXPORT_SALES, String.valueOf(i), TaskTable.STATUS_OPEN, "", "", "");
		}

		completeAndReport("T1");
		// Each remaining task moves up by one, so T9 goes from 9 to 8 and T11 from 11 to 10.
		assertEquals("1", task("T2").getPriority());
		assertEquals("8", task("T9").getPriority());
		assertEquals("9", task("T10").getPriority());
		assertEquals("10", task("T11").getPriority());
	}

	@Test
	public void photoTaskOpensTheCameraAndIsCompletedByThePicture() throws Exception {
		// T1 comes first, so the photo task T2 is on the pager's second page.
		createTask("T1", TaskTable.EXPORT_SALES, "1", TaskTable.STATUS_OPEN, "", "", "");
		createTask("T2", TaskTable.TAKE_PHOTO, "2", TaskTable.STATUS_OPEN, "C001", "", "");

		TasksActivity tasks = openTasks();
		clickRow(tasks.getListView(), 0);
		TaskDetailsActivity details = next(tasks, TaskDetailsActivity.class);
		ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
		pager.setCurrentItem(1, false);
		idle();
		View page = null;
		// Pages are found by the task name they show, not by child index.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if ("Задача T2".equals(((TextView) pager.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
				page = pager.getChildAt(i);
			}
		}
		page.findViewById(R.id.execute).performClick();
		idle();
		// the starts so far (the tasks list, its details) are dropped: only the camera's is waited for
		shadowOf(details).clearNextStartedActivities();
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent camera = null;
		// Up to 200 rounds of 50 ms, waiting for the camera to be started for result.
		for (int i = 0; i < 200 && camera == null; i++) {
			Thread.sleep(50);
			idle();
			org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(details).getNextStartedActivityForResult();
			camera = next == null ? null : next.intent;
		}
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals("T2", camera.getStringExtra("TaskId"));

		// A result holding only a Path completes the task with today's end date.
		shadowOf(details).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("Path", "PFL_IMG_Task_T2.jpg"));
		idle();
		assertEquals(TaskTable.STATUS_COMPLETED, task("T2").getStatus());
		assertEquals(DateUT.getToday(), task("T2").getEndDate());
	}
}
