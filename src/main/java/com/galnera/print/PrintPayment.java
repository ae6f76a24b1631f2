/*
 * Prints a payment receipt on a paired Bluetooth printer: first labelled as the original, then, if
 * that send succeeds, again six seconds later labelled as the copy. A caller builds it with the
 * settings, company, customer and payment data and the paid sum. It then calls setUpBluetooth to
 * get and enable the adapter, connectToDevice to open an RFCOMM socket to a bonded device found by
 * name, and run to print on a background task. The adapter and socket are static fields shared by
 * these steps. The flags checkConnection, doInBackgroundSuccess and canConnectBluetooth carry each
 * step's outcome into the dialogs and toasts shown afterwards.
 */
package com.galnera.print;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galnera.dbtables.CompanyTable;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.OptionsTable;
import com.galnera.dbtables.PaymentsTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.utils.StringUT;
import com.galnera.utils.UnicodeFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

public class PrintPayment extends Activity implements Runnable {

	protected static final String TAGCUR = "Print: ";
	protected static final String TAG = "PFL";
	Context context;
	/**
	 * Static, so the socket that connectToDevice opens is the one print writes to and
	 * onBackPressed closes.
	 */
	public static BluetoothSocket mBluetoothSocket;
	/**
	 * Set by setUpBluetooth. connectToDevice, checkBluetoothIsEnabled and run dereference it, so
	 * setUpBluetooth must have returned true before any of them is called.
	 */
	public static BluetoothAdapter mBluetoothAdapter;
	AlertDialog alert;
	public static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Context the result dialogs in run are built on.
	 */
	static Context staticContext;
	
	OptionsTable settings;
	CompanyTable company;
	PaymentsTable payment;
	CustTable customer;
	/**
	 * Amount already paid, as text that formatter can parse; print treats null as zero and
	 * replaces the value with its formatted form.
	 */
	String payedSum;

	BluetoothDevice mBluetoothDevice;
	
	/**
	 * Service record UUID used to create the RFCOMM socket; the printer must offer a service under
	 * this UUID.
	 */
	private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Set to true by print only after the whole receipt has been written; run resets it before
	 * printing the copy.
	 */
	boolean doInBackgroundSuccess = false;
	/**
	 * Starts true; connectToDevice sets it to false on any failure, and run then sends nothing.
	 */
	boolean checkConnection = true;
	DecimalFormat formatter = new DecimalFormat();
	DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	/**
	 * Label printed in the receipt's header row. run switches it to the copy label, padded with
	 * three spaces so that both labels are 8 characters and the row keeps its width.
	 */
	String isOriginal = "ОРИГИНАЛ";
	/**
	 * currentTime, currentDate and dashedDate are refilled by setCurrentTimeAndDate at the start
	 * of each print.
	 */
	String currentTime = "";
	String currentDate = "";
	String dashedDate = "";
	boolean isFired=false;
	/**
	 * Cleared in the background task when the adapter is off or there is no connection; it decides
	 * which failure message follows a failed copy.
	 */
	boolean canConnectBluetooth = true;
	
	/**
	 * Sets formatter to use a comma as the decimal separator, a space for grouping and exactly two
	 * fraction digits. With the default pattern grouping by threes, 1234.5 formats as "1 234,50"
	 * and "12,5" parses as 12.5.
	 */
	public PrintPayment(Context context, OptionsTable settings, CompanyTable company, CustTable customer, PaymentsTable payment, String payedSum) {
		this.context = context;
        this.settings = settings;
        this.company = company;
        this.payment = payment;
        this.customer = customer;
        this.payedSum = payedSum;
        
        symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator(' ');
		formatter.setDecimalFormatSymbols(symbols);
        formatter.setMinimumIntegerDigits(1);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
    }

	/**
	 * Returns false and shows a toast when the device has no adapter. Otherwise it asks an adapter
	 * that is off to turn on and returns true at once, without waiting for it to finish switching
	 * on.
	 */
	public boolean setUpBluetooth(){
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Log.w(TAG, "No Bluetooth adapter available.");
			Toast.makeText(MainActivity.getAppContext(), "Bluetooth не се поддържа от това устройство", Toast.LENGTH_SHORT).show();	
			return false;
		}else{
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
				Log.w(TAG, "Bluetooth enabled!");	
			}
			return true;
		}
	}
	
	/**
	 * Connects to the first bonded device whose name exactly equals the fixed name and returns
	 * checkConnection. A success toast is posted through mHandler and a failure toast through
	 * xHandler, so the toasts appear on the thread that built this object.
	 */
	public boolean connectToDevice(){
		try {
			
			String mDeviceName = "DPP-250";
			String mDeviceAddress = "";
			Set<BluetoothDevice> mPairedDevices;
			mPairedDevices = mBluetoothAdapter.getBondedDevices();
			// With no bonded devices at all, the else branch reports failure without throwing.
			if (mPairedDevices.size() > 0) {
				for (BluetoothDevice device : mPairedDevices) {
					if (mDeviceName.equals(device.getName())){ 
						mBluetoothDevice=device;
						mDeviceAddress=device.getAddress();
						Log.w(TAG, "Retrieved Bluetooth Device address: "+mDeviceAddress);
						break;
					}
				  }
				// If no bonded device matched the name, the address is still the empty string, and
				// this is treated as a connection failure.
				if (mDeviceAddress.length() == 0) {
					throw new IOException("No bonded device named " + mDeviceName);
				}
				Log.v(TAG, "Coming incoming address " + mDeviceAddress);
				mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
				mBluetoothSocket = mBluetoothDevice .createRfcommSocketToServiceRecord(applicationUUID);
				// An ongoing discovery slows down connecting, so it is stopped before connect,
				// which blocks until the link is up or throws.
				mBluetoothAdapter.cancelDiscovery();
				mBluetoothSocket.connect();
				Log.w(TAG, "Successful connection to Bluetooth Device");
				mHandler.sendEmptyMessage(0);
				checkConnection = true;
			} else {
				checkConnection = false;
				xHandler.sendEmptyMessage(0);
			}
			
		} catch (IOException eConnectException) {
			xHandler.sendEmptyMessage(0);
			Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
			checkConnection = false;
			// The socket is null when the failure happened before it was created.
			if (mBluetoothSocket != null) {
				closeSocket(mBluetoothSocket);
			}
		} 
		return checkConnection;
	}
	
	/**
	 * Requires setUpBluetooth to have set the adapter first.
	 */
	public boolean checkBluetoothIsEnabled(){
		return mBluetoothAdapter.isEnabled();
	}
	
	/**
	 * The original prints in doInBackground. onPostExecute, on the main thread, then checks the
	 * cases in order: success schedules the copy; a missing connection shows a retry dialog; a
	 * failed write closes the socket and shows an error dialog with retry.
	 */
	public void run() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				
			}

			@Override
			protected Void doInBackground(Void... v) {
				// Nothing is sent in this case, and doInBackgroundSuccess keeps its previous
				// value.
				if (!mBluetoothAdapter.isEnabled() || !checkConnection){
					canConnectBluetooth = false;
				}else{
					Log.w(TAG, "Printing 1st copy...");
					print();
					Log.w(TAG, "Success="+ String.valueOf(doInBackgroundSuccess));
				}return null;
			}
			@Override
			protected void onPostExecute(Void v) {
				if (doInBackgroundSuccess) {
					// The copy is printed after a delay, then the activity finishes
					new Handler().postDelayed(new Runnable() {
						Context context = staticContext;
						public void run() {
							isOriginal = "КОПИЕ   ";
							// Reset so the checks below reflect only the copy's outcome.
							doInBackgroundSuccess = false;
							Log.w(TAG, "Printing 2nd copy...");
							print();
							Log.w(TAG, "Success="+ String.valueOf(doInBackgroundSuccess));
							if (!checkConnection) {
								Log.w(TAG, "Disconnected from Bluetooth Device.");
								AlertDialog.Builder alert = new AlertDialog.Builder(context);
								alert.setTitle("Внимание!");
				    			alert.setIcon(R.drawable.alert_warning);
				    			alert.setMessage("Неуспешно усъществяване на Bluetooth връзка!\nМоля, опитайте да го включите ръчно!");
				    			alert.setPositiveButton("Опитай отново", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										PrintPayment.this.run();
									}	        			
				    			});
				    			alert.setNegativeButton("Отмени", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Canceled.
									}	        			
				    			});
				    			AlertDialog dialog = alert.create();
				    			dialog.show();
								
							} else if (!doInBackgroundSuccess) {
									if(mBluetoothSocket!=null){
										closeSocket(mBluetoothSocket);
									}
									if (canConnectBluetooth) {
										AlertDialog.Builder alert = new AlertDialog.Builder(context);
										alert.setTitle("Внимание!");
						    			alert.setIcon(R.drawable.alert_warning);
						    			alert.setMessage("Неуспешно усъществяване на Bluetooth връзка!\nМоля, моля уверете се, че принтера е включен!");
						    			alert.setPositiveButton("Да", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}	        			
						    			});
						    			
						    			AlertDialog dialog = alert.create();
						    			dialog.show();
									}else{
										Log.w(TAG, "Error occured while printing.");
									}
									Toast.makeText(context, "Възникна проблем по време на принтиране",	Toast.LENGTH_SHORT).show();
								}
								// The activity finishes after the copy attempt, whatever its
								// outcome.
								finish();
							}
					}, 6000);
				} else if (!checkConnection) {
					Log.w(TAG, "Connection not established.");
					AlertDialog.Builder alert = new AlertDialog.Builder(staticContext);
	    			alert.setTitle("Внимание!");
	    			alert.setIcon(R.drawable.alert_error);
	    			alert.setMessage("Неуспешно усъществяване на Bluetooth връзка!\nМоля, опитайте да го включите ръчно!");
	    			alert.setPositiveButton("Опитай отново", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Retrying reruns run with the same socket and flags; connectToDevice
							// is not called again.
							run();
						}	        			
	    			});
	    			alert.setNegativeButton("Отмени", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}	        			
	    			});
	    			AlertDialog dialog = alert.create();
	    			dialog.show();

				} else if (!doInBackgroundSuccess) {
					if(mBluetoothSocket!=null){
						closeSocket(mBluetoothSocket);
					}
					Log.w(TAG, "Error occured while printing.");
					AlertDialog.Builder alert = new AlertDialog.Builder(staticContext);
	    			alert.setTitle("Възникна проблем при принтиране!");
	    			alert.setIcon(R.drawable.alert_error);
	    			alert.setPositiveButton("Опитай пак", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							run();
						}        			
	    			});
	    			alert.setNegativeButton("Отмени", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}	        			
	    			});
	    			
	    			AlertDialog dialog = alert.create();
	    			dialog.show();
				}
			}
		}.execute();
	}	
	
	/**
	 * Builds the date as dd.MM.yyyy and the time as HH:mm:ss, zero-padding each part. For example,
	 * day 5 of month 3 gives "05.03.<year>" and dashedDate "05-03-<year>".
	 */
	protected void setCurrentTimeAndDate() {
		Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR)  ;
        int month = c.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, with January as 0, so one is added.
        month += 1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        String monthStr;
        if (month < 10) {
        	monthStr = "0"+month;        	
        } else {
        	monthStr = String.valueOf(month);        	
        }
        String dayStr;
        if (day < 10) {
        	dayStr = "0"+day;
        } else {
        	dayStr = String.valueOf(day);
        }
        currentDate = dayStr+ "." + monthStr
				+ "."+ String.valueOf(year);
        dashedDate = currentDate.replaceAll("\\.", "-");

    	// HOUR_OF_DAY runs from 0 to 23, so 9 pm prints as "21".
    	int hr = c.get(Calendar.HOUR_OF_DAY);
    	int min = c.get(Calendar.MINUTE);
    	int s = c.get(Calendar.SECOND);

    	String secStr;
    	if(s<10) {
    		secStr = "0"+s;
    	}else {
    		secStr = String.valueOf(s);
    	}
    	String minStr;
    	if(min<10) {
    		minStr = "0"+min;
    	}else {
    		minStr = String.valueOf(min);
    	}
    	String hourStr;
    	if(hr<10) {
    		hourStr = "0"+hr;
    	}else {
    		hourStr = String.valueOf(hr);
    	}
    	currentTime=hourStr+":"+minStr+":"+secStr;
	}
	
	@SuppressLint("NewApi")
	private void print() {
		try {
        	OutputStream os = mBluetoothSocket.getOutputStream();
        	Log.w(TAG, TAGCUR+"OutputStream created.");
        	// Called on every print, so the copy carries its own time.
        	setCurrentTimeAndDate();
        	String invoiceId = payment.getInvoiceId();
        	String invoiceDate = payment.getInvoiceDate();
        	
        	String companyName = company.getCompanyName()	;
        	String invoiceAddress = company.getInvoiceAddress()	;
        	String sellerName= company.getMol()	;
        	String sellerAddress= company.getAddress();
        	String eik= company.getEik();
        	String bulstat= company.getBulstat();
        		        
        	companyName= StringUT.center(companyName, 30);
    		invoiceAddress=StringUT.center(invoiceAddress, 30);
    		sellerName=StringUT.center(sellerName, 30);
    		sellerAddress=StringUT.center(sellerAddress, 30);
    		
    		eik=StringUT.center(eik, 30);
    		bulstat=StringUT.center(bulstat, 30);
    		
    		String custNam = customer.getName();
    		String custEik = "   "+customer.getEik();
    		String custBulst = customer.getBulstat();
    		String custMol = "   "+customer.getMol();
    		String custAddress = " "+customer.getAddress();
    		
        	String currentUser = settings.getComment();
    		String paymentAmount = payment.getPaymentAmount();
    		// Strips the currency suffix and turns dots into commas so that formatter can parse
    		// the amount. For example, "12.50 лв" becomes "12,50", which parses as 12.5.
    		paymentAmount= paymentAmount.replaceAll("лв", "");
    		paymentAmount = paymentAmount.replaceAll("\\.", ",").trim();
    		Integer x = 0;
    		double totalAm = formatter.parse(paymentAmount).doubleValue();
    		x = 0;
    		// A null payedSum counts as zero paid.
    		double amLeft = totalAm - (payedSum == null ? 0 : formatter.parse(payedSum).doubleValue());
    		// Normalises payedSum, so "5" becomes "5,00". With a total of 12.5, amLeft is 7.5 and
    		// sumLeft is "7,50". The copy re-parses this formatted value and gets the same result.
    		if(payedSum==null)payedSum = formatter.format(0);
    		else payedSum = formatter.format(formatter.parse(payedSum));
    		paymentAmount = formatter.format(totalAm);
    		paymentAmount = "   "+paymentAmount;
    		String sumLeft = formatter.format(amLeft);
    		    		
    		// Each row is built to a width of 30 columns by the StringUT helpers.
    		String trader = StringUT.keyPlusValueLine("Търговец", currentUser,30);
    		String nm = StringUT.keyPlusValueLine("Клиент", custNam,30);
    		String ei = StringUT.keyPlusValueLine("ЕИК", custEik,30);
    		String buls = StringUT.keyPlusValueLine("ЗДДС N", custBulst,30);
    		String mol = StringUT.keyPlusValueLine("МОЛ", custMol,30);
    		if(custAddress.equals("0")) { }
    		
    		String sumTax = StringUT.alignRightLine("Сума", paymentAmount, "лв",30);
    		String payedAm = StringUT.alignRightLine("Платено", payedSum, "лв",30);
    		String amountLeft = StringUT.alignRightLine("Остатък", sumLeft, "лв",30);
    		    		
    		Log.w(TAG, TAGCUR+"Creation of Print Object began.");
        	// In order, the rows are: a fixed header, the trader, the original or copy label, the
        	// document number and date, the customer block, the sum, paid and remaining amounts, a
        	// signature line and the timestamp.
        	String BILL="";
        	BILL = BILL+"     \"ПРИМЕР\" ЕООД ГР.ОБРАЗЕЦ        \n";
        	BILL = BILL+trader+"\n";
        	BILL = BILL+" ------------------------------ \n";
        	BILL = BILL+" ПЛАЩАНЕ - "+isOriginal+"             \n";
        	BILL = BILL+" Док. N:"+invoiceId+"/"+invoiceDate+" \n";
        	// This separator ends its own output row, so the customer line starts on the next one.
        	BILL = BILL+" ------------------------------ \n";
        	
        	BILL = BILL+nm+"\n";
        	BILL = BILL+ei+"\n";
        	BILL = BILL+buls+"\n";
        	BILL = BILL+mol+"\n";
        	BILL = BILL+" ------------------------------ \n";
        	BILL = BILL+sumTax+"\n";
        	BILL = BILL+payedAm+"\n";
        	BILL = BILL+amountLeft+"\n";
        	
        	BILL = BILL+" ------------------------------ \n";
        	BILL = BILL+" Платил:                        \n";
        	BILL = BILL+"\n";
            BILL = BILL+"     "+dashedDate+"  "+currentTime+"     \n";
        	BILL = BILL+"\n\n\n";
    		// Windows-1251 encodes each Cyrillic character as one byte, so the printer must use
    		// that code page.
    		os.write(BILL.getBytes(Charset.forName("Windows-1251")));
    		
		    Log.w(TAG, TAGCUR+"Successful send to Bluetooth Device.");    		
		    // Reached only after write has returned without throwing.
		    doInBackgroundSuccess = true;
		}catch(Exception e) {
			Log.e("Main", "Exe ", e);	
		}	
    }
	
	/**
	 * Closes the shared socket, if any, and finishes with RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		try{
			if(mBluetoothSocket!=null) {
				mBluetoothSocket.close();
			}
		} catch (Exception e) {
    		Log.e("Tag", "Exe ", e);	
		}	   
		setResult(RESULT_CANCELED);
    	finish();
	}
	
	/**
	 * A Handler built with no looper argument is bound to the looper of the thread that constructs
	 * this object, and that is where the toast is shown.
	 */
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			Toast.makeText(context, "Устройството е свързано! Принтиране...", Toast.LENGTH_LONG).show();
		}
	};
	
	@SuppressLint("HandlerLeak") private Handler xHandler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			Toast.makeText(context, "Неуспешно свързване с Bluetooth устройство! Отмяна на принтиране...", Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * A failure to close is only logged.
	 */
	private void closeSocket(BluetoothSocket nOpenSocket) {
        try {	
            nOpenSocket.close();
            Log.d(TAG, "SocketClosed");
        } catch (IOException ex) {
            Log.d(TAG, "CouldNotCloseSocket");   
        }
    }
	
	/**
	 * Prints all four big-endian bytes of value and returns the lowest-order one; for example, 300
	 * is 0x0000012C and returns 0x2C.
	 */
	public static byte intToByteArray(int value) {
		   byte[] b = ByteBuffer.allocate(4).putInt(value).array();
		   for(int k = 0; k < b.length; k++){
		       System.out.println("Selva  ["+k+"] = "+"0x"+UnicodeFormatter.byteToHex(b[k]));
		       
		   }
		   return b[3];
}
	
	/**
	 * Returns the low 16 bits of val as 2 big-endian bytes.
	 */
	public byte[] sel(int val) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		 buffer.putShort((short) val);
		 // flip only moves position and limit; array() still returns the whole 2-byte backing
		 // array, so 300 gives {0x01, 0x2C}.
		 buffer.flip();
		 return buffer.array();
	}

}
