/*
 * Robolectric tests of paying open items from the dashboard's payments tile. setUp seeds three
 * open items (two invoices and one negative return for the same customer) and a number sequence of
 * type "4" that the tests expect to hand out P0007 and then P0008. Each test writes the settings
 * row with option() and opens PaymentsActivity with the intent the tile actually started. It then
 * drives the row menu and the amount dialog. Results are read back from the payment transactions,
 * the payments table and the sequence, not from the screen.
 */
package com.galnera.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnera.dbsources.NumSeqTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PaymentTransTableDataSource;
import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.PaymentTransTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.print.DatecsPrintActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Paying an open invoice, from the dashboard's payments tile.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsActivityTest {

	/**
	 * Used both as the telephony device id and as the IMEI of the settings row in option(), so the
	 * row belongs to this device.
	 */
	private static final String IMEI = "356938035643809";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		PaymentsTableDataSource payments = new PaymentsTableDataSource(app);
		payments.open();
		// The last field is the amount still owed: 80,00 + 50,00 + -20,00 = 110,00, the sum the
		// list shows first.
		payments.createPayment("F100", "100", "АЛФА ЕООД", "01.03.2026", "15.03.2026", "100", "120,00", "80,00");
		payments.createPayment("F200", "200", "БЕТА ООД", "02.03.2026", "16.03.2026", "200", "50,00", "50,00");
		payments.createPayment("R300", "200", "БЕТА ООД", "03.03.2026", "17.03.2026", "200", "-20,00", "-20,00");
		payments.close();
		NumSeqTableDataSource seq = new NumSeqTableDataSource(app);
		seq.open();
		// Type "4" with counter 7 and mask P####: the first saved payment is expected to be P0007,
		// and each later one takes the next number.
		seq.createNumSeq("4", 7, "ag01", "P####", "");
		seq.close();
	}

	/** The settings row: typeSales "1" is ex-van, "0" presale; printType "0" non-fiscal Datecs. */
	private void option(String typeSales) {
		OptionTableDataSource options = new OptionTableDataSource(app);
		options.open();
		// Only typeSales changes between tests; every other positional value is the same in all of
		// them.
		options.createOption(IMEI, typeSales, "0", "", "Фирма", "AG01", "ag01", "", 0, "1", "0", "1", "", "", "1", "0",
				"1", "0", "0", "0", "0", "0");
		options.close();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Kept so that the full-payment test can take this same PaymentsActivity through stop and
	 * restart.
	 */
	private ActivityController<PaymentsActivity> controller;

	private PaymentsActivity openPayments() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.paymentsBtn).performClick();
		// Reusing the started intent gives PaymentsActivity whatever extras the dashboard passes.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PaymentsActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(PaymentsActivity.class, intent).setup();
		PaymentsActivity payments = controller.get();
		idle();
		return payments;
	}

	/** Taps a row and picks a payment kind from the menu that opens. */
	private void pay(PaymentsActivity payments, int row, String kind) {
		ListView list = payments.getListView();
		// Uses getChildAt(row), so the row must be a laid-out child; the tests rely on rows 0, 1
		// and 2 being F100, F200 and R300.
		list.performItemClick(list.getChildAt(row), row, row);
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Entries are matched by their visible title, so renaming a menu string makes this end
			// in "no menu entry".
			if (kind.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		fail("no menu entry " + kind);
	}

	private void typeAmount(String amount) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(amount);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private List<PaymentTransTable> transactions() {
		PaymentTransTableDataSource trans = new PaymentTransTableDataSource(app);
		trans.open();
		List<PaymentTransTable> all = trans.getAllTransactions();
		trans.close();
		return all;
	}

	private String owed(String invoiceId) {
		PaymentsTableDataSource payments = new PaymentsTableDataSource(app);
		payments.open();
		// Reads the invoice's row afresh on each call, so it reflects what was saved.
		String owed = payments.getTableFromInvoice(invoiceId).getPaymentAmount();
		payments.close();
		return owed;
	}

	private String nextNumber() {
		NumSeqTableDataSource seq = new NumSeqTableDataSource(app);
		seq.open();
		// The test later expects P0008 to be used after it has read P0008 here, so reading the
		// next number does not use it up.
		String next = seq.getNextNumFromType("4");
		seq.close();
		return next;
	}

	@Test
	public void partialPaymentLowersTheDebtAndWritesANumberedTransaction() {
		option("0");
		PaymentsActivity payments = openPayments();
		assertEquals(3, payments.getListAdapter().getCount());
		assertEquals("110,00лв", ((TextView) payments.findViewById(R.id.sum)).getText().toString());

		pay(payments, 0, "Частично плащане");
		// "30,5" is stored as "30,50"; 80,00 − 30,50 = 49,50 left on F100, and the list sum falls
		// from 110,00 to 79,50.
		typeAmount("30,5");

		List<PaymentTransTable> trans = transactions();
		assertEquals(1, trans.size());
		assertEquals("P0007", trans.get(0).getPaymentId());
		assertEquals("F100", trans.get(0).getPaymentInvoice());
		assertEquals("30,50", trans.get(0).getPaymentAmount());
		assertEquals("49,50", owed("F100"));
		assertEquals("P0008", nextNumber());
		assertEquals("79,50лв", ((TextView) payments.findViewById(R.id.sum)).getText().toString());

		// a return keeps its minus sign, on the payment and on what is left
		pay(payments, 2, "Частично плащане");
		typeAmount("-5");
		trans = transactions();
		assertEquals(2, trans.size());
		// Index 0 holds the newest transaction, so getAllTransactions lists the latest first.
		assertEquals("P0008", trans.get(0).getPaymentId());
		assertEquals("-5,00", trans.get(0).getPaymentAmount());
		// -20,00 − (-5,00) = -15,00 still owed on the return.
		assertEquals("-15,00", owed("R300"));
		// an amount typed without the minus is taken whole
		pay(payments, 2, "Частично плащане");
		typeAmount("12");
		trans = transactions();
		assertEquals(3, trans.size());
		// 12 typed on a negative item is saved as -12,00; -15,00 − (-12,00) = -3,00.
		assertEquals("-12,00", trans.get(0).getPaymentAmount());
		assertEquals("-3,00", owed("R300"));
	}

	@Test
	public void fullPaymentClearsTheDebtAndOffersTheReceiptExVan() {
		SalesTableDataSource sales = new SalesTableDataSource(app);
		sales.open();
		// A sale S0200 whose invoice field is F200; after F200 is paid, this sale's receipt is
		// what gets offered.
		sales.createSale("S0200", "200", "БЕТА ООД", "200", "02.03.2026", "3", "", "16.03.2026", "", "", "1", "F200",
				"02.03.2026", "ag01", "", "", "", "1", "50,00", "", "", "0");
		sales.close();
		// typeSales "1" makes the session ex-van, which is why a print offer follows the payment.
		option("1");
		PaymentsActivity payments = openPayments();

		pay(payments, 1, "Пълно плащане");
		// Confirms the full-payment question for the whole 50,00.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		List<PaymentTransTable> trans = transactions();
		assertEquals(1, trans.size());
		assertEquals("P0007", trans.get(0).getPaymentId());
		assertEquals("50,00", trans.get(0).getPaymentAmount());
		assertEquals("0,00", owed("F200"));
		// The paid invoice leaves the list, so three rows become two.
		assertEquals(2, payments.getListAdapter().getCount());

		// ex-van: the receipt of the sale behind the invoice is offered
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Advances a second of looper time so that the delayed start of the print screen happens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent print = shadowOf(payments).getNextStartedActivity();
		assertEquals(DatecsPrintActivity.class.getName(), print.getComponent().getClassName());
		assertEquals("S0200", print.getStringExtra("ID"));
		assertEquals("50,00", print.getStringExtra("PAID"));
		assertEquals(1, print.getIntExtra("TYPE", 0));
		// the print screen covers the list, which then comes back
		controller.pause().stop().restart().start().resume();
		assertEquals(2, payments.getListAdapter().getCount());
	}

	@Test
	public void refusesAnAmountAboveTheDebtOrInABadForm() {
		option("0");
		PaymentsActivity payments = openPayments();

		pay(payments, 0, "Частично плащане");
		// One cent above the 80,00 owed on F100.
		typeAmount("80,01");
		assertEquals("Сумата надвишава задължението! Моля въведете валидна сума!", ShadowToast.getTextOfLatestToast());
		// the dialog opens again for another try
		typeAmount("12,345");
		assertEquals("Моля въведете валидна сума!", ShadowToast.getTextOfLatestToast());
		typeAmount("десет");
		assertEquals("Моля въведете валидна сума!", ShadowToast.getTextOfLatestToast());

		// No refused entry wrote a transaction, changed the debt or used up P0007.
		assertTrue(transactions().isEmpty());
		assertEquals("80,00", owed("F100"));
		assertEquals("P0007", nextNumber());
	}
}
