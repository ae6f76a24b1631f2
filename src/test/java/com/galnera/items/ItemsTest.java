package com.galnera.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.galnera.dbsources.InventSumTableDataSource;
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PriceListDataSource;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

	private static final String IMEI = "356938035643809";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		ItemsActivity.mapOnHandValue = null;
		// an ex-van agent with whole-number quantities
		OptionTableDataSource ot = new OptionTableDataSource(app);
		ot.open();
		ot.createOption(IMEI, "1", "1", "ftp://ftp.vendor.example", "Търговска фирма", "AG01", "ag01", "PFL-1001", 1, "1",
				"0", "", "", "Агент 1", "0", "0", "1", "1", "0", "1", "0", "0");
		ot.close();
		InventTableDataSource it = new InventTableDataSource(app);
		it.open();
		it.createItem("A1", "МЛЯКО", "10", "11", "бр", "1,50", "3800000000011", "1", "МЛЕЧНИ", "ПРЯСНО", "S1", "", "0");
		it.createItem("B2", "ХЛЯБ", "20", "21", "бр", "", "3800000000028", "0.5", "ХЛЯБ", "БЯЛ", "S1", "", "0");
		it.close();
		InventSumTableDataSource is = new InventSumTableDataSource(app);
		is.open();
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
		for (int i = 0; i < 100 && items.getListAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return items;
	}

	private static String small(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.small)).getText().toString();
	}

	@Test
	public void listShowsOnHandAndPriceFromTheTables() throws Exception {
		ItemsActivity items = openItems();
		ListView list = items.getListView();

		assertEquals(2, list.getAdapter().getCount());
		assertEquals("A1, бр, Кол: 5, БЦ: 1,50 лв.", small(list, 0));
		// no base price: the price list's
		assertEquals("B2, бр, Кол: 0, БЦ: 2,40 лв.", small(list, 1));
	}

	@Test
	public void itemViewShowsEveryPriceListPrice() throws Exception {
		ItemsActivity items = openItems();
		ListView list = items.getListView();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent intent = shadowOf(items).getNextStartedActivity();
		assertEquals(ViewItemActivity.class.getName(), intent.getComponent().getClassName());

		ViewItemActivity view = Robolectric.buildActivity(ViewItemActivity.class, intent).setup().get();

		assertEquals("ХЛЯБ", ((TextView) view.findViewById(R.id.itemName)).getText().toString());
		assertEquals("Цена по Ценови Листи:", ((TextView) view.findViewById(R.id.base_price_Lbl)).getText().toString());
		String prices = ((TextView) view.findViewById(R.id.base_price)).getText().toString();
		assertTrue(prices, prices.contains("ДРЕБНО - 2,40 лв."));
		assertTrue(prices, prices.contains("ЕДРО - 2,10 лв."));
		assertEquals(R.drawable.no_image, shadowOf(((android.widget.ImageView) view.findViewById(R.id.detail_item_image)).getDrawable()).getCreatedFromResId());
	}
}
