/*
 * Lists payment transactions, shows their summed amount, and lets a long press print one payment.
 * The "start" and "end" extras decide whether the list holds all transactions, those of one day,
 * or those between two dates. onCreate reads the extras, loads and totals the rows, builds the
 * printable period text, and then sorts newest first unless a single day is shown. The context
 * menu looks up the sale behind the pressed payment and picks a fiscal or non-fiscal print with a
 * matching menu title. onContextItemSelected matches that title before the confirm dialog starts
 * the print screen. The running instance is kept in a static field, so other code can reach its
 * list and period through getInstance.
 */
package com.galnera.reports;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnera.dbsources.PaymentTransTableDataSource;
import com.galnera.dbsources.SalesDataTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.PaymentTransTable;
import com.galnera.dbtables.PrinterSettings;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.print.DatecsFiscalPrintActivity;
import com.galnera.utils.DateUT;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class PaidForReportActivity extends ListActivity {

	private PaymentTransTableDataSource datasourcePTr;
	private SalesTableDataSource datasourceST;
	private List<PaymentTransTable> values;
	private PaidForReportAdapter adapter;
	private boolean sortPeriod, sortDay;
	private String startDate, endDate, paymentType;
	private Context context;
	private boolean printNonFiscal;
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	private static PaidForReportActivity activity;
	public double amount;
	public String datePeriod;
	public List<PaymentTransTable> tableList;
	private PaymentTransTable payTrGlobal;
	private TextView sum_lbl, sum;
	private SalesTable salesGlobal;
	private int cursorPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//check theme and set Theme
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list_w_sum);
		activity = this;
		context = this;
		datasourcePTr = new PaymentTransTableDataSource(this);
		datasourceST = new SalesTableDataSource(this);
		datasourcePTr.open();
		
		sum_lbl = (TextView) findViewById(R.id.sum_lbl);
		sum = (TextView) findViewById(R.id.sum);
		sum_lbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));

		getDataFromBundle();
		// loadValues runs before the period text is built, so its queries get the dates as passed
		// in; setupPeriodStringForReportPrint may rewrite startDate and endDate afterwards.
		loadValues();
		
		setupPeriodStringForReportPrint();

		//do not sort if there is only 1 or we are sorting for day
		if(values.size() > 1 && !sortDay) {
			//sort list
			Collections.sort(values, new Comparator<PaymentTransTable>() {

				@Override
				public int compare(PaymentTransTable tab1, PaymentTransTable tab2) {
					Date date1 = DateUT.convertToDate(tab1.getPaymentDate());
					Date date2 = DateUT.convertToDate(tab2.getPaymentDate());
					// Swapping the operands sorts the newest payment date first; sorting in place
					// also reorders the rows, because the adapter was built on this same list.
					return date2.compareTo(date1);
				}
			});
			
		}
	}

	
	/**
	 * Builds datePeriod from the two dates, converting any date shorter than ten characters. Both
	 * dates set gives "start - end", only a start gives the start alone, only an end gives " -
	 * end", and neither gives an empty string.
	 */
	private void setupPeriodStringForReportPrint() {
		//set datePeriod
		if(startDate.equals("") && endDate.equals("")) {
			datePeriod = "";

		} else {
			StringBuilder sb = new StringBuilder();
			if(!startDate.equals("")) {
				//convert start date only if it is not in format dd.mm.yyyy
				if(startDate.length() < 10) {
					startDate = DateUT.changeDateFormat(startDate);
				}

				sb.append(startDate);
			}

			if(!endDate.equals("")) {
				if(endDate.length() <  10) {
					endDate = DateUT.changeDateFormat(endDate);
				}

				sb.append(" - ");
				sb.append(endDate);
			}

			datePeriod = sb.toString();
		}
	}
	
	
	private void loadValues() {
		//load values
				if(!sortPeriod && !sortDay) {
					// With no start date both flags stay false, so every transaction is loaded.
					values = datasourcePTr.getAllTransactions();
				} else if (sortPeriod){
					values = datasourcePTr.getAllTransactionsForPeriod(startDate, endDate);
				} else if (sortDay) {
					values = datasourcePTr.getAllTransactionsForDay(startDate);
				}
				
				amount = 0.0;
				
				//set exported state and sum the amounts
				datasourceST.open();
				String am;

				for (PaymentTransTable trans : values) {
					// The row shows the number of the invoice's sale, looked up by its invoice id, or
					// the invoice's own number when it has no sale here (one of the server's).
					String salesId = datasourceST.getSalesIdFromInvoiceId(trans.getPaymentInvoice());
					trans.setIsExported(salesId != null ? salesId : trans.getPaymentInvoice());
					
					// Amounts may use a comma as the decimal mark: "12,50" becomes "12.50" and
					// adds 12.5 to the total. A value that is not a number makes parseDouble
					// throw.
					am= trans.getPaymentAmount().replaceAll("\\,", ".");
					amount += Double.parseDouble(am);
					
				}
				
				datasourceST.close();
				tableList = values;
				
				//format the total sum of paid transactions
				String sumOfTrans = NumberUT.formatPrice(amount, true);
				sum.setText(sumOfTrans + "лв");
				
				adapter = new PaidForReportAdapter(this, android.R.id.list, (ArrayList<PaymentTransTable>) values);
				setListAdapter(adapter);

				//register list for ContextMenu
				ListView list = (ListView) findViewById(android.R.id.list);
				// Registering the list makes a long press on a row call onCreateContextMenu.
				registerForContextMenu(list);
	}

	private void getDataFromBundle() {
		Bundle extras = getIntent().getExtras();
		startDate = (String) extras.getSerializable("start");
		endDate = (String) extras.getSerializable("end");
		setSorting();
	}

	/**
	 * Sets the query mode: a start and an end select the period query, a start alone selects the
	 * single-day query, and an empty start keeps both flags at their false defaults. Both extras
	 * must be non-null, since equals is called on them.
	 */
	private void setSorting() {
		if(!startDate.equals("")) {
			//sort for period between startDate and endDate
			if(!endDate.equals("")) {
				sortPeriod = true;
				sortDay = false;
				
				//sort for specific day
			} else {
				sortPeriod = false;
				sortDay = true;
			}
		}
	}
	

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// payTrGlobal and salesGlobal keep the pressed payment and its sale for the print that
			// may follow.
			cursorPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
	
			payTrGlobal = adapter.getItem(cursorPosition);
			
			datasourceST.open();
			salesGlobal = datasourceST.getSaleForInvoiceid(payTrGlobal.getPaymentInvoice());
			datasourceST.close();
			// An invoice with no sale here (one of the server's) goes to the print screen by its own
			// number, which prints it as a payment only; its type is unknown, so it takes the
			// fallback label and a non-fiscal print.
			if (salesGlobal == null) {
				salesGlobal = new SalesTable();
				salesGlobal.setSalesId(payTrGlobal.getPaymentInvoice());
				salesGlobal.setCustName(payTrGlobal.getCustName());
				salesGlobal.setSalesType("");
			}
			
			String label = getSalesIdLableFromType(salesGlobal.getSalesType());
			
			//for invoices check if a fiscal receipt was printed
			if(label.equals("Фактура")) {
				// An invoice whose fiscal receipt was already printed gets a non-fiscal print, and
				// one without gets a fiscal print; every other document type prints non-fiscal.
				printNonFiscal = fiscalReceiptWasPrinted(payTrGlobal.getPaymentId());
			} else {
				printNonFiscal = true;
			}
			
			if (printNonFiscal)
				paymentType = "Служебно";
			else
				paymentType = "Фискално";
			
			menu.setHeaderTitle(label + " №: " +salesGlobal.getSalesId()+"\n" +
					"за клиент: " + salesGlobal.getCustName());
			// This title must match one of the two strings checked in onContextItemSelected, or
			// choosing it does nothing.
			menu.add(0, v.getId(), 0, "Принтиране на "+paymentType+" плащане");
			super.onCreateContextMenu(menu, v, menuInfo);
		}
		
		
	/**
	 * Returns the document label for the given sale type.
	 * @param salesType - type of the sale search for.
	 * @return - correct name for the type
	 */
	 private String getSalesIdLableFromType(String salesType) {
			String label;
			// Types 2 and 91 share a label, and any unmatched type, including the empty type set
			// for a server invoice, takes the last one.
			if(salesType.equals("1")) {
				label = "Връщане";
			} else if (salesType.equals("2") || salesType.equals("91")) {
				label = "Стоков Протокол";
			} else if (salesType.equals("3")) {
				label = "Фактура";
			} else if (salesType.equals("99")) {
				label = "Заявка зареждане";
			} else {
				label = "Поръчка";
			}
			
			return label;
		}
	 
	 @Override
		public boolean onContextItemSelected (MenuItem item) {
		 // Only the two print titles built in onCreateContextMenu are handled; returning false
		 // leaves other items to default handling.
		 String menuText = (String) item.getTitle();
		 if((menuText.equals("Принтиране на Фискално плащане")) || 
				 (menuText.equals("Принтиране на Служебно плащане"))) {
			 askToPrint();
			 
			 return true;
		 } else {
			 return false;
		 }
		}


	private void askToPrint() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Искате ли да принтирате "+paymentType+ " плащане?");

		builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {		

			@Override
			public void onClick(DialogInterface dialog, int which) {
				printPayment();
			}
		});

		builder.setNegativeButton("Не", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Choosing No only closes the dialog; printing starts only from Yes.
		builder.create().show();

	}


	private void printPayment() {
		// The stored amount is changed to a dot decimal and reformatted before it is sent as the
		// SUM extra.
		double pay = Double.parseDouble(payTrGlobal.getPaymentAmount().replaceAll("\\,", "."));
		String paymentAmount = NumberUT.formatPrice(pay, false);
		
		Intent  i = new Intent(this, DatecsFiscalPrintActivity.class);
		i.putExtra("SUM", paymentAmount);
		i.putExtra("ID", salesGlobal.getSalesId());
		i.putExtra("PAYID", payTrGlobal.getPaymentId());
		i.putExtra("DOC", "Плащане");
		i.putExtra("NOTSALE", false);
		i.putExtra("PAYMENTONLY", true);
		if(printNonFiscal) {
			i.putExtra("TYPE", PrinterSettings.FISC_PRINT_NON_FISCAL_SALE); //non-fiscal check
		} else {
			i.putExtra("TYPE", PrinterSettings.FISC_PRINT_FISCAL_SALE); //payment check
		}
		startActivity(i);
	}
	 
	private boolean fiscalReceiptWasPrinted(String paymentId) {
			SalesDataTableDataSource datasourceSDT = new SalesDataTableDataSource(context);
			datasourceSDT.open();
			String value = datasourceSDT.getSalesDataValue(paymentId, "printedFiscal");
			datasourceSDT.close();
			// A missing flag counts as not printed; only the value "1" means a fiscal receipt was
			// printed.
			if(value == null) {
				value = "0";
			}
			return value.equals("1");
		}
		
	public List<PaymentTransTable> getTableList() {
		return tableList;
	}


	public String getDatePeriod() {
		return datePeriod;
	}


	@Override
	protected void onResume() {
		datasourcePTr.open();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		datasourcePTr.close();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The check keeps the reference when a newer instance has already replaced it.
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}

	public static PaidForReportActivity getInstance() {
		return activity;
	}

	/**
	 * Override the Back button press to close db
	 */
	@Override
	public void onBackPressed() {
		datasourcePTr.close();
		finish();
	}
}
