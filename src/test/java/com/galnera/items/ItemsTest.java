/*
 * Robolectric tests for the items screens, reached from the dashboard's items tile. setUp stores
 * an ex-van agent's options, two items, two batches of stock and two price-list prices, and clears
 * the static mapOnHandValue so a value from an earlier test can't carry over. The list appears
 * only after some time, so openItems and shown sleep and idle the main looper until an adapter
 * appears or is replaced. Pinches are sent as real two-finger touch events through
 * dispatchTouchEvent, so the activity's own gesture handling decides between search, group filter
 * and reset.
 */
package com.galnera.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnera.dbsources.InventSumTableDataSource;
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PriceListDataSource;
import com.galnera.dbtables.InventTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

	private static final String IMEI = "356938035643809";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// A static field outlives each activity and test, so it is reset before any screen reads
		// it.
		ItemsActivity.mapOnHandValue = null;
		// an ex-van agent with whole-number quantities
		OptionTableDataSource ot = new OptionTableDataSource(app);
		ot.open();
		ot.createOption(IMEI, "1", "1", "ftp://ftp.vendor.example", "Търговска фирма", "AG01", "ag01", "", 1, "1",
				"0", "", "", "Агент 1", "0", "0", "1", "1", "0", "1", "0", "0");
		ot.close();
		InventTableDataSource it = new InventTableDataSource(app);
		it.open();
		// A1 has a base price of 1,50; B2 has none, so its price comes from the price lists below.
		it.createItem("A1", "МЛЯКО", "10", "11", "бр", "1,50", "3800000000011", "1", "МЛЕЧНИ", "ПРЯСНО", "S1", "", "0");
		it.createItem("B2", "ХЛЯБ", "20", "21", "бр", "", "3800000000028", "0.5", "ХЛЯБ", "БЯЛ", "S1", "", "0");
		it.close();
		InventSumTableDataSource is = new InventSumTableDataSource(app);
		is.open();
		// Stock is stored for A1 and for A1.1, and the list shows their sum, 3 + 2 = 5, for A1.
		is.createInventSum("D1", "B001", "2027-01-01", "A1", "3", "0");
		is.createInventSum("D2", "B002", "2027-02-01", "A1.1", "2", "0");
		is.close();
		PriceListDataSource pl = new PriceListDataSource(app);
		pl.open();
		pl.createPriceList("ДРЕБНО", "B2", "2,40", "0");
		pl.createPriceList("ЕДРО", "B2", "2,10", "0");
		pl.close();
	}

	private ItemsActivity openItems() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.itemsBtn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ItemsActivity.class.getName(), intent.getComponent().getClassName());
		ItemsActivity items = Robolectric.buildActivity(ItemsActivity.class, intent).setup().get();
		// Up to 100 rounds of 50 ms, about five seconds; each round runs what the load posted to
		// the main looper. If the adapter never shows up, items is returned without one.
		for (int i = 0; i < 100 && items.getListAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return items;
	}

	private static String small(ListView list, int position) {
		// Builds the row view afresh from the adapter, so it works whether or not the list has
		// laid out its children.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.small)).getText().toString();
	}

	@Test
	public void listShowsOnHandAndPriceFromTheTables() throws Exception {
		ItemsActivity items = openItems();
		ListView list = items.getListView();

		assertEquals(2, list.getAdapter().getCount());
		// A1 shows 5, the stock of A1 and A1.1 together, with its own base price.
		assertEquals("A1, бр, Кол: 5, БЦ: 1,50 лв.", small(list, 0));
		// no base price: the price list's
		assertEquals("B2, бр, Кол: 0, БЦ: 2,40 лв.", small(list, 1));

		// long press > "Мерни единици": the item's unit
		android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(items);
		// The context menu is built and filled directly, then its entry at index 1 is selected,
		// which opens a dialog titled with the unit names and showing the item's unit.
		items.onCreateContextMenu(menu, list, new android.widget.AdapterView.AdapterContextMenuInfo(
				list.getAdapter().getView(0, null, list), 0, 0));
		items.onContextItemSelected(menu.getItem(1));
		AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Мерни единици", shadowOf(units).getTitle().toString());
		assertEquals("бр", shadowOf(units).getMessage().toString());
	}

	/** Two fingers moving from one distance apart to another over the list: a pinch. */
	private static void pinch(ItemsActivity items, float from, float to) {
		// Finger 1 goes down 10 ms after finger 0, five moves 20 ms apart carry the spacing from
		// from to to, then the fingers lift in reverse order.
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		// Pointer index 1, shifted into the action, marks the second finger's own down and up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(items, t, MotionEvent.ACTION_DOWN, fingers, 1, from);
		touch(items, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, fingers, 2, from);
		for (int step = 1; step <= 5; step++) {
			touch(items, t + 10 + 20 * step, MotionEvent.ACTION_MOVE, fingers, 2, from + (to - from) * step / 5);
		}
		touch(items, t + 130, MotionEvent.ACTION_POINTER_UP | second, fingers, 2, to);
		touch(items, t + 140, MotionEvent.ACTION_UP, fingers, 1, to);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(ItemsActivity items, long time, int action, MotionEvent.PointerProperties[] fingers, int count, float apart) {
		// The fingers sit on the diagonal through (300, 300), at 300 - apart and 300 + apart on
		// both axes, so for apart 50 they are at (250, 250) and (350, 350).
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = at[i].y = 300 + (i == 0 ? -apart : apart);
			at[i].pressure = 1;
		}
		items.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** The item names that the list shows once it has reloaded. */
	private static String shown(ItemsActivity items, ListAdapter before) throws InterruptedException {
		// Compares by identity: it waits up to about five seconds for a new adapter, and reads the
		// old one if none comes.
		for (int i = 0; i < 100 && items.getListAdapter() == before; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < items.getListAdapter().getCount(); i++) {
			names.append(((InventTable) items.getListAdapter().getItem(i)).getItemName()).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void pinchSearchesByNameOrGroupAndPinchingInShowsAll() throws Exception {
		ItemsActivity items = openItems();

		// Spreading from 50 to 200 opens the search dialog; lowercase "хляб" finds only ХЛЯБ.
		pinch(items, 50, 200);
		AlertDialog search = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(search).getView()).setText("хляб");
		ListAdapter before = items.getListAdapter();
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("ХЛЯБ", shown(items, before));

		pinch(items, 50, 200);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After the negative button, the latest dialog is the group list.
		shadowOf(Looper.getMainLooper()).idle();
		ListView groups = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		// Walks the group list to the МЛЕЧНИ entry; picking it leaves only МЛЯКО.
		int dairy = 0;
		while (!"МЛЕЧНИ".equals(groups.getAdapter().getItem(dairy))) dairy++;
		before = items.getListAdapter();
		shadowOf(groups).performItemClick(dairy);
		assertEquals("МЛЯКО", shown(items, before));

		before = items.getListAdapter();
		// Pinching in from 200 to 50 brings both items back.
		pinch(items, 200, 50);
		assertEquals("МЛЯКО ХЛЯБ", shown(items, before));
	}

	@Test
	public void itemViewShowsEveryPriceListPrice() throws Exception {
		ItemsActivity items = openItems();
		ListView list = items.getListView();
		// Position 1 is ХЛЯБ, the item without a base price.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent intent = shadowOf(items).getNextStartedActivity();
		assertEquals(ViewItemActivity.class.getName(), intent.getComponent().getClassName());

		ViewItemActivity view = Robolectric.buildActivity(ViewItemActivity.class, intent).setup().get();

		assertEquals("ХЛЯБ", ((TextView) view.findViewById(R.id.itemName)).getText().toString());
		// With no base price, the label and the field switch to the price from each price list,
		// listed by list name.
		assertEquals("Цена по Ценови Листи:", ((TextView) view.findViewById(R.id.base_price_Lbl)).getText().toString());
		String prices = ((TextView) view.findViewById(R.id.base_price)).getText().toString();
		assertTrue(prices, prices.contains("ДРЕБНО - 2,40 лв."));
		assertTrue(prices, prices.contains("ЕДРО - 2,10 лв."));
		// An item with no picture shows the no_image drawable.
		assertEquals(R.drawable.no_image, shadowOf(((android.widget.ImageView) view.findViewById(R.id.detail_item_image)).getDrawable()).getCreatedFromResId());
	}
}
