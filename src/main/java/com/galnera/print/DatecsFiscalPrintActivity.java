/*
 * Connects to a fiscal receipt printer over Bluetooth RFCOMM or a TCP socket, then prints sale
 * documents, payment receipts, payment-transaction reports, daily reports and fiscal-memory
 * reports. onCreate reads the intent extras, loads the sale, its lines and payment totals from the
 * database, and first tries the paired device named DEFAULT_PR_NAME; if that fails it opens a
 * device picker and starts a PrinterServer listener. Every successful connection goes through
 * initPrinter, which builds or rewires the shared FiscalCmdSender, and then continueToPrint, which
 * reaches startPrint to pick a job from type and notSale. Each job queues commands on the sender
 * and calls sendAll on a background thread from doJob; follow-up dialogs chain duplicate,
 * handover-protocol and close steps through the numCopies, isPPP, printing and printInterrupted
 * fields. An InterruptedException sets printInterrupted and reconnects, so the next attempt skips
 * rebuilding the batch and calls sendAll again.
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
import android.widget.Toast;

import com.datecs.api.printer.ProtocolAdapter;
import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbsources.SalesDataTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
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
import com.galnera.utils.NumberUT;
import com.galnera.utils.StringUT;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The lint suppression covers the wake lock created in onCreate and newer-API calls used
 * throughout the activity.
 */
@SuppressLint({ "NewApi", "Wakelock" })
public class DatecsFiscalPrintActivity extends Activity {

	// Prefixed to every log message after TAG, so log lines read as "PFL:" followed by "PrintAct:
	// " and the method name.
	private static final String TAG2 = "PrintAct: ";
	public static final int MESSAGE_READ = 0x01;
	public static final int SEND_LAST_CMD = 0x02;
	public static final int RECEIVED_SYN = 0x03;
	public static final int MESSAGE_ERR = 0x0B;
	public static final int MESSAGE_WARN = 0x0C;
	private static final String TAG = "PFL:";
	// Request codes passed to startActivityForResult; onActivityResult uses them to tell a
	// device-picker result from a Bluetooth-enable result.
	private static final int REQUEST_GET_DEVICE = 0;
	private static final int REQUEST_ENABLE_BT = 1;
	
	// Text width used for wrapping. Labelled fields wrap their values at 26 - 11 = 15 characters
	// after a 9-character label such as "Клиент:  ", and item and report lines wrap at 26 - 2 =
	// 24.
	protected static final int FISCAL_PRINTER_LINELIMIT = 26;
	protected static String OP_NAME = " ";
	protected static final String OP_CODE = "1";
	protected static final String OP_PASS = "0000";
	private static final String DEFAULT_PR_NAME = "FMP-10";
	// Shared by every instance because it is static.
	protected static int[] status = new int[6];
	// Replaced with a new empty set at the start of each print job.
	protected static Set<String> warnings;
	
	private SalesTableDataSource datasourceST;
	private SalesLineTableDataSource datasourceSLT;
	private PaymentsTableDataSource datasourcePAY;
	private BluetoothAdapter mAdapter;
	private List<SalesLineTable> saleLines;
	private SalesTable sale;
	private OptionsTable option;
	private AlertDialog.Builder builder;
	private Context context;
	private PrinterServer mPrinterServer;
	private Socket mPrinterSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private ProtocolAdapter mProtocolAdapter;
	private BluetoothSocket mBTSocket;
	private BluetoothDevice mDevice;
	private String mDeviceName;
	private String mDeviceAddress;
	private String mData;
	private String payMode;
	private String payMethod;
	private String salesId;
	private double paymentAmount;
	private boolean paymentOnly;
	// The progress dialogs in use are local to doJob, so this field is not what they use.
	private ProgressDialog dialog;
	private DatecsFiscalPrintActivity activity;
	// printing marks jobs whose end should offer a duplicate, open records that a non-fiscal
	// receipt was already opened by the payment report, finish is set once fiscal commands are
	// sent, and printInterrupted makes the next attempt resend instead of rebuilding.
	private boolean mRestart, error, finish, items, isPPP, open, printing, saleReport, payment, notSale, nullify, printInterrupted, paymentTransReport;
	private int type;
	// Stage counter for addNonFiscalPrintCommands: 0 before a print, 1 to 12 while stages are
	// added, and back to 0 after a successful send.
	private int printLevel;
	private String docType;
	// Heading printed at the top of non-fiscal documents; "ОРИГИНАЛ" on the first print and
	// "ДУБЛИКАТ" on copies.
	private String isCopy;
	// Amount paid now, parsed from the "SUM" extra. It feeds the fiscal sale line, the placeholder
	// item price and the remaining-balance lines.
	private double paid;
	// Running sum of line amounts rebuilt while items are added, rounded to two places after each
	// addition.
	private double checkSum;
	// invoiceAmount is the document total, and paymentAmount is the amount stored for the invoice
	// plus, when short of the total, this payment.
	private double invoiceAmount;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;	
	// Total printed at the foot of the payment-transaction report, taken from the "TOTAL" extra.
	private double reportSum;
	
	// Item ids already printed in the current document. A line whose id is already in the set is
	// skipped. The set is cleared before each duplicate or handover protocol so that every item
	// prints again.
	protected static Set<String> addedItems;
	private String paymentId;
	// Set to 1 on the first print of a sale document, to 2 by askCopyReceipt, and to 4 when a
	// handover protocol is involved. Each job checks it to choose the next dialog.
	private int numCopies;
	
	// Toast text used whenever a send is interrupted and the connection is reset through error().
	private final String CON_INTERRUPTED = "Връзката с Принтера беше прекъсната! Моля уверете се че принтера е включен и опитайте отново!";

	// Extras are read first because notSale decides whether the database is read at all. The wake
	// lock is created here but only acquired in initializePrint. Company options are loaded before
	// any job because headers and signatures use them. mRestart is set to true so that error() may
	// reopen the picker, and the connection attempt starts last.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Uses a transparent theme, so only this activity's dialogs and toasts appear over the
		// calling screen.
		setTheme(R.style.Theme_Transparent);
		
		activity = this;
		context = this;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		getDataFromBundle();
		initializaDBSources();
		
		if (!notSale) {
			loadPrintDataFromDb();
		}
		if(!notSale) {
			addedItems = new HashSet<String>();
		}			
		
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen and CPU awake while a print is running. finishPrint or
		// onDestroy releases it.
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");
		
		loadCompanyData();
		
		mRestart = true;
		printInterrupted = false;
		initializeAdapter();
	}	

	// Only creates the data sources. loadPrintDataFromDb opens and closes them around its queries.
	private void initializaDBSources() {
		datasourceST = new SalesTableDataSource(context);
		datasourceSLT = new SalesLineTableDataSource(context);
		datasourcePAY = new PaymentsTableDataSource(context);		
	}

	// The extras SUM, ID, NOTSALE, TYPE and PAYMENTONLY are read without a guard, and unboxing a
	// missing Boolean or Integer throws, so callers must supply them. The later extras are
	// optional: a missing one leaves the field false or null.
	private void getDataFromBundle() {
	
		Bundle extras = getIntent().getExtras();
		String paid = (String) extras.getSerializable("SUM");
		salesId = (String) extras.getSerializable("ID");
		paymentId = (String) extras.getSerializable("PAYID");
		docType = (String) extras.getSerializable("DOC");
		notSale = (Boolean) extras.getSerializable("NOTSALE");
		type = (Integer) extras.getSerializable("TYPE");
		paymentOnly = (Boolean) extras.getSerializable("PAYMENTONLY");		
		// Accepts a comma decimal separator: "12,50" becomes "12.50" and parses to 12.5.
		this.paid = Double.parseDouble(paid.replaceAll("\\,", "."));

		try {
			saleReport = (Boolean) extras.getSerializable("SALEREPORT");		
		} catch (Exception e) {}
		try {
			mData = (String) extras.getSerializable("DATA");		
		} catch (Exception e) {}	
		try {
			this.nullify = (Boolean) extras.getSerializable("NULL");
		} catch (Exception e) {}
		try {
			this.payMethod = (String) extras.getSerializable("METHOD");
		} catch (Exception e) {}
		
		// TOTAL is required only for the payment-transaction report, and only that type reads it.
		if(type == PrinterSettings.FISC_PAYMENT_TRANS_REPORT) { // PAYMENTS REPORT
			reportSum = (Double) extras.getSerializable("TOTAL");
		}
	}
		
	// Works in one of two ways. With no sale row for salesId, it builds a placeholder sale from
	// the payment record with a single item worth the payment, so invoiceAmount and paymentAmount
	// both equal paid. Otherwise it loads the real lines and totals.
	private void loadPrintDataFromDb() {
		
		datasourceST.open();
		datasourceSLT.open();
		datasourcePAY.open();
		sale = datasourceST.getSalesTableFromId(salesId);		
		if(sale == null) {
			// NO SALE FOUND: BUILD ONE FROM THE PAYMENT
			if(paymentOnly) {
			// Builds the sale from the payment stored under the same id. Only the name, number and
			// payment method are copied.
			PaymentsTable tab = datasourcePAY.getTableFromInvoice(salesId);
			sale = new SalesTable();
			sale.setCustName(tab.getCustName());
			sale.setCustNum(tab.getCustNum());
				if(payMethod != null && !payMethod.equals("")) {
					// Only the exact text "По Банка" maps to method "2". Any other text, or a
					// missing method, maps to "1".
					if(payMethod.equals("По Банка")) { // 2 = BANK
						sale.setPaymentMethod("2");
					} else { // 1 = CASH
						sale.setPaymentMethod("1");
					}
				} else {
					sale.setPaymentMethod("1");
				}
			} 
			
			saleLines = new ArrayList<SalesLineTable>();
			// Always "P" on this path. For payment-only fiscal prints,
			// addFiscalFreeTextCommandsPREFiscalSale later sets payMode from payMethod.
			payMode = getPayMode("1");
			saleLines.add(getMockSalesLineForValueOfPayment()); // CASH
			invoiceAmount = paid;
			paymentAmount = paid;
		} else {
			payMode = getPayMode(sale.getPaymentMethod());
			saleLines = datasourceSLT.getAllItemsWithSalesId(salesId);
			
			// Amount already recorded for the invoice, with a comma decimal accepted like the
			// total.
			String amount = datasourcePAY.getPaymentAmountForId(sale.getInvoiceId());
			invoiceAmount = Double.parseDouble(sale.getTotalAmount().replaceAll("\\,", "."));
			paymentAmount = Double.parseDouble(amount.replaceAll("\\,", "."));
			// Example: total 100, recorded 40, paid 30 gives paymentAmount 70. The remainder
			// printed later is paymentAmount - paid, which is 40. When the recorded amount already
			// reaches the total, paid is not added.
			if(paymentAmount < invoiceAmount) {
				paymentAmount += paid;
			}			
		}

		datasourcePAY.close();
		datasourceST.close();
		datasourceSLT.close();		
	}

	// Method "2" gives "D"; "1", "3" and any other value give "P". The letter is placed in the
	// fiscal total command after a tab.
	private String getPayMode(String paymentMethod) {
		
		return paymentMethod.equals("1") ? "P" : (paymentMethod.equals("2") ? "D" : "P");
	}

	// A single line standing for the whole payment. The price is paid / 1.2 rounded to two places,
	// so a payment of 12.00 gives 10.00. Quantity is 1, discount "0" and item id "0000".
	private SalesLineTable getMockSalesLineForValueOfPayment() {
		
		SalesLineTable line = new SalesLineTable();
		line.setItemName("Стоки");
		line.setQty("1");
		line.setSalesPrice(NumberUT.formatPrice(NumberUT.round(paid / 1.2, 2), false));
		line.setPercent1("0");
		line.setItemId("0000");
		return line;
	}

	// Reads the settings row whose getUser() and getComment() values head and sign every printed
	// document.
	protected void loadCompanyData() {
		
		OptionTableDataSource optionDataSource = new OptionTableDataSource(context);
		optionDataSource.open();
		option = optionDataSource.getSettings();
		optionDataSource.close();
	}
	
	// With Bluetooth on, a background job tries the default printer unless a Bluetooth or network
	// socket is already connected. A false result or an IOException opens the picker instead. With
	// Bluetooth off, the user is asked to enable it, and onActivityResult continues from
	// REQUEST_ENABLE_BT. Without an adapter, only the toast from adapterIsEnabled appears.
	private void initializeAdapter() {
		
		if(adapterIsEnabled()) {
			doJob(new Runnable() {
				@Override
				public synchronized void run() {
					if(mBTSocket == null || !mBTSocket.isConnected()) {							
						if(mPrinterSocket == null || !mPrinterSocket.isConnected()) {
							try {
								if(!connectDefault()) {
									waitForConnection();	
								}							
							} catch (IOException e) {
								waitForConnection();	
							}							
						}
					}											
				}},
				DEFAULT_PR_NAME, 
				"Свързване с принтер по подразбиране. Моля изчакайте...");
		} else {
			if(mAdapter != null) { // INCASE mAdapter IS AVAILABLE GIVE A CHANCE TO TURN IT ON MANUALY
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}				
		}	
	}

	// Returns false both when there is no adapter, which also shows a toast, and when the adapter
	// is off.
	private boolean adapterIsEnabled() {

		boolean result = false;			
		if(mAdapter == null) {
			Toast.makeText(context, "Bluetooth не се поддържа от това устройство", Toast.LENGTH_SHORT).show();
		} else {
			if(mAdapter.isEnabled()) {
				result = true;
			}
		}
		return result;
	}
	
	// Returns true only after connecting to a paired device whose name equals DEFAULT_PR_NAME and
	// starting the print. A paired device with a null name is skipped. A connect failure throws
	// IOException, which the callers turn into waitForConnection().
	private boolean connectDefault() throws IOException {
		
		boolean result = false;
		// No paired devices, or none with a matching name, leaves result false.
		Set<BluetoothDevice> mPairedDevices = mAdapter.getBondedDevices();
		if (mPairedDevices.size() > 0) {
			for (BluetoothDevice device : mPairedDevices) {
				if (DEFAULT_PR_NAME.equals(device.getName())) {
					mDevice = device;
					mDeviceAddress = mDevice.getAddress();
					mDeviceName = DEFAULT_PR_NAME;
					// Discovery is cancelled before connect because a running discovery slows
					// RFCOMM connections.
					mAdapter.cancelDiscovery();
					mBTSocket = mDevice.createRfcommSocketToServiceRecord(PrinterSettings.APPLIACATION_UUID);
					mBTSocket.connect();
					mInputStream = mBTSocket.getInputStream();
					mOutputStream = mBTSocket.getOutputStream();
					// Fresh streams are taken from the socket for initPrinter. The two stream
					// fields keep their own references to the same socket.
					initPrinter(mBTSocket.getInputStream(), mBTSocket.getOutputStream());
					result = true;
					// Schedules the print on the UI thread, then break stops the search at the
					// first matching device.
					continueToPrint();
					break;
				}
			}
		}
		return result;
	}

	private FiscalCmdSender sender;
	
	// Creates the sender only once. Later connections reuse the same object through reconnect in
	// initPrinter.
	private void initFiscalCommandSender(OutputStream outStream, InputStream inStream) {
		    sender = new FiscalCmdSender(outStream, inStream);
	}
	
	// Wraps the streams in a ProtocolAdapter. When its protocol mode is on, commands go through
	// channel 1 and a polling thread feeds printer events to mChannelListener. Otherwise the
	// adapter's raw streams are used. In both cases an existing sender is pointed at the new
	// streams instead of being replaced, so every job keeps using the same sender field.
	protected void initPrinter(InputStream inputStream, OutputStream outputStream) throws IOException {

		mProtocolAdapter = new ProtocolAdapter(inputStream, outputStream);

		if (mProtocolAdapter.isProtocolEnabled()) {

			final ProtocolAdapter.Channel channel = mProtocolAdapter.getChannel(1);
			channel.setListener(mChannelListener);

			// Create new thread to listen for events
			final Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					// Polls every 50 ms. The loop ends only when pullEvent throws IOException, for
					// example after the streams are released in closePrinterConnection.
					while (true) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							// Ignore exception
						}

						try {
							channel.pullEvent();
						} catch (IOException e) {
							// Exit thread
							break;
						}
					}
				}
			});
			t.start();
			if(sender == null) {						
				initFiscalCommandSender(channel.getOutputStream(), channel.getInputStream());
			} else {					
				sender.reconnect(channel.getOutputStream(), channel.getInputStream());
			}
		} else {
			if(sender == null) {						
				initFiscalCommandSender(mProtocolAdapter.getRawOutputStream(), mProtocolAdapter.getRawInputStream());
			} else {					
				sender.reconnect(mProtocolAdapter.getRawOutputStream(), mProtocolAdapter.getRawInputStream());
			}			
		}
	}

	// Does nothing when resetConnection is false. Callers pass mRestart, which onDestroy sets to
	// false, so a failure after the activity is gone neither shows a toast nor reopens the picker.
	private void error(final String text, final boolean resetConnection) {
		
		if (resetConnection) {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
			// Reconnecting leads to continueToPrint and startPrint, where printInterrupted makes
			// the job resend rather than rebuild.
			waitForConnection();
		}
	}	

	// Drops every open connection, then waits on two paths at once. The picker result arrives in
	// onActivityResult, while a network client connecting to the PrinterServer closes the picker
	// itself and starts the print.
	public synchronized void waitForConnection() {
		
		closeActiveConnection();
		try {
			startActivityForResult(new Intent(context, DeviceListActivity.class), REQUEST_GET_DEVICE);
			mPrinterServer = new PrinterServer(new PrinterServerListener() {

				@Override
				public void onConnect(Socket socket) {
					mPrinterSocket = socket;
					// Closing the picker this way reports RESULT_CANCELED. Because mPrinterSocket
					// is already set by then, onActivityResult keeps the activity open.
					finishActivity(REQUEST_GET_DEVICE);
					try {
						mInputStream = socket.getInputStream();
						mOutputStream = socket.getOutputStream();
						initPrinter(mInputStream, mOutputStream);
						continueToPrint();
					} catch (IOException e) {
						showFatalErrorDialog(e.toString());
					}
				}
			});
		} catch (IOException | NullPointerException e) {}
	}
	
	// REQUEST_GET_DEVICE: an address that passes the Bluetooth format check is dialed over RFCOMM;
	// anything else is treated as host[:port]. Cancel closes the activity unless a network client
	// has connected, and any other result reopens the picker.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == REQUEST_GET_DEVICE) { 
			
			if (resultCode == RESULT_OK) {
				final String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				if (BluetoothAdapter.checkBluetoothAddress(address)) {
					establishBluetoothConnection(address);					
				} else {
					establishNetworkConnection(address);
				}
			} else if (resultCode == RESULT_CANCELED) {								
				// A network client accepted by the server sets mPrinterSocket before the picker
				// closes, so only a real user cancel finishes the activity.
				if (mPrinterSocket == null) {
					closeActivity();
				}
			} else {					
				Toast.makeText(context, "Неуспешно свързване с устройството. Моля опитайте отново.", Toast.LENGTH_SHORT).show();
				waitForConnection();
			}
		} else if( requestCode == REQUEST_ENABLE_BT) {				
			if(resultCode == RESULT_OK) {
				attemptDefaultConnect();				
			} else if(resultCode == RESULT_CANCELED) {								
				closeActivity();
			} else {
				showBTOnFailDialog();
			}
		}
	}

	// Runs the same default-device attempt as initializeAdapter after the user turns Bluetooth on,
	// without the already-connected check.
	private void attemptDefaultConnect() {
		
		doJob(new Runnable() {
			@Override
			public synchronized void run() {
				try {
					if(!connectDefault()) {
						waitForConnection();	
					}							
				} catch(IOException e) {
					waitForConnection();	
				}											
			}},
			DEFAULT_PR_NAME, 
			"Свързване с принтер по подразбиране. Моля изчакайте...");			
		
	}

	// Closes the printer server and its network socket first, so only the Bluetooth path can go on
	// to print.
	private void establishBluetoothConnection(final String address) {
		
		closePrinterServer();
		doJob(new Runnable() {
			@Override
			public synchronized void run() {
				// The device name and address fields are overwritten with the picked device, and
				// later job dialogs are titled with mDeviceName.
				mDevice = mAdapter.getRemoteDevice(address);
				mDeviceName = mDevice.getName();
				mDeviceAddress = mDevice.getAddress();
				mAdapter.cancelDiscovery();
				try {
					mBTSocket = mDevice.createRfcommSocketToServiceRecord(PrinterSettings.APPLIACATION_UUID);
					mBTSocket.connect();
					mInputStream = mBTSocket.getInputStream();
					mOutputStream = mBTSocket.getOutputStream();
					initPrinter(mInputStream, mOutputStream);
				} catch (IOException e) {
					// A failed connect or printer init returns before continueToPrint. When
					// mRestart is true, the picker opens again.
					error(CON_INTERRUPTED, mRestart);
					return;
				}
				continueToPrint();
				}},					
		mDeviceName,					
		"Свързване с устройство. Моля изчакайте...");
		
	}

	// Posts to the UI thread and runs initializePrint 500 ms later. Jobs started from there move
	// back to background threads through doJob.
	private void continueToPrint() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						initializePrint();
					}
				}, 500);
			}
		});
	}

	// The port defaults to 9100 and falls back to it when the part after ':' is not a number. Only
	// the first two ':' parts are used. Once connected the print starts, as on the Bluetooth path.
	private void establishNetworkConnection(final String address) {
		
		closePrinterServer();
		doJob(new Runnable() {
			@Override
			public void run() {
				Socket socket;
				try {
					// Example: "host:abc" splits into "host" and "abc"; parsing "abc" fails, so
					// the default port is used. "host" alone also uses the default.
					String url[] = address.split(":");
					int port = PrinterSettings.DEFAULT_NETWORK_PORT;
					try {
						if (url.length > 1) {
							port = Integer.parseInt(url[1]);
						}
					} catch (NumberFormatException e) {}
					socket = new Socket(url[0], port);
					socket.setKeepAlive(true);
					socket.setTcpNoDelay(true);
				} catch (UnknownHostException e) {
					// A failed connect returns at this point: doJob dismisses the dialog, and
					// neither an error dialog nor the picker follows.
					return;
				} catch (IOException e) {
					return;
				}
				try {
					mPrinterSocket = socket;
					mInputStream = socket.getInputStream();
					mOutputStream = socket.getOutputStream();
					initPrinter(mInputStream, mOutputStream);
					continueToPrint();
				} catch (IOException e) {
					// Failures after the connect, in stream setup or printer init, end in the
					// fatal error dialog instead of a reconnect.
					showFatalErrorDialog(e.toString());
				}
			}
		},
		mDeviceName, 		
		"Свързване с устройство. Моля изчакайте...");
		
	}

	// "Опитай пак" repeats the enable request, and its result comes back through
	// REQUEST_ENABLE_BT. "Изход" returns to the main screen.
	private void showBTOnFailDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Внимание!");
		builder.setIcon(R.drawable.alert_warning);
		builder.setMessage("Неуспешно включване на Bluetooth. Моля проверете дали няма проблем с устройството което ползвате.");
		builder.setPositiveButton("Опитай пак", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int i) {	
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
		});
		builder.setNegativeButton("Изход", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int i) {
				closeActivityToMain();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	// Shows a non-cancelable progress dialog, then runs the job on a new thread with orientation
	// locked. The dialog is dismissed even if the job throws, but orientation is unlocked only on
	// a normal return. Each job runs on its own thread and keeps its own dialog.
	private void doJob(final Runnable runnable, final String title, final String message) {
		runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				final ProgressDialog dialog = new ProgressDialog(context);
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				Thread t = new Thread(new Runnable() {
					@Override
					public synchronized void run() {
						MainActivity.lockOrientation(activity);
						try {
							runnable.run();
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

	// Releases the wake lock whether or not printing is set. Without the printing flag, for
	// example after a fiscal-memory report, no follow-up dialog opens. A payment-only job that has
	// reached two copies goes to the close prompt; every other printing job is offered a
	// duplicate.
	private void finishPrint() {
		if(wakeLock.isHeld()) {
			wakeLock.release();
		}

		if(printing) {
			if(paymentOnly && numCopies == 2) {
				askToCloseActivity();
			}  else {
				askCopyReceipt();
			}
		}					
	}

	// Runs on the UI thread after each connection. Only sale documents reset numCopies to 1, so
	// report types keep their earlier value, which starts at 0.
	private void initializePrint() {

		wakeLock.acquire();
		printLevel = 0;
		isCopy = "ОРИГИНАЛ";
		if(!notSale) { // IN CASE WE HAVE SALE DOCUMENT -> SET NUM OF COPIES TO 1 
			numCopies = 1;	
		}
		startPrint();
	}

	// Chooses one job from notSale and type. For the Z-report types, nullify first asks whether to
	// keep operator sums. The numeric codes in each branch are passed unchanged to the sender. A
	// type that matches no branch starts nothing.
	private void startPrint() {
				
		/** ALL POSSIBLE PRINT ACTIVITY ACTIONS ARE ACHIEVED FROM HERE **/
		if(!notSale) { // WE HAVE A SALE DOCUMENT TO PRINT
			if(type == PrinterSettings.FISC_PRINT_COPY_OF_LAST_FISCAL) {
				printCopyOfLastReceipt();
			} else if(type == PrinterSettings.FISC_PRINT_FISCAL_SALE) {
				printFiscalSale();
			} else {
				printNonFiscalSale();
			}
		} else { // WE HAVE NON SALE DOCUMENT PRINT TYPE
			if(type == PrinterSettings.FISC_SETUP_PRINTER) {
				miscPrinterCommands();
			} else 	if(type == PrinterSettings.FISC_PAYMENT_TRANS_REPORT) { 
				printPaymentTransReport();
			} else if (type == PrinterSettings.FISC_Z_REPORT_STANDARD) {		
				if(nullify) {
					askToKeepSums(69);// MAIN REPORT-ZERO REPORT
				} else {
					printZReport(69, false); // MAIN REPORT-Z REPORT
				}
			} else if (type == PrinterSettings.FISC_Z_REPORT_ITEMS) {
				if(nullify) {
					askToKeepSums(108);// ZERO REPORT BY ITEMS
				} else {
					printZReport(108, false); // Z REPORT BY ITEMS
				}
			} else if (type == PrinterSettings.FISC_Z_REPORT_DEPARTMENTS) {
				if(nullify) {
					askToKeepSums(117);// ZERO REPORT BY DEPARTEMENTS
				} else {
					printZReport(117, false); // Z REPORT BY DEPARTEMENTS
				}
			} else if (type == PrinterSettings.FISC_Z_REPORT_ITEMS_DEPARTMENTS) {
				if(nullify) {
					askToKeepSums(118);// ZERO REPORT BY ITEMS AND DEPARTEMENTS
				} else {
					printZReport(118, false); // Z REPORT BY ITEMS AND DEPARTEMENTS
				}
			} else if (type == PrinterSettings.FISC_REPORT_FISCAL_MEMORY_SHORT_BYNUM) {		
				printFiscalMemoryReport(95);
			} else if (type == PrinterSettings.FISC_REPORT_FISCAL_MEMORY_DETAILED_BYDATE) {
				printFiscalMemoryReport(94);
			} else if (type == PrinterSettings.FISC_REPORT_FISCAL_MEMORY_SHORT_BYDATE) {
				printFiscalMemoryReport(79);
			} else if (type == PrinterSettings.FISC_REPORT_FISCAL_MEMORY_DETAILED_BYNUM) {
				printFiscalMemoryReport(73);
			} else if (type == PrinterSettings.FISC_REPORT_OPERATORS) {
				printFiscalMemoryReport(105);
			}					
		}	
	}

	// The dialog cannot be cancelled, so exactly one printZReport call follows, with keep true for
	// "Да" and false for "Не".
	protected void askToKeepSums(final int cmd) {
		
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setMessage("Искате ли да изчистите натрупаните данни по оператори?");
				builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						printZReport(cmd, true);						
					}
				});				
				builder.setNegativeButton("Не", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						printZReport(cmd, false);
					}
				});	
				
				AlertDialog alert = builder.create();
				alert.show();				
			}
		});
	}
	
	// While error is true the stage stays the same, so addNonFiscalPrintCommands adds only the
	// current stage and stops.
	private void incrementPrintLevel() {		
		if (!error) {
			printLevel++;
		}
	}

	// Queues a single copy-of-last-receipt command, sends it, and then goes to the close prompt
	// without asking about duplicates.
	private void printCopyOfLastReceipt() {
		
		doJob(new Runnable() {
			@Override
			public synchronized void run() {
				      				
				try {
					sender.addFiscalReceiptPrintCopyCmd();													
					sender.sendAll();					
					askToCloseActivity();
				} catch (IOException e) {				
					Log.w(TAG, TAG2 + "-printCopyInBgThread(): IOException: " + e.toString());					
					showFatalErrorDialog(e.toString());
				} catch (InterruptedException ie) {
					printInterrupted = true;
					Log.w(TAG, TAG2 + "-printCopyInBgThread(): InterruptedException: " + ie.toString());			
					error(CON_INTERRUPTED, mRestart);
				}			
			}},					
		mDeviceName,					
		"Принтиране на последния издаден Фискален Бон. Моля изчакайте...");			
	}

	// Marks the job as printing and as a payment-transaction report, so askCopyReceipt and
	// printCopyInBgThread route duplicates back here.
	private void printPaymentTransReport() {

		warnings = new HashSet<String>(); 
		printing = true;
		paymentTransReport = true; // REPORT FLAGG CONTROL
		
		doJob(new Runnable() {
			@Override
			public synchronized void run() {
				
				try {			
					List<String> commands = new ArrayList<String>();
					addPaymentTransReportCommands(commands);
					sender.reset();
					// The open command is queued only when open is false. After an interrupted
					// send open stays true, so the retry does not queue a second open.
					if(!open) {
						open = true;
						sender.addOpenNonFiscalReceiptCmd();
					}			 
					
					for(String command : commands) {						
						// "\\delimit" entries become delimiter-line commands, and every other
						// entry becomes one free-text line.
						if(command.equals("\\delimit")) {
							sender.addDelimitLineCmd();
						} else {
							sender.addNonFiscalFreeTextCmd(command);
						}
					}
					
					sender.addCloseNonFiscalReceiptCmd();								
					sender.sendAll();		
					open = false;
					printLevel = 0;
					// On the first print numCopies is not 2, so a duplicate is offered.
					// askCopyReceipt sets it to 2, so the duplicate run closes the activity.
					if(numCopies == 2) {
						closeActivity();
					} else {
						askCopyReceipt();	
					}					
					
				} catch (IOException e) {				
					Log.w(TAG, TAG2 + "-printPaymentTransReport(): IOException: " + e.toString());					
					showFatalErrorDialog(e.toString());
				} catch (InterruptedException ie) {
					printInterrupted = true;
					Log.w(TAG, TAG2 + "-printPaymentTransReport(): InterruptedException: " + ie.toString());			
					error("Връзката с Принтера беше прекъсната! Моля уверете се че принтера е включен и опитайте отново!", mRestart);
				}			
			}},					
		mDeviceName,					
		"Принтиране на Справка Платени Задължения. Моля изчакайте...");			
	}
	
	// Reads rows and period from the PaidForReportActivity instance, so that screen must have been
	// created before this report runs. Adds a company header, a title, the period, then for each
	// row the document number, the wrapped customer name, an optional date and the amount, and
	// finally the reportSum total.
	protected void addPaymentTransReportCommands(List<String> commands) {

		List<PaymentTransTable> tables = PaidForReportActivity.getInstance().getTableList();
		String datePeriod = PaidForReportActivity.getInstance().getDatePeriod(); 
		String reportTotal = NumberUT.formatPrice(reportSum, true);
		// Evaluates to true for any non-empty period. An empty period prints "Пълен" and no dates
		// on the rows.
		boolean showDate = datePeriod.contains("-") || !(datePeriod.equals("")) ? true : false;
		
		commands.add(" ");
		commands.add(option.getUser() + " " + option.getComment());
		commands.add(" ");
		commands.add("    Отчет Платени Задължения"); 
		commands.add(" ");
		if(datePeriod.equals("")) { // WHOLE PERIOD
			commands.add("Пълен"); 
		} else {
			commands.add("За: " + datePeriod); 
		}
		 
		commands.add("\\delimit");
		
		for(PaymentTransTable tab : tables) {
			
			List<String> custNameLines = StringUT.textToMultipleLines(tab.getCustName(), FISCAL_PRINTER_LINELIMIT - 2);
			// Uses the exported document number when it is present and non-empty, and otherwise
			// the invoice number.
			String doc = tab.getIsExported() != null && !tab.getIsExported().equals("") ? tab.getIsExported() : tab.getPaymentInvoice();			
					
			commands.add("Док. N.: " + doc);
		
			int count = 0;
			for(String custName : custNameLines) {	
				if(count == 0) {
					commands.add("Клиент: " + custName);
				} else {
					commands.add(custName);
				}
				count++;
			}
			if(showDate) {
				commands.add("Дата: " + DateUT.formatDate(tab.getPaymentDate()));
			}
			commands.add("Сума: " + tab.getPaymentAmount() + " лв");
									
			commands.add(" ");
		} 
		
		commands.add("\\delimit");
		commands.add("Сума общо: " + reportTotal + " лв");
		commands.add(" ");	
		
	}

	// The second argument depends on nullify and keep: "0N" when nullifying and keeping, "0" when
	// nullifying without keeping, and "2" otherwise. The activity closes after the send, and no
	// duplicate is offered.
	private void printZReport(final int cmd, final boolean keep) {
		
		warnings = new HashSet<String>();
		
		doJob(new Runnable() {
			@Override
			public synchronized void run() {
				try {														
					sender.reset();
					if(nullify) {
						if(keep) {
							sender.addDailyReportPrintCmd(cmd, "0N");
						} else {
							sender.addDailyReportPrintCmd(cmd, "0");
						}
					} else {
						sender.addDailyReportPrintCmd(cmd, "2");
					}
					// SEND ALL COMMANDS
					sender.sendAll();	
					closeActivity();
				} catch (IOException e) {				
					Log.w(TAG, TAG2 + "-printZReport(): IOException: " + e.toString());					
					showFatalErrorDialog(e.toString());
				} catch (InterruptedException ie) {
					printInterrupted = true; // SET FLAG TO TRUE
					Log.w(TAG, TAG2 + "-printZReport(): InterruptedException: " + ie.toString());			
					error(CON_INTERRUPTED, mRestart);
				}							
			}},	
		mDeviceName,		
		"Принтиране на " + getReportName() +". Моля изчакайте...");			
	}

	// mData from the "DATA" extra is passed as given, and may be null when the extra is absent.
	// printing is not set here, so finishPrint only releases the wake lock.
	private void printFiscalMemoryReport(final int cmd) {
		
		warnings = new HashSet<String>();
		
		doJob(new Runnable() {
			@Override
			public synchronized void run() {
				
				try {						
					sender.addFMReportSendCmd(cmd, mData);
					sender.sendAll();	
					finishPrint();
				} catch (IOException e) {				
					Log.w(TAG, TAG2 + "-printFiscalMemoryReport(): IOException: " + e.toString());					
					showFatalErrorDialog(e.toString());
				} catch (InterruptedException ie) {
					printInterrupted = true; // SET FLAG TO TRUE
					Log.w(TAG, TAG2 + "-printFiscalMemoryReport(): InterruptedException: " + ie.toString());			
					error(CON_INTERRUPTED, mRestart);
				}				
			}},	
		mDeviceName,		
		"Принтиране на " + getReportName() +". Моля изчакайте...");			
	}
	
	// Used for the progress dialog text. Every type not listed, including the standard Z report,
	// falls back to the daily financial report name.
	private String getReportName() {
		
		return type == PrinterSettings.FISC_Z_REPORT_ITEMS ? 	"Разширен дневен финансов отчет с разпечатка на артикули" :
															(type == PrinterSettings.FISC_Z_REPORT_DEPARTMENTS ? "Разширен дневен финансов отчет с разпечатка на департамент" :
															(type == PrinterSettings.FISC_Z_REPORT_ITEMS_DEPARTMENTS ? "Разширен дневен финансов отчет с разпечатка на артикули и на департамент" :
															(type == PrinterSettings.FISC_REPORT_FISCAL_MEMORY_SHORT_BYNUM ? "Съкратен отчет на фискална памет (номер -> номер)" :
															(type == PrinterSettings.FISC_REPORT_FISCAL_MEMORY_DETAILED_BYNUM ? "Детайлен отчет на фискална памет (номер -> номер)" :
															(type == PrinterSettings.FISC_REPORT_FISCAL_MEMORY_DETAILED_BYDATE ? "Детайлен отчет на фискална памет (дата -> дата)" :						
															(type == PrinterSettings.FISC_REPORT_FISCAL_MEMORY_SHORT_BYDATE ? "Съкратен отчет на фискална памет (дата -> дата)" :
															(type == PrinterSettings.FISC_REPORT_OPERATORS ? "Отчет оператори" : "Дневен финансов отчет"))))))); 
	}

	// Queues a cancel, a fiscal close and a non-fiscal close in one batch, with response checking
	// turned off before they are added. It runs for the setup type and after the user reports a
	// failed fiscal print. The activity finishes after the send.
	protected void miscPrinterCommands() {
		
		warnings = new HashSet<String>();
		doJob(new Runnable() {
			@Override
			public synchronized void run() {
				try {						
					sender.reset();
					sender.disableResponseChecking();
					sender.addFiscalReceiptCancelCmd();
					sender.addFiscalReceiptCloseCmd();	
					sender.addCloseNonFiscalReceiptCmd();								
					sender.sendAll();	
					onBackPressed();
				} catch (IOException e) {				
					Log.w(TAG, TAG2 + "-miscPrinterCommands(): IOException: " + e.toString());					
					showFatalErrorDialog(e.toString());
				} catch (InterruptedException ie) {
					printInterrupted = true;
					Log.w(TAG, TAG2 + "-miscPrinterCommands(): InterruptedException: " + ie.toString());			
					error(CON_INTERRUPTED, mRestart);
				}
			}},					
		mDeviceName,					
		"Отблокиране на принтера. Моля изчакайте...");		
	}

	// Next step after the send: with numCopies 2 on a sale document, the handover-protocol prompt;
	// with numCopies 4 on a protocol, the close prompt; otherwise finishPrint. Example: the first
	// print has numCopies 1, so finishPrint runs and askCopyReceipt sets 2. A duplicate then comes
	// back here and asks about the protocol.
	protected void printNonFiscalSale() {
		
		warnings = new HashSet<String>();
		printing = true;
		doJob(new Runnable() {
			@Override
			public synchronized void run() {				      				
				try {							
					sendNonFiscalSaleCommands();
					if(numCopies == 2 && !paymentOnly) {
						askForInventHandoverProtocolPrint();	
					} else if(numCopies == 4 && isPPP)  {
						askToCloseActivity();	
					} else {
						if(!error) {
							finishPrint();
						}				
					}
				} catch (IOException e) {				
					Log.w(TAG, TAG2 + "-printNonFiscalSale(): IOException: " + e.toString());					
					showFatalErrorDialog(e.toString());
				} catch (InterruptedException ie) {
					printInterrupted = true;
					Log.w(TAG, TAG2 + "-printNonFiscalSale(): InterruptedException: " + ie.toString());			
					error(CON_INTERRUPTED, mRestart);
				}				
			}},					
		mDeviceName,					
		"Принтиране на Служебен Бон. Моля изчакайте...");			
	}
	
	/**
	 *  PRINT FISCAL BILL ONLY PART
	 */
	private void printFiscalSale() {
		
		// sendFiscalCommands handles its own exceptions. On success it sets finish and opens the
		// duplicate prompt itself, so in that case this job only releases the wake lock.
		warnings = new HashSet<String>();
		printing = true;
		doJob(new Runnable() {
			@Override
			public synchronized void run() {				      				
				sendFiscalCommands();				
				if(!error && !finish) {
					finishPrint();
				} else if(wakeLock.isHeld()) {
					wakeLock.release();
				}							
			}},					
		mDeviceName,					
		"Принтиране на Фискален Бон. Моля изчакайте...");			
	}
	
	// Reuses the non-fiscal layout with docType replaced and isPPP already set by the caller.
	// askCopyReceipt then sets numCopies to 4.
	private void printInvetHandoverProtocol() {
		
		warnings = new HashSet<String>();
		printing = true;
		doJob(new Runnable() {
			@Override
			public synchronized void run() {				      				
				try {	
					docType = "Приемо-Предавателен Протокол";
					sendNonFiscalSaleCommands();
					askCopyReceipt();
				} catch (IOException e) {				
					Log.w(TAG, TAG2 + "-printInvetHandoverProtocol(): IOException: " + e.toString());					
					showFatalErrorDialog(e.toString());
				} catch (InterruptedException ie) {
					printInterrupted = true;
					Log.w(TAG, TAG2 + "-printInvetHandoverProtocol(): InterruptedException: " + ie.toString());			
					error(CON_INTERRUPTED, mRestart);
				}				
			}},					
		mDeviceName,					
		"Принтиране на Приемо-Предавателен Протокол. Моля изчакайте...");			
	}

	// When printInterrupted is set, nothing is rebuilt: the flag is cleared and sendAll runs on
	// the sender as it stands. Otherwise the layout is rebuilt from stage 1 and wrapped in open
	// and close non-fiscal receipt commands. printLevel returns to 0 only after a send that does
	// not throw.
	private void sendNonFiscalSaleCommands() throws InterruptedException, IOException {
		
		if(!printInterrupted) {			
			List<String> commands = new ArrayList<String>();
			if(printLevel == 0) {
				incrementPrintLevel(); 
			}
			addNonFiscalPrintCommands(commands);

			sender.reset();
			sender.addOpenNonFiscalReceiptCmd();			 
			
			for(String commandData : commands) {						
				if(commandData.equals("\\delimit")) {
					sender.addDelimitLineCmd();
				} else {
					sender.addNonFiscalFreeTextCmd(commandData);
				}
			}
			sender.addCloseNonFiscalReceiptCmd();
		} else { // PRINT WAS INTERRUPTED: ONLY RESEND THE PENDING COMMANDS
			printInterrupted = false;
		}		
		
		sender.sendAll();		
		printLevel = 0;

	}

	// Each stage checks the level that the previous stage left, so a full run goes through stages
	// 1 to 12 and ends at 13. customer.getNum() being null leaves the ЕИК, ЗДДС, МОЛ and address
	// fields blank.
	private void addNonFiscalPrintCommands(List<String> commands) {

		CustTable customer = getCustData(sale.getCustNum());
		// The remainder shown at stage 9, for example 70 - 30 = 40 with the numbers traced in
		// loadPrintDataFromDb.
		double left = paymentAmount - paid;

		List<String> custNameLines = StringUT.textToMultipleLines(sale.getCustName(), FISCAL_PRINTER_LINELIMIT - 11);
		List<String> molNameLines = null;
		List<String> custAddressLines = null;
		
		if(customer.getNum() != null) {
			molNameLines = StringUT.textToMultipleLines(customer.getMol(), FISCAL_PRINTER_LINELIMIT - 11);
			custAddressLines = StringUT.textToMultipleLines(customer.getInvoiceAddress(), FISCAL_PRINTER_LINELIMIT - 11);
		}
		
		List<String> madeBy = StringUT.textToMultipleLines(option.getComment(), FISCAL_PRINTER_LINELIMIT - 11);
		String payMethod = getPayType(sale.getPaymentMethod());
		String fullPayMethod = getPaymentMethod(sale.getPaymentMethod());
		
		// For payment-only prints the method given in the extras overrides the sale's: "В Брой"
		// gives the cash label and any other text gives the bank label.
		if(paymentOnly && this.payMethod != null) {
			fullPayMethod = this.payMethod;
			if(fullPayMethod.equals("В Брой")) {
				payMethod = "    В Брой   ";
			} else {
				payMethod = "    По Банка ";
			}
		}
				
		commands.add(" ");
		if(printLevel == 1) {
			commands.add(option.getUser() + " " + option.getComment());			
			incrementPrintLevel(); 
		}
		if(printLevel == 2) {
			commands.add(" ");
			commands.add("            " + this.isCopy);
			commands.add("\\delimit");
			if(isPPP) {
				commands.add("Приемо-Предавателен Протокол");
			} else {
				if(paymentOnly) {
					commands.add("         Приходен Ордер");
					commands.add(" ");
				}
				String centeredDocName = getCenteredDocName();
				commands.add(centeredDocName);				
			}			
			commands.add("\\delimit");
			incrementPrintLevel(); 
		}		
		if(printLevel == 3) {
			// The stage-3 date is today for payment-only receipts and the sale date otherwise.
			commands.add("Док. N.: " + salesId);
			
			if(paymentOnly) {
				commands.add("Дата: " + DateUT.getToday());	
			} else {
				commands.add("Дата: " + DateUT.formatDate(sale.getSalesDate()));	
			}
			commands.add(" ");
			incrementPrintLevel(); 
		}
		if(printLevel == 4) {
			int count = 0;
			for(String custName : custNameLines) {
				if(count > 0) {
					commands.add("         " + custName.trim());	
				} else {
					commands.add("Клиент:  " + custName.trim());
				}
				count++;
			}
			incrementPrintLevel(); 
		}
		if(printLevel == 5) {
			
			if(customer.getNum() != null) {
				commands.add("Еик:     " + customer.getEik());
				commands.add("ЗДДС N.: " + customer.getBulstat());
			} else {
				commands.add("Еик:     ");
				commands.add("ЗДДС N.: ");
			}
			incrementPrintLevel(); 
		}		
		if(printLevel == 6) {
			
			int count = 0;
			if(molNameLines != null)  {
				for(String mol : molNameLines) {
					if(count > 0) {
						commands.add("         " + mol.trim());	
					} else {
						commands.add("Мол:     " + mol.trim());
					}
					count++;
				}
			} else {
				commands.add("Мол:");
			}		
			incrementPrintLevel(); 
		}
		if(printLevel == 7) {
			
			int count = 0;		
			if(custAddressLines != null) {
				for(String addressLine : custAddressLines) {
					if(count > 0) {
						commands.add("         " + addressLine.trim());	
					} else {
						commands.add("Адрес:   " + addressLine.trim());
					}
					count++;
				}
			} else {
				commands.add("Адрес:");
			}
			commands.add("\\delimit");
			incrementPrintLevel(); 
		}
		if(printLevel == 8) {			
			if(!paymentOnly) {
				commands.add("Артикули:");
				nonFiscalSaleAddItems(commands);
				commands.add("\\delimit");
			}			
			incrementPrintLevel(); 
		}
		if(printLevel == 9) {
			if(!isPPP) {			
				// The base is invoiceAmount / 1.2 rounded to three places and then parsed back,
				// and the tax is the total minus that base rounded to two. Example: 12.00 gives a
				// base of 10 and a tax of 2.00.
				String base = NumberUT.formatPrice(NumberUT.round(invoiceAmount / 1.2, 3), true);
				double amNoTax = Double.parseDouble(base.replaceAll("\\,", "."));
				String valTax = NumberUT.formatPrice(NumberUT.round((invoiceAmount - amNoTax), 2), true);
				String tot = NumberUT.formatPrice(NumberUT.round(invoiceAmount, 2), true);
				commands.add("Данъчна основа:   " + base + " лв");
				commands.add("ДДС:              " + valTax + " лв");
				
				if(docType.equals("Фактура")) {
					commands.add("Сума по Фактура:  " + tot + " лв");
				} else {
					commands.add("Сума по Документ: " + tot + " лв");				
				}
				commands.add("\\delimit");			
				String leftStr = NumberUT.formatPrice(left, false);
								
				// A positive payment prints "Частично Плащане" when below the total and "Плащане"
				// otherwise, or "Платено" for sale reports, followed by the remainder. A payment
				// of zero or less prints the amount due and the full payment-method name.
				if(paid > 0) {
					String paidText = NumberUT.formatPrice(paid, false);				
					if(!saleReport) {
						if(paid < invoiceAmount) {
							commands.add("Частично Плащане:");
						} else {
							commands.add("Плащане:");
						}
					} else {
						commands.add("Платено:");
					}
					commands.add("  " + payMethod + "   " + paidText + " лв");
					commands.add("Остатък:          " + leftStr + " лв");
				} else {
					commands.add("Дължимо:          " + leftStr + " лв");
					commands.add(" ");
					commands.add("Начин на плащане: " + fullPayMethod);					
				}			
				commands.add("\\delimit");
			}
			incrementPrintLevel(); 
		}	
		if(printLevel == 10) {
			// The due date prints only for an ordinary sale document, not for protocols or payment
			// receipts.
			if(!isPPP && !paymentOnly) {
				String formattedDate = DateUT.formatDate(sale.getDueDate());
				commands.add("Срок за плащане:");
				commands.add(formattedDate);
				commands.add(" ");
			}
			incrementPrintLevel(); 
		}
		if(printLevel == 11) {			
	
			// Sale reports skip the signature block. For other documents, the first line of the
			// option comment is labelled "Предал" on protocols and "Съставил" elsewhere.
			if(!saleReport) {
				int count = 0;
				for(String line : madeBy) {
					if(count == 0) {
						if(isPPP){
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
		if(printLevel == 12) {
			addAdditionalTextForPPPToCommands(commands);
			commands.add(" ");		
			incrementPrintLevel();
		}
	}

	// "2" maps to bank, "3" to deferred, and any other value to cash.
	private String getPaymentMethod(String paymentMethod) {
		
		return paymentMethod.equals("2") ? "По Банка" : (paymentMethod.equals("3") ? "Отложено" : "В Брой");
	}

	private String getCenteredDocName() {
		
		// Invoice and return titles are centred with spaces. Any other docType prints the
		// goods-protocol title.
		return docType.equals("Фактура") ? "            Фактура" : (docType.equals("Връщане") ? "            Връщане" :  "        Стоков Протокол");
	}

	// Both labels are padded to the same 13 characters so that the amounts after them line up.
	private String getPayType(String paymentMethod) {
		
		return paymentMethod.equals("2") ? "    По Банка " : "    В Брой   ";
	}

	// Adds the declaration lines only when isPPP is true. Stage 12 calls it for every document.
	private void addAdditionalTextForPPPToCommands(List<String> commands) {
	
		if(isPPP) {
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

	// Skips lines whose item id is already in addedItems. checkSum is rebuilt from zero on each
	// call. Protocol lines show a batch and count, while other lines show quantity times price, an
	// optional discount and the line total, each cut to 24 characters.
	private void nonFiscalSaleAddItems(List<String> commands) {		
		
		if(saleLines != null) {
			
			checkSum = 0;
			
			for(SalesLineTable slt : saleLines) {
			
				if(!addedItems.contains(slt.getItemId())) {
					
					List<String> nameLines = StringUT.textToMultipleLines(slt.getItemName(), FISCAL_PRINTER_LINELIMIT - 2);
					// With WHOLE_NUMS set, everything from the first dot on is dropped: "3.000"
					// prints as "3".
					String qty = MainActivity.WHOLE_NUMS ? slt.getQty().split("\\.")[0] : slt.getQty();
					String oldSalePr = slt.getSalesPrice();
					String perc1 = slt.getPercent1();
					double sum = Double.parseDouble(slt.getLineAmount().replaceAll("\\,", "."));
					checkSum = NumberUT.round((checkSum + sum), 2);				
					double oldPr = Double.parseDouble(oldSalePr.replaceAll("\\,", "."));
					// Strips the percent sign before parsing: "5%" gives 5.0, and only a value
					// above zero prints a discount line.
					double percent = Double.parseDouble(perc1.replaceAll("%", ""));
					String salePr = NumberUT.formatPrice(NumberUT.round(oldPr, 2), false);
					

					for(String name : nameLines) {
						commands.add(StringUT.trimToSize(name.trim(), FISCAL_PRINTER_LINELIMIT - 2));
					}
					
					if(isPPP) {
						// An id "A.B" prints batch "B". An id with no dot prints whole, and one
						// with several dots uses the part after the first.
						String[] split = slt.getItemId().split("\\.");
						String id = split.length > 1 ?  split[1] : slt.getItemId(); 
						commands.add(StringUT.trimToSize("Партида: " + id, FISCAL_PRINTER_LINELIMIT - 2));
						commands.add(StringUT.trimToSize("Брой: " + qty, FISCAL_PRINTER_LINELIMIT - 2));
					} else {
						commands.add(StringUT.trimToSize(qty + " X " + salePr + " лв.", FISCAL_PRINTER_LINELIMIT - 2));
						if(percent > 0) {
							commands.add(StringUT.trimToSize("Отстъпка: " + percent + "%", FISCAL_PRINTER_LINELIMIT - 2));
						}
						commands.add(StringUT.trimToSize("Общо: " + slt.getLineAmount() + " лв.", FISCAL_PRINTER_LINELIMIT - 2));
					}
					commands.add(" ");				
					addedItems.add(slt.getItemId());
				}
			}
		}
		
	}
	
	// Queue order: open the receipt, the PRE free-text lines, one sale for the amount paid, the
	// total with payMode, the POST lines, and close. When printInterrupted is set, nothing is
	// rebuilt and the existing batch is sent again. Every exception is handled here instead of
	// being thrown to the caller.
	protected void sendFiscalCommands() {
		
		try {
			if(!printInterrupted) {			
				List<String> commandsPRE = new ArrayList<String>();
				List<String> commandsPOST = new ArrayList<String>();
				double left = paymentAmount - paid;
				String paidStr = NumberUT.formatPriceForFiscal(NumberUT.round(paid, 2));
				// The total text is a tab, the payMode letter, "+" and the paid amount formatted
				// for the fiscal printer.
				String printTotalCommandText = "" + '\t' + payMode + "+" + paidStr;
				
				addFiscalFreeTextCommandsPREFiscalSale(commandsPRE, left);
				addFiscalFreeTextCommandsPOSTFiscalPayment(commandsPOST, left);
				
				sender.reset();				
				sender.addFiscalReceiptOpenCmd("1,0000,1");				
	
				for(String command : commandsPRE) {						
					if(command.equals("\\delimit")) {
						sender.addDelimitLineCmd();
					} else {
						sender.addFiscalFreeTextCmd(command);
					}
				}
	
				sender.addFiscalRegisterSaleCmd(paidStr);				
				sender.addFiscalPrintTotalCmd(printTotalCommandText);
	
				for(String command : commandsPOST) {						
					if(command.equals("\\delimit")) {
						sender.addDelimitLineCmd();
					} else {
						sender.addFiscalFreeTextCmd(command);
					}
				}
	
				sender.addFiscalReceiptCloseCmd();
			} else { // PRINT WAS INTERRUPTED: ONLY RESEND THE PENDING COMMANDS
				printInterrupted = false;
			}
			
			
			sender.sendAll();				
			open = false;
			// finish tells printFiscalSale that the duplicate prompt has already been raised here.
			finish = true;
			askCopyReceipt();
		} catch (IOException e) {				
			Log.w(TAG, TAG2 + "-sendFiscalCommands(): IOException: " + e.toString());					
			showFatalErrorDialog(e.toString());
		} catch (InterruptedException ie) {
			printInterrupted = true;
			Log.w(TAG, TAG2 + "-sendFiscalCommands(): InterruptedException: " + ie.toString());			
			error(CON_INTERRUPTED, mRestart);
		}						
	}

	// Prints the remainder, then for sale documents the due date and place of the deal, then the
	// signature block with the option comment as author.
	private void addFiscalFreeTextCommandsPOSTFiscalPayment(List<String> commands, double left) {
		
		String leftAm = NumberUT.formatPrice(left, false);			
		commands.add(" ");
		commands.add("Остатък:            " + leftAm + " лв"); 
		commands.add(" ");
		if(!paymentOnly) {
			commands.add("Срок за плащане:"); 
			commands.add(sale.getDueDate());
			commands.add(" ");	
			commands.add("Място на сделката:");
			commands.add("с.Калековец");
		}
		commands.add(" ");
		commands.add("Съставил: " + option.getComment()); 
		commands.add(" ");
		commands.add(" ");
		commands.add("           /Подпис/");
		commands.add(" ");
		commands.add("Получил:");
		commands.add(" ");	
		commands.add("           /Подпис/");
		commands.add(" ");
	}

	// Builds the header and customer block shown before the sale line. For payment-only receipts
	// it also sets the payMode field from payMethod: "В Брой" gives "P" and any other text gives
	// "D".
	private void addFiscalFreeTextCommandsPREFiscalSale(List<String> commands, double left) {
		
		CustTable customer = getCustData(sale.getCustNum());
		
		if(paymentOnly && this.payMethod != null) {
			if(this.payMethod.equals("В Брой")) {
				payMode = "P"; //CASH
			} else {
				payMode = "D"; // BANK
			}
		}
		
		List<String> custNameLines = StringUT.textToMultipleLines(sale.getCustName(), FISCAL_PRINTER_LINELIMIT - 11);
		List<String> molNameLines = null;
		List<String> custAddressLines = null;
		
		if(customer.getNum() != null) {
			molNameLines = StringUT.textToMultipleLines(customer.getMol(), FISCAL_PRINTER_LINELIMIT - 11);
			custAddressLines = StringUT.textToMultipleLines(customer.getInvoiceAddress(), FISCAL_PRINTER_LINELIMIT - 11);
		}		
		
		commands.add(option.getUser() + " " + option.getComment());
		commands.add(" ");
		commands.add("\\delimit");
		if(paymentOnly) {
			commands.add("     Приходен Касов Ордер");
			commands.add(" ");
			commands.add("          ПО ФАКТУРА");			
		} else {
			commands.add("            ФАКТУРА");
		}
		commands.add("\\delimit");
		commands.add(" ");		
		commands.add("Док. N.: " + salesId);
		
		// Moves stage 2 forward. The fiscal path enters with printLevel 0 from initializePrint, so
		// the stage normally stays unchanged here.
		if(printLevel == 2) {
			incrementPrintLevel(); 
		}
		int count = 0;
		for(String custName : custNameLines) {
			if(count > 0) {
				commands.add("         " + custName.trim());	
			} else {
				commands.add("Клиент:  " + custName.trim());
			}
			count++;
		}
		
		if(customer.getNum() != null) {
			commands.add("Еик:     " + customer.getEik());
			commands.add("ЗДДС N.: " + customer.getBulstat());
		} else {
			commands.add("Еик:     ");
			commands.add("ЗДДС N.: ");
		}		
		count = 0;
		if(molNameLines != null)  {
			for(String mol : molNameLines) {
				if(count > 0) {
					commands.add("         " + mol.trim());	
				} else {
					commands.add("Мол:     " + mol.trim());
				}
				count++;
			}
		} else {
			commands.add("Мол:     ");
		}		
		count = 0;		
		if(custAddressLines != null) {
			for(String addressLine : custAddressLines) {
				if(count > 0) {
					commands.add("         " + addressLine.trim());	
				} else {
					commands.add("Адрес:   " + addressLine.trim());
				}
				count++;
			}
		} else {
			commands.add("Адрес:   ");	
		}
		commands.add(" ");
		commands.add(" ");		
		
		// addedItems is created if needed, so fiscalSaleAddItems can use it even when onCreate did
		// not create the set.
		if(addedItems == null) {
			addedItems = new HashSet<String>();
		}
		if(!paymentOnly) {
			fiscalSaleAddItems(commands, left);
		}
		
		// Unlike the non-fiscal layout, this base and tax are worked out from paid, not from the
		// invoice total: paid 12.00 gives 10 and 2.00.
		if(!paymentOnly) {
			String base = NumberUT.formatPrice(NumberUT.round(paid / 1.2, 3), true);
			double amNoTax = Double.parseDouble(base.replaceAll("\\,", "."));
			String valTax = NumberUT.formatPrice(NumberUT.round((paid - amNoTax), 2), true);
			commands.add(" ");
			commands.add("Сума:                " + base); 
			commands.add("ДДС:                 " + valTax); 
		}
		commands.add(" ");
	}

	// Lists items only when amLeft is exactly zero. A payment that leaves any remainder prints no
	// item lines.
	protected void fiscalSaleAddItems(List<String> commands, double amLeft) {
		
		if(amLeft == 0) {
			checkSum = 0;	
			for(SalesLineTable slt : saleLines) {
			
				if(!addedItems.contains(slt.getItemId())) {
					
					List<String> nameLines = StringUT.textToMultipleLines(slt.getItemName(), FISCAL_PRINTER_LINELIMIT - 2);
					String qty = MainActivity.WHOLE_NUMS ? slt.getQty().split("\\.")[0] : slt.getQty();
					String oldSalePr = slt.getSalesPrice();
					double sum = Double.parseDouble(slt.getLineAmount().replaceAll("\\,", "."));
					checkSum = NumberUT.round((checkSum + sum), 2);				
					double oldPr = Double.parseDouble(oldSalePr.replaceAll("\\,", "."));
					String salePr = NumberUT.formatPrice(NumberUT.round(oldPr, 2), false);	
					
					for(String name : nameLines) {
						String itemName = StringUT.trimToSize(name.trim(), FISCAL_PRINTER_LINELIMIT - 2);
						commands.add(itemName);				
					}
					
					String infoLine = StringUT.trimToSize(qty + " X " + salePr + " лв.", FISCAL_PRINTER_LINELIMIT - 2);
					String totalLine = StringUT.trimToSize("Общо: " + slt.getLineAmount() + " лв.", FISCAL_PRINTER_LINELIMIT - 2);					
					commands.add(infoLine);
					commands.add(totalLine);
					commands.add(" ");
					addedItems.add(slt.getItemId());
				}
			}
		}
		
	}

	// Opens a data source, reads one customer and closes it on every call. Both layouts call it
	// once per build.
	private CustTable getCustData(String custNum) {
		
		CustTableDataSource src = new CustTableDataSource(context);
		src.open();
		CustTable cust = src.getCustTableFromCustNum(custNum);		
		src.close();		
		return cust;
	}

	// Runs inside its own doJob. The duplicate branch and the report branch start a second doJob,
	// so two progress dialogs can show at once. Protocols and non-fiscal sales are rebuilt with
	// the "ДУБЛИКАТ" heading, and the fiscal path asks the printer for a copy of its last receipt.
	private void printCopyInBgThread() {
		
		doJob(new Runnable() {
			@Override
			public synchronized void run() {
				
				if(isPPP || type == PrinterSettings.FISC_PRINT_NON_FISCAL_SALE) { // NEED TO PRINT CUSTOM INFORMATION
					isCopy = "ДУБЛИКАТ";
					printNonFiscalSale();	
				} else if(paymentTransReport) {
					printPaymentTransReport();				
				} else {								
					receiptCopyCommand();				
				}
			}},
		mDeviceName,			
		"Принтиране на копие на последно издаденият документ...");
	}

	private void receiptCopyCommand() {
		
		try {						
			// A pending interrupted batch is sent first instead of queuing a new copy.
			if(printInterrupted) { // END PENDING PRINT BEFORE STARTING NEW ONE
				printInterrupted = false;
			} else {
				sender.reset();
				sender.addFiscalReceiptPrintCopyCmd();
				// The copy command is followed by one feed-lines command with the argument "1".
				sender.addFeedLinesCmd("1");
			}
			
			sender.sendAll();	
			if(!paymentOnly) {
				askForInventHandoverProtocolPrint();
			} else {
				askToCloseActivity();
			}
			
		} catch (IOException e) {				
			Log.w(TAG, TAG2 + "-receiptCopyCommand(): IOException: " + e.toString());					
			showFatalErrorDialog(e.toString());
		} catch (InterruptedException ie) {
			printInterrupted = true;
			Log.w(TAG, TAG2 + "-receiptCopyCommand(): InterruptedException: " + ie.toString());			
			error(CON_INTERRUPTED, mRestart);
		}
	}


	// Returning false means no options menu is shown.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// NOTING IN THIS ACTIVITY//
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		
		return true;
	}
	// Sets numCopies to 2, or to 4 for a protocol, and clears addedItems before asking, so that a
	// duplicate prints every item again. "Не" leads to the handover-protocol prompt only for a
	// plain sale document at two copies, and to the close prompt otherwise.
	private void askCopyReceipt() {
		
		numCopies = 2; // SALES & PAYMENT IS 2 COPIES ARE PRINTED
		if(isPPP) {
			numCopies = 4; // SALES //PPP //PPP COPY CAN BE 4 IN TOTAL
		}
		addedItems = new HashSet<String>();
		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {
					builder = new AlertDialog.Builder(context);				
					builder.setCancelable(false);				
					builder.setMessage("Искате ли да принтирате ДУБЛИКАТ?")
					.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {				        	   
				        	   printing = true; // SHARDED FLG BETWEEN OTHER METHODS
				        	   printLevel = 0;
				        	   isCopy = "ДУБЛИКАТ";
				       			printCopyInBgThread();				
				           }				            
				           
				       })
					.setNegativeButton("Не", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   if(!isPPP && numCopies == 2 && !paymentTransReport && !paymentOnly) {
				        		   askForInventHandoverProtocolPrint();
				        	   } else {
				        		   askToCloseActivity();
				        	   }				        	   
				           }				            
				        }); 		
	 				
				builder.create().show();	
			}
		});		
	}

	// "Да" turns on protocol mode and starts a fresh original with all items cleared. "Не" goes
	// straight to the close prompt.
	private void askForInventHandoverProtocolPrint() {

		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {
					builder = new AlertDialog.Builder(context);				
					builder.setCancelable(false);				
					builder.setMessage("Искате ли да принтирате Приемо-Предавателен Протокол?")
					.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {				        	   
				        	   isPPP = true;				        	   
				        	   addedItems = new HashSet<String>(); // NEED TO CLEAR ADDED LINES !!!!!!!!
				        	   printing = true; // SHARDED FLG BETWEEN OTHER METHODS
				        	   printLevel = 0;
				        	   isCopy = "ОРИГИНАЛ";
				       			printInvetHandoverProtocol();				
				           }				            
				           
				       })
					.setNegativeButton("Не", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   askToCloseActivity();				        	   
				           }				            
				        }); 
				builder.create().show();	
			}
		});		
	}	


	// Fiscal sales need the user to confirm the receipt before the close dialog. Every other type
	// goes straight to the close dialog.
	private void askToCloseActivity() {
		
		if(type == PrinterSettings.FISC_PRINT_FISCAL_SALE) { // FISCAL
			showFiscalPrintConfirmationDialog();
		} else {
			showCloseActivityDialog();
		}
		
	}

	// Confirming stores the printed flag for paymentId and then offers the exit. Reporting failure
	// opens the warning that leads to miscPrinterCommands.
	private void showFiscalPrintConfirmationDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {
				builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle("Нужно потвърждение!");
				builder.setIcon(R.drawable.alert_warning);
				builder.setMessage("Моля, потвърдете успешното принтиране на ФИСКАЛЕН БОН!");
				builder.setPositiveButton("Потвърди", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						saveInfoForFiscalPrint();
						showCloseActivityDialog();					
					}
				});			
				builder.setNegativeButton("Неуспех", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						showFiscalPrintFailDialog();					
					}
				});
				builder.create().show();	
			}
		});				
	}

	// The message names salesId and the sale's customer. "Добре" sends the cancel and close batch
	// from miscPrinterCommands.
	private void showFiscalPrintFailDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {
				builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle("Внимание!");
				builder.setIcon(R.drawable.alert_warning);
				builder.setMessage("Регистрирано неуспешно принтиране на ФИСКАЛЕН БОН по Фактура: " 
						+ salesId + ", към клиент '" + sale.getCustName() + "'.\n\nПри натискане на бутон 'Добре' ще бъде направен опит за 'АНУЛИРАНЕ' на отворения документ!"
						+ "\n\n АКО ИМА РЕГИСТРИРАНО ПЛАЩАНЕ по създаденото задължение ФИСКАЛНИЯТ БОН ЩЕ БЪДЕ 'ЗАТВОРЕН' УСПЕШНО." 
						+ " За да принтирате копие: Главно меню->'Настройки'->падащо меню 'Принтирай копие'.");
				builder.setPositiveButton("Добре", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						miscPrinterCommands();
					}
				});				
				builder.create().show();	
			}
		});				
	}
	
	// "Да" returns to the main screen and "Не" finishes this activity through onBackPressed.
	private void showCloseActivityDialog() {
		
		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {
				builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle("Принтирането приключи!");
				builder.setIcon(R.drawable.alert_warning);
				builder.setMessage("Изход към Главно Меню?");
				builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						closeActivityToMain();				
					}
				});
				builder.setNegativeButton("Не", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						onBackPressed();					
					}
				});
				builder.create().show();	
			}
		});		
	}

	// "Докладвай" opens a share intent with the exception text as its body and finishes the
	// activity. "Главно меню" returns to the main screen.
	private void showFatalErrorDialog(final String errorMessage) {
		
		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {
				builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle("Фатална Грешка!");
				builder.setIcon(R.drawable.alert_error);
				builder.setMessage("Възникна проблем при комуникацията с принтера! Ако проблема продължи, моля свържете се с доставчика на софтуера!");
				builder.setPositiveButton("Докладвай", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example", "reports@vendor.example"});
						intent.putExtra(Intent.EXTRA_SUBJECT, "Фатална Грешка: " + MainActivity.STORE + ", " + MainActivity.COMPANY);
						intent.putExtra(Intent.EXTRA_TEXT, errorMessage);
						startActivity(intent);
						finish();
					}
				});			
				builder.setNegativeButton("Главно меню", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						closeActivityToMain();					
					}
				});
				builder.create().show();	
			}
		});				
	}
	
	// Records the key "printedFiscal" with value "1" under paymentId from the "PAYID" extra.
	private void saveInfoForFiscalPrint() {
		
		SalesDataTableDataSource datasourceSDT = new SalesDataTableDataSource(context);
		datasourceSDT.open();		
		datasourceSDT.createSaleData(paymentId, "printedFiscal", "1");
		datasourceSDT.close();
	}

	// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and closes the
	// activities above it, including this one.
	private synchronized void closeActivityToMain() {
		
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private synchronized void closeActivity() {
		onBackPressed();
	}
	
	// Finishes directly, so any job still running keeps its thread but later error() calls find
	// mRestart false.
	@Override
	public void onBackPressed() {
		finish();
	}		
	

	// mRestart is set to false first, so a job thread that fails after this does not reopen the
	// picker. The wake lock is released until no longer held, because a reference-counted lock may
	// have been acquired more than once.
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		mRestart = false;
		
		while (wakeLock.isHeld()) {
			wakeLock.release();
		}
		closeActiveConnection();
	}
	
	// Closes the sender and protocol adapter first, then the Bluetooth socket, then the server
	// together with its network socket.
	private synchronized void closeActiveConnection() {
		
		closePrinterConnection();
		closeBlutoothConnection();
		closePrinterServer();		
	}

	// The sender and adapter are released but not set to null, so initPrinter later rewires the
	// same sender through reconnect.
	private synchronized void closePrinterConnection() {

		closeFiscalCmdSender();
		if (mProtocolAdapter != null) {
			mProtocolAdapter.release();
		}
	}

	private synchronized void closeFiscalCmdSender() {
		
		if(sender != null) {
			sender.releaseResources();
		}
		
	}

	// The field is set to null before closing, so the checks in initializeAdapter see no
	// connection even if closing fails.
	private synchronized void closeBlutoothConnection() {
		
		BluetoothSocket socket = mBTSocket;
		mBTSocket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, TAG2 + "-closeBlutoothConnection(): IOException: " + e.toString());
			}
		}		
	}

	// Input and output are shut down before close. An IOException from either skips the remaining
	// steps and is only printed.
	private synchronized void closeNetworkConnection() {
		
		Socket socket = mPrinterSocket;
		mPrinterSocket = null;
		if (socket != null) {
			try {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}

	// The accepted network socket is closed before the listening server, and both fields are null
	// afterwards.
	private synchronized void closePrinterServer() {
		
		closeNetworkConnection();
		PrinterServer server = mPrinterServer;
		mPrinterServer = null;
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

	// Events arrive on the event listener thread, so toasts are posted to the UI thread
	private final ProtocolAdapter.ChannelListener mChannelListener = new ProtocolAdapter.ChannelListener() {

		@Override
		public void onReadBarcode() {
			// IGNOR ONREAD//
		}	

		@Override
		public void onReadEncryptedCard() {
			// IGNOR ONREAD//
		}

		@Override
		public void onReadCard() {
			// IGNOR ONREAD//
		}

		@Override
		public void onPaperReady(boolean value) {
			// IGNORE ONPAPERREADY//
		}

		// Shows a toast only when the printer reports the condition as true. A false value,
		// meaning it has cleared, shows nothing.
		@Override
		public void onOverHeated(boolean value) {
			final boolean v = value;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (v) {
						Toast.makeText(context, "Принтерът е прегрял!", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		// Same rule as for overheating: only a true value shows the low-battery toast.
		@Override
		public void onLowBattery(boolean value) {
			final boolean v = value;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (v) {
						Toast.makeText(context, "Слаба батерия!", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

	};


}
