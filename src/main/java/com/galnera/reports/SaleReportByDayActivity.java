/*
 * Shows one day's sales documents as a list with their total, for the date in the launching
 * intent's "salesDate" extra. onResume opens the data sources and calls updateScreen. updateScreen
 * runs loadData, updateSum and updateList on a worker thread behind a modal progress dialog, and
 * the two UI steps post back to the main thread. The options menu only sets sortType and reloads,
 * so sortType picks which SalesTableDataSource query fills the shared values list. A tap opens the
 * details screen, and the context menu starts a print screen chosen by MainActivity.FISCAL_PRINT.
 */
package com.galnera.reports;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnera.dbsources.CompanyTableDataSource;
import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.PaymentTransTableDataSource;
import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.PaymentsTable;
import com.galnera.dbtables.PrinterSettings;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.print.DatecsPrintActivity;
import com.galnera.print.FiscalPrintActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class SaleReportByDayActivity extends ListActivity {

	/**
	 * Last created instance, set in onCreate; setupAdapter passes it to the adapter as its
	 * Activity.
	 */
	private static SaleReportByDayActivity activity;

	private static final String MESSAGE = "";
	private static final String LOADING_MSG = "Зареждане на данни. Може да отнеме няколко секунди...";

	private SalesTableDataSource datasourceST;
	private SalesLineTableDataSource datasourceSLT;
	private CustTableDataSource datasourceCT;
	private PaymentsTableDataSource datasourcePAY;
	private PaymentTransTableDataSource datasourcePTr;
	private CompanyTableDataSource datasourceCOMP;
	private OptionTableDataSource datasourceOT;

	/** True between onResume and onPause; guarded by this activity's lock. */
	private boolean sourcesOpen;

	/**
	 * Filter code read by loadData; onCreate starts it at sortAllDocs, and any value other than 0
	 * to 3 loads all sales.
	 */
	private int sortType;

	private Context context;
	private static final int sortOrders = 0, sortReturns = 1, sortNonFiscal = 2, sortFiscal = 3, sortAllDocs = 4; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeUtils.onActivityCreateSetTheme(this);

		setContentView(R.layout.activity_list_w_sum);
		
		// Save the context of the current screen
		this.context = this;

		// Save instance of current screen
		SaleReportByDayActivity.activity = this;

		setupScreenElements();

		extractDataFromIntent();
		
		// Nothing is loaded here; the first load comes from onResume, which runs right after
		// onCreate and opens the sources again.
		setupDbSources();
		
		// load all default sales data
		sortType = sortAllDocs;

	}

	private void setupScreenElements() {
		// setup list view
		setupListView();
		
		// setup sum view elements
		setupSumViewElements();
		
		
	}

	
	private void setupSumViewElements() {
		sum_lbl = (TextView) findViewById(R.id.sum_lbl);
		sum = (TextView) findViewById(R.id.sum);
		sum_lbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
	}
	
	private void setupListView() {
		list = (ListView) findViewById(android.R.id.list);
		registerForContextMenu(list);
	}

	private ListView list;
	private SaleReportByDayAdapter adapter;
	private String salesDate;
	private TextView sum, sum_lbl;
	
	/**
	 * Rows for the current filter, replaced whole by each load method on the worker thread and
	 * then read by the total, the adapter and the click handlers; setupAdapter casts it to
	 * ArrayList.
	 */
	private List<SalesTable> values;

	private void extractDataFromIntent() {
		// retrieve sales date from the intent
		salesDate = (String) getIntent().getExtras().getSerializable("salesDate");
	}

	private void setupDbSources() {
		// init db sources
		initDBSources();
		
		// open db sources
		openDBSources();
	}

	
	private void openDBSources() {
		datasourceST.open();
		datasourceSLT.open();
		datasourceCT.open();
		datasourcePAY.open();
		datasourcePTr.open();
		datasourceCOMP.open();
		datasourceOT.open();
	}

	private void closeDBSources() {
		datasourceST.close();
		datasourceSLT.close();
		datasourceCT.close();
		datasourcePAY.close();
		datasourcePTr.close();
		datasourceCOMP.close();
		datasourceOT.close();
	}

	private void initDBSources() {
		datasourceST = new SalesTableDataSource(context);
		datasourceSLT = new SalesLineTableDataSource(context);
		datasourceCT = new CustTableDataSource(context);
		datasourcePAY = new PaymentsTableDataSource(context);
		datasourcePTr = new PaymentTransTableDataSource(context);
		datasourceCOMP = new CompanyTableDataSource(context);
		datasourceOT = new OptionTableDataSource(context);
	}

	// helper thread method
	private void doJob(final Runnable job, final String title, final String message) {
		// The dialog must be built on the UI thread, so setup is posted there; the job then runs
		// on a new thread so the queries do not block the screen.
		this.runOnUiThread(new Runnable() {
			ProgressDialog dialog;

			@Override
			public void run() {
				dialog = new ProgressDialog(context);
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				Thread t = new Thread(new Runnable() {
					@Override
					synchronized public void run() {
						try {
							job.run();
						} finally {
							// Dismissing in finally closes the dialog even when the job throws.
							dialog.dismiss();
						}
					}
				});
				t.start();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sale_report_day, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Each choice sets the filter and reloads while keeping cursorPosition, so the list
		// scrolls back to the last touched row.
		case R.id.show_exvan_fiscal_docs:
			sortType = sortFiscal;
			updateScreen(cursorPosition);
			break;
		case R.id.show_exvan_nonfiscal_docs:
			sortType = sortNonFiscal;
			updateScreen(cursorPosition);
			break;
		case R.id.show_all_order_docs:
			sortType = sortOrders;
			updateScreen(cursorPosition);
			break;
		case R.id.show_return_docs:
			sortType = sortReturns;
			updateScreen(cursorPosition);
			break;
		case R.id.show_all_docs:
			sortType = sortAllDocs;
			updateScreen(cursorPosition);
			break;
		}
		
		return true;
	}

	// ==========================================
	// Update all screen elements
	// ==========================================
	private void updateScreen(final int position) {
		// Order matters: loadData replaces values before updateSum totals it and updateList binds
		// it.
		doJob(new Runnable() {
			synchronized public void run() {
				synchronized (SaleReportByDayActivity.this) {
					if (!sourcesOpen) return;

					loadData();

					updateSum();

					updateList(position);
				}
			}
		}, MESSAGE, LOADING_MSG);
	}

	private void loadData() {
		// Example: choosing show_return_docs sets sortType to 1, so values come from
		// getAllReturnsForDay.
		if (sortType == sortOrders) {
			loadAllOrderDocs();
		} else if (sortType == sortReturns) {
			loadAllRetrunDocs();
		} else if (sortType == sortNonFiscal) {
			loadAllNonFiscalDocs();
		} else if (sortType == sortFiscal) {
			loadAllFiscalDocs();
		} else {
			loadAllSales();
		}
	}

	private void loadAllOrderDocs() {
		values = datasourceST.getAllPreSalesForDay(salesDate, true);
	}

	private void loadAllRetrunDocs() {
		values = datasourceST.getAllReturnsForDay(salesDate);
	}

	private void loadAllNonFiscalDocs() {
		values = datasourceST.getAllNonFiscalSalesForDay(salesDate);
	}

	private void loadAllFiscalDocs() {
		values = datasourceST.getAllFiscalSalesForDay(salesDate);
	}

	private void loadAllSales() {
		values = datasourceST.getAllSalesForDay(salesDate, true, true, true);
	}

	private void updateSum() {
		// display total sales
		final double total = calculateTotalSumOfLoadedSales(values);
		updateSumView(total);
	}

	private void updateSumView(final double total) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// calculate sum of sales and display it
				final String sumSales = NumberUT.formatPrice(total, true);
				sum.setText(sumSales + "лв");
				
			}
		});
	}

	/**
	 * Parses each total with a comma read as a decimal point, and counts null or empty totals as
	 * zero. Example: "12,50", "" and "3.5" give 12.5 + 0 + 3.5 = 16.0.
	 */
	private double calculateTotalSumOfLoadedSales(List<SalesTable> values) {
		double total = 0;

		// if there is no data for calculation
		if (values == null || values.size() <= 0) return total;
	    
		// calculate sum of all loaded sales
			for (SalesTable sale : values) {
			// if total amount string is null -> set it to 0
			if (sale.getTotalAmount() == null
					|| sale.getTotalAmount().equals("")) {
				// The "0.00" is written into the SalesTable itself, so the adapter, which parses
				// the same field with no null check, later sees a number.
				sale.setTotalAmount("0.00");
			}
			// calculate the sum
			total += Double
					.parseDouble(sale.getTotalAmount().replaceAll("\\,", "."));
		}

		// return total sum
		return total;
	}

	private void updateList(final int position) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				clearAdapter();
				setupAdapter(position);
			}
		});
	}
	
	private void clearAdapter() {
		if (adapter != null)
			adapter.clear();
	}

	private void setupAdapter(int position) {
		adapter = new SaleReportByDayAdapter(activity, android.R.id.list,
				(ArrayList<SalesTable>) values);
		setListAdapter(adapter);
		// Scrolls back to cursorPosition, which after a filter change may index a different
		// document.
		list.setSelection(position);
	}

	/**
	 * Row last tapped or long-pressed; reused by every reload and by the context menu handler.
	 */
	private int cursorPosition = 0;

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Animations.clickAnimation(v);

		// Saved before leaving so that onResume on return reloads and scrolls back to this row.
		cursorPosition = position;
		
		SalesTable sale = values.get(cursorPosition);			
		
		goToDetailsActivity(sale);
		
	}

	private void goToDetailsActivity(SalesTable sale) {
		Intent intent;
		// start edit sale activity
		intent = new Intent(context, SaleReportByDayViewDetailsActivity.class);
		// The details screen reads the sale back under the "SalesTable" key.
		intent.putExtra("SalesTable", sale);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		// onPause closed the sources, so they are reopened before the reload is queued.
		synchronized (this) {
			openDBSources();
			sourcesOpen = true;
		}
		updateScreen(cursorPosition);
		super.onResume();
	}

	@Override
	protected void onPause() {
		synchronized (this) {
			sourcesOpen = false;
			closeDBSources();
		}
		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// get current clicked position
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// onContextItemSelected reads the row from cursorPosition rather than from its own menu
		// info, so it is saved here.
		cursorPosition = info.position;

		// get sale parameters using position in list
		SalesTable st = adapter.getItem(cursorPosition);

		// setup parameters for context menu
		String label = getSalesIdLableFromType(st.getSalesType());

		menu.setHeaderTitle(label + " №: " + st.getInvoiceId()
				+ "\n" + "за клиент: " + st.getCustName());
		// onContextItemSelected matches this exact title text, so the prefix and label here must
		// stay identical to the strings it compares.
		menu.add(0, v.getId(), 0, "Принтиране на " + label);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	private String getSalesIdLableFromType(String salesType) {
		// Codes "1", "2", "3" and "99" each get their own label, and any other code gets the
		// fallback label; a null type throws NullPointerException.
		return (salesType.equals("1") ? "Връщане" : salesType.equals("2") ? "Стоков Протокол" : salesType.equals("3") ? "Фактура" : salesType.equals("99") ? "Заявка зареждане" : "Поръчка" );
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Returned as the handled flag: it is true only after a print screen starts, which happens
		// only for the labels of types 3, 1 and 2.
		boolean callSuper = false;

		// get sale parameters using position in list
		SalesTable st = adapter.getItem(cursorPosition);

		// only printable document types are handled
		if (item.getTitle().equals("Принтиране на Фактура")
				|| item.getTitle().equals("Принтиране на Връщане")
				|| item.getTitle().equals("Принтиране на Стоков Протокол")) {

			// get total paid sum for sale from payments table
			String paid = getValueOfAllPaymentsForSale(st.getInvoiceId());

			// redirect to appropriate print activity 
				// depending if fiscal print or datecs is used
			if (MainActivity.FISCAL_PRINT) {
				// Both print paths pass the sales id, the amount from getValueOfAllPaymentsForSale
				// and the document name; this one also marks the call as coming from the sale
				// report.
				Intent intent = new Intent(this, FiscalPrintActivity.class);
				intent.putExtra("SUM", paid);
				intent.putExtra("ID", st.getSalesId());
				intent.putExtra("SALEREPORT", true);
				intent.putExtra("PAYID", "");
				intent.putExtra("DOC", getDocTypeName(st.getSalesType()));
				intent.putExtra("NOTSALE", false);
				intent.putExtra("PAYMENTONLY", false);
				intent.putExtra("TYPE", PrinterSettings.FISC_PRINT_NON_FISCAL_SALE);
				startActivity(intent);
			} else {
				Intent intent = new Intent(context, DatecsPrintActivity.class);
				intent.putExtra("ID", st.getSalesId());
				intent.putExtra("PAID", paid);
				intent.putExtra("TYPE", PrinterSettings.PRINT_SALE);
				intent.putExtra("DOC", getDocTypeName(st.getSalesType()));
				intent.putExtra("PPP", false);
				startActivity(intent);
			}

			callSuper = true;
		}

		return callSuper;
	}

	/**
	 * Looks up the payments row for the given invoice id and returns invoice amount minus payment
	 * amount, rounded to five places and formatted. Example: "120,00" and "100,00" give 20.0. A
	 * document with no payments row (none written for it, or gone with a sync) is printed with
	 * "0" paid, as the sale's own print does with no paid sum.
	 */
	private String getValueOfAllPaymentsForSale(String saleId) {
		PaymentsTable pt = datasourcePAY.getTableFromInvoice(saleId);
		if (pt.getInvoiceAmount() == null) return "0";

		double invAm = Double
				.parseDouble(pt.getInvoiceAmount().replaceAll("\\,", "."));
		double payAm = Double
				.parseDouble(pt.getPaymentAmount().replaceAll("\\,", "."));

		return NumberUT.formatPrice(NumberUT.round((invAm - payAm), 5), false);
	}

	/**
	 * Names passed as "DOC" to the print screens; codes other than "3", "1" and "2" give empty
	 * text.
	 */
	private String getDocTypeName(String salesType) {
		return salesType.equals("3") ? "Фактура"
				: salesType.equals("1") ? "Връщане"
						: salesType.equals("2") ? "Стоков Протокол" : "";
	}

	@Override
	protected void onDestroy() {
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}

	public static SaleReportByDayActivity getInstance() {
		return SaleReportByDayActivity.activity;
	}

	@Override
	public void onBackPressed() {
		// finish() still passes through onPause, which closes all the sources.
		datasourceST.close();
		finish();
	}
}
