/*
 * Prints one document on a Datecs printer reached over Bluetooth or through a network client: a
 * sale, a payment, a sale report or a paid-obligations report, chosen by the intent's "TYPE"
 * extra. onCreate reads the intent extras and database rows, then tries the paired device named
 * DEFAULT_PR_NAME. If that fails, waitForConnection opens a device picker and a TCP PrinterServer
 * side by side, and whichever connects first calls initPrinter and then startPrint. startPrint
 * sends printType to one builder, which writes tagged text into the shared static sb, sends it and
 * then calls finishPrint. finishPrint offers a copy or a goods receipt, or closes the activity.
 * Blocking work runs on background threads through doJob, and mRestart decides whether an I/O
 * error starts the connection flow again.
 */
package com.galnera.print;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.datecs.api.card.FinancialCard;
import com.datecs.api.printer.Printer;
import com.datecs.api.printer.PrinterInformation;
import com.datecs.api.printer.ProtocolAdapter;
import com.galnera.dbsources.CompanyTableDataSource;
import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.CompanyTable;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.OptionsTable;
import com.galnera.dbtables.PaymentTransTable;
import com.galnera.dbtables.PaymentsTable;
import com.galnera.dbtables.PrinterSettings;
import com.galnera.dbtables.SalesLineTable;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.reports.PaidForReportActivity;
import com.galnera.utils.DateUT;
import com.galnera.utils.DialogUT;
import com.galnera.utils.NumberUT;
import com.galnera.utils.StringUT;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Set;

@SuppressLint({ "NewApi", "Wakelock" })
public class DatecsPrintActivity extends Activity {
    // Log tag for every message; TAG2 is prepended only by the default-connection and
    // adapter-check paths.
    protected static final String TAG = "PFL";
    protected static final String TAG2 = "Print: ";
    /** Flag to enable / disable debug messages. */
    private static final boolean DEBUG = true;
    /**
     * Max length of a line printed on a page with the current printer
     * configurations.
     */
    private static final int PRINTER_LINELIMIT = 44;

    /** Default paired bluetooth device name. */
    private static final String DEFAULT_PR_NAME = "DPP-350";

    // Intent request codes
    private static final int REQUEST_GET_DEVICE = 0;
    private static final int REQUEST_ENABLE_BT = 1;
    // Static buffer shared by every print builder. Each job assigns a fresh StringBuilder before
    // appending, and addCustName, addMol and addAddress write into it, so those helpers are only
    // meaningful while a print job is building.
    private static StringBuilder sb;
    private PowerManager powerManager;
    // Full wake lock acquired by startPrint at every print pass and released by finishPrint, by
    // the error branches of the print jobs, or by closeActivity.
    private PowerManager.WakeLock wakeLock;
    private BluetoothAdapter mAdapter;
    private BluetoothDevice mDevice;
    private ProgressDialog dialog;
    private BluetoothSocket mBTSocket;
    // TCP server that waits for a network client. It is non-null only between waitForConnection
    // and the next closePrinterServer, which runs when a Bluetooth device is picked or connections
    // are closed.
    private PrinterServer mPrinterServer;
    private ProtocolAdapter mProtocolAdapter;
    private Printer mPrinter;
    private PrinterInformation mPrinterInfo;
    private AlertDialog.Builder builder;
    // Volatile because the worker threads and the event-pulling thread read it. It is true from
    // onCreate until back or destroy, and error() restarts the connection flow only while it is
    // set, so failures during shutdown stay silent.
    private volatile boolean mRestart;
    private String mDeviceName;
    private String mDeviceAddress;
    private Socket mPrinterSocket;
    private InputStream mInputStream;
    // One of the PrinterSettings.PRINT_* constants. It selects the loading branch in
    // getDataFromBundle and the print method in startPrint.
    private int printType;
    // Report total taken from PaidForReportActivity; only the payment-report path sets and prints
    // it.
    private double total;
    // Amount paid, parsed from the "PAID" extra for every print type. The sale and payment
    // builders subtract it to get left.
    private double paid;
    private double left;
    private String salesId;
    private String fiscSalesId;
    private String docName;
    // Label printed under the document title. It starts as "ОРИГИНАЛ", askForCopy switches it to
    // "КОПИЕ", and askForPPP sets it back to "ОРИГИНАЛ".
    private String original;
    // Set after a successful pass unless mFinish is set; finishPrint then offers a copy before
    // anything else.
    private boolean mCopy;
    // Set by askForCopy when a normal sale's copy is printed, so finishPrint next offers the goods
    // receipt.
    private boolean askPPP;
    // Marks the current pass as a copy, so a successful print does not arm mCopy again.
    private boolean mFinish;
    private double paymentAmount;
    // Goods-receipt mode, from the "PPP" extra or from askForPPP. It hides the company address,
    // EIK, MOL and bank block, raises unit prices by 20% and changes the totals block.
    private boolean mPPP;
    private String dateInterval;
    private List<PaymentTransTable> paymentTransactions;
    private CompanyTable company;
    private CustTable customer;
    private SalesTable sale;
    private PaymentsTable payment;
    private List<SalesLineTable> saleLines;
    private OptionsTable settings;
    private SalesTableDataSource datasourceST;
    private SalesLineTableDataSource datasourceSLT;
    private PaymentsTableDataSource datasourcePT;
    private CustTableDataSource datasourceCT;

    // Both refer to this activity; activity is passed to the orientation lock, and context is used
    // for data sources and dialogs.
    private DatecsPrintActivity activity;
    private Context context;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setTheme(R.style.Theme_Transparent);

	activity = this;
	context = this;

	mAdapter = BluetoothAdapter.getDefaultAdapter();

	powerManager = (PowerManager) context
		.getSystemService(Context.POWER_SERVICE);
	// Created here but not acquired; startPrint takes it just before each print pass.
	wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
		"My Lock");
	// Set before any connection attempt, so a failed first default connection falls back to the
	// picker and network server.
	mRestart = true;
	original = "ОРИГИНАЛ";

	// Order matters: getDataFromBundle queries the data sources opened here, and initializeAdapter
	// may start printing on a background thread, which needs the bundle, company and settings data
	// already loaded.
	initDBSources();
	getDataFromBundle();
	loadCompanyData();
	initializeAdapter();
    }

    // The four sources stay open for the whole print flow. closeDBSources closes them, and it is
    // called from closeActivity and again from onDestroy.
    private void initDBSources() {
	datasourceST = new SalesTableDataSource(context);
	datasourceSLT = new SalesLineTableDataSource(context);
	datasourcePT = new PaymentsTableDataSource(context);
	datasourceCT = new CustTableDataSource(context);
	openDBSources();
    }

    private void openDBSources() {
	datasourceST.open();
	datasourceSLT.open();
	datasourcePT.open();
	datasourceCT.open();
    }

    private void closeDBSources() {
	datasourceST.close();
	datasourceSLT.close();
	datasourcePT.close();
	datasourceCT.close();
    }

    // Extras are stored as Serializable and cast directly. Amounts accept a comma as decimal
    // separator, so "12,50" becomes "12.50" and parses as 12.5.
    private void getDataFromBundle() {
	Bundle extras = getIntent().getExtras();
	printType = (Integer) extras.getSerializable("TYPE");
	docName = (String) extras.getSerializable("DOC");
	paid = Double.parseDouble(((String) extras.getSerializable("PAID"))
		.replaceAll("\\,", "."));

	// A sale print loads the sale header, all its lines and the customer found by the sale's
	// customer number.
	if (printType == PrinterSettings.PRINT_SALE) {
	    salesId = (String) extras.getSerializable("ID");
	    mPPP = (Boolean) extras.getSerializable("PPP");
	    fiscSalesId = (String) extras.getSerializable("OTHER_ID");
	    sale = datasourceST.getSalesTableFromId(salesId);
	    saleLines = datasourceSLT.getAllItemsWithSalesId(salesId);
	    customer = datasourceCT.getCustTableFromCustNum(sale.getCustNum());

	} else if (printType == PrinterSettings.PRINT_PAYMENT) {
	    salesId = (String) extras.getSerializable("ID");
	    String owed = (String) extras.getSerializable("OWED");

	    // Same comma-to-dot step as "PAID": an owed value "80,00" parses as 80.0.
	    if (owed.contains(",")) {
		owed = owed.replaceAll("\\,", ".");
	    }

	    paymentAmount = Double.parseDouble(owed);

	    sale = datasourceST.getSalesTableFromId(salesId);

	    // When no sale row has this ID, the ID itself is used as the invoice id for the payment
	    // lookup.
	    if (sale != null) {
		payment = datasourcePT.getTableFromInvoice(sale.getInvoiceId());
	    } else {
		payment = datasourcePT.getTableFromInvoice(salesId);
	    }

	    customer = datasourceCT.getCustTableFromCustNum(payment.getCustNum());

	} else if (printType == PrinterSettings.PRINT_SALE_REPORT) {
	    // The sale report needs no data from the bundle.
	} else if (printType == PrinterSettings.PRINT_PAYMENT_REPORT) {

	    // The payment report takes its rows, period text and total from the PaidForReportActivity
	    // instance, which must already hold them when this activity starts.
	    PaidForReportActivity report = PaidForReportActivity.getInstance();
	    paymentTransactions = PaidForReportActivity.getInstance()
		    .getTableList();
	    dateInterval = report.datePeriod;
	    total = report.amount;
	}
    }

    // Opens its own short-lived sources, reads the single company row and the option settings,
    // then closes both.
    private void loadCompanyData() {

	CompanyTableDataSource companyDS = new CompanyTableDataSource(context);
	OptionTableDataSource optionDS = new OptionTableDataSource(context);
	companyDS.open();
	optionDS.open();

	company = companyDS.getTable();
	settings = optionDS.getSettings();

	companyDS.close();
	optionDS.close();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
	// mRestart is cleared before the connections close, so worker threads that fail on the
	// torn-down streams report nothing and do not reopen the picker. finish() is called instead of
	// super.onBackPressed().
	mRestart = false;
	closeActiveConnection();
	finish();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
	// Same shutdown as onBackPressed, plus closing the data sources that were opened in onCreate.
	super.onDestroy();
	mRestart = false;
	closeActiveConnection();
	closeDBSources();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	// Result of DeviceListActivity. OK connects to the chosen address, 0 (RESULT_CANCELED) closes
	// the activity unless a network client has connected, and any other code shows a toast and
	// restarts the connection flow.
	case REQUEST_GET_DEVICE:
	    if (resultCode == Activity.RESULT_OK) {
		String address = data
			.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		establishBluetoothConnection(address);
	    } else if (resultCode == 0) {// meaning user cancelled from device
		// dialog-> do not do anything but
		// close activity
		if (mPrinterSocket == null) {
		    // When a network client connected, onConnect closed the picker with finishActivity,
		    // which also arrives here as a cancel; the activity must then stay open to print.
		    closeActivity();
		}
	    } else {
		Toast.makeText(context,
			"Неуспешно свързване с устройството. Моля опитайте отново.",
			Toast.LENGTH_SHORT).show();
		waitForConnection();
	    }
	    break;
	// RESULT_OK from the Bluetooth enable request tries the default printer on a worker thread, a
	// cancel closes the activity, and any other result offers a retry.
	case REQUEST_ENABLE_BT:
	    if (resultCode == Activity.RESULT_OK) {
		doJob(new Runnable() {
		    @Override
		    public void run() {
			atemptConnectDefault();
		    }
		}, DEFAULT_PR_NAME,
			"Свързване с принтер по подразбиране. Моля изчакайте...");

	    } else if (resultCode == Activity.RESULT_CANCELED) {
		closeActivity();
	    } else {
		showBTOnFailDialog();
	    }
	    break;
	}
    }

    // Three outcomes: an enabled adapter tries the default printer in the background, a disabled
    // adapter asks the user to enable Bluetooth, and a missing adapter shows only the toast from
    // adapterIsEnabled, leaving the activity open.
    private void initializeAdapter() {
	if (adapterIsEnabled()) {
	    doJob(new Runnable() {
		@Override
		synchronized public void run() {
		    // Skips the attempt when a Bluetooth or network connection is already up, so a second
		    // call cannot open a second socket.
		    if (!(mBTSocket != null && mBTSocket.isConnected())
			    && !(mPrinterSocket != null && mPrinterSocket
				    .isConnected())) {
			atemptConnectDefault();
		    }
		}
	    }, DEFAULT_PR_NAME,
		    "Свързване с принтер по подразбиране. Моля изчакайте...");

	} else if (mAdapter != null) {
	    Intent enableIntent = new Intent(
		    BluetoothAdapter.ACTION_REQUEST_ENABLE);
	    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}
    }

    // Falls back to the picker and network server both when no paired device has the default name
    // and when connecting or initialising throws IOException.
    private void atemptConnectDefault() {
	try {
	    boolean conDefault = connectDefault();

	    if (!conDefault) {
		Log.d(TAG, TAG2 + "Could not connect to default printer!");
		waitForConnection();
	    }
	} catch (IOException e) {
	    waitForConnection();
	    Log.w(TAG, TAG2 + "-onActivityResult(): " + e.getMessage());
	}
    }

    /**
     * Check if adapter is enabled.
     * 
     * @return true if the bluetooth adapter is enabled, otherwise false.
     */
    private boolean adapterIsEnabled() {
	// A missing adapter shows a toast and returns false; a present but disabled adapter returns
	// false with no message.
	boolean enabled = false;
	if (mAdapter == null) {
	    Log.w(TAG, TAG2 + "-adapterIsEnabled(): "
		    + "No Bluetooth adapter available.");
	    Toast.makeText(
		    context,
		    "Bluetooth не се поддържа от това устройство",
		    Toast.LENGTH_SHORT).show();
	} else if (mAdapter.isEnabled()) {
	    enabled = true;
	}
	return enabled;
    }

    /**
     * Retrieves the list of paired devices and tries to find the default
     * printer; if found, establishes a connection to it and starts printing.
     * 
     * @return true if the bluetooth device is connected and setup, otherwise
     * false.
     * @throws IOException
     */
    private boolean connectDefault() throws IOException {
	// Scans the bonded devices for an exact name match with DEFAULT_PR_NAME and uses the first
	// match. An empty set, or no match, returns false.
	boolean result = false;
	Set<BluetoothDevice> devices = mAdapter.getBondedDevices();

	if (devices.size() > 0) {
	    for (BluetoothDevice device : devices) {
		if (DEFAULT_PR_NAME.equals(device.getName())) {
		    mDevice = device;
		    mDeviceAddress = mDevice.getAddress();
		    mDeviceName = DEFAULT_PR_NAME;
		    // Discovery is cancelled before the RFCOMM connect because a running discovery slows
		    // the connection.
		    mAdapter.cancelDiscovery();
		    Log.w(TAG,
			    TAG2
				    + "-connectDefault(): Retrieved Bluetooth Device address: "
				    + mDeviceAddress);
		    mBTSocket = mDevice
			    .createRfcommSocketToServiceRecord(PrinterSettings.APPLIACATION_UUID);
		    // connect() blocks; its IOException, or one from initPrinter, propagates to
		    // atemptConnectDefault.
		    mBTSocket.connect();
		    initPrinter(mBTSocket.getInputStream(),
			    mBTSocket.getOutputStream());
		    Log.d(TAG,
			    TAG2
				    + "-connectDefault(): Successful connection to Bluetooth Device");
		    result = true;
		    // Printing is started from inside this method, so a true result means the print job
		    // has already been posted.
		    startPrint();
		    break;
		}
	    }
	}
	return result;
    }

    // Posted to the UI thread because callers run on worker or event-pulling threads; it is
    // skipped once the activity is finishing.
    private void toast(final String text) {
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		if (!DatecsPrintActivity.this.isFinishing()) {
		    Toast.makeText(getApplicationContext(), text,
			    Toast.LENGTH_SHORT).show();
		}
	    }
	});
    }

    // Shows an information dialog with no action, posted to the UI thread for the card and barcode
    // jobs.
    private void dialog(final int iconResId, final String title,
	    final String msg) {
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		DialogUT.noActionDialog(context, iconResId, title, msg);
	    }
	});
    }

    // "Retry" sends the enable request again, and its result comes back through onActivityResult
    // as REQUEST_ENABLE_BT; "Exit" closes the activity.
    private void showBTOnFailDialog() {
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		builder = new AlertDialog.Builder(context);
		builder.setTitle("Внимание!");
		builder.setIcon(R.drawable.alert_warning);
		builder.setMessage("Неуспешно включване на Bluetooth. Моля проверете дали няма проблем с устройството което ползвате.");
		builder.setPositiveButton("Опитай пак",
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent,
					REQUEST_ENABLE_BT);

			    }
			});
		builder.setNegativeButton("Изход",
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				closeActivity();
			    }
			});

		AlertDialog msg = builder.create();
		msg.show();
	    }
	});
    }

    // Does nothing unless resetConnection is true. Callers pass mRestart, so errors during
    // shutdown are dropped. Otherwise it shows the text and restarts waitForConnection on the
    // calling thread.
    private void error(final String text, final boolean resetConnection) {
	if (resetConnection) {
	    runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    Toast.makeText(getApplicationContext(), text,
			    Toast.LENGTH_SHORT).show();
		}
	    });
	    waitForConnection();
	}
    }

    // Shows a modal, non-cancelable progress dialog on the UI thread, then runs job on a new
    // thread and keeps the screen orientation locked for its duration.
    private void doJob(final Runnable job, final String title,
	    final String message) {

	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {

		// Each call keeps its own dialog, so a job that starts another doJob(), such as connect
		// followed by print, dismisses only the dialog it showed.
		final ProgressDialog dialog = new ProgressDialog(DatecsPrintActivity.this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Thread t = new Thread(new Runnable() {
		    @Override
		    public void run() {
			MainActivity.lockOrientation(activity);
			try {
			    job.run();
			} finally {
			    // The finally block dismisses the dialog and unlocks orientation even when the job
			    // throws.
			    dialog.dismiss();
			    MainActivity.unlockOrientation(activity);
			}
		    }
		});

		t.start();
	    }
	});
    }

    // Wraps the raw streams in a ProtocolAdapter. In protocol mode, printer data goes through
    // channel 1, whose listener and event-pulling thread exist before the Printer is built;
    // otherwise the Printer uses the raw streams. Any IOException, including one from
    // getInformation, reaches the caller.
    protected void initPrinter(InputStream in, OutputStream out)
	    throws IOException {
	mProtocolAdapter = new ProtocolAdapter(in, out);
	if (mProtocolAdapter.isProtocolEnabled()) {
	    // Printer channel
	    final ProtocolAdapter.Channel channel = mProtocolAdapter.getChannel(1);
	    channel.setListener(mChannelListener);
	    // Create new event pulling thread
	    createNewEventPullingThread(channel);

	    mPrinter = new Printer(channel.getInputStream(),
		    channel.getOutputStream());
	} else {
	    mPrinter = new Printer(mProtocolAdapter.getRawInputStream(),
		    mProtocolAdapter.getRawOutputStream());
	}
	mPrinterInfo = mPrinter.getInformation();
    }

    // Called from the event-pulling thread; every toast path marshals to the UI thread, and the
    // card and barcode events start their own read jobs.
    private final ProtocolAdapter.ChannelListener mChannelListener = new ProtocolAdapter.ChannelListener() {
	@Override
	public void onReadEncryptedCard() {
	    toast(getString(R.string.msg_read_encrypted_card));
	}

	@Override
	public void onReadCard() {
	    readMagstripe();
	}

	@Override
	public void onReadBarcode() {
	    readBarcode(0);
	}

	@Override
	public void onPaperReady(boolean state) {
	    if (state) {
		toast(getString(R.string.msg_paper_ready));
	    } else {
		toast(getString(R.string.msg_no_paper));
	    }
	}

	@Override
	public void onOverHeated(boolean state) {
	    if (state) {
		toast(getString(R.string.msg_overheated));
	    }
	}

	@Override
	public void onLowBattery(boolean state) {
	    if (state) {
		toast(getString(R.string.msg_low_battery));
	    }
	}
    };

    // Polls the channel every 50 ms until the first IOException, which ends the thread and is
    // reported through error(), so a reconnection happens only while mRestart is set. An
    // interrupted sleep is logged and the loop carries on.
    private void createNewEventPullingThread(final ProtocolAdapter.Channel c) {
	// Create new thread
	Thread t = new Thread(new Runnable() {
	    @Override
	    public void run() {
		for (;;) {
		    try {
			Thread.sleep(50);
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }
		    try {
			c.pullEvent();
		    } catch (IOException e) {
			e.printStackTrace();
			error(e.getMessage(), mRestart);
			break;
		    }
		}
	    }
	});
	t.start();
    }

    // Synchronous methods
    public synchronized void waitForConnection() {
	// Close active connections.
	closeActiveConnection();
	// Start activity select BT device.
	startActivityForResult(new Intent(this, DeviceListActivity.class),
		DatecsPrintActivity.REQUEST_GET_DEVICE);
	// Start TCP server
	try {
	    // The existing connections are closed and the device picker is launched just above, then
	    // this server waits for a network client. The first to succeed wins: a client connection
	    // closes the picker here, and picking a device closes this server in
	    // establishBluetoothConnection. A failure to create the server is only logged, and the
	    // picker stays open.
	    mPrinterServer = new PrinterServer(
		    new PrinterServerListener() {
			@Override
			public void onConnect(Socket socket) {
			    if (DEBUG) {
				Log.d(TAG, "Accept connection from "
					+ socket.getRemoteSocketAddress()
						.toString());
			    }
			    // Save new socket
			    mPrinterSocket = socket;
			    // Close select bluetooth device activity
			    finishActivity(REQUEST_GET_DEVICE);
			    try {
				// The client socket's streams feed initPrinter, and printing starts on success. An
				// I/O failure while initialising is reported through error(), which restarts the
				// flow only while mRestart is set.
				mInputStream = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				initPrinter(mInputStream, out);
				startPrint();
			    } catch (IOException e) {
				e.printStackTrace();
				error(getString(R.string.msg_failed_to_init)
					+ ". " + e.getMessage(), mRestart);
			    }
			}
		    });
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Triggers an asynchronous attempt to establish a bluetooth connection to
     * the given device.
     * 
     * @param address
     *            The device address
     */
    private void establishBluetoothConnection(final String address) {
	// Do not do reconnection from this point any more.
	closePrinterServer();
	// Try to connect to the device
	doJob(new Runnable() {
	    @Override
	    public void run() {
		// Runs on the doJob thread with the address chosen in the picker; discovery is cancelled
		// before connecting, as in connectDefault.
		mDevice = mAdapter.getRemoteDevice(address);
		mInputStream = null;
		mAdapter.cancelDiscovery();
		OutputStream out = null;
		try {
		    if (DEBUG) {
			Log.d(TAG, "Connect to " + mDevice.getName());
		    }
		    mBTSocket = mDevice
			    .createRfcommSocketToServiceRecord(PrinterSettings.APPLIACATION_UUID);
		    mBTSocket.connect();
		    mInputStream = mBTSocket.getInputStream();
		    out = mBTSocket.getOutputStream();
		} catch (IOException e) {
		    // A failed connect or init is reported, and the job returns without printing; with
		    // mRestart set, error() has already reopened the picker and the server.
		    e.printStackTrace();
		    error("Неушещно свързване с принтер. " + e.getMessage(),
			    mRestart);
		    return;
		}
		try {
		    initPrinter(mInputStream, out);
		} catch (IOException e) {
		    e.printStackTrace();
		    error("Неушещно свързване с принтер. " + e.getMessage(),
			    mRestart);
		    return;
		}
		startPrint();
	    }
	}, mDeviceName, "Свързване с принтер...");
    }

    /**
     * Close bluetooth connection if it is opened.
     */
    private synchronized void closeBlutoothConnection() {
	// The field is cleared before closing, so a second call finds nothing to close; close errors
	// are only logged.
	BluetoothSocket s = mBTSocket;
	mBTSocket = null;
	if (s != null) {
	    if (DEBUG) {
		Log.d(TAG, "Close Blutooth socket");
	    }
	    try {
		s.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Close network server if it is opened.
     */
    private synchronized void closePrinterServer() {
	// Same clear-then-close pattern as closeBlutoothConnection, for the network server.
	PrinterServer s = mPrinterServer;
	mPrinterServer = null;
	if (s != null) {
	    if (DEBUG) {
		Log.d(TAG, "Close Network server");
	    }
	    try {
		s.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Close printer connection and release all allocated resources
     */
    private synchronized void closePrinterConnection() {
	// Releases the printer and the protocol adapter but leaves both fields set.
	if (mPrinter != null) {
	    mPrinter.release();
	}
	if (mProtocolAdapter != null) {
	    mProtocolAdapter.release();
	}
    }

    /**
     * Close network client connection if it is opened.
     */
    private synchronized void closeNetworkConnection() {
	// Clears the client socket before closing it; close errors are only logged.
	Socket s = mPrinterSocket;
	mPrinterSocket = null;
	if (s != null) {
	    try {
		s.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Close active connections
     */
    private synchronized void closeActiveConnection() {
	// The printer objects are released before their underlying Bluetooth socket, network socket
	// or server is closed.
	closePrinterConnection();
	closeBlutoothConnection();
	closeNetworkConnection();
	closePrinterServer();
    }

    // Releases the wake lock and closes the data sources, then onBackPressed clears mRestart,
    // closes every connection and finishes. onDestroy later runs closeDBSources again.
    private void closeActivity() {
	releaseWakeLock();
	closeDBSources();
	onBackPressed();
    }

    private void releaseWakeLock() {
	// The isHeld check avoids releasing a lock that is not held, for example on a path where no
	// print pass ever started.
	if (wakeLock.isHeld()) {
	    wakeLock.release();
	}
    }

    // **********PRINT METHODS***********************

    private void startPrint() {
	// Each pass, including a copy or goods receipt, acquires the lock again. If printType matches
	// no branch, no job starts and nothing calls finishPrint.
	wakeLock.acquire();

	if (printType == PrinterSettings.PRINT_SALE) {
	    printSale();
	} else if (printType == PrinterSettings.PRINT_PAYMENT) {
	    printPayment();
	} else if (printType == PrinterSettings.PRINT_SALE_REPORT) {
	    printSaleReport();
	} else if (printType == PrinterSettings.PRINT_PAYMENT_REPORT) {
	    printPaymentTransReport();
	}
    }

    // Prompts in a fixed order: copy first, then goods receipt, otherwise close. It runs on the
    // worker thread, and the prompts post themselves to the UI thread.
    private void finishPrint() {
	releaseWakeLock();
	if (mCopy) {
	    askForCopy();
	} else if (askPPP) {
	    askForPPP();
	} else {
	    closeActivity();
	}
    }

    // Trace for a normal sale: the original prints and arms mCopy; "Yes" sets askPPP and prints
    // the copy with mFinish set; finishPrint then calls askForPPP; "Yes" there prints the goods
    // receipt and arms mCopy again; this dialog then clears askPPP and prints its copy, after
    // which finishPrint closes the activity.
    private void askForCopy() {
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setMessage("Искате ли да принтирате КОПИЕ?");
		builder.setPositiveButton("Да",
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				// Printing the copy of a normal sale arms the goods-receipt prompt. Copies of
				// a goods receipt, a second pass, or other document types do not.
				if (askPPP || mPPP || printType != PrinterSettings.PRINT_SALE) {
				    askPPP = false;
				} else {
				    askPPP = true;
				}
				mFinish = true;
				mCopy = false;
				original = "КОПИЕ";
				startPrint();

			    }
			});
		builder.setNegativeButton("Не",
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				closeActivity();
			    }
			});
		AlertDialog msg = builder.create();
		msg.show();
	    }
	});

    }

    // "Yes" switches to goods-receipt mode and resets the title and label for a fresh original.
    // Clearing mFinish lets that pass arm mCopy, so one more copy prompt follows.
    private void askForPPP() {
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setMessage("Искате ли да принтирате СТОКОВА РАЗПИСКА?");
		builder.setPositiveButton("Да",
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				mPPP = true;
				mCopy = false;
				mFinish = false;
				docName = "СТОКОВА РАЗПИСКА";
				original = "ОРИГИНАЛ";
				startPrint();

			    }
			});
		builder.setNegativeButton("Не",
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				closeActivity();
			    }
			});
		AlertDialog msg = builder.create();
		msg.show();
	    }
	});
    }

    // Builds the sale document as tagged text. Company header, title, document number and date
    // come first, then the customer block, item table, totals, payment method, dates and signature
    // lines, and finally the current date and time. All of it is sent in one printTaggedText call.
    private void printSale() {
	doJob(new Runnable() {
	    @Override
	    public void run() {

		sb = new StringBuilder();

		List<String> molNameLines = null;
		List<String> custNameLines = null;
		List<String> custAddressLines = null;
		List<String> companyAddress = null;
		List<String> madeBy = null;
		String eik = "";
		String bulstat = "";
		boolean hasDiscount = false;

		// When the customer row has no number, MOL and address stay null and EIK and bulstat stay
		// empty, so only their labels are printed.
		if (customer.getNum() != null) {
		    molNameLines = StringUT.textToMultipleLines(
			    customer.getMol(), 38);
		    custAddressLines = StringUT.textToMultipleLines(
			    customer.getInvoiceAddress(), 38);
		    eik = customer.getEik();
		    bulstat = customer.getBulstat();
		}

		// Today's date with dots replaced by dashes, printed with the current time in the footer.
		String dashedDate = DateUT.getToday().replaceAll("\\.", "-");
		String currentTime = DateUT.getTimeNow();
		String payMethod = getPayMethod();

		// taxAm is the sale's stored total, parsed with a comma accepted as decimal point. left is
		// that total minus paid; for example 120.00 - 50.00 = 70.00.
		double taxAm = Double.parseDouble(sale.getTotalAmount().replaceAll(
			"\\,", "."));
		left = taxAm - paid;
		double noTaxAm = 0.0;

		custNameLines = StringUT.textToMultipleLines(
			sale.getCustName(), 38);
		madeBy = StringUT.textToMultipleLines(settings.getComment(), 38);
		List<String> companyName = StringUT.textToMultipleLines(
			company.getCompanyName(), PRINTER_LINELIMIT);
		// Goods-receipt mode skips the company address lines; under it the header shows only name
		// and bulstat.
		if (!mPPP) {
		    companyAddress = StringUT.textToMultipleLines(
			    company.getInvoiceAddress(), PRINTER_LINELIMIT);
		}

		for (String nameLine : companyName) {
		    sb.append("{reset}{center}{b}" + nameLine + "{br}");
		}

		if (!mPPP) {
		    if (companyAddress != null && companyAddress.size() > 0) {
			for (String addressLine : companyAddress) {
			    sb.append("{reset}{center}{b}" + addressLine + "{br}");
			}
		    }
		    sb.append("{reset}{center}{b}" + "ЕИК: " + company.getEik()
			    + "{br}");
		    sb.append("{reset}{center}{b}" + "идент.No: "
			    + company.getBulstat() + "{br}");
		    sb.append("{reset}{center}{b}" + "М.О.Л.: " + company.getMol()
			    + "{br}");

		    // IBAN, BIC and bank name are printed together, and only when the IBAN is non-null and
		    // non-empty.
		    if (company.getIban() != null
			    && !company.getIban().equals("")) {
			sb.append("{reset}{center}{b}" + "IBAN: "
				+ company.getIban() + "{br}");
			sb.append("{reset}{center}{b}" + "BIC код: "
				+ company.getBic() + "{br}");
			sb.append("{reset}{center}{b}" + "банка: "
				+ company.getBankName() + "{br}");
		    }
		} else {
		    sb.append("{reset}{center}{b}" + "идент.No: "
			    + company.getBulstat() + "{br}");
		}

		sb.append("{br}");
		sb.append("{reset}{center}{b}{h}{w}" + docName + "{br}");
		sb.append("{br}");
		sb.append("{reset}{center}{b}" + original + "{br}");
		sb.append("{br}");

		// Prints fiscSalesId when StringUT.validate accepts it, and otherwise the sale ID from the
		// intent.
		if (StringUT.validate(fiscSalesId)) {
		    sb.append("{reset}{center}{b}" + "Док. N: " + fiscSalesId
			    + "{br}");
		} else {
		    sb.append("{reset}{center}{b}" + "Док. N: " + salesId
			    + "{br}");
		}

		sb.append("{reset}{center}{b}" + "От дата: "
			+ DateUT.formatDate(sale.getSalesDate()) + "{br}");

		sb.append("{reset}{center}{w}");
		int width = 24;
		addDelimitingLine(sb, width);
		sb.append("{br}");

		if (custNameLines != null) {

		    addCustName(custNameLines);

		} else {
		    sb.append("{reset}" + "Клиент: " + "{br}");
		}

		if (!mPPP) {
		    sb.append("{reset}" + "ЕИК:      " + eik + "{br}");
		}

		sb.append("{reset}" + "идент.No: " + bulstat + "{br}");

		if (!mPPP) {
		    addMol(molNameLines);
		    addAddress(custAddressLines);
		}
		sb.append("{reset}{center}{w}");
		addDelimitingLine(sb, width);
		sb.append("{br}");

		// Column widths come from the label lengths: the item name column is itemLbl.length()
		// wide, and qty, price and value are right-aligned to the lengths of their labels.
		String itemLbl = "Наименование              ";
		String qtyLbl = "кол.";
		String priceLbl = "ед.цена";
		String sumLbl = "стойност";

		sb.append("{reset}{b}");
		sb.append(itemLbl + "|");
		sb.append(qtyLbl + "|");
		sb.append(priceLbl + "|");
		sb.append(sumLbl);
		sb.append("{br}");

		for (SalesLineTable line : saleLines) {
		    // 1-based line number used as the "N. " prefix.
		    int pos = saleLines.indexOf(line) + 1;
		    double perc = Double.parseDouble(line.getPercent1()
			    .replaceAll("\\,", "."));
		    double price = Double.parseDouble(line.getSalesPrice()
			    .replaceAll("\\,", "."));
		    double amount = Double.parseDouble(line.getLineAmount()
			    .replaceAll("\\,", "."));
		    String qty = getQtyString(line.getQty());

		    // Add 20% to the price of ppp
		    if (mPPP) {
			price = NumberUT.round((1.2 * price), 2);
			// In this mode the line amount comes from the stored total line amount rather than
			// from the raised price.
			amount = Double.parseDouble(line.getTotalLineAmount()
			    .replaceAll("\\,", "."));
		    } 

		    // noTaxAm sums the net line amounts in normal mode and the total line amounts in
		    // goods-receipt mode; the totals block uses it either way.
		    noTaxAm += amount;

		    int posLen = getPosLen(pos, 2);
		    List<String> itemName = StringUT.textToMultipleLines(
			    line.getItemName(), (itemLbl.length() - posLen));
		    qty = StringUT.alignRight(qty, qtyLbl.length());
		    String priceSt = StringUT.alignRight(
			    NumberUT.formatPrice(price, true), priceLbl.length());
		    String amSt = StringUT.alignRight(
			    NumberUT.formatPrice(amount, true), sumLbl.length());

		    int counter = 0;
		    for (String name : itemName) {
			if (counter == 0) {
			    // Only the first wrapped row carries the number and the qty, price and value
			    // columns; shorter names are space-padded to the column edge. Later rows are
			    // indented three spaces.
			    sb.append("{reset}" + pos + ". " + name);
			    if (name.length() < itemLbl.length() - posLen) {
				for (int i = 0; i < itemLbl.length() - posLen
					- name.length(); i++) {
				    sb.append(" ");
				}
			    }
			    sb.append(qty + " ");
			    sb.append(priceSt + " ");
			    sb.append(amSt + " ");
			    sb.append("{br}");
			} else {
			    sb.append("{reset}" + "   " + name);
			    sb.append("{br}");
			}
			counter++;
		    }

		    // A discount line prints on the original of a normal sale, and on both original and
		    // copy of a goods receipt. In goods-receipt mode it also sets hasDiscount, which
		    // changes the totals block.
		    if ((perc > 0 && !mPPP
			    && original.equals("ОРИГИНАЛ"))||( perc > 0 && mPPP )) {
			hasDiscount = true;
			sb.append("{reset}" + "% отстъпка: " + perc + "{br}");
		    }
		}

		sb.append("{reset}{center}{w}");
		addDelimitingLine(sb, width);
		sb.append("{br}");

		if (!mPPP) {
		    // VAT is the stored total minus the summed net lines: 120.00 - 100.00 = 20.00. A tax
		    // string one character shorter than the net string, such as "20.00" against "100.00",
		    // gets one leading space to line up.
		    double roundedTaxAm = NumberUT.round(taxAm, 2);
		    double roundedNoTaxAm = NumberUT.round(noTaxAm, 2);
		    double roundedTaxValue = NumberUT
			    .round(taxAm - noTaxAm, 2);

		    String all = NumberUT.formatPrice(roundedNoTaxAm, true);
		    String tax = NumberUT.formatPrice(roundedTaxValue, true);

		    if (tax.length() < all.length()) {
			tax = " " + tax;
		    }
		    sb.append("{reset}{right}{b}" + " Всичко:    " + "{h}" + all
			    + "лв.  " + "{br}");
		    sb.append("{reset}{right}{b}" + "ДДС 20%:    " + "{h}" + tax
			    + "лв.  " + "{br}");
		    sb.append("{reset}{right}{b}" + "   Общо:    " + "{h}"
			    + NumberUT.formatPrice(roundedTaxAm, true) + "лв.  "
			    + "{br}");
		} else {

		    // The goods-receipt totals show the unrounded line sum. Without a discount, the same
		    // figure is printed twice under two labels; with one, only the total-value line
		    // appears.
		    String all = NumberUT.formatPrice(noTaxAm, true);
		    
		    if(hasDiscount){
			sb.append("{reset}{right}" + "ОБЩА СТОЙНОСТ:    " + "{h}"
				+ all + "лв.  " + "{br}");
		    }else{
			sb.append("{reset}{right}" + "ДАНЪЧНА ОСНОВА:    " + "{h}"
				+ all + "лв.  " + "{br}");
			sb.append("{reset}{right}" + " ОБЩА СТОЙНОСТ:    "
				    + "{h}" + all + "лв.  " + "{br}");
		    }
		    
		}

		// The paid and remaining lines appear only when something was paid; for example, paid
		// 50.00 of 120.00 prints a remainder of 70.00.
		if (paid > 0) {

		    double roundedPaid = NumberUT.round(paid, 2);
		    double roundedLeft = NumberUT.round(left, 2);

		    sb.append("{br}");
		    sb.append("{reset}{right}{b}" + "Платено:    " + "{h}"
			    + NumberUT.formatPrice(roundedPaid, true) + "лв.  "
			    + "{br}");
		    sb.append("{reset}{right}{b}" + "Остатък:    " + "{h}"
			    + NumberUT.formatPrice(roundedLeft, true) + "лв.  "
			    + "{br}");
		    sb.append("{br}");
		}

		if (!mPPP) {
		    sb.append("{reset}{b}" + "Плащане: " + "{reset}" + payMethod
			    + "{br}");
		} else {
		    sb.append("{br}");
		    sb.append("{reset}{b}" + "Начин на плащане: " + "{reset}"
			    + payMethod + "{br}");
		}

		sb.append("{reset}{center}{w}");
		addDelimitingLine(sb, width);
		sb.append("{br}");

		// Due date and tax-event date lines appear only in normal mode; both print through
		// DateUT.formatDate.
		if (!mPPP) {
		    sb.append("{reset}" + "Дата на падеж:   "
			    + DateUT.formatDate(sale.getDueDate()) + "{br}");
		    sb.append("{reset}"
			    + "Дата на данъчно събитие/плащането: "
			    + DateUT.formatDate(sale.getSalesDate())
			    + "{br}");
		    sb.append("{br}");
		}

		sb.append("{reset}{b}" + "Получил:  " + "{br}");
		sb.append("{br}");
		sb.append("{reset}{b}{center}" + "/Подпис/" + "{br}");
		sb.append("{br}");

		// The author line uses the settings comment, labelled on the first row and indented on the
		// rest.
		if (madeBy != null) {
		    int count = 0;
		    for (String name : madeBy) {
			if (count == 0) {
			    sb.append("{reset}{b}" + "Съставил: " + "{reset}"
				    + name + "{br}");
			} else {
			    sb.append("{reset}{b}" + "          " + name + "{br}");
			}
			count++;
		    }
		    sb.append("{br}");
		} else {
		    sb.append("{reset}{b}" + "Съставил: " + "{br}");
		}
		sb.append("{br}");
		sb.append("{reset}{center}{b}" + "/Подпис/" + "{br}");
		sb.append("{br}");
		sb.append("{reset}{center}" + dashedDate + " " + currentTime
			+ "{br}");

		try {

		    Log.d(TAG, "Print Sale");
		    // Reset, tagged text in Windows-1251 so the Cyrillic labels reach the printer, a paper
		    // feed and a flush. mCopy is armed only after all four succeed.
		    mPrinter.reset();
		    mPrinter.printTaggedText(sb.toString(), "Windows-1251");
		    mPrinter.feedPaper(110);
		    mPrinter.flush();

		    if (!mFinish) {
			mCopy = true;
		    }

		} catch (IOException e) {
		    e.printStackTrace();
		    error("Неуспешно принтиране на продажба. " + e.getMessage(),
			    mRestart);
		    // error() has started reconnecting when mRestart is set, and the sale prints again
		    // once connected.
		    if (mRestart) {
			releaseWakeLock();
			return;
		    }
		}

		// Runs after a print error only when mRestart is clear and no reconnection was started.
		finishPrint();
	    }
	}, mDeviceName, "Принтиране на продажба. Моля изчакайте...");
    }

    // Digit count for positions 1 to 99 plus additionalLength. Any pos of 10 or more counts as two
    // digits.
    private int getPosLen(int pos, int additionalLength) {
	int len = 0;
	if (pos < 10) {
	    len++;
	} else {
	    len += 2;
	}
	return len + additionalLength;
    }

    // With MainActivity.WHOLE_NUMS, the text before the first dot is kept, so "3.000" becomes "3".
    // Otherwise the value is parsed with a comma accepted and formatted by NumberUT.formatQty.
    protected String getQtyString(String quant) {
	
	String qty = "";

	if (MainActivity.WHOLE_NUMS) {
	    qty = quant;
	    if (qty.contains(".")) {
		qty = qty.split("\\" + ".")[0];
	    }
	} else {
	    qty = quant;
	    double qt = Double.parseDouble(qty.replaceAll("\\,", "."));
	    qty = NumberUT.formatQty(qt);
	}
	
	return qty;
    }

    // Method code "2" prints "По Банка", "3" prints "Отложено", and any other code prints "В
    // Брой". With no sale or no method stored, the result is "В Брой" plus a trailing space.
    protected String getPayMethod() {
	String payMethod = "";

	if (sale != null && sale.getPaymentMethod() != null) {
	    if (sale.getPaymentMethod().equals("2")) {
		payMethod = "По Банка";
	    } else if (sale.getPaymentMethod().equals("3")) {
		payMethod = "Отложено";
	    } else {
		payMethod = "В Брой";
	    }
	} else {
	    payMethod = "В Брой" + " ";
	}
	return payMethod;
    }

    // Payment receipts know only two labels: code "2" gives the card label, and anything else, or
    // no sale, gives the cash label. Both are padded with spaces.
    protected String getPayMethodPaymentOnly() {
	String payMethod = "";

	if (sale != null && sale.getPaymentMethod() != null) {
	    if (sale.getPaymentMethod().equals("2")) {
		payMethod = " С Карта ";
	    } else {
		payMethod = "  В Брой ";
	    }
	} else {
	    payMethod = "  В Брой ";
	}
	return payMethod;
    }

    // Appends to the static sb. The first row carries the label, and later rows are indented under
    // it.
    protected void addCustName(List<String> custNameLines) {
	int count = 0;

	for (String cust : custNameLines) {
	    if (count == 0) {
		sb.append("{reset}" + "Клиент:   " + cust + "{br}");
	    } else {
		sb.append("{reset}" + "           " + cust + "{br}");
	    }
	    count++;
	}
    }

    // A null list prints the bare label; otherwise the layout matches addCustName.
    protected void addMol(List<String> molNameLines) {
	if (molNameLines != null) {
	    int count = 0;

	    for (String mol : molNameLines) {
		if (count == 0) {
		    sb.append("{reset}" + "М.О.Л:    " + mol + "{br}");
		} else {
		    sb.append("{reset}" + "          " + mol + "{br}");
		}
		count++;
	    }
	} else {
	    sb.append("{reset}" + "М.О.Л: " + "{br}");
	}

    }

    // Same layout as addMol, for the customer's invoice address.
    protected void addAddress(List<String> custAddressLines) {
	if (custAddressLines != null) {
	    int count = 0;

	    for (String addr : custAddressLines) {
		if (count == 0) {
		    sb.append("{reset}" + "Адрес:    " + addr + "{br}");
		} else {
		    sb.append("{reset}" + "          " + addr + "{br}");
		}
		count++;
	    }
	} else {
	    sb.append("{reset}" + "Адрес: " + "{br}");
	}

    }

    // Writes to the StringBuilder passed in, which inside this method hides the static field of
    // the same name.
    protected void addDelimitingLine(StringBuilder sb, int limit) {
	for (int i = 0; i < limit; i++) {
	    sb.append("-");
	}
    }

    // Builds the payment receipt in the same tagged format as printSale, with the customer name,
    // MOL and address split at PRINTER_LINELIMIT instead of 38. It shows the document sum, the
    // amount owed, the amount paid and the remainder.
    private void printPayment() {
	doJob(new Runnable() {
	    @Override
	    public void run() {

		sb = new StringBuilder();

		List<String> molNameLines = null;
		List<String> custAddressLines = null;
		List<String> custNameLines = null;
		String eik = "";
		String bulstat = "";

		if (customer.getNum() != null) {
		    molNameLines = StringUT.textToMultipleLines(
			    customer.getMol(), PRINTER_LINELIMIT);
		    custAddressLines = StringUT.textToMultipleLines(
			    customer.getInvoiceAddress(), PRINTER_LINELIMIT);
		    custNameLines = StringUT.textToMultipleLines(
			    customer.getName(), PRINTER_LINELIMIT);
		    eik = customer.getEik();
		    bulstat = customer.getBulstat();
		}

		String dashedDate = DateUT.getToday().replaceAll("\\.", "-");
		String currentTime = DateUT.getTimeNow();
		List<String> madeBy = StringUT.textToMultipleLines(
			settings.getComment(), PRINTER_LINELIMIT);
		String payMethod = getPayMethodPaymentOnly();
		double taxAm;

		// Prefer the invoice amount; fall back to the owed amount.
		if (StringUT.validate(payment.getInvoiceAmount())) {
		    taxAm = Double.parseDouble(payment.getInvoiceAmount()
			    .replaceAll("\\,", "."));
		} else {
		    taxAm = paymentAmount;
		}

		// The remainder is the owed amount minus paid, not the document total; for example, owed
		// 80.00 and paid 30.00 print 50.00, while the document sum line shows taxAm.
		left = paymentAmount - paid;

		List<String> companyName = StringUT.textToMultipleLines(
			company.getCompanyName(), PRINTER_LINELIMIT);
		List<String> companyAddress = StringUT.textToMultipleLines(
			company.getInvoiceAddress(), PRINTER_LINELIMIT);

		for (String nameLine : companyName) {
		    sb.append("{reset}{center}{b}" + nameLine + "{br}");
		}

		if (companyAddress != null && companyAddress.size() > 0) {
		    for (String addressLine : companyAddress) {
			sb.append("{reset}{center}{b}" + addressLine + "{br}");
		    }
		}

		sb.append("{reset}{center}{b}" + "ЕИК: " + company.getEik()
			+ "{br}");
		sb.append("{reset}{center}{b}" + "идент.No: "
			+ company.getBulstat() + "{br}");

		sb.append("{br}");
		sb.append("{reset}{center}{b}{h}{w}" + docName + "{br}");
		sb.append("{br}");
		sb.append("{reset}{center}{b}" + original + "{br}");
		sb.append("{br}");

		// getDataFromBundle assigns fiscSalesId only for sale prints, so here the outcome depends
		// on StringUT.validate for an unset value.
		if (StringUT.validate(fiscSalesId)) {
		    sb.append("{reset}{center}{b}" + "Док. N: " + fiscSalesId
			    + "{br}");
		} else {
		    sb.append("{reset}{center}{b}" + "Док. N: " + salesId
			    + "{br}");
		}

		sb.append("{reset}{center}" + "Дата:   "
			+ DateUT.formatDate(payment.getInvoiceDate())
			+ "{br}");

		sb.append("{reset}{center}{w}");
		int width = 24;
		addDelimitingLine(sb, width);
		sb.append("{br}");

		if (custNameLines != null) {
		    int count = 0;
		    for (String cust : custNameLines) {
			if (count == 0) {
			    sb.append("{reset}" + "Клиент:   " + cust + "{br}");
			} else {
			    sb.append("{reset}" + "          " + cust + "{br}");
			}
			count++;
		    }
		} else {
		    sb.append("{reset}" + "Клиент:  " + "{br}");
		}

		sb.append("{reset}" + "Еик:      " + eik + "{br}");
		sb.append("{reset}" + "идент.No: " + bulstat + "{br}");

		addMol(molNameLines);
		addAddress(custAddressLines);

		sb.append("{reset}{center}{w}");

		addDelimitingLine(sb, width);
		sb.append("{br}");

		double roundedTaxAm = NumberUT.round(taxAm, 2);
		double roundedPayAm = NumberUT.round(paymentAmount, 2);
		double roundedPaid = NumberUT.round(paid, 2);
		double roundedLeft = NumberUT.round(left, 2);

		String fullAm = NumberUT.formatPrice(roundedTaxAm, true);
		String owed = NumberUT.formatPrice(roundedPayAm, true);
		// From here to the end of run(), the name payment means this formatted string and hides
		// the PaymentsTable field.
		String payment = NumberUT.formatPrice(roundedPaid, true);
		String amLeft = NumberUT.formatPrice(roundedLeft, true);
		StringBuilder pad = new StringBuilder();

		// Left-pads the remainder to the width of the paid string so the two right-aligned amounts
		// line up; "30.00" against "5.00" gives " 5.00".
		if (amLeft.length() < payment.length()) {
		    for (int i = 0; i < (payment.length() - amLeft.length()); i++) {
			pad.append(" ");
		    }

		    amLeft = pad.toString() + amLeft;
		}

		sb.append("{reset}{right}{b}{h}"
			+ "СУМА ПО ДОКУМЕНТ:  "
			+ fullAm
			+ "лв.  "
			+ "{br}");
		sb.append("{reset}{right}{b}{h}" + "ДЪЛЖИМО:           " + owed
			+ "лв.  " + "{br}");

		sb.append("{reset}{center}{w}");
		addDelimitingLine(sb, width);
		sb.append("{br}");

		sb.append("{reset}{right}{b}{h}" + "Платено:           " + payment
			+ "лв.  " + "{br}");
		sb.append("{reset}{right}{b}{h}" + "Остатък:           " + amLeft
			+ "лв.  " + "{br}");
		sb.append("{br}");

		sb.append("{reset}{b}" + "Начин на плащане: " + "{reset}"
			+ payMethod + "{br}");

		sb.append("{br}");
		sb.append("{reset}{center}{w}");
		addDelimitingLine(sb, width);
		sb.append("{br}");

		if (madeBy != null) {
		    int count = 0;
		    for (String name : madeBy) {
			if (count == 0) {
			    sb.append("{reset}{b}" + "Съставил: " + "{reset}"
				    + name + "{br}");
			} else {
			    sb.append("{reset}" + "          " + name + "{br}");
			}
			count++;
		    }
		    sb.append("{br}");
		} else {
		    sb.append("{reset}{b}" + "Съставил: " + "{br}");
		}

		sb.append("{br}");
		sb.append("{reset}{center}{b}" + "/Подпис/" + "{br}");
		sb.append("{br}");
		sb.append("{reset}{b}" + "Получил:  " + "{br}");
		sb.append("{br}");
		sb.append("{reset}{center}{b}" + "/Подпис/" + "{br}");
		sb.append("{br}");
		sb.append("{reset}{center}" + dashedDate + " " + currentTime
			+ "{br}");

		try {

		    Log.d(TAG, "Print Payment");
		    mPrinter.reset();
		    mPrinter.printTaggedText(sb.toString(), "Windows-1251");
		    mPrinter.feedPaper(110);
		    mPrinter.flush();

		    if (!mFinish) {
			mCopy = true;
		    }
		} catch (IOException e) {
		    e.printStackTrace();
		    error("Неуспешно принтиране на плащане. " + e.getMessage(),
			    mRestart);
		    if (mRestart) {
			releaseWakeLock();
			return;
		    }
		}

		finishPrint();
	    }
	}, mDeviceName, "Принтиране на плащане. Моля изчакайте...");
    }

    // Prints a single fixed heading. On success outside a copy pass, it clears mPPP and arms the
    // copy prompt.
    private void printSaleReport() {
	doJob(new Runnable() {
	    @Override
	    public void run() {

		sb = new StringBuilder();
		sb.append("{reset}{center}{w}{h}" + "RECEIPT");

		try {

		    Log.d(TAG, "Print Sale Report");
		    mPrinter.reset();
		    mPrinter.printTaggedText(sb.toString(), "Windows-1251");
		    mPrinter.feedPaper(110);
		    mPrinter.flush();

		    if (!mFinish) {
			mPPP = false;
			mCopy = true;
		    }

		} catch (IOException e) {
		    e.printStackTrace();
		    error("Неуспешно принтиране на плащане. " + e.getMessage(),
			    mRestart);
		    if (mRestart) {
			releaseWakeLock();
			return;
		    }
		}

		finishPrint();
	    }
	}, mDeviceName, "Принтиране на сравка продажби. Моля изчакайте...");
    }

    // Lists each paid transaction with its payment id, wrapped customer name and stored amount
    // text, then the report total and a date-time footer.
    private void printPaymentTransReport() {
	doJob(new Runnable() {
	    @Override
	    public void run() {
		sb = new StringBuilder();

		String dashedDate = DateUT.getToday().replaceAll("\\.", "-");
		String currentTime = DateUT.getTimeNow();

		sb.append("{br}");

		sb.append("{reset}{center}{w}{h}" + "Отчет Платени Задължения"
			+ "{br}");

		sb.append("{br}");

		// An empty period prints the "Пълен" label; otherwise the period text from the report is
		// printed after "За: ".
		if (dateInterval.equals("")) {
		    sb.append("{reset}{center}{w}" + "Пълен" + "{br}");
		} else {
		    sb.append("{reset}{center}{w}" + "За: " + dateInterval
			    + "{br}");
		}

		sb.append("{br}");

		sb.append("{reset}" + settings.getUser() + " "
			+ settings.getComment() + "{br}");

		sb.append("{reset}{center}{w}");
		int width = 24;
		addDelimitingLine(sb, width);
		sb.append("{br}");

		for (PaymentTransTable tab : paymentTransactions) {

		    List<String> custNameLines = StringUT.textToMultipleLines(
			    tab.getCustName(), PRINTER_LINELIMIT);

		    sb.append("{reset}" + "Док №: " + tab.getPaymentId()
			    + "{br}");

		    int count = 0;
		    for (String custName : custNameLines) {
			if (count == 0) {
			    sb.append("{reset}" + "Клиент: " + custName + "{br}");
			} else {
			    // Continuation rows of a customer name are appended without a {reset} tag, so they
			    // keep the formatting left by the row before.
			    sb.append(custName + "{br}");
			}
			count++;
		    }

		    sb.append("{reset}" + "Сума: " + tab.getPaymentAmount()
			    + " лв." + "{br}");
		    sb.append("{br}");
		}

		sb.append("{reset}{center}{w}");
		addDelimitingLine(sb, width);
		sb.append("{br}");

		// The total is the report amount read in getDataFromBundle, not a sum of the rows printed
		// above.
		sb.append("{reset}"
			+ "Сума общо: "
			+ NumberUT.formatPrice(total, true)
			+ " лв"
			+ "{br}");

		sb.append("{br}");
		sb.append("{br}");

		sb.append("{reset}{center}" + dashedDate + " " + currentTime
			+ "{br}");

		try {

		    Log.d(TAG, "Print Payment Report");
		    mPrinter.reset();
		    mPrinter.printTaggedText(sb.toString(), "Windows-1251");
		    mPrinter.feedPaper(110);
		    mPrinter.flush();

		    if (!mFinish) {
			mCopy = true;
		    }

		} catch (IOException e) {
		    e.printStackTrace();
		    error("Неуспешно принтиране на справка плащания. "
			    + e.getMessage(), mRestart);
		    if (mRestart) {
			releaseWakeLock();
			return;
		    }
		}

		finishPrint();
	    }
	}, mDeviceName, "Принтиране на справка плащания. Моля изчакайте...");
    }

    // *********END PRINT METHODS******************

    private void readMagstripe() {
	// Triggered by the card-read event. It reads the card through the printer and shows the card
	// fields and raw tracks in a dialog; a read failure leaves tracks null, so no dialog appears.
	doJob(new Runnable() {
	    @Override
	    public void run() {
		String[] tracks = null;
		FinancialCard card = null;
		try {
		    if (DEBUG) {
			Log.d(TAG, "Read Magstripe");
		    }
		    // The third readCard flag is false when the printer's name starts with "CMP-10" and
		    // true for every other model.
		    if (mPrinterInfo != null
			    && mPrinterInfo.getName().startsWith("CMP-10")) {
			tracks = mPrinter.readCard(true, true, false, 15000);
		    } else {
			tracks = mPrinter.readCard(true, true, true, 15000);
		    }
		} catch (IOException e) {
		    e.printStackTrace();
		    error(getString(R.string.msg_failed_to_read_card) + ". "
			    + e.getMessage(), mRestart);
		}
		if (tracks != null) {
		    StringBuffer msg = new StringBuffer();
		    // When all three tracks are null, the dialog shows the no-card text. Otherwise the
		    // card is parsed from track 1, falling back to track 2, and every non-null raw track
		    // is appended after the parsed fields.
		    if (tracks[0] == null && tracks[1] == null
			    && tracks[2] == null) {
			msg.append(getString(R.string.no_card_read));
		    } else {
			if (tracks[0] != null) {
			    card = new FinancialCard(tracks[0]);
			} else if (tracks[1] != null) {
			    card = new FinancialCard(tracks[1]);
			}
			if (card != null) {
			    msg.append(getString(R.string.card_no) + ": "
				    + card.getNumber());
			    msg.append("\n");
			    msg.append(getString(R.string.holder) + ": "
				    + card.getName());
			    msg.append("\n");
			    msg.append(getString(R.string.exp_date)
				    + ": "
				    + String.format("%02d/%02d",
					    card.getExpiryMonth(),
					    card.getExpiryYear()));
			    msg.append("\n");
			}
			if (tracks[0] != null) {
			    msg.append("\n");
			    msg.append(tracks[0]);
			}
			if (tracks[1] != null) {
			    msg.append("\n");
			    msg.append(tracks[1]);
			}
			if (tracks[2] != null) {
			    msg.append("\n");
			    msg.append(tracks[2]);
			}
		    }
		    dialog(R.drawable.card, getString(R.string.card_info),
			    msg.toString());
		}
	    }
	}, mDeviceName, "Четене на данни...");
    }

    // Triggered by the barcode event with timeout 0. The result dialog appears only when a barcode
    // came back, and an I/O error goes through error().
    private void readBarcode(final int timeout) {
	doJob(new Runnable() {
	    @Override
	    public void run() {
		String barcode = null;
		try {
		    if (DEBUG) {
			Log.d(TAG, "Read Barcode");
		    }
		    barcode = mPrinter.readBarcode(timeout);
		} catch (IOException e) {
		    e.printStackTrace();
		    error(getString(R.string.msg_failed_to_read_barcode) + ". "
			    + e.getMessage(), mRestart);
		}
		if (barcode != null) {
		    dialog(R.drawable.readbarcode,
			    getString(R.string.barcode), barcode);
		}
	    }
	}, mDeviceName, "Четене на баркод...");
    }

}
