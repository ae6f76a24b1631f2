/*
 * Tests stock per batch and stock moves. Five rows hold stock for items A.1 and A.2: two normal
 * A.1 batches with different expiry dates, an A.1 row with zero stock and its last flag set, an
 * A.1 row with batch "xx" and no date, and one A.2 batch. Stock moves are checked for their export
 * flag and for deletion by id.
 */
package com.galnera.dbsources;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galnera.dbtables.InventSumTable;
import com.galnera.dbtables.InventTransTable;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StockByBatchTest {

	private InventSumTableDataSource sums;
	private InventTransTableDataSource trans;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		sums = new InventSumTableDataSource(context);
		trans = new InventTransTableDataSource(context);
		sums.open();
		trans.open();
		sums.createInventSum("D1", "B1", "2025-03-10", "A.1", "2,5", "0");
		sums.createInventSum("D2", "B2", "2025-03-05", "A.1", "3", "0");
		sums.createInventSum("D3", "B3", "2025-03-01", "A.1", "0", "1");
		sums.createInventSum("D4", "xx", "", "A.1", "1", "0");
		sums.createInventSum("D5", "B5", "2025-04-01", "A.2", "2", "0");
	}

	@After
	public void tearDown() {
		trans.close();
		sums.close();
	}

	@Test
	public void batchesLeaveOutEmptyAndReturnedStock() {
		List<InventSumTable> batches = sums.getSortedBatchInfo("A.1");
		assertEquals(2, batches.size());
		// Batches come in expiry order, 05.03 before 10.03, and only the two with stock and no set
		// flag are listed.
		assertEquals("B2", batches.get(0).getBatchId());
		assertEquals("B1", batches.get(1).getBatchId());

		// 2.5 + 3 = 5.5; the xx row's 1 is left out of on hand and shows up only as the returned
		// quantity.
		assertEquals(5.5, sums.getOnHandForItem("A.1"), 0.001);
		assertEquals(2.5, sums.getOnHandForBatchs("B1"), 0.001);
		assertEquals("1.0", sums.getSumOfQtyForReturnedItem("A.1"));
		// The part before the dot groups A.1 and A.2: 2.5 + 3 + 2 = 7.5.
		assertEquals(7.5, Double.parseDouble(sums.getMapOfSplitItemsAndQty().get("A")), 0.001);
		assertEquals("7.5", sums.getSumOfQtyForItemTrimmedId("A"));

		InventSumTable sold = batches.get(1);
		sold.setInventOnHand("0");
		// Marking B1 empty drops it from the batch list and from the on-hand sum.
		sold.setIsEmpty("1");
		sums.update(sold);
		batches = sums.getSortedBatchInfo("A.1");
		assertEquals(1, batches.size());
		assertEquals("B2", batches.get(0).getBatchId());
		assertEquals(3.0, sums.getOnHandForItem("A.1"), 0.001);
	}

	@Test
	public void stockMovesStayUntilExported() {
		trans.createInventTrans("T1", "2", "D1", "A.1", "B1", "0");
		trans.createInventTrans("T1", "1", "D2", "A.1", "B2", "0");
		List<InventTransTable> open = trans.getAllNotExportedInventTrans();
		assertEquals(2, open.size());

		InventTransTable first = open.get(0);
		first.setIsExported("1");
		trans.update(first);
		open = trans.getAllNotExportedInventTrans();
		assertEquals(1, open.size());
		assertEquals("B2", open.get(0).getBatchId());

		// Both moves share the id T1, and one delete removes them both.
		trans.deleteWithId("T1");
		assertEquals(0, trans.getAllNotExportedInventTrans().size());
	}
}
