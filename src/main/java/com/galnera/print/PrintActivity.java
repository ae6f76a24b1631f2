/*
 * A transparent activity that prints one sale receipt and then finishes. onCreate checks the TYPE
 * extra, loads the sale, its lines, customer, company and settings, and then picks a printer: the
 * first bonded device named DEFAULT_PR_NAME, or else the result of DeviceListActivity. print
 * builds the receipt text on the main thread, sends it over an RFCOMM socket on a worker thread,
 * and reports the outcome with a toast before finishing.
 */
package com.galnera.print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.galnera.dbsources.CompanyTableDataSource;
import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.CompanyTable;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.OptionsTable;
import com.galnera.dbtables.PrinterSettings;
import com.galnera.dbtables.SalesLineTable;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.utils.DateUT;
import com.galnera.utils.NumberUT;
import com.galnera.utils.StringUT;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Prints a sale as plain text on the non-fiscal serial printer (print type PRINT_NONFISCAL), the
 * way PrintPayment prints a payment: a bonded device named DEFAULT_PR_NAME, else the device
 * picker; the text goes in Windows-1251 straight to the Bluetooth socket. Extras: ID, PAID, TYPE
 * (PrinterSettings.PRINT_SALE) and DOC.
 */
public class PrintActivity extends Activity {

	private static final String TAG = "PFL";
	private static final String DEFAULT_PR_NAME = "DPP-250";
	private static final int REQUEST_GET_DEVICE = 0;
	/**
	 * Printed line width in characters, passed to every StringUT alignment helper.
	 */
	private static final int LINE = 32;

	private String docName;
	private String paid;
	private SalesTable sale;
	private List<SalesLineTable> saleLines;
	private CustTable customer;
	private CompanyTable company;
	private OptionsTable settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Transparent);
		Bundle extras = getIntent().getExtras();
		String salesId = (String) extras.getSerializable("ID");
		paid = (String) extras.getSerializable("PAID");
		docName = (String) extras.getSerializable("DOC");
		// Only PRINT_SALE is handled; any other type closes the screen before anything is loaded.
		if ((Integer) extras.getSerializable("TYPE") != PrinterSettings.PRINT_SALE) {
			finish();
			return;
		}
		loadData(salesId);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			Toast.makeText(this, "Bluetooth не е включен!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The first bonded device with the default name is used at once, without asking the user.
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (DEFAULT_PR_NAME.equals(device.getName())) {
				print(device);
				return;
			}
		}
		startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_GET_DEVICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or any other request ends the activity without printing.
		if (requestCode == REQUEST_GET_DEVICE && resultCode == RESULT_OK) {
			String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
			// The picker's address is turned into a device through the default adapter.
			print(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		} else {
			finish();
		}
	}

	private void loadData(String salesId) {
		SalesTableDataSource dST = new SalesTableDataSource(this);
		SalesLineTableDataSource dSLT = new SalesLineTableDataSource(this);
		CustTableDataSource dCT = new CustTableDataSource(this);
		CompanyTableDataSource dC = new CompanyTableDataSource(this);
		OptionTableDataSource dO = new OptionTableDataSource(this);
		// Five sources are opened, read once into fields and closed; buildText later works only
		// from these fields.
		dST.open();
		dSLT.open();
		dCT.open();
		dC.open();
		dO.open();
		sale = dST.getSalesTableFromId(salesId);
		saleLines = dSLT.getAllItemsWithSalesId(salesId);
		// The sale must exist for this id, since its customer number is read straight away; the
		// customer itself may be missing and buildText allows for that.
		customer = dCT.getCustTableFromCustNum(sale.getCustNum());
		company = dC.getTable();
		settings = dO.getSettings();
		dST.close();
		dSLT.close();
		dCT.close();
		dC.close();
		dO.close();
	}

	/** Connects to the device and prints the sale on a background thread, then finishes. */
	private void print(final BluetoothDevice device) {
		// The text is built on the main thread before the worker starts, so the worker only does
		// I/O.
		final String text = buildText();
		new Thread(new Runnable() {
			public void run() {
				String result = "Документът е принтиран.";
				BluetoothSocket socket = null;
				try {
					socket = device.createRfcommSocketToServiceRecord(PrinterSettings.APPLIACATION_UUID);
					// Discovery is cancelled before connecting because an active Bluetooth scan
					// slows a new connection.
					BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					socket.connect();
					OutputStream os = socket.getOutputStream();
					os.write(text.getBytes(Charset.forName("Windows-1251")));
					os.flush();
				} catch (IOException e) {
					Log.w(TAG, "PrintActivity: " + e.getMessage());
					result = "Възникна проблем по време на принтиране";
				} finally {
					// The socket is closed whether the write succeeded or not; a failure to close
					// is only logged and does not change the message.
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							Log.w(TAG, "PrintActivity: " + e.getMessage());
						}
					}
				}
				final String message = result;
				// Toast and finish must run on the main thread, so the outcome is posted back
				// there.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(PrintActivity.this, message, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		}).start();
	}

	private String buildText() {
		String dash = " ------------------------------ \n";
		StringBuilder sb = new StringBuilder();
		sb.append(StringUT.center(company.getCompanyName(), LINE)).append("\n");
		sb.append(StringUT.center(company.getInvoiceAddress(), LINE)).append("\n");
		sb.append(StringUT.keyPlusValueLine("Търговец", settings.getComment(), LINE)).append("\n");
		sb.append(dash);
		sb.append(" ").append(docName).append("\n");
		sb.append(" Док. N:").append(sale.getSalesId()).append("/")
				.append(DateUT.formatDate(sale.getSalesDate())).append("\n");
		sb.append(dash);
		// The customer block, with its separator, is left out when no customer row matched the
		// sale.
		if (customer != null) {
			sb.append(StringUT.keyPlusValueLine("Клиент", customer.getName(), LINE)).append("\n");
			sb.append(StringUT.keyPlusValueLine("ЕИК", customer.getEik(), LINE)).append("\n");
			sb.append(StringUT.keyPlusValueLine("МОЛ", customer.getMol(), LINE)).append("\n");
			sb.append(dash);
		}
		for (SalesLineTable line : saleLines) {
			sb.append(" ").append(line.getItemName()).append("\n");
			// Each item takes two lines: its name, then quantity times price with the line amount
			// aligned right.
			sb.append(StringUT.alignRightLine(line.getQty() + " x " + line.getSalesPrice(),
					line.getLineAmount(), "лв", LINE)).append("\n");
		}
		sb.append(dash);
		sb.append(StringUT.alignRightLine("Сума", sale.getTotalAmount(), "лв", LINE)).append("\n");
		sb.append(StringUT.alignRightLine("Платено",
				NumberUT.formatPrice(Double.parseDouble(paid.replaceAll("\\,", ".")), true),
				"лв", LINE)).append("\n");
		sb.append(dash);
		sb.append(" Получил:\n\n");
		// The trailing blank lines feed paper past the signature and timestamp so the receipt can
		// be torn off.
		sb.append("     ").append(DateUT.getToday()).append("  ").append(DateUT.getTimeNow())
				.append("\n\n\n");
		return sb.toString();
	}
}
