/*
 * Drives a fiscal printer over Bluetooth or a network socket to print a sale as a fiscal receipt
 * or as a free-text service document, and also prints daily and fiscal-memory reports, a
 * paid-obligations report and a set of unblocking commands. onCreate reads the request from the
 * intent extras and loads the sale, its lines, the payments, the company and the option rows from
 * the local database. It then connects to a bonded device by name, or falls back to a device
 * picker together with a listening network server. Once connected, continueToPrint and startPrint
 * choose a job by type, and doJob runs that job on a background thread behind a progress dialog.
 * Each job sends one printer command at a time, with fixed pauses between them, and every command
 * takes the next number from a static sequence counter. After printing, a chain of dialogs offers
 * a duplicate, a handover protocol, fiscal confirmation and exit, and handleException restarts a
 * failed job at most twice.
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
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.datecs.api.printer.Printer;
import com.datecs.api.printer.ProtocolAdapter;
import com.galnera.dbsources.CompanyTableDataSource;
import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbsources.SalesDataTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.CompanyTable;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.OptionsTable;
import com.galnera.dbtables.PaymentTransTable;
import com.galnera.dbtables.PaymentsTable;
import com.galnera.dbtables.SalesDataTable;
import com.galnera.dbtables.SalesLineTable;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.reports.PaidForReportActivity;
import com.galnera.utils.DateUT;
import com.galnera.utils.NumberUT;
import com.galnera.utils.StringUT;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A transparent activity that owns the printer connection for a single print request. Its flags
 * (notSale, paymentOnly, isPPP, printing, open, error, finish) and counters (printLevel,
 * numCopies, attempts) are read and written from the UI thread, from dialog callbacks and from
 * background jobs started by doJob. A change to one flow therefore usually affects the others.
 */
@SuppressLint("NewApi")
public class FiscalPrintActivity extends Activity {

	private static final String TAG = "PFL";
	private static final String TAG2 = "PrintAct: ";
	protected static String OP_NAME = " ";
	protected static final String OP_CODE = "1";
	/**
	 * The operator password is sent inside the fiscal-receipt open data as "1," + OP_PASS + ",1".
	 */
	protected static final String OP_PASS = "0000";
	private static final boolean DEBUG = true;
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_GET_DEVICE = 0;
	/**
	 * Both Bluetooth connection paths use this service record UUID when they create the RFCOMM
	 * socket.
	 */
	private static final UUID applicationUUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * connectDefault looks for a bonded device with exactly this name. A printer paired under any
	 * other name has to be chosen in the device picker instead.
	 */
	private static final String DEFAULT_PR_NAME = "FMP-10";
	/**
	 * Pause in milliseconds inserted before most printer commands. The fiscal sale doubles it
	 * around the sale and total commands.
	 */
	private static final int WAITTIME = 300;
	/**
	 * Delay in milliseconds between a finished connection and the start of printing.
	 * continueToPrint applies it on the UI thread.
	 */
	private static final int TIMEOUT = 500;


	/**
	 * These constants share one int space and several values coincide. MESSAGE_READ and
	 * PRINT_FISCAL_SALE are both 1, SEND_LAST_CMD and Z_REPORT_STANDARD are both 2, and
	 * RECEIVED_SYN and REPORT_FISCAL_MEMORY_SHORT_BYNUM are both 3. Compare each one only against
	 * the field it belongs to.
	 */
	public static final int MESSAGE_READ = 1;
	public static final int SEND_LAST_CMD = 2;
	public static final int RECEIVED_SYN = 3;
	/**
	 * The values from here on are TYPE extras. startPrint dispatches on them, and notSale decides
	 * whether the sale group or the report/setup group is searched.
	 */
	public static final int PRINT_FISCAL_SALE = 1;
	public static final int PRINT_COPY_OF_LAST_FISCAL = 9;
	public static final int PAYMENT_TRANS_REPORT = 8;
	public static final int REPORT_FISCAL_MEMORY_SHORT_BYDATE = 4;
	public static final int REPORT_FISCAL_MEMORY_DETAILED_BYDATE = 40;
	public static final int REPORT_FISCAL_MEMORY_SHORT_BYNUM = 3;
	public static final int REPORT_FISCAL_MEMORY_DETAILED_BYNUM = 30;
	public static final int REPORT_OPERATORS = 5;
	public static final int SETUP_PRINTER = 7;
	public static final int PRINT_NON_FISCAL_SALE = 10;
	public static final int Z_REPORT_STANDARD = 2;
	public static final int Z_REPORT_ITEMS = 20;
	public static final int MESSAGE_WARN = 12;
	public static final int MESSAGE_ERR = 11;
	public static final int Z_REPORT_DEPARTMENTS = 21;
	public static final int Z_REPORT_ITEMS_DEPARTMENTS = 22;
	/**
	 * Number of printable characters per line. The payment report wraps customer names to two less
	 * than this, which is 24.
	 */
	protected static final int FISCAL_PRINTER_LINELIMIT = 26;
	/**
	 * Item ids already printed in the current pass. The set is static, so it lives across jobs. It
	 * is emptied before each duplicate or protocol so that every item prints again.
	 */
	protected static Set<String> addedItems;
	/**
	 * The last sequence number handed out by getNextSEQ. It is static, so it continues across
	 * activity instances, and it always stays in the range 32..127.
	 */
	private static int SEQ;
	/**
	 * Retry counter for handleException. A failed job is restarted only while this is below 2.
	 */
	private int attempts;
	private int type;
	private BlockingBuffer sharedBuffer;
	/**
	 * Section cursor for the non-fiscal layout. It is 0 before a document starts, 1..12 while each
	 * section is produced, and 13 when the receipt can be closed and the cursor reset to 0.
	 */
	private int printLevel;
	private boolean error, finish, paymentOnly, saleReport, nullify,
	notSale;
	private SalesTable sale;
	/**
	 * Six status values that showPrinterStatusDialog prints in order, separated by spaces. The
	 * array is static and shared by every instance.
	 */
	protected static int[] status = new int[6];
	/**
	 * Replaced with a fresh empty set by every sendCommand call and by every print job. A non-null
	 * value makes the status menu show the dialog instead of querying the printer again.
	 */
	protected static Set<String> warnings;
	/**
	 * The printer's reply to the closing of the last fiscal receipt, kept by the listener.
	 * sendFiscalCommands clears it before the closing command.
	 */
	protected static String closeResponse;
	/**
	 * The amount being paid now, parsed from the SUM extra.
	 */
	private double paid;
	private String payMode;
	private String salesId;
	private String paymentId;
	private List<SalesLineTable> saleLines;
	/**
	 * isPPP switches the non-fiscal layout to the handover protocol. paymentTransReport makes a
	 * duplicate rerun the payment report.
	 */
	private boolean isPPP, paymentTransReport;
	boolean errorResponse;
	private PrinterServer mPrinterServer;
	private InputStream mInputStream;
	private CompanyTable company;
	private OptionsTable option;
	private SalesDataTableDataSource datasourceSD;
	private PaymentsTableDataSource datasourcePAY;
	private SalesTableDataSource datasourceST;
	private SalesLineTableDataSource datasourceSLT;
	private Context context;
	private String isCopy;
	private FiscalPrintActivity activity;
	private Socket mPrinterSocket;
	private Printer mPrinter;
	private ProtocolAdapter mProtocolAdapter;
	private BluetoothSocket mBTSocket;
	private String mDeviceName;
	private String mDeviceAddress;
	private AlertDialog.Builder builder;
	/**
	 * A progress marker, not a count. It is 1 on the first pass and 2 once the duplicate question
	 * has been asked. It is 4 when that question was asked for a handover protocol.
	 */
	private int numCopies;
	private String docType;
	private boolean payment;
	/**
	 * Records whether a non-fiscal receipt is currently open, so a repeated job does not send a
	 * second open command.
	 */
	private boolean printing, items, open;
	private BluetoothDevice mDevice;
	private BluetoothAdapter mAdapter;
	private ProgressDialog dialog;
	/**
	 * The last command frame that was built. sendCommand reads the command byte from its fourth
	 * character and writes the whole line to the printer.
	 */
	private String lastCmdLine;
	private double invoiceAmount;
	private double paymentAmount;
	/**
	 * The command byte taken from lastCmdLine by sendCommand, used for its log line.
	 */
	private int cmd;
	/**
	 * A full wake lock. initializePrint acquires it and finishPrint releases it, so the device
	 * stays awake while commands are being sent.
	 */
	private PowerManager.WakeLock wakeLock;
	private String payMethod;
	private PowerManager powerManager;
	private String mData;
	private BTSocketListener mBTListener;
	private List<String> successfulCmdsPerformed;
	/**
	 * Total for the payment transaction report, taken from the TOTAL extra.
	 */
	private double reportSum;
	/**
	 * Running sum of the printed line amounts, rounded to 2 decimals after each addition.
	 */
	private double checkSum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Transparent);
		activity = this;
		context = this;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		this.attempts = 0;
		// The extras must be read first, because salesId, notSale and type decide what the
		// following steps load.
		getDataFromBundle();
		initializaDBSources();
		/*
		 * If notSale is true, the activity was called merely to perform a
		 * conceptual request to the printer, ( for example, setup printer
		 * parameters, or canceling a sale in progress, etc...).
		 */
		if (!notSale) {
			// Only sales need the sale row, its lines and the payment amounts. Report and setup
			// requests go straight to the connection.
			loadPrintDataFromDb();
		}
		
		// The buffer is handed to the Bluetooth listener thread when a socket opens, so it must
		// exist before any connection attempt starts.
		sharedBuffer = new BlockingBuffer();
		// For non-sale requests the static set keeps whatever an earlier instance left in it.
		if (!notSale) {
			addedItems = new HashSet<String>();
		}
		powerManager = (PowerManager) context.getSystemService(Context
				.POWER_SERVICE);
		// The wake lock is created here, but it is held only between initializePrint and
		// finishPrint.
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");
		loadCompanyData();
		// This runs last because a successful connection continues straight into printing, which
		// needs everything loaded above.
		initializeAdapter();	
	}

	private void getDataFromBundle() {
		Bundle extras = getIntent().getExtras();
		// SUM, ID, PAYID, DOC, NOTSALE, TYPE and PAYMENTONLY are required. A missing Boolean or
		// Integer extra fails on unboxing, and a missing SUM fails on replaceAll.
		String paid = (String) extras.getSerializable("SUM");
		this.salesId = (String) extras.getSerializable("ID");
		this.paymentId = (String) extras
				.getSerializable("PAYID");
		this.docType = (String) extras.getSerializable("DOC");
		this.notSale = (Boolean) extras.getSerializable("NOTSALE");
		this.type = (Integer) extras.getSerializable("TYPE");
		this.paymentOnly = (Boolean) extras.getSerializable("PAYMENTONLY");
		// A decimal comma is accepted: "12,50" becomes 12.5.
		this.paid = Double.parseDouble(paid.replaceAll("\\,", "."));
		// Each optional extra below is read in its own try block. A missing one is only logged,
		// and its field keeps its default value of false or null.
		try {
			this.saleReport = (Boolean) extras.getSerializable("SALEREPORT");
		} catch (Exception e) {
			Log.w(TAG, TAG2 + e.getMessage());
		}
		try {
			this.mData = (String) extras.getSerializable("DATA");
		} catch (Exception e) {
			Log.w(TAG, TAG2 + e.getMessage());
		}
		try {
			this.nullify = (Boolean) extras.getSerializable("NULL");
		} catch (Exception e) {
			Log.w(TAG, TAG2 + e.getMessage());
		}
		try {
			this.payMethod = (String) extras.getSerializable("METHOD");
		} catch (Exception e) {
			Log.w(TAG, TAG2 + e.getMessage());
		}
		// TOTAL is read only for the payment report. For every other type, reportSum stays 0.
		if(this.type == PAYMENT_TRANS_REPORT){
			this.reportSum = (Double) extras.getSerializable("TOTAL");
		}
	}

	private void initializaDBSources() {
		datasourceSD = new SalesDataTableDataSource(context);
		datasourceST = new SalesTableDataSource(context);
		datasourceSLT = new SalesLineTableDataSource(context);
		datasourcePAY = new PaymentsTableDataSource(context);
	}

	private void loadPrintDataFromDb() {
		datasourceST.open();
		datasourceSLT.open();
		datasourcePAY.open();
		// The three sources are opened together above and closed together at the end of the
		// method.
		sale = datasourceST.getSalesTableFromId(salesId);
		// No sale row means a payment against an invoice that is not in the sales table. For
		// paymentOnly, the customer and the payment method come from the payment record instead.
		if (sale == null) {
			if (paymentOnly) {
				PaymentsTable tab = datasourcePAY.getTableFromInvoice(salesId);
				sale = new SalesTable();
				sale.setCustName(tab.getCustName());
				sale.setCustNum(tab.getCustNum());
				// Only the exact text "По Банка" maps to method "2". A null, empty or any other
				// value gives "1".
				if (payMethod == null || payMethod.equals("")) {
					sale.setPaymentMethod("1");
				} else {
					if (payMethod.equals("По Банка")) {
						sale.setPaymentMethod("2");
					} else {
						sale.setPaymentMethod("1");
					}
				}
			}
			// Without sale lines, one placeholder line carries the paid amount, and both the
			// invoice and payment amounts equal paid. The printed remainder is therefore 0.
			this.saleLines = new ArrayList<SalesLineTable>();
			this.payMode = getPayMode("1");
			this.saleLines.add(getMockSalesLineForValueOfPayment());
			this.invoiceAmount = paid;
			this.paymentAmount = paid;
		} else {
			this.payMode = getPayMode(sale.getPaymentMethod());
			this.saleLines = datasourceSLT.getAllItemsWithSalesId(salesId);

			// Payment amount recorded for the invoice
			String am = datasourcePAY.getPaymentAmountForId(sale
					.getInvoiceId());
			this.invoiceAmount = Double.parseDouble(sale.getTotalAmount()
					.replaceAll("\\,", "."));
			this.paymentAmount = Double.parseDouble(am.replaceAll("\\,", "."));
			// The recorded payment is topped up with the current one only while it is below the
			// invoice total. Example: invoice 100, recorded 40 and paid 30 give a paymentAmount of
			// 70, so the remainder printed later (paymentAmount - paid) is 40.
			if (this.paymentAmount < this.invoiceAmount) {
				this.paymentAmount += paid;
			}
		}
		datasourcePAY.close();
		datasourceST.close();
		datasourceSLT.close();
	}

	/**
	 * Maps method "1" to "P" and "2" to "D". Any other value, including "3", falls back to "P",
	 * and a null method throws. The letter is sent in the fiscal total command.
	 */
	private String getPayMode(String paymentMethod) {
		return paymentMethod.equals("1") ? "P" : paymentMethod.equals("2") ? "D"
				: "P";
	}

	/**
	 * The price is the paid amount without 20% tax, rounded to 2 decimals, so paid 12.00 gives
	 * 10.00. The line has quantity 1, no discount and item id "0000".
	 */
	private SalesLineTable getMockSalesLineForValueOfPayment() {
		SalesLineTable line = new SalesLineTable();
		line.setItemName("Стоки");
		line.setQty("1");
		line.setSalesPrice(NumberUT.formatPrice(
				NumberUT.round(paid / 1.20, 2), false));
		line.setPercent1("0");
		line.setItemId("0000");
		return line;
	}

	/**
	 * The company row supplies the store name for createFiscalComLineForCust. The option row
	 * supplies the user and comment printed in headers and signatures.
	 */
	protected void loadCompanyData() {
		CompanyTableDataSource dC = new CompanyTableDataSource(this.context);
		OptionTableDataSource dO = new OptionTableDataSource(this.context);
		dC.open();
		dO.open();
		this.company = dC.getTable();
		this.option = dO.getSettings();
		dC.close();
		dO.close();
	}
	
	/**
	 * Only overheating and low battery are reported, each as a short toast when the state is true.
	 * All other channel events are ignored.
	 */
	private final ProtocolAdapter.ChannelListener mChannelListener = new ProtocolAdapter.ChannelListener() {
		@Override
		public void onReadEncryptedCard() {

		}

		@Override
		public void onReadCard() {

		}

		@Override
		public void onReadBarcode() {

		}

		@Override
		public void onPaperReady(boolean state) {

		}

		@Override
		public void onOverHeated(boolean state) {
			if (state) {
				Toast.makeText(context, "Принтерът е прегрял!",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onLowBattery(boolean state) {
			if (state) {
				Toast.makeText(context, "Слаба батерия!", Toast.LENGTH_SHORT)
				.show();
			}
		}
	};

	/**
	 * Lists each entry of successfulCmdsPerformed on its own line. The dialog is built on the UI
	 * thread, so this can be called from any thread. The caller checks that the list is non-null
	 * first.
	 */
	private void showListDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				for (String line : successfulCmdsPerformed) {
					sb.append(line).append("\n");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Успешни команди:").setMessage(
						sb.toString());
				builder.setPositiveButton("Добре",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	

	/**
	 * Initialize Bluetooth adapter.
	 */

	private void initializeAdapter() {
		// With Bluetooth on, connecting runs as a background job. With Bluetooth off, the user is
		// asked to enable it, and onActivityResult continues from there.
		if (adapterIsEnabled()) {
			doJob(new Runnable() {
				public synchronized void run() {
					try {
						// Connects only when neither a Bluetooth socket nor a network socket is
						// already connected, so calling this again does not open a second link.
						if ((mBTSocket == null || !mBTSocket.isConnected())
								&& (mPrinterSocket == null || !mPrinterSocket
								.isConnected())) {
							if (!connectDefault()) {
								if (DEBUG) {
									Log.d(TAG,
											TAG2
											+ "-initializeAdapter(): Could not connect to default printer!");
								}
								// No bonded device with the default name was found, so fall back
								// to the device picker and the network server.
								waitForConnection();
							}
						}
					} catch (IOException e) {
						waitForConnection();
						Log.w(TAG, TAG2 + "-initializeAdapter(): "
								+ e.getMessage());
					}
				}
			}, DEFAULT_PR_NAME,
			"Свързване с принтер по подразбиране. Моля изчакайте...");
		} else {
			// Without an adapter nothing is requested, and the activity stays idle after the
			// toast.
			if (mAdapter != null) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
		}
	}

	/**
	 * Returns false both when the device has no Bluetooth and when Bluetooth is switched off. The
	 * toast appears only when the adapter is missing.
	 */
	private boolean adapterIsEnabled() {
		if (mAdapter == null) {
			if (DEBUG) {
				Log.w(TAG, TAG2 + "-adapterIsEnabled(): "
						+ "No Bluetooth adapter available.");
				Toast.makeText(context,
						"Bluetooth не се поддържа от това устройство",
						Toast.LENGTH_SHORT).show();
			}
			return false;
		} else {
			return mAdapter.isEnabled();
		}
	}

	/**
	 * Connects to the first paired device named as the default printer.
	 * 
	 * @return true if connection succeed.
	 * @throws IOException
	 *             if connection fails.
	 */
	private boolean connectDefault() throws IOException {
		boolean result = false;
		Set<BluetoothDevice> mPairedDevices = mAdapter.getBondedDevices();
		if (mPairedDevices.size() > 0) {
			for (BluetoothDevice device : mPairedDevices) {
				// Names must match exactly. The first match ends the loop, and an IOException from
				// connect leaves the method, so no later device is tried.
				if (DEFAULT_PR_NAME.equals(device.getName())) {
					mDevice = device;
					mDeviceAddress = device.getAddress();
					mDeviceName = DEFAULT_PR_NAME;
					mAdapter.cancelDiscovery();
					if (DEBUG) {
						Log.w(TAG,
								TAG2
								+ "-connectDefault(): Retrieved Bluetooth Device address: "
								+ mDeviceAddress);
					}
					mBTSocket = mDevice
							.createRfcommSocketToServiceRecord(applicationUUID);
					mBTSocket.connect();
					// The response listener starts on the socket before the printer objects are
					// built on its streams.
					startListeningForResponse();
					mInputStream = mBTSocket.getInputStream();
					initPrinter(mBTSocket.getInputStream(), mBTSocket
							.getOutputStream());
					if (DEBUG) {
						Log.d(TAG,
								TAG2
								+ "-connectDefault(): Successful connection to Bluetooth Device");
					}
					result = true;
					// Connected. The print job follows after the delay that continueToPrint adds.
					changePrinterIconAndName();	
					continueToPrint();
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Replaces mBTListener with a new listener thread for the current socket, sharing sharedBuffer
	 * with it. closeActiveConnection stops it.
	 */
	private void startListeningForResponse() {
		this.mBTListener = new BTSocketListener(mBTSocket, null,
				sharedBuffer);
		mBTListener.start();
	}

	/**
	 * Initializes the printer over the given streams.
	 * 
	 * @throws IOException
	 */
	protected void initPrinter(InputStream inputStream,
			OutputStream outputStream) throws IOException {
		// When the adapter reports its protocol as enabled, printing goes through channel 1 and
		// channel events reach mChannelListener. Otherwise the Printer writes straight to the raw
		// streams and no events are pulled.
		mProtocolAdapter = new ProtocolAdapter(inputStream, outputStream);
		if (mProtocolAdapter.isProtocolEnabled()) {
			final ProtocolAdapter.Channel channel = mProtocolAdapter.getChannel(1);
			channel.setListener(mChannelListener);
			createNewEventPullingThread(channel);
			mPrinter = new Printer(channel.getInputStream(),
					channel.getOutputStream());
		} else {
			mPrinter = new Printer(mProtocolAdapter.getRawInputStream(),
					mProtocolAdapter.getRawOutputStream());
		}
	}

	/**
	 * Runs a new thread that pulls events from the adapter.
	 * 
	 * @param channel
	 *            the communication channel.
	 */
	private void createNewEventPullingThread(final ProtocolAdapter.Channel channel) {
		// Polls every 50 ms. An interrupt is only logged and the loop carries on. An IOException
		// from pullEvent, for example after the streams are released, ends the thread.
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						if (DEBUG) {
							Log.w(TAG, TAG2
									+ "-initPrinter(): InterruptedException: "
									+ e.toString());
						}
					}
					try {
						channel.pullEvent();
					} catch (IOException e) {
						if (DEBUG) {
							Log.w(TAG, TAG2
									+ "-initPrinter(): IOException: "
									+ e.toString());
						}
						break;
					}
				}
			}
		}).start();
	}

	protected void changePrinterIconAndName() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	/**
	 * Offers two ways to reach a printer at the same time: the device picker activity and a
	 * network server. If the network side connects first, onConnect closes the picker. Any
	 * existing connection is closed before either path starts.
	 */
	public synchronized void waitForConnection() {
		// Close active connection if any
		closeActiveConnection();
		try {
			// Start requesting for socket
			startActivityForResult(new Intent(context, DeviceListActivity.class),
					REQUEST_GET_DEVICE);

			// Start listening for printer socket
			mPrinterServer = new PrinterServer(new PrinterServerListener() {
				public void onConnect(Socket socket) {
					if (DEBUG) {
						Log.d(TAG, TAG2
								+ "-waitForConnection()-onConnect: "
								+ "Accept connection from "
								+ socket.getRemoteSocketAddress().toString());
					}

					mPrinterSocket = socket;
					// Cancel printer request activity
					finishActivity(REQUEST_GET_DEVICE);

					try {
						// Initialize streams
						mInputStream = mPrinterSocket.getInputStream();
						OutputStream out = mPrinterSocket.getOutputStream();
						initPrinter(mInputStream, out);
					} catch (IOException e) {
						if (DEBUG) {
							Log.w(TAG, TAG2
									+ "-waitForConnection()-onConnect: IOException: "
									+ e.toString());
						}
						return;
					}
					// continueToPrint is reached only when initPrinter succeeded.
					continueToPrint();
				}

			});
		} catch (IOException e) {
			if (DEBUG) {
				Log.w(TAG, TAG2 + "-waitForConnection(): IOException: "
						+ e.toString());
			}
		} catch (NullPointerException ne) {
			// A NullPointerException is caught as well, so a failure while starting either path is
			// only logged.
			if (DEBUG) {
				Log.w(TAG, TAG2
						+ "-waitForConnection(): NullPointerException: " + ne.toString());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When DeviceListActivity returns with a device to connect
		if (requestCode == REQUEST_GET_DEVICE) {
			// A chosen device is connected over Bluetooth. Cancelling the picker closes the
			// activity through onBackPressed, unless a network printer has already connected.
			// Any other result shows a toast and reopens both connection paths.
			if (resultCode == Activity.RESULT_OK) {
				final String address = data
						.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				establishBluetoothConnection(address);

			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (mPrinterSocket == null) {
					onBackPressed();
				}
			} else {
				Toast.makeText(
						context,
						"Неуспешно свързване с устройството. Моля опитайте отново.",
						Toast.LENGTH_SHORT).show();
				waitForConnection();
			}
		} else if (requestCode == REQUEST_ENABLE_BT) {
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// With Bluetooth now on, the same default-device attempt as in initializeAdapter
				// runs, but without its already-connected check.
				doJob(new Runnable() {
					public void run() {
						try {
							if (!connectDefault()) {
								if (DEBUG) {
									Log.d(TAG,
											TAG2
											+ "-onActivityResult(): Could not connect to default printer!");
								}
								waitForConnection();
							}
						} catch (IOException e) {
							waitForConnection();
							Log.w(TAG, TAG2 + "-onActivityResult(): "
									+ e.getMessage());
						}
					}
				}, DEFAULT_PR_NAME,
				"Свързване с принтер по подразбиране. Моля изчакайте...");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				onBackPressed();
			} else {
				// Any result other than OK or cancelled shows a dialog that lets the user retry
				// the enable request or leave to the main screen.
				showBTOnFailDialog();
			}
		}
	}

	/**
	 * Establish connection with other device
	 * 
	 * @param address
	 *            MAC address of the device to connect to.
	 */
	private void establishBluetoothConnection(final String address) {
		// Stop server if running
		closePrinterServer();
		// Runs with the MAC address returned by the picker. A failed connect reopens the picker and
		// the network server. An IOException during printer setup is only logged and the job
		// returns, so the progress dialog closes and nothing prints.
		doJob(new Runnable() {
			private OutputStream out;

			public synchronized void run() {
				mDevice = mAdapter.getRemoteDevice(address);
				mDeviceName = mDevice.getName();
				mAdapter.cancelDiscovery();

				// Create socket
				try {
					if (DEBUG) {
						Log.d(TAG, TAG2
								+ "-establishBluetoothConnection(): Connect to "
								+ mDevice.getName());
					}
					mBTSocket = mDevice
							.createRfcommSocketToServiceRecord(applicationUUID);
					mBTSocket.connect();
					mInputStream = mBTSocket.getInputStream();
					out = mBTSocket.getOutputStream();
					// Unlike connectDefault, the listener starts here only after both streams have
					// been taken.
					startListeningForResponse();
				} catch (IOException e) {
					if (DEBUG) {
						Log.w(TAG, TAG2
								+ "-establishBluetoothConnection(): IOException: "
								+ e.toString());
					}
					waitForConnection();
					return;
				}

				changePrinterIconAndName();

				try {
					// Initialize streams
					initPrinter(mInputStream, out);
				} catch (IOException e) {
					if (DEBUG) {
						Log.w(TAG, TAG2
								+ "-establishBluetoothConnection(): IOException: "
								+ e.toString());
					}
					return;
				}
				continueToPrint();
			}
		}, mDeviceName,
		"Свързване с устройство. Моля изчакайте...");
	}

	/**
	 * Retry sends another enable request, which onActivityResult handles again. Exit goes to the
	 * main activity and switches Bluetooth off.
	 */
	private void showBTOnFailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Внимание!");
		builder.setIcon(R.drawable.alert_warning);
		builder.setMessage("Неуспешно включване на Bluetooth. Моля проверете дали няма проблем с устройството което ползвате.");
		builder.setPositiveButton("Опитай пак",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
		});

		builder.setNegativeButton("Изход", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeActivityToMain();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Can be called from any thread. The dialog is created on the UI thread, then the job runs on
	 * a new thread with the screen orientation locked. The dialog is dismissed in finally, so it
	 * closes even if the job throws, but the orientation is unlocked only when the job returns
	 * normally. Each call keeps its own dialog, so nested doJob calls do not replace it.
	 */
	private void doJob(final Runnable job, final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				final ProgressDialog dialog = new ProgressDialog(context);
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				// Run the job in a separate thread
				Thread t = new Thread(new Runnable() {
					public synchronized void run() {
						MainActivity.lockOrientation(activity);
						try {
							job.run();
						} finally {
							dialog.dismiss();
						}
						MainActivity.unlockOrientation(activity);
					}
				});
				t.start();
			}
		});
	}

	/**
	 * Sequence numbers cycle through 32..127. The first call returns 32, the following calls
	 * return 33, 34 and so on, and after 127 the next call returns 32 again. Each command builder
	 * calls this once, and sendCommand copies the result to the listener.
	 */
	protected int getNextSEQ() {
		if (FiscalPrintActivity.SEQ == 0) {
			FiscalPrintActivity.SEQ = 32;
			return FiscalPrintActivity.SEQ;
		} else if (FiscalPrintActivity.SEQ >= 127) {
			FiscalPrintActivity.SEQ = 32;
		} else {
			FiscalPrintActivity.SEQ++;
		}
		return FiscalPrintActivity.SEQ;
	}

	/**
	 * Releases the wake lock if it is still held. After a print job, the duplicate question
	 * follows, except for a payment-only document whose duplicate was already offered (numCopies
	 * 2), which goes straight to the close prompt. After any other job, the status dialog appears
	 * if warnings exist.
	 */
	private void finishPrint() {
		if (this.wakeLock.isHeld()) {
			this.wakeLock.release();
		}
		if (this.printing) {
			if (!this.paymentOnly || this.numCopies != 2) {
				askCopyReceipt();
			} else {
				askToCloseActivity();
			}
		} else if (warnings != null) {
			showPrinterStatusDialog();
		}
	}

	/**
	 * Stores the receipt number from the printer's reply to the closing command as the sale's
	 * fiscal number, which the number-range report offers. Without a reply nothing is stored.
	 */
	private void saveFiscInvNumReference() throws InterruptedException {
		String fiscalNum = getLastFiscalNumFromResponse();
		SalesDataTableDataSource datasourceSDT = new SalesDataTableDataSource(
				this.context);
		datasourceSDT.open();
		if (fiscalNum.length() > 0) {
			datasourceSDT.createSaleData(this.salesId, SalesDataTable.D_FISC_NUM_TITLE, fiscalNum);
		}
		datasourceSDT.close();
	}

	/**
	 * Every print starts from the first section with the original label. numCopies is reset only
	 * for sales, so reports keep their copy marker.
	 */
	protected void initializePrint() {
		this.wakeLock.acquire();
		this.printLevel = 0;
		this.isCopy = "ОРИГИНАЛ";
		if (!this.notSale) {
			this.numCopies = 1;
		}
		startPrint();
	}

	/**
	 * This is also the re-entry point for handleException. It reads type
	 * and the current printLevel again each time it is called.
	 */
	private void startPrint() {
		if (!this.notSale) {
			if (this.type == PRINT_COPY_OF_LAST_FISCAL) {
				printCopyOfLastReceipt();
			} else if (this.type == PRINT_FISCAL_SALE) {
				printFiscalSale();
			} else {
				printNonFiscalSale();
			}
		} else {
			if (this.type == SETUP_PRINTER) {
				miscPrinterCommands();
			} else if(this.type == PAYMENT_TRANS_REPORT){
				printPaymentTransReport();
			} else if (this.type == Z_REPORT_STANDARD) {
				// With nullify set, the user is first asked about operator data, and the answer
				// chooses the data string. Without nullify, the report is sent directly with keep
				// false.
				if (this.nullify) {
					askToKeepSums(69);
				} else {
					printZReport(69, false);
				}
			} else if (this.type == Z_REPORT_ITEMS) {
				if (this.nullify) {
					askToKeepSums(108);
				} else {
					printZReport(108, false);
				}
			} else if (this.type == Z_REPORT_DEPARTMENTS) {
				if (this.nullify) {
					askToKeepSums(117);
				} else {
					printZReport(117, false);
				}

			} else if (this.type == Z_REPORT_ITEMS_DEPARTMENTS) {
				if (this.nullify) {
					askToKeepSums(118);
				} else {
					printZReport(118, false);
				}
			} else if (this.type == REPORT_FISCAL_MEMORY_SHORT_BYNUM) {
				// Fiscal memory and operator reports pass the DATA extra to the printer unchanged.
				printFiscalMemoryReport(95);
			} else if (this.type == REPORT_FISCAL_MEMORY_DETAILED_BYDATE) {
				printFiscalMemoryReport(94);
			} else if (this.type == REPORT_FISCAL_MEMORY_SHORT_BYDATE) {
				printFiscalMemoryReport(79);
			} else if (this.type == REPORT_FISCAL_MEMORY_DETAILED_BYNUM) {
				printFiscalMemoryReport(73);
			} else if (this.type == REPORT_OPERATORS) {
				printFiscalMemoryReport(105);
			}
		}
	}
	
	/**
	 * Called from connection threads. It moves to the UI thread so the Handler gets a Looper, then
	 * waits TIMEOUT ms. Sales check synchronisation first; everything else prints directly.
	 */
	private void continueToPrint() {
		runOnUiThread(new Runnable() {
			public void run() {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (type == PRINT_FISCAL_SALE
								|| type == PRINT_NON_FISCAL_SALE) {
							verifySync();
						} else {
							initializePrint();
						}
					}
				}, TIMEOUT);
			}
		});
	}	

	/**
	 * If synchronisation fails, only an information dialog is shown and nothing prints. An
	 * interrupt goes to the retry logic, while an IOException is only logged.
	 */
	private void verifySync() {
		doJob(new Runnable() {
			public void run() {
				try {
					if (printerSync()) {
						initializePrint();
					} else {
						showEmptyDialog("Номер фактура на фискалния принтер не"
								+ " е синронизиран с приложението!");
					}						
				} catch (IOException e) {
					Log.w(TAG, TAG2 + "initPrinterData(): IOException: "
							+ e.getMessage());
				} catch (InterruptedException ie) {
					Log.w(TAG, TAG2 + "initPrinterData(): InterruptedException: "
							+ ie.getMessage());
					handleException();
				}
			}
		}, mDeviceName,
		"Проверка на синхронизацията на принтера...");
	}

	/**
	 * The answer is passed on as keep: "Да" calls printZReport with true and "Не" with false. The
	 * dialog cannot be cancelled, so one of the two always runs.
	 */
	protected void askToKeepSums(final int cmd) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setMessage("Искате ли да изчистите натрупаните данни по оператори?");
				builder.setPositiveButton("Да",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						printZReport(cmd, true);
					}
				});
				builder.setNegativeButton("Не",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						printZReport(cmd, false);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Advances only while no error has been recorded. After a failure the cursor stays on its
	 * section, and the section checks that follow it no longer match.
	 */
	private void incrementPrintLevel() {
		if (!this.error) {
			this.printLevel++;
		}
		Log.i(TAG, "printLevel changed to: " + printLevel);
	}

	/**
	 * Waits 500 ms, asks the printer for a copy of the last fiscal receipt, then allows 4 s for it
	 * to print before feeding one line. The close prompt follows even after an exception.
	 */
	private void printCopyOfLastReceipt() {
		doJob(new Runnable() {
			public synchronized void run() {
				if (DEBUG) {
					Log.d(TAG, TAG2 + "Printing copy of isCopy...");
				}
				try {
					Thread.sleep(500);
					printReceiptCopy(false);
					// Wait for the printer to finish printing the copy.
					Thread.sleep(4000);
					if (!error) {
						feedLines("1", false);
					}
				} catch (IOException e) {
					Log.w(TAG, TAG2 + "-printCopyInBgThread(): IOException: "
							+ e.getMessage());
				} catch (InterruptedException ie) {
					Log.w(TAG, TAG2
							+ "-printCopyInBgThread(): InterruptedException: "
							+ ie.getMessage());
				}
				askToCloseActivity();
			}
		}, mDeviceName,
		"Принтиране на последния издаден Фискален Бон. Моля изчакайте...");
	}
	/**
	 * numCopies decides how this ends. The first run asks for a duplicate, which sets numCopies to
	 * 2 and, on yes, reruns this method through printCopyInBgThread. The run with numCopies 2 then
	 * closes the activity. Every line goes out as non-fiscal free text after a WAITTIME pause, and
	 * the \delimit marker becomes a delimiting-line command.
	 */
	private void printPaymentTransReport() {
		warnings = new HashSet<String>();
		printing = true;
		this.paymentTransReport = true;
		doJob(new Runnable() {
			public synchronized void run() {
				try {
					List<String> commands = new ArrayList<String>();
					addPaymentTransReportCommands(commands);
	
					if (!open) {
						open = true;
						nonFiscalReceiptOpen(false);
						Thread.sleep(FiscalPrintActivity.WAITTIME);
					}
	
					for (String command : commands) {
						Thread.sleep(FiscalPrintActivity.WAITTIME);
						if (command.equals("\\delimit")) {
							printDelimitingLine(false);
						} else {
							nonFiscalReceiptFreeText(command, true);
						}
					}
					Thread.sleep(FiscalPrintActivity.WAITTIME);
					closeNonFiscalReceipt(true);				
					open = false;
					printLevel = 0;
	
					if (numCopies == 2) {
						onBackPressed();
					} else {
						askCopyReceipt();
					}
	
				} catch (IOException e) {
					Log.w(TAG, TAG2 + "-initPrinterData(): IOException: "
							+ e.getMessage());
					handleException();
	
				} catch (InterruptedException ie) {
					Log.w(TAG, TAG2 + "-initPrinterData(): InterruptedException: "
							+ ie.getMessage());
					handleException();
				}
	
			}
		}, mDeviceName,
		"Принтиране на Справка Платени Задължения. Моля изчакайте...");
		
	}
	/**
	 * Uses the isExported value of a PaymentTransTable as document number when present.
	 */
	protected void addPaymentTransReportCommands(List<String> commands) {
		boolean showDate = true;
		List<PaymentTransTable> tables = PaidForReportActivity.getInstance().getTableList();
		
		String datePeriod = PaidForReportActivity.getInstance().getDatePeriod();
		String reportTotal = NumberUT.formatPrice(this.reportSum, true);
		// showDate ends up false only for an empty period. A non-empty period without "-" still
		// shows a date on each line.
		if (!datePeriod.contains("-")) {
			if (datePeriod.equals("")) {
				showDate = false;
			}
		} 
		// Header
		commands.add(" ");
		commands.add(this.option.getUser() + " " + this.option.getComment());
		commands.add(" ");
		commands.add("    Отчет Платени Задължения");
		commands.add(" ");
		if (datePeriod.equals("")) {
			commands.add("Пълен");
		} else {
			commands.add("За: "+ datePeriod);
		}
		commands.add("\\delimit");
		
		// For each payment: the document number, the customer name wrapped to 24 characters with
		// the label only on the first line, an optional date, the amount and a blank line.
		for(PaymentTransTable tab : tables){
			String doc;
			List<String> custNameLines = StringUT.textToMultipleLines(tab.getCustName(), (FISCAL_PRINTER_LINELIMIT-2));
			if (tab.getIsExported()!=null && !tab.getIsExported().equals("")) {
				doc = tab.getIsExported();
			} else {
				doc = tab.getPaymentInvoice();
			}
			commands.add("Док. N.: " + doc);
			int count = 0;
			for (String custName : custNameLines) {
				if(count == 0){
					commands.add("Клиент: " + custName);	
				} else {
					commands.add(custName);
				}
				count++;
			}
			if (showDate) {
				commands.add("Дата: " + DateUT.formatDate(tab.getPaymentDate()));
			}
			commands.add("Сума: " + tab.getPaymentAmount() + " лв");
			commands.add(" ");
		}
		commands.add("\\delimit");
		commands.add("Сума общо: " + reportTotal + " лв");
		commands.add(" ");
	}
	


	/**
	 * Data string: nullify with keep true sends "0N", nullify without keep sends "0", and a report
	 * without nullify sends "2". The activity closes after a successful attempt, while a failure
	 * goes through handleException.
	 */
	private void printZReport(final int cmd, final boolean keep) {
		warnings = new HashSet<String>();
		doJob(new Runnable() {
			public synchronized void run() {
				try {
					if (nullify) {
						if (keep) {
							printDailyReport(cmd, "0N", false);
						} else {
							printDailyReport(cmd, "0", false);
						}
					} else {
						printDailyReport(cmd, "2", false);
					}
					onBackPressed();

				} catch (IOException e) {
					Log.w(TAG, TAG2 + "-initPrinterData(): IOException: "
							+ e.getMessage());
					handleException();
				} catch (InterruptedException ie) {
					Log.w(TAG, TAG2 + "-initPrinterData(): InterruptedException: "
							+ ie.getMessage());
					handleException();
				}
			}
		}, mDeviceName, "Принтиране на "
		+ getReportName()+". " + "Моля изчакайте...");
	}

	/**
	 * An IOException is only logged, while an interrupt triggers a retry. finishPrint then shows
	 * the status dialog, because this path never sets printing.
	 */
	private void printFiscalMemoryReport(final int cmd) {
		warnings = new HashSet<String>();
		doJob(new Runnable() {
			public synchronized void run() {
				try {
					sendFMReportCommand(cmd, mData, false);
				} catch (IOException e) {
					Log.w(TAG, TAG2 + "-initPrinterData(): IOException: "
							+ e.getMessage());
				} catch (InterruptedException ie) {
					Log.w(TAG, TAG2 + "-initPrinterData(): InterruptedException: "
							+ ie.getMessage());
					handleException();
				}
				finishPrint();
			}
		}, mDeviceName, "Принтиране на "
		+ getReportName()+". " + "Моля изчакайте...");
	}

	/**
	 * Used only in progress messages. Any type not listed, including Z_REPORT_STANDARD, gets the
	 * daily financial report title.
	 */
	private String getReportName() {
		String message;
		if (this.type == Z_REPORT_ITEMS) {
			message = "Разширен дневен финансов отчет с разпечатка на артикули";
		} else if (this.type == Z_REPORT_DEPARTMENTS) {
			message = "Разширен дневен финансов отчет с разпечатка на департамент";
		} else if (this.type == Z_REPORT_ITEMS_DEPARTMENTS) {
			message = "Разширен дневен финансов отчет с разпечатка на артикули и на департамент";
		} else if (this.type == REPORT_FISCAL_MEMORY_SHORT_BYNUM) {
			message = "Съкратен отчет на фискална памет (номер -> номер)";
		} else if (this.type == REPORT_FISCAL_MEMORY_DETAILED_BYDATE) {
			message = "Детайлен отчет на фискална памет (дата -> дата)";
		} else if (this.type == REPORT_FISCAL_MEMORY_SHORT_BYDATE) {
			message = "Съкратен отчет на фискална памет (дата -> дата)";
		} else if (this.type == REPORT_FISCAL_MEMORY_DETAILED_BYNUM) {
			message = "Детайлен отчет на фискална памет (номер -> номер)";
		} else if (this.type == REPORT_OPERATORS) {
			message = "Отчет оператори";
		} else {
			message = "Дневен финансов отчет";
		}
		return message;
	}

	/**
	 * Sends cancel fiscal, close fiscal and close non-fiscal in that order, each in its own try
	 * block so one failure does not stop the others. Afterwards the activity closes. Used for the
	 * setup request and after a reported fiscal print failure.
	 */
	protected void miscPrinterCommands() {
		warnings = new HashSet<String>();
		doJob(new Runnable() {
			public synchronized void run() {
				for (int i = 0; i < 3; i++) {
					try {
						if (i == 0) {
							cancelFiscalReceipt(false);
						}
						if (i == 1) {
							closeFiscalReceipt(false);
						}
						if (i == 2) {
							closeNonFiscalReceipt(false);
						}
					} catch (IOException e) {
						Log.w(TAG, TAG2 + "-initPrinterData(): IOException: "
								+ e.getMessage());
					} catch (InterruptedException ie) {
						Log.w(TAG, TAG2 + "-initPrinterData(): InterruptedException: "
								+ ie.getMessage());
					}
				}
				onBackPressed();
			}
		}, mDeviceName, "Отблокиране на принтера. "
		+ "Моля изчакайте...");
	}

	protected void printNonFiscalSale() {
		warnings = new HashSet<String>();
		printing = true;
		doJob(new Runnable() {
			public synchronized void run() {
				sendNonFiscalSaleCommands();
				// The ending depends on numCopies. After a duplicate of a sale (2, not
				// payment-only) the handover protocol is offered. After the duplicate of a
				// protocol (4) the close prompt appears. On the first pass finishPrint asks for
				// the duplicate, unless an error was recorded.
				if (numCopies == 2 && !paymentOnly) {
					askForInventHandoverProtocolPrint();
				} else {
					if (numCopies == 4 && isPPP) {
						askToCloseActivity();
					} else {
						if (!error) {
							finishPrint();
						}
					}
				}
			}
		}, mDeviceName, "Принтиране на Служебен Бон. "
		+ "Моля изчакайте...");
	}

	protected void printFiscalSale() {
		warnings = new HashSet<String>();
		printing = true;
		doJob(new Runnable() {
			public synchronized void run() {
				sendFiscalCommands();
				// sendFiscalCommands asks for the duplicate itself and sets finish on success or
				// error on failure, so finishPrint runs here only when neither flag is set.
				if (!error && !finish) {
					finishPrint();
				}
			}
		}, mDeviceName, "Принтиране на Фискален Бон. "
		+ "Моля изчакайте...");
	}
	
	/**
	 * Overwrites docType for the rest of the activity. isPPP, printLevel and addedItems are
	 * prepared by askForInventHandoverProtocolPrint before this runs.
	 */
	protected void printInvetHandoverProtocol() {
		warnings = new HashSet<String>();
		printing = true;
		doJob(new Runnable() {
			public synchronized void run() {
				docType = "Приемо-Предавателен Протокол";
				sendNonFiscalSaleCommands();
				askCopyReceipt();
			}
		}, mDeviceName, "Принтиране на Приемо-Предавателен Протокол. "
			+ "Моля изчакайте...");
	}

	protected void sendNonFiscalSaleCommands() {
		try {
			List<String> commands = new ArrayList<String>();

			// Level 0 means a fresh document, so the cursor moves to 1 and the header section is
			// included.
			if (this.printLevel == 0) {
				incrementPrintLevel();
			}
			addNonFiscalPrintCommands(commands);

			// Opens a receipt only if none is open yet, then pauses before the first line.
			if (!this.open) {

				this.open = true;
				nonFiscalReceiptOpen(false);
				Thread.sleep(FiscalPrintActivity.WAITTIME);
			}

			for (String command : commands) {
				Thread.sleep(FiscalPrintActivity.WAITTIME);
				if (command.equals("\\delimit")) {
					printDelimitingLine(false);
				} else {
					nonFiscalReceiptFreeText(command, true);
				}
			}
			// Level 13 is reached only when all twelve sections were produced. Only then is the
			// receipt closed and the state reset for the next document. On an exception, error is
			// set, which also stops incrementPrintLevel from advancing.
			if (this.printLevel == 13) {
				Thread.sleep(FiscalPrintActivity.WAITTIME);
				closeNonFiscalReceipt(true);
				this.open = false;
				this.printLevel = 0;
				Log.i(TAG, "printLevel changed to: " + printLevel);
			}
		} catch (IOException e) {
			Log.w(TAG, TAG2 + "-initPrinterData(): IOException: "
					+ e.getMessage());
			this.error = true;
			handleException();

		} catch (InterruptedException ie) {
			Log.w(TAG, TAG2 + "-initPrinterData(): InterruptedException: "
					+ ie.getMessage());
			this.error = true;
			handleException();
		}
	}

	/**
	 * Each section runs only when printLevel equals its number and then advances the level. One
	 * call therefore normally walks sections 1 through 12 in order, and a section whose increment
	 * is blocked by error stops everything after it.
	 */
	private void addNonFiscalPrintCommands(List<String> commands) {
		CustTable customer = getCustData(this.sale.getCustNum());
		double left = this.paymentAmount - this.paid;
		// Name, MOL and address text is wrapped to 15 characters because each line starts with a
		// 9-character label or indent, which keeps lines at 24 characters.
		List<String> custNameLines = StringUT.textToMultipleLines(
				this.sale.getCustName(), 15);
		List<String> molNameLines = null;
		List<String> custAddressLines = null;
		// Customer details beyond the name are printed only when the customer row has a number.
		// Otherwise the labels print empty.
		if (customer.getNum() != null) {
			molNameLines = StringUT.textToMultipleLines(
					customer.getMol(), 15);
			custAddressLines = StringUT
					.textToMultipleLines(
							customer.getInvoiceAddress(), 15);
		}
		List<String> madeBy = StringUT.textToMultipleLines(
				this.option.getComment(), 15);
		String payMethod = getPayType(this.sale.getPaymentMethod());
		String fullPayMethod = getPaymentMethod(this.sale
				.getPaymentMethod());
		// For payment-only documents, the method from the extras overrides the sale's method. "В
		// Брой" prints the cash label, and any other non-null value prints the bank label.
		if (this.paymentOnly) {
			if (this.payMethod != null) {
				fullPayMethod = this.payMethod;
				if (fullPayMethod.equals("В Брой")) {
					payMethod = "    В Брой   ";
				} else {
					payMethod = "    По Банка ";
				}
			}
		}

		commands.add(" ");
		if (this.printLevel == 1) {
			commands.add(this.option.getUser() + " "
					+ this.option.getComment());
			incrementPrintLevel();
		}

		if (this.printLevel == 2) {
			commands.add(" ");
			commands.add("            " + this.isCopy + "         ");
			commands.add("\\delimit");
			if (this.isPPP) {
				commands.add("Приемо-Предавателен Протокол");
			} else {
				if (this.paymentOnly) {
					commands.add("         Приходен Ордер");
					commands.add(" ");
				}
				String centeredDocName = getCenteredDocName();
				commands.add(centeredDocName);
			}
			commands.add("\\delimit");
			incrementPrintLevel();
		}

		if (this.printLevel == 3) {
			commands.add("Док. N.: " + this.salesId);
			if (this.paymentOnly) {
				commands.add("Дата: " + DateUT.getToday());
			} else {
				commands.add("Дата: "
						+ DateUT.formatDate(this.sale.getSalesDate()));
			}
			commands.add(" ");
			incrementPrintLevel();
		}

		if (this.printLevel == 4) {
			int count = 0;
			for (String custName : custNameLines) {
				if (count > 0) {
					commands.add("         " + custName);
				} else {
					commands.add("Клиент:  " + custName);
				}
				count++;
			}
			incrementPrintLevel();
		}
		if (this.printLevel == 5) {
			if (customer.getNum() != null) {
				commands.add("Еик:     " + customer.getEik());
				commands.add("ЗДДС N.: " + customer.getBulstat());
			} else {
				commands.add("Еик:     ");
				commands.add("ЗДДС N.: ");
			}
			incrementPrintLevel();
		}
		if (this.printLevel == 6) {
			int count = 0;
			if (molNameLines != null) {
				for (String mol : molNameLines) {
					if (count > 0) {
						commands.add("         " + mol);
					} else {
						commands.add("Мол:     " + mol);
					}
					count++;
				}
			} else {
				commands.add("Мол:     ");
			}
			incrementPrintLevel();
		}
		if (this.printLevel == 7) {
			int count = 0;
			if (custAddressLines != null) {
				for (String addressLine : custAddressLines) {
					if (count > 0) {
						commands.add("         " + addressLine);
					} else {
						commands.add("Адрес:   " + addressLine);
					}
					count++;
				}
			} else {
				commands.add("Адрес:   ");
			}
			commands.add("\\delimit");
			incrementPrintLevel();
		}
		if (this.printLevel == 8) {
			if (!this.paymentOnly) {
				commands.add("Артикули:");
				nonFiscalSaleAddItems(commands);
				commands.add("\\delimit");
			}
			incrementPrintLevel();
		}
		if (this.printLevel == 9) {
			if (!this.isPPP) {
				// Tax base
				String base = NumberUT.formatPrice(
						NumberUT.round(this.invoiceAmount / 1.20, 3), true);
				// The base is rounded to 3 decimals and parsed back, so the tax is computed from
				// the printed base. A total of 119.99 gives a base of 99.992 and a tax of 119.99 -
				// 99.992 = 19.998, shown as 20.00.
				double sumNoTax = Double.parseDouble(base.replaceAll(
						"\\,", "."));

				// Value tax
				String valTax = NumberUT.formatPrice(
						NumberUT.round(this.invoiceAmount - sumNoTax, 2),
						true);

				// Total
				String tot = NumberUT.formatPrice(
						NumberUT.round(this.invoiceAmount, 2), true);

				commands.add("Данъчна основа:   " + base + " лв");
				commands.add("ДДС:              "
						+ valTax + " лв");

				if (this.docType.equals("Фактура")) {
					commands.add("Сума по Фактура:  " + tot
							+ " лв");
				} else {
					commands.add("Сума по Документ: "
							+ tot + " лв");
				}
				commands.add("\\delimit");
				String leftStr = NumberUT.formatPrice(left, false);
				// With a payment, the label is the partial one when paid is below the invoice
				// total, the full one otherwise, or the paid label for sale reports. The method,
				// amount and remainder follow. Without a payment, only the amount due and the
				// payment method print.
				if (this.paid > 0) {
					String p = NumberUT.formatPrice(paid, false);
					if (!this.saleReport) {
						if (this.paid < this.invoiceAmount) {
							commands.add("Частично Плащане: ");
						} else {
							commands.add("Плащане:          ");
						}
					} else {
						commands.add("Платено:          ");
					}
					commands.add("  " + payMethod + "   " + p + " лв");
					commands.add("Остатък:          " + leftStr + " лв");
				} else {
					commands.add("Дължимо:          "
							+ leftStr + " лв");	
					commands.add(" ");
					commands.add("Начин на плащане: " + fullPayMethod);
				}
				commands.add("\\delimit");
			}
			incrementPrintLevel();
		}

		// The due date is skipped for protocols and payment-only documents. Place of sale appears
		// unless this is a sale report, and protocols always get it. The registration lines also
		// require a document that is not payment-only, except for protocols.
		if (this.printLevel == 10) {
			if (!this.isPPP && !this.paymentOnly) {
				String formattedDate = DateUT.formatDate(this.sale
						.getDueDate());
				commands.add("Срок за плащане:");
				commands.add(formattedDate);
				commands.add(" ");
			}
			// Place of sale
			if (!this.saleReport || this.isPPP) {
				commands.add("Място на сделката:");
				commands.add("с.Примерово");
				commands.add(" ");
				if (!this.paymentOnly || this.isPPP) {
					commands.add("Ветеринарен рег. номер:");
					commands.add("0911/04.06.2012");
					commands.add(" ");
				}
			}
			incrementPrintLevel();
		}

		// Signatures
		if (this.printLevel == 11) {
			// Signatures follow the same condition as the place of sale. The first line of the
			// option comment is labelled "Предал" on protocols and "Съставил" otherwise.
			if (!this.saleReport || this.isPPP) {
				int count = 0;
				for (String line : madeBy) {
					if (count == 0) {
						if (this.isPPP) {
							commands.add("Предал:   " + line);
						} else {
							commands.add("Съставил: " + line);
						}
					} else {
						commands.add(line);
					}
					count++;
				}
				commands.add(" ");
				commands.add(" ");
				commands.add("            /Подпис/");
				commands.add(" ");
				commands.add("Получил:   ");
				commands.add(" ");
				commands.add("            /Подпис/");
				commands.add(" ");
			}
			incrementPrintLevel();
		}

		// The last section: declaration text for protocols only, then a blank line. The level then
		// reaches 13, and sendNonFiscalSaleCommands closes the receipt.
		if (this.printLevel == 12) {
			addAdditionalTextForPPPToCommands(commands);
			commands.add(" ");
			incrementPrintLevel();
		}
	}

	/**
	 * "2" is bank, "3" is deferred, and anything else is cash.
	 */
	private String getPaymentMethod(String paymentMethod) {
		return paymentMethod.equals("2") ? "По Банка"
				: paymentMethod.equals("3") ? "Отложено" : "В Брой";
	}

	/**
	 * Only "Фактура" and "Връщане" are recognised. Every other docType prints the goods protocol
	 * title, padded to centre it on the line.
	 */
	private String getCenteredDocName() {
		return this.docType.equals("Фактура") ? "            Фактура"
				: this.docType.equals("Връщане") ? "            Връщане"
						: "        Стоков Протокол";
	}

	/**
	 * Fixed-width labels so the amount printed after them lines up. "2" is bank and everything
	 * else is cash.
	 */
	private String getPayType(String paymentMethod) {
		return paymentMethod.equals("2") ? "    По Банка "
				: "    В Брой   ";
	}

	/**
	 * Adds nothing unless isPPP is set.
	 */
	private void addAdditionalTextForPPPToCommands(List<String> commands) {
		if (this.isPPP) {
			commands.add("Със следното декларираме,");
			commands.add("че изброените по-долу стоки");
			commands.add("са предназначени за човешка");
			commands.add("консумация и са произведени");
			commands.add("съгласно Регламентите на");
			commands.add("Българското законодателство,");
			commands.add("касаещи безопасността на");
			commands.add("храните.");
			commands.add("Удостоверение за регистрация");
			commands.add("на обект за производство на");
			commands.add("храни на ОДБХ гр. Пловдив");
			commands.add("N0911/04.06.2012.");
			commands.add(" ");
			commands.add("Фирмата е сертифицирана по");
			commands.add("FSSC 22000.");
		}
	}

	private void nonFiscalSaleAddItems(List<String> commands) {
		// Items
		int lineCount = 24;
		// Lines are trimmed to 24 characters, two below the line limit. Lines whose item id is
		// already in addedItems are skipped, so each id prints once per pass, even when several
		// lines share it.
		if (this.saleLines != null) {
			checkSum =0;
			for (SalesLineTable slt : this.saleLines) {
				if (!addedItems.contains(slt.getItemId())) {
					List<String> nameLines = StringUT.textToMultipleLines(
							slt.getItemName(), lineCount);
					String qty;

					if (MainActivity.WHOLE_NUMS) {
						// Whole-number mode drops the decimals, so "3.000" prints as "3".
						qty = slt.getQty().split("\\.")[0];
					} else {
						qty = slt.getQty();
					}

					String oldSalePr = slt.getSalesPrice();
					String perc1 = slt.getPercent1();
					// Line amounts accept a decimal comma. checkSum adds each one and rounds to 2
					// decimals.
					double sum = Double.parseDouble(slt.getLineAmount().replaceAll("\\,", "."));
					checkSum = NumberUT.round(checkSum+sum,2);
					double oldPr = Double.parseDouble(oldSalePr.replaceAll(
							"\\,", "."));
					// The percent sign is removed before parsing. "5%" gives 5.0 and adds a
					// discount line below; 0 adds none.
					double p1 = Double
							.parseDouble(perc1.replaceAll("%", ""));
					String salePr = NumberUT.formatPrice(
							NumberUT.round(oldPr, 2), false);
					// Item name
					for (String name : nameLines) {
						commands.add(StringUT.trimToSize(name, lineCount));
					}
					// Protocol lines show a batch and a count instead of price and total. The
					// batch is the second dot-separated part of the item id, or the whole id when
					// it has no dot, so "A.17" shows "17".
					if (this.isPPP) {
						// Item id
						String[] itemId = slt.getItemId().split("\\.");
						String id;
						if (itemId.length > 1) {
							id = itemId[1];
						} else {
							id = slt.getItemId();
						}
						commands.add(StringUT.trimToSize("Партида: "
								+ id, lineCount));

						// Quantity
						commands.add(StringUT.trimToSize("Брой: " + qty,
								lineCount));
					} else {
						// Item info. Qty*Price
						commands.add(StringUT.trimToSize(qty + " X "
								+ salePr + " лв.", lineCount));
						if (p1 > 0) {
							// Percent discount
							commands.add(StringUT.trimToSize(
									"Отстъпка: " + p1 + "%",
									lineCount));
						}
						// Line total
						commands.add(StringUT.trimToSize("Общо: "
								+ slt.getLineAmount() + " лв.",
								lineCount));
					}
					commands.add(" ");
					addedItems.add(slt.getItemId());
				}
			}
		}
	}

	/**
	 * Sends, in order: receipt open with operator data, header free text, one sale of the whole
	 * paid amount, the total with the payment letter, footer text, then close and two line feeds.
	 * The item list is only free text; the registered sale is a single line for the paid amount.
	 */
	protected void sendFiscalCommands() {
		try {
			List<String> commandsPRE = new ArrayList<String>();
			List<String> commandsPOST = new ArrayList<String>();

			double left = this.paymentAmount - this.paid;
			String paidStr = NumberUT.formatPriceForFiscal(NumberUT.round(
					this.paid, 2));
			// The total data is a tab, the payment letter, "+" and the formatted paid amount.
			String printTotalCommandText = "" + '\t' + this.payMode + "+"
					+ paidStr;
			addFiscalFreeTextCommandsPREFiscalSale(commandsPRE, left);
			addFiscalFreeTextCommandsPOSTFiscalPayment(commandsPOST, left);

			// Start printing
			openFiscalReceipt("1," + OP_PASS + ",1", true);
			for (String command : commandsPRE) {
				Thread.sleep(FiscalPrintActivity.WAITTIME);
				if (command.equals("\\delimit")) {
					printDelimitingLine(false);
				} else {
					freeTextFiscalReceipt(command, true);
				}
			}
			// One service line
			Thread.sleep(FiscalPrintActivity.WAITTIME * 2);
			registerSale(paidStr, true);
			Thread.sleep(FiscalPrintActivity.WAITTIME * 2);
			printTotal(printTotalCommandText, true);
			Log.i(TAG, "printSale(): payment = " + this.payment);

			for (String command : commandsPOST) {
				Thread.sleep(FiscalPrintActivity.WAITTIME);
				if (command.equals("\\delimit")) {
					printDelimitingLine(false);
				} else {
					freeTextFiscalReceipt(command, true);
				}
			}

			Thread.sleep(FiscalPrintActivity.WAITTIME);
			// Closing is followed by two single-line feeds. Setting finish tells printFiscalSale
			// that the copy question has already been handled.
			closeResponse = null;
			closeFiscalReceipt(false);
			feedLines("1", false);
			feedLines("1", false);
			this.open = false;
			this.finish = true;
			saveFiscInvNumReference();
			askCopyReceipt();

		} catch (IOException e) {
			Log.w(TAG, TAG2 + "-printSale(): IOException: " + e.getMessage());
			this.error = true;
			handleException();
		} catch (InterruptedException ie) {
			Log.w(TAG, TAG2 + "-printSale(): InterruptedException: "
					+ ie.getMessage());
			this.error = true;
			handleException();
		}
	}

	/**
	 * left is printed as the remainder. The due date and place of sale appear only for sale
	 * invoices, while the signature block is always added.
	 */
	private void addFiscalFreeTextCommandsPOSTFiscalPayment(
			List<String> commands, double left) {
		String leftAm = NumberUT.formatPrice(left, false);
		commands.add(" ");
		commands.add("Остатък:            " + leftAm + " лв"); 
		commands.add(" ");
		if (!this.paymentOnly) {
			commands.add("Срок за плащане:");
			commands.add(this.sale.getDueDate());
			commands.add(" ");
			commands.add("Място на сделката:");
			commands.add("с.Примерово");
		}
		commands.add(" ");
		commands.add("Съставил: " + this.option.getComment());
		commands.add(" ");
		commands.add(" ");
		commands.add("           /Подпис/");
		commands.add(" ");
		commands.add("Получил:");
		commands.add(" ");
		commands.add("           /Подпис/");
		commands.add(" ");
	}

	private void addFiscalFreeTextCommandsPREFiscalSale(List<String> commands,
			double left) {
		CustTable customer = getCustData(sale.getCustNum());

		// Payment-only receipts take the payment letter from the method extra: "В Брой" gives "P"
		// and any other non-null value gives "D".
		if (this.paymentOnly) {
			if (this.payMethod != null) {
				if (this.payMethod.equals("В Брой")) {
					this.payMode = "P";
				} else {
					this.payMode = "D";
				}
			}
		}

		List<String> custNameLines = StringUT.textToMultipleLines(sale.getCustName(), 15);
		List<String> molNameLines = null;
		List<String> custAddressLines = null;
		if (customer.getNum() != null) {
			molNameLines = StringUT.textToMultipleLines(customer.getMol(), 15);
			custAddressLines = StringUT.textToMultipleLines(customer.getInvoiceAddress(), 15);
		}

		commands.add(this.option.getUser() + " " + this.option.getComment());
		commands.add(" ");
		commands.add("\\delimit");
		if (this.paymentOnly) {
			commands.add("     Приходен Касов Ордер");
			commands.add(" ");
			commands.add("          ПО ФАКТУРА");
		} else {
			commands.add("            ФАКТУРА");
		}
		commands.add("\\delimit");
		commands.add(" ");
		commands.add("Док. N.: " + this.salesId);

		// Only a level of exactly 2 is advanced here. Otherwise this path leaves printLevel alone.
		if (this.printLevel == 2) {
			incrementPrintLevel();
		}
		int count = 0;
		for (String custName : custNameLines) {
			if (count > 0) {
				commands.add("         " + custName);
			} else {
				commands.add("Клиент:  " + custName);
			}
			count++;
		}
		if (customer.getNum() != null) {
			commands.add("Еик:     " + customer.getEik());
			commands.add("ЗДДС N.: " + customer.getBulstat());
		} else {
			commands.add("Еик:     ");
			commands.add("ЗДДС N.: ");
		}
		count = 0;
		if (molNameLines != null) {
			for (String mol : molNameLines) {
				if (count > 0) {
					commands.add("         " + mol);
				} else {
					commands.add("Мол:     " + mol);
				}
				count++;
			}
		} else {
			commands.add("Мол:     ");
		}
		count = 0;
		if (custAddressLines != null) {
			for (String addressLine : custAddressLines) {
				if (count > 0) {
					commands.add("         " + addressLine);
				} else {
					commands.add("Адрес:   " + addressLine);
				}
				count++;
			}
		} else {
			commands.add("Адрес:   ");
		}
		commands.add(" ");
		commands.add(" ");
		// Makes sure the set exists before fiscalSaleAddItems checks it.
		if (addedItems == null) {
			addedItems = new HashSet<String>();
		}
		if (!this.paymentOnly) {
			fiscalSaleAddItems(commands, left);
		}
		// The tax figures here are computed from paid, not from the invoice total, with the same
		// 3-decimal rounding of the base. Paid 60 gives a base of 50.000 and a tax of 10.00.
		if (!this.paymentOnly) {

			// Tax base
			String base = NumberUT.formatPrice(
					NumberUT.round(paid / 1.20, 3), true);
			double amNoTax = Double.parseDouble(base.replaceAll("\\,", "."));

			// Value tax
			String valTax = NumberUT.formatPrice(
					NumberUT.round(paid - amNoTax, 2), true);
			commands.add(" ");
			commands.add("Сума:                " + base);
			commands.add("ДДС:                 " + valTax);
		}
		commands.add(" ");
	}

	protected void fiscalSaleAddItems(List<String> commands, double amLeft) {
		// Items are listed only when the remainder is exactly 0, that is, when this payment covers
		// the whole invoice. Partial payments print no item lines. Lines already in addedItems are
		// skipped, and each printed id is recorded.
		if (amLeft == 0) {
			// Items
			int lineCount = 24; // max is 26
			checkSum = 0;
			for (SalesLineTable slt : this.saleLines) {
				if (!addedItems.contains(slt.getItemId())) {
					List<String> nameLines = StringUT.textToMultipleLines(slt.getItemName(), lineCount);
					String qty;
					if (MainActivity.WHOLE_NUMS) {
						qty = slt.getQty().split("\\.")[0];
					} else {
						qty = slt.getQty();
					}
					String oldSalePr = slt.getSalesPrice();
					double sum = Double.parseDouble(slt.getLineAmount().replaceAll("\\,", "."));
					checkSum = NumberUT.round(checkSum+sum,2);
					double oldPr = Double.parseDouble(oldSalePr.replaceAll("\\,", "."));
					String salePr = NumberUT.formatPrice(
							NumberUT.round(oldPr, 2), false);
					// Item name
					for (String name : nameLines) {
						name = StringUT.trimToSize(name, lineCount);
						commands.add(name);
					}
					// Item info. Qty*Price
					String infoLine = StringUT.trimToSize(qty + " X "
							+ salePr + " лв.", lineCount);
					// Line total
					String totalLine = StringUT.trimToSize("Общо: "
							+ slt.getLineAmount() + " лв.", lineCount);

					commands.add(infoLine);
					commands.add(totalLine);
					commands.add(" ");
					addedItems.add(slt.getItemId());
					Log.i(TAG, "addItemSales(): items = " + this.items);
				}
			}
		}
	}

	/**
	 * Builds a tab-separated customer record with these fields: bulstat, store name formatted to
	 * 19, a 20-space field, customer name trimmed to 18, EIK trimmed to 19, and the invoice
	 * address split into two LF-separated rows of 17. The store name falls back to the option
	 * comment when the company name is null or empty.
	 */
	protected String createFiscalComLineForCust(String custNum) {
		CustTable cust = getCustData(custNum);

		String storeName = this.company.getCompanyName();
		if (storeName == null || storeName.isEmpty()) {
			storeName = option.getComment();
		}
		return cust.getBulstat() + '\t'
		+ StringUT.formatName(storeName, 19) + '\t'
		+ "                    " + '\t'
		+ StringUT.trimToSize(cust.getName(), 18) + '\t'
		+ StringUT.trimToSize(cust.getEik(), 19) + '\t'
		+ StringUT.formatToMultipleRowsLFseparated(cust.getInvoiceAddress(), 17,2);
	}

	/**
	 * Opens and closes a customer source on every call. The row is returned even when its number
	 * is null, and callers check for that.
	 */
	private CustTable getCustData(String custNum) {
		CustTableDataSource src = new CustTableDataSource(
				this.context);
		src.open();
		CustTable cust = src.getCustTableFromCustNum(custNum);
		src.close();
		return cust;
	}

	/**
	 * Adds 20% tax: "10,00" becomes 12.0 after rounding to 5 decimals, and is then formatted for
	 * the fiscal printer.
	 */
	protected String getPriceWithTax(String amount) {
		return NumberUT.formatPriceForFiscal(String.valueOf(NumberUT.round(
				Double.parseDouble(amount.replaceAll("\\,", ".")) * 1.20, 5)));
	}

	/**
	 * A null value counts as "0". A positive value such as "5%" returns ",-" followed by the
	 * fiscal-formatted 5. Zero or a negative value returns an empty string.
	 */
	protected String attachIfOverZero(String value) {
		if (value == null) {
			value = "0";
		}
		return Double.parseDouble(value.replace("%", "").replaceAll(
				"\\,", ".")) > 0 ? ",-"
						+ NumberUT.formatPercForFiscal(value.replace("%", "")
								.replaceAll("\\,", ".")) : "";
	}

	/**
	 * Send command to printer.
	 */
	private synchronized void sendCommand(final boolean waitResponse)
	throws IOException, InterruptedException {
		// Copies the sequence number of the frame just built, so callers must build lastCmdLine
		// through getNextSEQ before calling this. Each call also resets warnings to an empty set.
		BTSocketListener.currentSeq = (char) SEQ;
		warnings = new HashSet<String>();
		this.cmd = lastCmdLine.charAt(3);
		if (DEBUG) {
			Log.w(TAG,
					TAG2
					+ "-sendCommand(): Sending command to printer... "
					+ this.cmd + " "
					+ PrintCommands.getCommandName(this.cmd, printing));
			Log.i(TAG, "PrintAct: printLevel - " + printLevel);
		}

		mPrinter.reset();
		// Cyrillic text is encoded as Windows-1251 bytes. The printer is reset before the write
		// and flushed after it.
		mPrinter.write(lastCmdLine.getBytes(Charset.forName("Windows-1251")));
		mPrinter.flush();
	}

	/**
	 * Blocks until the shared buffer yields a value. The value is stored in errorResponse, and the
	 * method returns true when that value is false.
	 */
	private synchronized boolean positiveResponseReturned()
	throws InterruptedException {
		this.errorResponse = sharedBuffer.get();
		return this.errorResponse == false ? true : false;
	}

	/**
	 * Reads the last recorded fiscal printer number; the printer is
	 * currently always reported as synchronized.
	 * */
	private boolean printerSync() throws IOException, InterruptedException {
		// Logs the step and delegates to checkFiscalPrinterSync.
		if (DEBUG)
			Log.d(TAG, TAG2 + "Reading number of last invoice...");
		return checkFiscalPrinterSync();
	}

	/**
	 * All command builders follow one pattern: store the data in mData, build the frame with the
	 * next sequence number, keep it in lastCmdLine and send it. Here the data is the number of
	 * lines to feed, which this class always passes as "1".
	 */
	protected void feedLines(String data, boolean waitResponse)
	throws IOException, InterruptedException {
		if (DEBUG)
			Log.d(TAG, TAG2 + "Feeding one empty line...");
		mData = data;
		char[] command = PrintCommands
		.feedLines(getNextSEQ(), mData);
		lastCmdLine = new String(command);
		sendCommand(waitResponse);

	}

	protected void printDelimitingLine(boolean waitResponse)
	throws IOException, InterruptedException {
		if (DEBUG)
			Log.d(TAG, TAG2 + "Printing delimiting line...");
		// Data "3" is passed to the delimiting-line builder.
		mData = "3";
		char[] command = PrintCommands.printDelimitingLine(
				getNextSEQ(), mData);
		lastCmdLine = new String(command);
		sendCommand(waitResponse);

	}

	/**
	 * Sends the status request with data "W", then shows the status dialog after one second.
	 * Exceptions are logged, and an interrupt also restarts the print job.
	 * showPrinterStatusDialogWithDelay creates a Handler, so this must run on a thread with a
	 * Looper, as the menu callbacks do.
	 */
	private void askForStatus(boolean waitResponse) {
		try {
			if (DEBUG) {
				Log.d(TAG, TAG2 + "Obtaining printer status..");
			}
			this.mData = "W";
			char[] command = PrintCommands.getStatusBytes(
					getNextSEQ(), "W");
			lastCmdLine = new String(command);
			sendCommand(waitResponse);
			showPrinterStatusDialogWithDelay(1000);
		} catch (IOException e) {
			Log.w(TAG, TAG2 + "-onOptionsItemSelected():"
					+ "status IOException: " + e.getMessage());
		} catch (InterruptedException ie) {
			Log.w(TAG, TAG2 + "-onOptionsItemSelected():"
					+ "status InterruptedException: " + ie.getMessage());
			handleException();
		}
	}

	private void nonFiscalReceiptOpen(boolean waitResponse) throws IOException,
			InterruptedException {
		if (DEBUG)
			Log.d(TAG, TAG2 + "Openning non-fiscal isCopy..");
		// The open command carries no text, so mData is cleared.
		this.mData = "";
		char[] command = PrintCommands
				.nonFiscalReceiptOpen(getNextSEQ());
		lastCmdLine = new String(command);
		sendCommand(waitResponse);
	}

	private void closeNonFiscalReceipt(boolean waitResponse) throws IOException,
			InterruptedException {
		if (DEBUG)
			Log.d(TAG, TAG2 + "Closing non-fiscal isCopy..");
		this.mData = "";
		char[] command = PrintCommands
				.nonFiscalReceiptClose(getNextSEQ());
		lastCmdLine = new String(command);
		sendCommand(waitResponse);
	}

	private void nonFiscalReceiptFreeText(String data, boolean waitResponse) 
			throws IOException, InterruptedException {
		if (DEBUG)
			Log.d(TAG, TAG2 + "nonFiscalReceiptFreeText..");
		this.mData = data;
		char[] command = PrintCommands.nonFiscalReceiptFreeText(
				getNextSEQ(), mData);
		lastCmdLine = new String(command);
		sendCommand(waitResponse);
	}

	private void registerSale(String amount, boolean waitResponse) 
			throws IOException, InterruptedException {
		if (DEBUG)
			Log.d(TAG, TAG2 + "Registering sale of item...");
		// Registers one item named "Сума Общо..." at the given price with quantity 1. The "Б"
		// before the price is passed exactly as written.
		this.mData = "Сума Общо..." + '\t' + "Б"
				+ NumberUT.formatPriceForFiscal(amount) + "*"
				+ NumberUT.formatQtyForFiscal("1");
		char[] command = PrintCommands.fiscalReceiptItemSale(
				getNextSEQ(), mData);
		lastCmdLine = new String(command);
		sendCommand(waitResponse);

	}

	private void freeTextFiscalReceipt(String data, boolean waitResponse) 
			throws IOException, InterruptedException {
		if (DEBUG)
			Log.d(TAG, TAG2 + "Printing free text...");
		this.mData = data;
		char[] command = PrintCommands.fiscalReceiptFreeText(
				getNextSEQ(), mData);
		lastCmdLine = new String(command);
		sendCommand(waitResponse);

	}

	private void cancelFiscalReceipt(boolean waitResponse) throws IOException,
			InterruptedException {
		if (DEBUG)
			Log.d(TAG, TAG2 + "Canceling fiscal isCopy...");
		this.mData = "";
		char[] command = PrintCommands.fiscalReceiptCancel(getNextSEQ());
		lastCmdLine = new String(command);
		sendCommand(waitResponse);
		// Marks the receipt as closed, but only if the send did not throw.
		this.open = false;
	}

	private void closeFiscalReceipt(boolean waitResponse) throws IOException,
			InterruptedException {
		if (DEBUG)
			Log.d(TAG, TAG2 + "Closing fiscal isCopy...");
		this.mData = "";
		char[] command = PrintCommands.fiscalReceiptClose(getNextSEQ());
		lastCmdLine = new String(command);
		sendCommand(waitResponse);

	}

	private void printTotal(String data, boolean waitResponse) throws IOException,
			InterruptedException {
		if (DEBUG)
			Log.d(TAG, TAG2 + "Printing total...");
		this.mData = data;
		char[] command = PrintCommands.fiscalReceiptTotal(
				getNextSEQ(), mData);
		lastCmdLine = new String(command);
		sendCommand(waitResponse);
	}

	private void openFiscalReceipt(String data, boolean waitResponse)
			throws IOException, InterruptedException {
		if (DEBUG)
			Log.d(TAG, TAG2 + "Setup operator command...");
		// Receives the operator data that sendFiscalCommands passes in: "1," + OP_PASS + ",1".
		this.mData = data;
		char[] command = PrintCommands.fiscalReceiptOpen(getNextSEQ(),
				mData);
		lastCmdLine = new String(command);
		sendCommand(waitResponse);
	}

	private void printDailyReport(int cmd, String data, boolean waitResponse)
			throws IOException, InterruptedException {
		if (DEBUG)
			Log.d(TAG, TAG2 + "Printing Daily Report - " + cmd);
		// cmd selects which daily report prints. data is the option string chosen in printZReport.
		this.mData = data;
		char[] command = PrintCommands.reportDailyFinancial(cmd,
				getNextSEQ(), mData);
		lastCmdLine = new String(command);
		sendCommand(waitResponse);
	}

	protected void sendFMReportCommand(int cmd, String data,
			boolean waitResponse) throws IOException, InterruptedException {
		if (DEBUG)
			Log.d(TAG, TAG2 + "Printing Fiscal Memory Report - " + cmd);
		// Used for all fiscal memory and operator reports. cmd selects the report, and data
		// carries the DATA extra.
		this.mData = data;
		char[] command = PrintCommands.reportFiscalMemoryDetailed(
				cmd, getNextSEQ(), mData);
		lastCmdLine = new String(command);
		sendCommand(waitResponse);
	}

	// =================================== POST PRINT SECTION & UTILS ===================================

	private void printCopyInBgThread() {
		// Chooses how to print the duplicate. A fiscal sale asks the printer for a copy, the
		// payment report is printed again, and non-fiscal documents or protocols are rebuilt with
		// the duplicate label. The inner calls start their own jobs, so this job only makes the
		// choice.
		doJob(new Runnable() {
			public synchronized void run() {
				if (DEBUG) {
					Log.d(TAG, TAG2 + "Printing copy of isCopy...");
				}
				if (!isPPP && type != PRINT_NON_FISCAL_SALE) {
					if (paymentTransReport) {
						printPaymentTransReport();
					} else {
						receiptCopyCommand();
					}
				} else {
					isCopy = "ДУБЛИКАТ";
					printNonFiscalSale();
				}

			}
		}, mDeviceName,
		"Принтиране на копие на последно издаденият документ...");
	}

	/**
	 * Tries the copy at most twice and stops after the first attempt that throws nothing. Each
	 * attempt waits 500 ms, sends the command, then allows 4 s before one line feed. Afterwards,
	 * sales are offered the handover protocol and payment-only documents go to the close prompt.
	 */
	protected void receiptCopyCommand() {
		for (int i = 0; i < 2; i++) {
			try {
				Thread.sleep(500);
				printReceiptCopy(false);
				// Wait for the printer to finish printing the copy.
				Thread.sleep(4000);
				if (!error) {
					feedLines("1", false);
				}
				break;
			} catch (IOException e) {
				Log.w(TAG,
						TAG2
						+ "-printCopyInBgThread(): IOException: "
						+ e.getMessage());
			} catch (InterruptedException ie) {
				Log.w(TAG,
						TAG2
						+ "-printCopyInBgThread(): InterruptedException: "
						+ ie.getMessage());
			}
		}
		if (!this.paymentOnly) {
			askForInventHandoverProtocolPrint();
		} else {
			askToCloseActivity();
		}
	}

	protected void printReceiptCopy(boolean waitResponse) throws IOException,
	InterruptedException {
		// The copy command takes no data, so mData is cleared.
		this.mData = "";
		char[] command = PrintCommands.fiscalReceiptPrintCopy(getNextSEQ());
		lastCmdLine = new String(command);
		sendCommand(waitResponse);
	}

	/**
	 * Offers three choices: print a duplicate, cancel the fiscal receipt and return to the main
	 * screen, or close a non-fiscal receipt. The options menu stops the listener before showing
	 * it.
	 */
	protected void askToTurnOffPrinter() {
		runOnUiThread(new Runnable() {
			public void run() {

				builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle("Принтирането завърши!").setIcon(
						R.drawable.alert_warning);
				builder.setPositiveButton("Копие",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						printCopyInBgThread();
					}
				});
				builder.setNegativeButton("Отмени",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						cancelFiscalReceiptFromBGThread();
					}
				});

				builder.setNeutralButton("Затвори Бон",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								closeNonFiscalReceiptFromBGThread();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Shows the six status values, a blank line and then each warning. Callers check that warnings
	 * is non-null, because it is iterated here. OK leaves to the main screen for non-sale requests
	 * and opens the recovery menu for sales.
	 */
	private void showPrinterStatusDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < FiscalPrintActivity.status.length; i++) {
					sb.append(FiscalPrintActivity.status[i]).append(" ");
				}
				sb.append("\n\n");
				for (String str : FiscalPrintActivity.warnings) {
					sb.append(str).append("\n");
				}
				builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle("Статус на "+mDeviceName).setMessage(
						sb.toString()).setPositiveButton("Добре",
								new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								if (notSale) {
									closeActivityToMain();
								} else {
									showMenuDialog(); 
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	/**
	 * A plain information dialog whose OK button does nothing beyond closing it.
	 */
	private void showEmptyDialog(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(mDeviceName).setMessage(
						message).setPositiveButton("Добре",
								new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * buildMenuDialog stores its builder in the shared builder field, which is read immediately
	 * afterwards. Both run in the same UI runnable, so no other dialog can replace the builder in
	 * between.
	 */
	private void showMenuDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				buildMenuDialog();
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * performMenuAction matches each choice by its text, so these labels and the strings it
	 * compares must stay identical.
	 */
	protected void buildMenuDialog() {
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				context,
				android.R.layout.select_dialog_singlechoice);
		arrayAdapter.add("Статус");
		arrayAdapter.add("Опитай пак");
		arrayAdapter.add("Анулирай Бон");
		builder = new AlertDialog.Builder(context);
		builder.setTitle("Меню").setCancelable(false)
		.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String choice = arrayAdapter.getItem(which);
				performMenuAction(choice);
			}
		});

		builder.setCancelable(false);
	}

	/**
	 * Status reuses the collected warnings, or asks the printer when there are none. Retry starts
	 * a reconnect job, and the print follows once the printer is connected again. Cancel sets
	 * printing, then cancels a fiscal receipt for fiscal sales or closes a non-fiscal receipt
	 * otherwise.
	 */
	protected void performMenuAction(final String choice) {

		if (choice.equals("Статус")) {
			if (warnings != null) {
				showPrinterStatusDialog();
			} else {
				askForStatus(false);
			}
		} else if (choice.equals("Опитай пак")) {
			// The new connection prints on its own once it is made.
			reconnectBTwJob();

		} else if (choice.equals("Анулирай Бон")) {
			this.printing = true;
			if (this.type == PRINT_FISCAL_SALE) {
				cancelFiscalReceiptFromBGThread();
			} else {
				closeNonFiscalReceiptFromBGThread();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.printer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.cancel:
			cancelFiscalReceiptFromBGThread();
			break;
		case R.id.payment:
			// The listener is stopped before the post-print choices are shown.
			if (this.mBTListener != null) {
				this.mBTListener.stop();
			}
			askToTurnOffPrinter();
			break;
		case R.id.status:
			if (warnings != null) {
				showPrinterStatusDialog();
			} else {
				askForStatus(false);
			}
			break;
		case R.id.history:
			// Without a recorded command list, an information dialog appears instead.
			if (this.successfulCmdsPerformed != null) {
				this.showListDialog();
			} else {
				showEmptyDialog("Няма намерени успешно изпратени "
						+ "команди към принтера!");
			}
			break;
		case R.id.reconnect: 
			reconnectBTwJob();
			break;
		}
		return true;
	}
	
	/**
	 * Closes everything, including the listener and the server, then starts both connection paths
	 * again. A later successful connection continues printing on its own.
	 */
	private void reconnectBTwJob() {
		doJob(new Runnable() {
			public void run() {
				closeActiveConnection();
				waitForConnection();
			}
		}, mDeviceName, "Обновяване на връзка...");
	}

	/**
	 * Creates a Handler on the calling thread and shows the status dialog after dlay milliseconds,
	 * if warnings exist by then.
	 */
	private void showPrinterStatusDialogWithDelay(int dlay) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (FiscalPrintActivity.warnings != null) {
					showPrinterStatusDialog();
				}
			}
		}, dlay);
	}

	/**
	 * Closes the non-fiscal receipt and feeds one line. If an error was recorded earlier, finish
	 * is set and the recovery menu comes back; otherwise the close prompt follows. Only an
	 * interrupt triggers a retry.
	 */
	private void closeNonFiscalReceiptFromBGThread() {
		doJob(new Runnable() {
			public void run() {
				try {
					closeNonFiscalReceipt(false);
					feedLines("1", false);
					if (error) {
						finish = true;
						showMenuDialog();
					} else {
						askToCloseActivity();
					}
				} catch (IOException e) {
					Log.w(TAG,
							TAG2
							+ "-closeFiscalReceiptFromBackgroundThread():"
							+ " IOException: "
							+ e.getMessage());
				} catch (InterruptedException ie) {
					Log.w(TAG,
							TAG2
							+ "-closeFiscalReceiptFromBackgroundThread():"
							+ " InterruptedException: "
							+ ie.getMessage());
					handleException();
				}
			}
		}, mDeviceName, "Приключване на СЛУЖЕБЕН БОН...");
	}

	/**
	 * Sends the cancel command and returns to the main screen. On failure it only logs, and the
	 * activity stays open.
	 */
	private void cancelFiscalReceiptFromBGThread() {
		doJob(new Runnable() {
			public void run() {
				try {
					cancelFiscalReceipt(false);
					closeActivityToMain();
				} catch (IOException e) {
					Log.w(TAG, TAG2
							+ "-cancelFiscalReceiptFromBackgroundThread():"
							+ " IOException: " + e.getMessage());
				} catch (InterruptedException ie) {
					Log.w(TAG, TAG2
							+ "-cancelFiscalReceiptFromBackgroundThread():"
							+ " InterruptedException: " + ie.getMessage());
				}
			}
		}, mDeviceName, "Анулиране на фискален бон...");
	}

	//=================================== FINALIZE ===================================
	
	private void askCopyReceipt() {
		// Records that the duplicate question was asked: numCopies becomes 2, or 4 for a protocol.
		// addedItems is emptied so a duplicate prints every item again.
		this.numCopies = 2;
		if (this.isPPP) {
			this.numCopies = 4;
		}
		addedItems = new HashSet<String>();

		runOnUiThread(new Runnable() {
			public void run() {
				builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setMessage("Искате ли да принтирате ДУБЛИКАТ?")
				.setPositiveButton("Да",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// A duplicate restarts at level 0 with the duplicate label.
						printing = true;
						printLevel = 0;
						Log.i(TAG, "askCopyReceipt(): printLevel changed to: " + printLevel);
						isCopy = "ДУБЛИКАТ";
						printCopyInBgThread();
					}
				})
				.setNegativeButton("Не",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Declining offers the handover protocol only for a first sale document.
						// Protocols, payment reports and payment-only documents go to the close
						// prompt instead.
						if (!isPPP && numCopies == 2 && !paymentTransReport && !paymentOnly) {
							askForInventHandoverProtocolPrint();
						} else {
							askToCloseActivity();
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	private void askForInventHandoverProtocolPrint() {
		runOnUiThread(new Runnable() {
			public void run() {
				builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setMessage("Искате ли да принтирате Приемо-Предавателен Протокол?")
				.setPositiveButton("Да",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Accepting switches to protocol mode: isPPP is set, the item set is
						// emptied, the level returns to 0 and the original label is used.
						isPPP = true;
						addedItems = new HashSet<String>();
						printing = true;
						printLevel = 0;
						Log.i(TAG, "askForInventHandoverProtocolPrint(): printLevel changed to: " 
								+ printLevel);
						isCopy = "ОРИГИНАЛ";
						printInvetHandoverProtocol();
					}
				})
				.setNegativeButton("Не",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						askToCloseActivity();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			}
		});
	}

	private void askToCloseActivity() {
			// Fiscal sales need explicit confirmation. Confirming stores the printed flag and
			// offers exit. Reporting a failure shows a warning whose OK runs the unblocking
			// commands. All other types go straight to the exit question.
			if (this.type == PRINT_FISCAL_SALE) {
				runOnUiThread(new Runnable() {
					public void run() {
						builder = new AlertDialog.Builder(context);
						builder.setCancelable(false);
						builder.setTitle("Нужно потвърждение!");
						builder.setIcon(R.drawable.alert_warning);
						builder.setMessage("Моля, потвърдете успешното принтиране на ФИСКАЛЕН БОН!");
						builder.setPositiveButton("Потвърди",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								saveInfoForFiscalPrint();
								showCloseActivityDialog();
							}
						});
						builder.setNegativeButton("Неуспех",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								showFiscalPrintFailDialog();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			} else {
				showCloseActivityDialog();
			}
	}

	private void showFiscalPrintFailDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle("Внимание!");
				builder.setIcon(R.drawable.alert_warning);
				builder.setMessage("Регистрирано неуспешно принтиране на ФИСКАЛЕН БОН по Фактура: "
						+ salesId+", към клиент '"+sale.getCustName()+"'.\n\n" 
						+"При натискане на бутон 'Добре' "
						+ "ще бъде направен опит за 'АНУЛИРАНЕ' на отворения документ!\n\n "
						+ "АКО ИМА РЕГИСТРИРАНО ПЛАЩАНЕ по създаденото задължение ФИСКАЛНИЯТ БОН ЩЕ БЪДЕ 'ЗАТВОРЕН' УСПЕШНО. За да принтирате копие: "
						+ "Главно меню->'Настройки'->падащо меню 'Принтирай копие'.");
				builder.setPositiveButton("Добре",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// miscPrinterCommands cancels and closes any open receipts, then leaves
						// the activity.
						miscPrinterCommands();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * "Да" returns to the main screen and "Не" finishes this activity through onBackPressed. Both
	 * paths switch Bluetooth off.
	 */
	private void showCloseActivityDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle("Принтирането приключи!");
				builder.setIcon(R.drawable.alert_warning);
				builder.setMessage("Изход към Главно Меню?");
				builder.setPositiveButton("Да",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						closeActivityToMain();
					}
				});
				builder.setNegativeButton("Не",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						onBackPressed();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Runs on the job's thread. The first two failures wait WAITTIME, increment attempts and call
	 * startPrint again; the third failure shows the recovery menu. attempts only grows within an
	 * instance, so the limit covers every failure the activity meets.
	 */
	private void handleException() {
		if (this.attempts < 2) {
			showLongToast("Преустановяване на комуникация с принтер, "
					+ "поради срещнати затруднения!");
			if (DEBUG) {
				Log.w(TAG, TAG2
						+ "-handleTimeouts():  timeouts > "
						+ 2);
				Log.w(TAG,
						TAG2
						+ "-handleTimeouts(): attempting to perform commands again...");
			}
			try {
				Thread.sleep(FiscalPrintActivity.WAITTIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.attempts++;
			startPrint();
		} else {
			if (DEBUG) {
				Log.w(TAG,
						TAG2
						+ "-handleTimeouts(): Error with thread execution.");
			}
			showMenuDialog();
		}
	}
	
	/**
	 * Stores key "printedFiscal" with value "1" under paymentId, not under salesId.
	 */
	private void saveInfoForFiscalPrint() {
		SalesDataTableDataSource datasourceSDT = new SalesDataTableDataSource(
				this.context);
		datasourceSDT.open();
		datasourceSDT.createSaleData(this.paymentId, "printedFiscal", "1");
		Log.w(TAG, TAG2+ "-saveInfoForFiscalPrint(): printedFiscal"
				+ " saved for Invoice: " + this.paymentId);
		datasourceSDT.close();
	}
	
	/**
	 * Posts to the UI thread, so handleException can call it from a job thread.
	 */
	private void showLongToast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Opens the sales-data source only for this read and closes it again before logging the value.
	 */
	private boolean checkFiscalPrinterSync() {
		this.datasourceSD.open();
		String lastRecorded = this.datasourceSD.getLastFiscalPrinterNumber();
		this.datasourceSD.close();
		Log.w(TAG, TAG2 + "-checkFiscalPrinterSync(): lastRecorded = " + lastRecorded);
		return true;

	}
	
	private String getLastDocumentNumFromResponse() {
		return "";
	}

	/**
	 * Waits up to ten WAITTIME steps for the reply to the closing command and returns the number
	 * between its command byte and the status, or "" when no reply came (the replies of a network
	 * printer are not read).
	 */
	private String getLastFiscalNumFromResponse() throws InterruptedException {
		for (int i = 0; closeResponse == null && i < 10; i++) {
			Thread.sleep(WAITTIME);
		}
		return closeResponse == null ? "" : closeResponse.substring(4, closeResponse.indexOf(0x04));
	}
	/**
	 * Closes all connections and switches Bluetooth off, then starts the main activity with
	 * CLEAR_TOP, which removes activities above an existing main instance. This method does not
	 * call finish itself.
	 */
	protected void closeActivityToMain() {
		closeActiveConnection();
		if (mAdapter != null) {
			if (mAdapter.isEnabled()) {
				mAdapter.disable();
			}
		}
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Jobs also use this as their normal ending. Connections close, Bluetooth is switched off and
	 * the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		closeActiveConnection();
		if (mAdapter != null) {
			if (mAdapter.isEnabled()) {
				mAdapter.disable();
			}
		}
		finish();
	}

	/**
	 * Repeats the cleanup so connections and Bluetooth are released however the activity ends. The
	 * close helpers tolerate a state that is already closed.
	 */
	@Override
	public void onDestroy() {
		while (wakeLock.isHeld()) {
			wakeLock.release();
		}
		closeActiveConnection();
		if (mAdapter != null) {
			if (mAdapter.isEnabled()) {
				mAdapter.disable();
			}
		}
		super.onDestroy();
	}

	/**
	 * The order is: stop the listener, release the printer and protocol adapter, close the
	 * Bluetooth and network sockets, then close the network server. Stopping the listener is wrapped in a
	 * catch-all, so a null or already stopped listener does not block the rest.
	 */
	private synchronized void closeActiveConnection() {
		try {
			this.mBTListener.stop();
		} catch (Exception e) {
			Log.w(TAG, TAG2 + "-closeActiveConnection(): " + e.getMessage());
		}
		closePrinterConnection();
		closeBlutoothConnection();
		Socket ns = this.mPrinterSocket;
		this.mPrinterSocket = null;
		if (ns != null) {
			try {
				ns.close();
			} catch (IOException e) {
				Log.w(TAG, TAG2 + "-closeActiveConnection(): " + e.getMessage());
			}
		}
		closePrinterServer();
	}

	/**
	 * Releases the printer and the adapter but leaves both fields set.
	 */
	private synchronized void closePrinterConnection() {
		if (mPrinter != null) {
			mPrinter.release();
		}
		if (mProtocolAdapter != null) {
			mProtocolAdapter.release();
		}
	}

	/**
	 * Close the communication socket.
	 */
	private synchronized void closeBlutoothConnection() {
		// The field is cleared before the socket is closed, so a later call sees null and does
		// nothing.
		BluetoothSocket s = this.mBTSocket;
		this.mBTSocket = null;
		if (s != null) {
			if (DEBUG) {
				Log.d(TAG, TAG2
						+ "-closeBlutoothConnection(): Close Blutooth socket");
			}
			try {
				s.close();
			} catch (IOException e) {
				if (DEBUG) {
					Log.w(TAG, TAG2
							+ "-closeBlutoothConnection(): IOException: "
							+ e.toString());
				}
			}
		}
	}

	/**
	 * Close the network printer server.
	 */
	private synchronized void closePrinterServer() {
		// The field is cleared first for the same reason. establishBluetoothConnection calls this
		// so a network client can no longer connect once a Bluetooth device has been picked.
		PrinterServer ps = this.mPrinterServer;
		this.mPrinterServer = null;
		if (ps != null) {
			if (DEBUG) {
				Log.d(TAG, TAG2
						+ "-closePrinterServer(): Close Network server");
			}
			try {
				ps.close();
			} catch (IOException e) {
				if (DEBUG) {
					Log.w(TAG, TAG2 + "-closePrinterServer(): IOException: "
							+ e.getMessage());
				}
			}
		}
	}


}
