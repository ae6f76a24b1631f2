/*
 * Tests the open-invoice and payment-transaction sources against four invoices for two clients,
 * with amounts written both with a comma and with a dot. Each invoice row carries an invoice
 * amount and an amount still owed. The tests check which rows count as open, how owed sums and
 * payment limits come out, how a payment lowers the amount owed, and how transactions are found by
 * day, period, invoice and export flag.
 */
package com.galnera.dbsources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.PaymentTransTable;
import com.galnera.dbtables.PaymentsTable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

	private PaymentsTableDataSource payments;
	private PaymentTransTableDataSource trans;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		payments = new PaymentsTableDataSource(context);
		trans = new PaymentTransTableDataSource(context);
		payments.open();
		trans.open();
		payments.createPayment("INV1", "C1", "Клиент 1", "01.01.2025", "15.01.2025", "C1", "100,00", "100,00");
		// INV2 owes "0,00" and so is closed, while INV3 owes a negative amount and INV4 an amount
		// written with a dot.
		payments.createPayment("INV2", "C1", "Клиент 1", "02.01.2025", "16.01.2025", "C1", "50.00", "0,00");
		payments.createPayment("INV3", "C2", "Клиент 2", "03.01.2025", "17.01.2025", "C2", "30", "-5");
		payments.createPayment("INV4", "C2", "Клиент 2", "04.01.2025", "18.01.2025", "C2", "20", "20.5");
	}

	@After
	public void tearDown() {
		trans.close();
		payments.close();
	}

	private static CustTable client(String num, String limit) {
		CustTable ct = new CustTable();
		ct.setNum(num);
		ct.setPaymentLimit(limit);
		return ct;
	}

	@Test
	public void openInvoicesAreThoseWithAnAmountLeft() {
		List<PaymentsTable> unpaid = payments.getAllUnpaidPayments();
		// INV1, INV3 and INV4 still owe something; INV2's zero leaves it out.
		assertEquals(3, unpaid.size());
		assertEquals(new HashSet<String>(Arrays.asList("C1", "C2")), payments.getAllClientNums());
		assertEquals(Arrays.asList("INV4"), payments.getAllInvoiceIdsForClient("C2"));
		assertEquals(1, payments.getPaymentsForClient("Клиент 2").size());
		assertEquals(100.0, payments.getSumOfPaymentsWithIds(Arrays.asList("INV1", "INV2", "INV3")), 0.001);
		// C2 owes -5 + 20.5 = 15.5.
		assertEquals(15.5, payments.getSumOfUnpaidPaymentsForClient("C2"), 0.001);

		// C1 owes exactly its 100,00 limit, which already counts as over.
		assertTrue(payments.isOverPaymentLimit(client("C1", "100,00")));
		assertFalse(payments.isOverPaymentLimit(client("C1", "150,00")));
	}

	@Test
	public void anInvoiceWithoutAnAmountIsNoOpenInvoice() {
		payments.createPayment("INV5", "C3", "Клиент 3", "05.01.2025", "19.01.2025", "C3", "10", "");
		assertEquals(3, payments.getAllUnpaidPayments().size());
		// An empty amount owed leaves INV5 closed, so the total stays 100 - 5 + 20.5 = 115.5.
		assertEquals(115.5, payments.getSumOfAllUnpaidPayments(), 0.001);
		assertEquals(0, payments.getPaymentsFromCustNum("C3").size());
		assertFalse(payments.hasPending("C3"));
	}

	@Test
	public void paymentLimitCountsTheCentsOfAmountsStoredWithADot() {
		// C2 owes -5 and 20.5, so 15.5 in all
		assertTrue(payments.isOverPaymentLimit(client("C2", "15,50")));
	}

	@Test
	public void aPaymentLowersTheOpenAmountUntilTheInvoiceIsClosed() {
		PaymentsTable invoice = payments.getTableFromInvoice("INV1");
		payments.updatePayment(invoice, "40.5");
		// The dot in 40.5 comes back as a comma, and the invoice amount is untouched.
		assertEquals("40,5", payments.getPaymentAmountForId("INV1"));
		assertEquals("100,00", payments.getInvoiceAmountForId("INV1"));
		assertTrue(payments.hasPending("C1"));

		// Paying down to 0 closes INV1 and leaves C1 with nothing pending.
		payments.updatePayment(invoice, "0");
		assertFalse(payments.hasPending("C1"));
		assertEquals(0, payments.getPaymentsFromCustNum("C1").size());
		assertEquals(2, payments.getAllUnpaidPayments().size());
	}

	@Test
	public void transactionsByDayPeriodInvoiceAndExport() {
		trans.createPaymentTrans("P1", "C1", "Клиент 1", "05.01.2025", "10,00", "10:00:00", "INV1", "0");
		trans.createPaymentTrans("P2", "C1", "Клиент 1", "5.1.2025", "5,00", "11:00:00", "INV1", "0");
		trans.createPaymentTrans("P3", "C2", "Клиент 2", "20.01.2025", "20,50", "12:00:00", "INV4", "1");

		// 05.01.2025 and 5.1.2025 count as the same day.
		assertEquals(2, trans.getAllTransactionsForDay("05.01.2025").size());
		List<PaymentTransTable> period = trans.getAllTransactionsForPeriod("01.01.2025", "10.01.2025");
		assertEquals(2, period.size());
		assertEquals("P2", period.get(0).getPaymentId());
		// Both period bounds are included: 05.01 to 20.01 brings in all three.
		assertEquals(3, trans.getAllTransactionsForPeriod("05.01.2025", "20.01.2025").size());
		assertEquals(2, trans.getTransactionsForInvoice("INV1").size());

		// P3 was created exported, so only P1 and P2 are waiting.
		List<PaymentTransTable> notExported = trans.getAllNotExportedPayTrans();
		assertEquals(2, notExported.size());
		PaymentTransTable p1 = notExported.get(0);
		p1.setIsExported("1");
		assertTrue(trans.update(p1));
		notExported = trans.getAllNotExportedPayTrans();
		assertEquals(1, notExported.size());
		assertEquals("P2", notExported.get(0).getPaymentId());
	}
}
