/*
 * Tests promotion lookup over three promotions: 10 for item group G1 and client group CG1 through
 * January, 11 for item A.1 and client C1 from 10 to 20 January, and 12 with no item or client
 * through 2025.
 */
package com.galnera.dbsources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.InventTable;
import com.galnera.dbtables.PriceTable;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PriceTableDataSourceTest {

	private PriceTableDataSource prices;
	private CustTable c1;
	private CustTable c2;
	private InventTable item;

	@Before
	public void setUp() {
		prices = new PriceTableDataSource(RuntimeEnvironment.getApplication());
		prices.open();
		prices.createPriceTable("10", "1", "1", "Група", "1", "G1", "1", "CG1", "01.01.2025", "31.01.2025", "5", "");
		prices.createPriceTable("11", "1", "1", "Клиент", "2", "A.1", "2", "C1", "10.01.2025", "20.01.2025", "10", "");
		prices.createPriceTable("12", "2", "1", "Всички", "0", "", "0", "", "01.01.2025", "31.12.2025", "2", "");
		c1 = client("C1", "CG1");
		c2 = client("C2", "CG2");
		item = new InventTable();
		item.setItemId("A.1");
		item.setItemGroup("G1");
	}

	@After
	public void tearDown() {
		prices.close();
	}

	private static CustTable client(String num, String group) {
		CustTable ct = new CustTable();
		ct.setNum(num);
		ct.setCustGroup(group);
		return ct;
	}

	@Test
	public void promotionForClientAndItemOnADate() {
		// months are zero-based, as from a DatePicker
		assertEquals("11", prices.getPromotions1(c1, item, 20, 0, 2025).getPromoNum());
		// On 20 January both 10 and 11 apply and 11 is returned; from 21 January, after 11 ends,
		// 10 is returned.
		assertEquals("10", prices.getPromotions1(c1, item, 21, 0, 2025).getPromoNum());
		// When nothing matches, an object still comes back, but its promotion number is null.
		assertNull(prices.getPromotions1(c1, item, 1, 1, 2025).getPromoNum());
		assertNull(prices.getPromotions1(c2, item, 15, 0, 2025).getPromoNum());
	}

	@Test
	public void promotionListsByClientItemAndDate() {
		List<PriceTable> forC2 = prices.getClientSortedPromos(c2, 15, 0, 2025);
		assertEquals(1, forC2.size());
		assertEquals("12", forC2.get(0).getPromoNum());
		// C1 gets all three on 15 January; on 9 January promotion 11 has not started yet.
		assertEquals(3, prices.getClientSortedPromos(c1, 15, 0, 2025).size());
		assertEquals(2, prices.getClientSortedPromos(c1, 9, 0, 2025).size());

		InventTable other = new InventTable();
		other.setItemId("B.1");
		other.setItemGroup("G2");
		// An item outside G1 gets only promotion 12.
		assertEquals(1, prices.getItemSortedPromos(other, 15, 0, 2025).size());
		assertEquals(3, prices.getAllCurrentPromos(15, 0, 2025).size());
		// Months are zero-based, so 5 is June, when only promotion 12 runs.
		assertEquals(1, prices.getUniquePromos(1, 5, 2025).size());
	}
}
