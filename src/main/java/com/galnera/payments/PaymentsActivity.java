/*
 * Lists the unpaid payments held in the payments table, shows their total, and records full or
 * partial payments against the selected row. A tap or long press opens one context menu. The
 * chosen row is kept in paymentGlobal, and a dialog collects the amount for createPaymentTrans.
 * That method validates the amount, writes the remainder back, stores a payment transaction
 * numbered from sequence type "4", and reloads the list. When MainActivity.ISEXVAN is set, a chain
 * of dialogs then picks a document type and starts a print activity, using the values in
 * paymentId, owed and paidSum.
 */
package com.galnera.payments;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnera.dbsources.NumSeqTableDataSource;
import com.galnera.dbsources.PaymentTransTableDataSource;
import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.PaymentTransTable;
import com.galnera.dbtables.PaymentsTable;
import com.galnera.dbtables.PrinterSettings;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.print.DatecsPrintActivity;
import com.galnera.print.FiscalPrintActivity;
import com.galnera.print.PrintPayment;
import com.galnera.utils.Animations;
import com.galnera.utils.DateUT;
import com.galnera.utils.DialogUT;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PaymentsActivity extends ListActivity
{
	private static String TAG = "PFL";
	private static String TAGCUR = "PayAc: ";
	private List<PaymentsTable> values;
	private PaymentAdapter adapter;
	private ListView list;
	private Context context;
	/**
	 * Set in onCreateContextMenu. Read when a menu item is chosen and when updateList restores the
	 * selection.
	 */
	private int cursorPosition = 0;
	private PaymentsTableDataSource datasourcePT;
	private PaymentTransTableDataSource datasourcePTR;
	private NumSeqTableDataSource datasourceNum;
	private SalesTableDataSource datasourceST;
	private EditText input;
	private TextView sum, sum_lbl;
	/**
	 * paymentAmount is the formatted full amount offered by both dialogs. paymentId, owed and
	 * paidSum are filled by createPaymentTrans and read later by goToPrintActivity.
	 */
	private String sumOfPayments, paymentAmount, paymentId, owed, paidSum;
	private PaymentsTable paymentGlobal;
	private SalesTable salesGlobal;
	/**
	 * Set in onCreate and returned by getInstance. createPaymentTrans passes it to the orientation
	 * lock and unlock calls.
	 */
	private static PaymentsActivity paymentsAc;
	/**
	 * Written only by checkForReturnInBackground and read only in askToPrint. createPaymentTrans
	 * works out its own local flag from the owed amount instead.
	 */
	private boolean isReturn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list_w_sum);
		context = this;
		paymentsAc = this; 
		initializeDataSources();
		catchViews();
		// Must be opened before loadItems and setPaymentsTotal, because both query this data
		// source. onPause closes it and onResume opens it again.
		datasourcePT.open();
		loadItems();
		setPaymentsTotal();
		
	}

	private void setPaymentsTotal()
	{
		sumOfPayments = NumberUT.formatPrice(datasourcePT.getSumOfAllUnpaidPayments(),true);
		sum.setText(sumOfPayments+"лв");
	}

	private void loadItems()
	{
		values = datasourcePT.getAllUnpaidPayments();
		Log.w(TAG,TAGCUR+"Loaded payments: "+values.size());
		// The cast requires getAllUnpaidPayments to return an ArrayList; any other List type
		// throws ClassCastException here.
		adapter = new PaymentAdapter(this, android.R.id.list,(ArrayList<PaymentsTable>) values);
		setListAdapter(adapter);
	}

	private void catchViews()
	{	
		sum_lbl = (TextView) findViewById(R.id.sum_lbl);
		sum = (TextView) findViewById(R.id.sum);
		sum_lbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		list = (ListView) findViewById(android.R.id.list);
		registerForContextMenu(list);
	}

	private void initializeDataSources()
	{
		datasourcePT = new PaymentsTableDataSource(context);
		datasourcePTR = new PaymentTransTableDataSource(context);
		datasourceNum = new NumSeqTableDataSource(context);
		datasourceST = new SalesTableDataSource(context);
	}
	
	// OnItemClick handler
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Animations.clickAnimation(v);
		// A plain tap opens the same menu as a long press, which works because catchViews
		// registered the list for context menus.
		openContextMenu(v);
	}
	

	// On long click item handler
	public void onCreateContextMenu(ContextMenu menu , View v , ContextMenu.ContextMenuInfo menuInfo)
	{
		// The row position is stored here because onContextItemSelected receives only the
		// MenuItem. The menu must be built before a choice is handled.
		cursorPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		// Both items share the view id, so onContextItemSelected can tell them apart only by
		// title.
		menu.add(0 , v.getId() , 0 , "Частично плащане");
		menu.add(0 , v.getId() , 0 , "Пълно плащане");
		super.onCreateContextMenu(menu,v,menuInfo);         
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		paymentGlobal = adapter.getItem(cursorPosition);
		checkForReturnInBackground();
		logContextItemChoice(item); // developer option: check log
		// Stored amounts use a decimal comma, which is swapped for a dot before parsing. For
		// example, "12,50" becomes 12.5 and is then formatted again for the dialogs.
		double pay = Double.parseDouble(paymentGlobal.getPaymentAmount().replaceAll("\\,", "."));
		paymentAmount = NumberUT.formatPrice(pay,false);
		if (item.getTitle() == "Частично плащане")
		{
			showPartialPaymentDialog();
			return true;
		} 
		else if (item.getTitle() == "Пълно плащане")
		{
			showFullPaymentDialog();
			return true;
		}
		return false;
	}

	/**
	 * Sets the isReturn field for the selected row: true when its invoice amount is negative.
	 */
	private void checkForReturnInBackground()
	{
		// Called from the context-menu callback on the UI thread, so runOnUiThread runs the
		// Runnable at once. The flag is therefore set before this method returns.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				isReturn = paymentGlobal.getInvoiceAmount().startsWith("-");
			}
		});
	}

	private void logContextItemChoice(MenuItem item)
	{
		Log.w(TAG,TAGCUR+"Payment type: "+item.getTitle());
		Log.w(TAG,TAGCUR+"Selected payment: "+paymentGlobal.getInvoiceId()+"; cust_name: "+paymentGlobal.getCustName()+"; cust_num: "+paymentGlobal.getCustNum()+".");
	}
	
	private void showFullPaymentDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Искате ли да платите цялата сума?\nСтойност: "+paymentAmount+" лв");

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				// The full amount goes through the same validation and recording path as a typed
				// amount.
				createPaymentTrans(paymentAmount);
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
			} // Canceled.
		});
		builder.create().show();
	}

	private void showPartialPaymentDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(PaymentsActivity.this);
		builder.setTitle("Колко искате да платите?");

		// Set up the input
		input = new EditText(context);
		// The field is prefilled with the full amount and selects all of it on focus, so typing
		// replaces the whole value.
		input.setText(paymentAmount);
		input.setSelectAllOnFocus(true);
		DialogUT.showSoftKeyboard(context, input);
		DialogUT.setNumberEditTextInputType(false, input);
		input.requestFocus();

		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton){
				// Reads the input field at click time. Each call to this method replaces the input
				// field with a new EditText.
				createPaymentTrans(input.getText().toString());
			}
		});

		builder.setNegativeButton("Отмени", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard on cancel. After a successful payment, createPaymentTrans
				// hides it through the window's soft input mode.
				mgr.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		});

		builder.create().show();
	}
	
	// For developer: log details from paymentTransaction creation
	protected void logPaymentTransCreation(PaymentTransTable paymentTransCur){
		Log.w(TAG,TAGCUR+"Payment Transaction created!");
		Log.w(TAG,TAGCUR+"Data: "+
				"payment_id="+paymentTransCur.getPaymentId()+";"+
				"cust_num="+paymentTransCur.getCustNum()+";"+
				"cust_name="+paymentTransCur.getCustName()+";"+
				"payment_date="+paymentTransCur.getPaymentDate()+";"+
				"payment_amount="+paymentTransCur.getPaymentAmount()+";"+
				"payment_time="+paymentTransCur.getPaymentTime()+";"+
				"invoice_id="+paymentTransCur.getPaymentInvoice()+";");
	}
	
	/**
	 * Records one payment against the selected row. value is the amount typed or offered; for a
	 * return (negative owed amount) a leading "-" is dropped from value. Example: owed "-12,50",
	 * value "-5,00" gives amToPay 12.5 and value "5,00".
	 */
	protected void createPaymentTrans(String value)
	{
		// Orientation stays locked while the payment is processed and is unlocked at the end of
		// the method on every path.
		MainActivity.lockOrientation(paymentsAc);
		datasourceNum.open();
		String paymentDate = DateUT.getToday(); 
		String paymentTime = DateUT.getTimeNow();
		// The number is read before validation, but the sequence is only incremented after the
		// transaction is stored. Rejected input therefore does not use up a number.
		paymentId = datasourceNum.getNextNumFromType("4");
		owed = paymentGlobal.getPaymentAmount().replaceAll("\\,", "."); // до това число ще прехвърлим
		double amToPay = Double.parseDouble(owed);
		boolean isReturn = false;
		// A negative owed amount marks a return. The comparison is done on magnitudes, and the
		// sign is added back when values are stored.
		if(amToPay < 0)
		{
			amToPay = amToPay * (-1);
			if(value.startsWith("-")) value = value.substring(1,value.length());
			isReturn = true;
		}
		// Dots become commas because the validator accepts only a decimal comma, so "5.5" is
		// accepted here as "5,5".
		if(checkAmountInputValidity(value.replaceAll("\\.", ",")))
		{
			Log.w(TAG,TAGCUR+"Payment Amount: "+value);
			double amount = Double.parseDouble(value.replaceAll("\\,","."));
			if(isReturn && amount < 0) amount = amount * (-1);
			// Paying exactly the owed magnitude is allowed and leaves a remainder of 0. For
			// example, owed "12,50" with a payment of "5" gives ne = 7.5.
			if(amount <= amToPay)
			{
				datasourcePTR.open();
				double ne = NumberUT.round((amToPay-amount),2);
				String newAm = NumberUT.formatPrice(ne,false);
				// The payments table gets the remainder with the sign of the owed amount.
				datasourcePT.updatePayment(paymentGlobal,isReturn ? "-"+newAm : newAm); //updates tb: payment table
				String payAm = NumberUT.formatPrice(amount,false);
				showShortToast(payAm+"лв. бяха платени.");
				// The toast shows the unsigned amount, while the stored transaction and paidSum
				// carry a leading minus for returns.
				if(isReturn)
				{
					payAm = "-"+payAm;
					newAm = "-"+newAm;
				}
				paidSum = payAm;
				logPaymentTransCreation(datasourcePTR.createPaymentTrans(
						paymentId,
						paymentGlobal.getCustNum(),
						paymentGlobal.getCustName(),
						paymentDate,
						payAm,
						paymentTime,
						paymentGlobal.getInvoiceId(),
						"0"
				));
				datasourcePTR.close();
				datasourceNum.incrementNumberForType("4");
				if(MainActivity.ISEXVAN)
				{
					askToPrint();
				}
				// Reloads the rows and the total from the database, then reselects the previous
				// position.
				updateList(cursorPosition);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			} 
			else
			{
				showShortToast("Сумата надвишава задължението! Моля въведете валидна сума!");
				// After an amount is rejected, the partial dialog opens again. This happens even
				// when the full-payment dialog started the call.
				showPartialPaymentDialog();
			}
		} 
		else 
		{
			showShortToast("Моля въведете валидна сума!");
			showPartialPaymentDialog();
		}
		// Runs on every path, so the sequence data source opened at the top is always closed.
		datasourceNum.close();
		MainActivity.unlockOrientation(paymentsAc);
	}

	/**
	 * Accepts digits, optionally followed by a comma and up to two decimals, with a value above
	 * 0.01. Example: "5,5" passes, "0,01" and "5.5" fail. Text in another form is refused before
	 * parseDouble sees it.
	 */
	private boolean checkAmountInputValidity(String amount)
	{
		boolean isValid;
		String regEx =  "(\\d+)(\\,)(\\d{0,2})"; // regex pattern
		// "\d{0,2}" allows nothing after the comma, so "12," passes. Signs, spaces and dots do not
		// match and are refused.
		boolean byNumb = amount.matches(regEx) || amount.matches("\\d+");
		// Input that does not match the pattern gets 0, so it fails the 0.01 threshold without
		// ever reaching parseDouble.
		double va = byNumb ? NumberUT.round(Double.parseDouble(amount.replaceAll("\\,","\\.")),2) : 0;
		if (va > 0.01){isValid = true;}else{isValid = false;}
		if (!byNumb){isValid = false;}
		if(amount.equals("") || amount.equals("0")){isValid = false;}
		return isValid;
	}
	
	// update list items
	public void updateList(int position)
	{
		// Empties the current adapter. loadItems then builds a new adapter from a fresh query.
		adapter.clear();
		registerForContextMenu(list);
		loadItems();
		setPaymentsTotal();
		list.postInvalidate();
		list.setSelection(position);
	}
	
	@Override
	protected void onResume()
	{
		datasourcePT.open();
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// Before leaving the screen, closes the static Bluetooth socket held by PrintPayment and
		// turns the adapter off if it is enabled. onBackPressed repeats the same steps.
		if(PrintPayment.mBluetoothSocket != null)
		{
			try 
			{
				PrintPayment.mBluetoothSocket.close();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if(PrintPayment.mBluetoothAdapter != null)
		if(PrintPayment.mBluetoothAdapter.isEnabled()) PrintPayment.mBluetoothAdapter.disable();
		datasourcePT.close();
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown.
		return false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		if(PrintPayment.mBluetoothSocket != null)
		{
			try 
			{
				PrintPayment.mBluetoothSocket.close();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if(PrintPayment.mBluetoothAdapter != null) if(PrintPayment.mBluetoothAdapter.isEnabled())PrintPayment.mBluetoothAdapter.disable();
		datasourcePT.close();
		// Finishes directly instead of calling super.onBackPressed, after the same cleanup as
		// onPause.
		finish();
	};
	
	public static PaymentsActivity getInstance()
	{
		return paymentsAc;
	}
	
	// after payment is created, ask whether to print
	private void askToPrint()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Внимание");
		builder.setIcon(R.drawable.alert_warning);
		builder.setMessage("Искате ли да принтирате?");
		builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				datasourceST.open();
				// If a sale matches the invoice id, its type code and sales id drive printing
				// directly. Otherwise a return goes straight to confirmation, and any other
				// payment first asks for a document type.
				salesGlobal = datasourceST.getSaleForInvoiceid(paymentGlobal.getInvoiceId());
				if (salesGlobal != null)
				{
					String docType = getDocName(salesGlobal.getSalesType());
					goToPrintActivity(docType,salesGlobal.getSalesId());
				}
				else
				{
					if(isReturn)
					{
						askContinueWithPrint("Връщане");
					}
					else
					{
						askForDocType();
					}
				}
				datasourceST.close();
			}
		});
		builder.setNegativeButton("Не", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.create().show();
	}
	
	protected void askForDocType(){
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				context, android.R.layout.select_dialog_singlechoice);
		arrayAdapter.add("Стоков Протокол");
		arrayAdapter.add("Фактура");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("Моля изберете тип на документа");

		builder.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, final int which) {
						final String choice = arrayAdapter.getItem(which);
						showShortToast("Избрахте "+choice+".");
						askContinueWithPrint(choice);
					}
				});

		builder.setNegativeButton("Отмени",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}
	
	protected void askContinueWithPrint(final String choice){
		String print = "СЛУЖЕБЕН (НЕФИСКАЛЕН) БОН";
		// A fiscal receipt is announced only for the "Фактура" choice with fiscal printing
		// enabled. Every other case gets the service-receipt label.
		if (choice.equals("Фактура") && MainActivity.FISCAL_PRINT)
		{
			print = "ФИСКАЛЕН БОН";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Избрали сте вид на документ: " + choice);
		builder.setIcon(R.drawable.alert_warning);
		builder.setMessage("Ще се принтира: "+print+".");
		builder.setPositiveButton("Ок", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// Passes null so goToPrintActivity falls back to the payment's invoice id.
				goToPrintActivity(choice, null);
			}
		});

		builder.setNegativeButton("Отмени", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel asks for confirmation. "Не" returns to this dialog, and "Да" does
				// nothing, which ends the print chain.
				askToCancelPrint(choice);
			}
		});

		builder.setNeutralButton("Назад", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Goes back to the document-type chooser, even when the chain started from a
				// return.
				askForDocType();
			}
		});
		builder.create().show();
	}
	
	protected void askToCancelPrint(final String choice){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Отмяна на принтиране?");

		builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		builder.setNegativeButton("Не", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				askContinueWithPrint(choice);
			}
		});

		 builder.create().show();
	}
	
	protected void goToPrintActivity(String docType, String salesId)
	{
		Intent intent = null;
		// With no sale found, the invoice id stands in as the document id sent to the printer.
		if (salesId == null) salesId = paymentGlobal.getInvoiceId();
		if (MainActivity.FISCAL_PRINT)
		{
			intent = new Intent(context, FiscalPrintActivity.class);
			intent.putExtra("NOTSALE", false);
			intent.putExtra("SUM", paidSum);
			// "Фактура" maps to the fiscal-sale code. Every other name, including "Връщане" and
			// the empty string, maps to the non-fiscal code.
			intent.putExtra("TYPE", getPrintTypeCode(docType));
			intent.putExtra("DOC", "Приходен Ордер");
			intent.putExtra("ID", salesId);
			intent.putExtra("PAYID", paymentId);
			intent.putExtra("PAYMENTONLY", true);
			print(intent);
		}
		else
		{
			intent = new Intent(context, DatecsPrintActivity.class);
			intent.putExtra("ID", salesId);
			// owed holds the dot-decimal amount before this payment, and PAID holds the signed
			// amount just paid.
			intent.putExtra("OWED", owed);
			intent.putExtra("PAID", paidSum);
			intent.putExtra("TYPE", PrinterSettings.PRINT_PAYMENT);
			intent.putExtra("DOC", "Приходен Ордер");
			print(intent);
		}
	}
	
	private void print(Intent intent){
		// Starts the print activity after 1000 ms. The Handler is created on the UI thread, so the
		// Runnable runs there.
		new Handler().postDelayed(new Runnable() {
			Intent intent2 = null;
			@Override
			public void run()
			{
				intent2 = intent;
				startActivity(intent2);
			}
		}, 1000);
	}
	
	private int getPrintTypeCode(String docName)
	{
		return docName.equals("Фактура") ? PrinterSettings.FISC_PRINT_FISCAL_SALE : PrinterSettings.FISC_PRINT_NON_FISCAL_SALE;
	}
	
	private String getDocName(String docCode)
	{
		// Codes "1", "2" and "3" map to return, goods protocol and invoice. Any other code gives
		// "", which getPrintTypeCode treats as non-fiscal.
		return docCode.equals("1") ? "Връщане" : docCode.equals("2") ? "Стоков Протокол" : docCode.equals("3") ? "Фактура" : "";
	}
	
	protected void showShortToast(String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();	
	}
}
