/*
 * Robolectric tests that drive the clients screens the way a user would. setUp grants phone,
 * location and call permissions, fakes the device id, and stores an options row that lets the
 * agent edit clients, plus two customers, АЛФА and БЕТА. Each test then opens the dashboard,
 * clicks the clients tile and builds whichever screen the previous one asked to start, so the
 * chain of intents is checked along with each screen. Helpers wrap the gestures used: long presses
 * on list rows, pinches faked through the scale detector's shadow, and save clicks. idle() runs
 * queued main-looper work before anything is read.
 */
package com.galnera.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.OptionsTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowScaleGestureDetector;
import org.robolectric.shadows.ShadowToast;

/**
 * The clients jobs, each started from the dashboard's clients tile.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientsActivityTest {

	private Application app;
	/**
	 * Stays open from setUp to tearDown so the tests can read back what the screens wrote to the
	 * customer table.
	 */
	private CustTableDataSource custs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
		// This fake device id is the same string passed first to createOption below.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		OptionTableDataSource options = new OptionTableDataSource(app);
		options.open();
		// a presale agent who may edit clients (clientEdt "1"), without a voucher
		options.createOption("356938035643809", "0", "0", "", "Фирма", "1", "agent", "", 0, "1", "0", "1", "",
				"", "1", "0", "1", "0", "0", "0", "0", "0");
		options.close();
		custs = new CustTableDataSource(app);
		custs.open();
		// АЛФА has the group МАГАЗИНИ, a mobile number but no other number, an e-mail, and a
		// latitude of 42.1 with an empty longitude; the group filter, single-number call, mail and
		// GPS-mark tests lean on these.
		custs.createCustomer("100", "АЛФА ЕООД", "100", "МАГАЗИНИ", "", "София", "София, ул. Рила 1", "BG111222333",
				"111222333", "Иван Петров", "", "0888123456", "alfa@example.bg", "Иван", "", "1", "42.1", "", "0", "0",
				"0", "0", "", "");
		// БЕТА has a landline 032123456 and a mobile number, but no group, no e-mail and no
		// coordinates.
		custs.createCustomer("200", "БЕТА ООД", "200", "", "", "Пловдив", "Пловдив, ул. Марица 2", "BG444555666",
				"444555666", "Мария Иванова", "032123456", "0899765432", "", "Мария", "", "1", "", "", "0", "0",
				"0", "0", "", "");
	}

	@After
	public void tearDown() {
		custs.close();
	}

	/**
	 * Runs every task posted to the main looper so far, so list loads, dialogs and toasts posted
	 * by the screens have happened before the test reads them.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the list from the dashboard's clients tile. */
	private ClientsActivity openClients() {
		// setup() takes MainActivity through create, start and resume; the tile click only records
		// an intent, which start consumes.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.clientsBtn).performClick();
		return (ClientsActivity) start(main, ClientsActivity.class);
	}

	/** Starts the screen that activity has asked for, checking which one it is. */
	private Activity start(Activity activity, Class<? extends Activity> expected) {
		// Pops the oldest intent the activity asked to start; if there is none, intent is null and
		// the test stops on a NullPointerException.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Building with that intent hands its extras to the new screen.
		Activity started = Robolectric.buildActivity(expected, intent).setup().get();
		idle();
		return started;
	}

	private String[] names(ClientsActivity clients) {
		// Reads names in adapter order; the cast holds only while the adapter's items are
		// CustTable rows.
		ListAdapter adapter = clients.getListAdapter();
		String[] names = new String[adapter.getCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((CustTable) adapter.getItem(i)).getName();
		}
		return names;
	}

	/** Long-presses a row of the list and picks an entry of its context menu. */
	private void contextAction(ClientsActivity clients, int row, String title) {
		// Runs queued work first so that the list has rows to long-press.
		idle();
		clients.getListView().getChildAt(row).performLongClick();
		// The context menu shows as an AlertDialog whose list items are MenuItems; entries are
		// matched by title, and fail() names the entry if none matches.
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

	/** A pinch: factor below 1 brings fingers together, otherwise apart. */
	private void pinch(ClientsActivity clients, float factor) {
		// Only an ACTION_DOWN reaches the activity. The scale factor is then set on the detector's
		// shadow and onScaleEnd is called on its listener directly, so the activity's own
		// end-of-scale code decides what the factor means without a real two-finger gesture. The
		// activity's scaleGestureDetector field has to stay reachable from this package.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0);
		clients.dispatchTouchEvent(event);
		ShadowScaleGestureDetector detector = shadowOf(clients.scaleGestureDetector);
		detector.setScaleFactor(factor);
		detector.getListener().onScaleEnd(clients.scaleGestureDetector);
		idle();
	}

	/**
	 * Saving is a click on the view that holds dummyBtn, not on the button itself, followed by
	 * idle so the save and any toast take effect.
	 */
	private void clickSave(Activity form) {
		((View) form.findViewById(R.id.dummyBtn).getParent()).performClick();
		idle();
	}

	private void type(Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	@Test
	public void listsAndSearchesByNameAndGroup() {
		ClientsActivity clients = openClients();
		assertEquals(2, names(clients).length);

		// Spreading the fingers (factor 1.5) opens the search dialog; lowercase "бета" still finds
		// "БЕТА ООД", so the name match ignores case.
		pinch(clients, 1.5f);
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(search).getView()).setText("бета");
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("БЕТА ООД", names(clients)[0]);
		assertEquals(1, names(clients).length);

		// Pinching in (factor 0.5) drops the filter and brings both clients back.
		pinch(clients, 0.5f);
		assertEquals(2, names(clients).length);

		pinch(clients, 1.5f);
		// The search dialog's negative button opens a list of client groups instead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = groups.getListView().getAdapter();
		// Group entries are plain strings; only АЛФА is in МАГАЗИНИ, so picking that group leaves
		// one row.
		for (int i = 0; i < items.getCount(); i++) {
			if ("МАГАЗИНИ".equals(items.getItem(i))) {
				shadowOf(groups).clickOnItem(i);
			}
		}
		idle();
		assertEquals(1, names(clients).length);
		assertEquals("АЛФА ЕООД", names(clients)[0]);
	}

	@Test
	public void viewsClient() {
		ClientsActivity clients = openClients();
		idle();
		ListView list = clients.getListView();
		// Position 1 is БЕТА, the client with a landline, whose fields are then checked on the
		// view screen.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity view = start(clients, ViewClientActivity.class);
		assertEquals("БЕТА ООД", ((TextView) view.findViewById(R.id.custName)).getText().toString());
		assertEquals("444555666", ((TextView) view.findViewById(R.id.bulstat)).getText().toString());
		assertEquals("032123456", ((TextView) view.findViewById(R.id.phone1)).getText().toString());
	}

	@Test
	public void createsNewClient() {
		ClientsActivity clients = openClients();
		// The add menu item finishes the list, and the form starts a new one after saving.
		shadowOf(clients).clickMenuItem(R.id.addCustomer);
		assertTrue(clients.isFinishing());
		Activity form = start(clients, InsertClientActivity.class);
		type(form, R.id.custName, "ГАМА АД");
		type(form, R.id.bulstat, "777888999");
		type(form, R.id.eik, "BG777888999");
		type(form, R.id.address, "Варна");
		type(form, R.id.phone2, "0877000111");
		clickSave(form);

		// The saved row is found under the bulstat typed in, and it is flagged new; it is the only
		// new customer, since the two rows from setUp are not.
		CustTable row = custs.getCustTableFromCustNum("777888999");
		assertEquals("ГАМА АД", row.getName());
		assertEquals("Варна", row.getAddress());
		assertEquals("0877000111", row.getMobile());
		assertTrue(custs.checkIsNew("777888999"));
		assertEquals(1, custs.getNewCustomers().size());
		assertTrue(form.isFinishing());
		// Saving finishes the form and starts a fresh list, which now holds three clients.
		ClientsActivity again = (ClientsActivity) start(form, ClientsActivity.class);
		assertEquals(3, names(again).length);
	}

	@Test
	public void bulstatCheckRejectsBadValues() {
		ClientsActivity clients = openClients();
		shadowOf(clients).clickMenuItem(R.id.addCustomer);
		Activity insert = start(clients, InsertClientActivity.class);
		type(insert, R.id.custName, "ДЕЛТА");
		// Eight digits are refused, as are nine characters with a letter below, while the nine
		// digits in createsNewClient pass; each refusal shows a toast, keeps the form open and
		// writes nothing.
		type(insert, R.id.bulstat, "12345678");
		clickSave(insert);
		assertEquals("Невалиден Булстат!", ShadowToast.getTextOfLatestToast());
		assertFalse(insert.isFinishing());
		assertEquals(2, custs.getAllCustomers().size());

		// A fresh list through the dashboard, since the first one finished when add was chosen.
		clients = openClients();
		contextAction(clients, 0, "Редактирай");
		Activity edit = start(clients, EditClientActivity.class);
		type(edit, R.id.custName, "АЛФА 2");
		type(edit, R.id.bulstat, "11122233A");
		clickSave(edit);
		assertEquals("Невалиден Булстат!", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertEquals("АЛФА ЕООД", custs.getCustNameFromNum("100"));
	}

	@Test
	public void editsClient() {
		ClientsActivity clients = openClients();
		// Edit also finishes the list; the form opens filled in from the row.
		contextAction(clients, 0, "Редактирай");
		assertTrue(clients.isFinishing());
		Activity edit = start(clients, EditClientActivity.class);
		assertEquals("АЛФА ЕООД", ((EditText) edit.findViewById(R.id.custName)).getText().toString());
		type(edit, R.id.custName, "АЛФА ТРЕЙД ЕООД");
		type(edit, R.id.phone1, "029876543");
		clickSave(edit);

		// Only the typed fields change: the mobile number set in setUp is still there.
		CustTable row = custs.getCustTableFromCustNum("100");
		assertEquals("АЛФА ТРЕЙД ЕООД", row.getName());
		assertEquals("029876543", row.getTel());
		assertEquals("0888123456", row.getMobile());
		assertTrue(edit.isFinishing());
		ClientsActivity again = (ClientsActivity) start(edit, ClientsActivity.class);
		assertEquals("АЛФА ТРЕЙД ЕООД", names(again)[0]);
	}

	@Test
	public void deletesClient() {
		ClientsActivity clients = openClients();
		contextAction(clients, 0, "Изтрий");
		// Delete asks first. After yes, the row is gone, getCustNameFromNum gives an empty string
		// for it, and the open list updates in place without a restart.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", custs.getCustNameFromNum("100"));
		assertEquals(1, custs.getAllCustomers().size());
		assertEquals("БЕТА ООД", names(clients)[0]);
		assertEquals(1, names(clients).length);
	}

	@Test
	public void callsClientWithOneNumberOnly() {
		ClientsActivity clients = openClients();
		// АЛФА has a mobile number and no other
		contextAction(clients, 0, "Набери");
		// With one number there is a confirm dialog, then an ACTION_CALL intent for that number.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent call = shadowOf(clients).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0888123456", call.getDataString());

		// БЕТА has two numbers: the mobile one is offered first
		contextAction(clients, 1, "Набери");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the choice is the landline, and picking it calls straight away with no
		// confirm.
		shadowOf(choice).clickOnItem(1);
		call = shadowOf(clients).getNextStartedActivity();
		assertEquals("tel:032123456", call.getDataString());
	}

	@Test
	public void mailsClient() {
		ClientsActivity clients = openClients();
		contextAction(clients, 0, "Изпрати E-Mail");
		// The mail goes out through a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent chooser = shadowOf(clients).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("alfa@example.bg", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		contextAction(clients, 1, "Изпрати E-Mail");
		assertEquals("Няма въведен валиден имейл!", ShadowToast.getTextOfLatestToast());
		// Null also shows that nothing was started for БЕТА, because the first chooser was already
		// taken off the queue.
		assertNull(shadowOf(clients).getNextStartedActivity());
	}

	@Test
	public void takesGpsCoordinatesAndShowsThemOnTheMap() {
		ClientsActivity clients = openClients();
		// a latitude without a longitude is no position: no GPS mark
		assertEquals(View.INVISIBLE, clients.getListView().getChildAt(0).findViewById(R.id.gps).getVisibility());

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager shadowLm = shadowOf(lm);
		shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS on, asking for coordinates locks the screen to portrait while the fix is
		// awaited.
		contextAction(clients, 0, "Вземи(обнови) координати");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, clients.getRequestedOrientation());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.6977);
		fix.setLongitude(23.3219);
		fix.setTime(System.currentTimeMillis());
		// The simulated fix is written to АЛФА's row as text, and the orientation lock is released
		// afterwards.
		shadowLm.simulateLocation(fix);
		idle();

		CustTable row = custs.getCustTableFromCustNum("100");
		assertEquals("42.6977", row.getGps_lat());
		assertEquals("23.3219", row.getGps_lon());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, clients.getRequestedOrientation());
		idle();
		// With both coordinates stored, the row's GPS mark turns visible.
		assertEquals(View.VISIBLE, clients.getListView().getChildAt(0).findViewById(R.id.gps).getVisibility());

		contextAction(clients, 0, "Покажи на картата");
		Intent map = shadowOf(clients).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map intent is a geo URI of the stored latitude and longitude followed by a query.
		assertTrue(map.getDataString().startsWith("geo:42.6977,23.3219?q="));
	}

	@Test
	public void gpsSwitchedOffStoresNothing() {
		ClientsActivity clients = openClients();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, only a toast follows: no portrait lock and no coordinates for БЕТА.
		contextAction(clients, 1, "Вземи(обнови) координати");
		assertEquals("GPS е изключен! Включете го и опитайте отново.", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, clients.getRequestedOrientation());
		assertEquals("", custs.getCustTableFromCustNum("200").getGps_lat());
	}

	@Test
	public void agentWithoutClientEditingCanOnlyViewAndContact() {
		// Setting clientEdt to "0" before the list opens makes the agent read-only.
		OptionTableDataSource options = new OptionTableDataSource(app);
		options.open();
		OptionsTable settings = options.getSettings();
		settings.setClientEdt("0");
		options.updateOption(settings);
		options.close();
		ClientsActivity clients = openClients();
		RoboMenu menu = new RoboMenu(clients);
		// The options menu is built by hand into a RoboMenu, and it holds no add entry.
		clients.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.addCustomer));
		clients.getListView().getChildAt(0).performLongClick();
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		// Every context menu title is checked, so neither delete nor edit may show up anywhere.
		for (int i = 0; i < items.getCount(); i++) {
			String title = ((MenuItem) items.getItem(i)).getTitle().toString();
			assertFalse(title, title.equals("Изтрий") || title.equals("Редактирай"));
		}
	}
}
