/*
 * Reads and writes the Payment table through an SQLiteDatabase that open() assigns, so open() must
 * run before any query and close() after use. cursorToPayment turns each row into a PaymentsTable
 * by column position in allColumns order. Amounts are stored as strings with either a dot or a
 * comma as the decimal mark. Some readers turn commas into dots and use Double.parseDouble. Others
 * turn dots into commas and parse with a DecimalFormat whose decimal separator is a comma. Many
 * readers keep only rows whose paymentAmount is above zero.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.PaymentsTable;
import com.galnera.main.MySQLiteHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PaymentsTableDataSource {
	
	/**
	 * Table name used by every query except the two raw queries, which spell the table name
	 * inline.
	 */
	private final String tableName = "Payment";
	
	// Database fields
	  private SQLiteDatabase database;
	  /**
	   * Opens the database; the database field stays null until open() assigns it, so every query
	   * method needs open() first.
	   */
	  private MySQLiteHelper dbHelper;
	  /**
	   * This order fixes the indexes 0 to 7 that cursorToPayment reads, so a reorder here must be
	   * mirrored there.
	   */
	  private String[] allColumns = { "invoiceId","custNum","custName","invoiceDate","dueDate","invoiceAccount","invoiceAmount","paymentAmount"};

	  public PaymentsTableDataSource(Context context) {
	    dbHelper = new MySQLiteHelper(context);
	  }

	  public void open() throws SQLException {
	    // Every query method in the class uses this one handle; close() closes it through the
	    // helper.
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }

	  /**
	   * Inserts a row built from the eight strings and returns it as read back from the database.
	   * The result of the insert is not checked.
	   */
	  public PaymentsTable createPayment(String invoiceId, String custNum, String custName,
		      String invoiceDate,String dueDate, String invoiceAccount,
		      String invoiceAmount, String paymentAmount) {
	    ContentValues values = new ContentValues();
	    values.put("invoiceId", invoiceId);
	    values.put("custNum", custNum);
	    values.put("custName", custName);
	    values.put("invoiceDate", invoiceDate);
	    values.put("dueDate", dueDate);
	    values.put("invoiceAccount", invoiceAccount);
	    values.put("invoiceAmount", invoiceAmount);
	    values.put("paymentAmount", paymentAmount);
	  
	    database.insert(tableName, null, values);
	    // The row is read back by invoiceId. If that id occurs more than once, the first match
	    // need not be the row just inserted.
	    Cursor cursor = database.query(tableName,allColumns, "invoiceId" + " = ?", new String[] { invoiceId }, null, null, null);
	    cursor.moveToFirst();
	    PaymentsTable newItem = cursorToPayment(cursor);
	    cursor.close();
	    return newItem;
	  }
	  
	  /**
	   * Reads by position, so the cursor must use allColumns or a projection in the same order,
	   * and the caller must already have moved it onto a row.
	   */
	  private PaymentsTable cursorToPayment(Cursor cursor) {
		  PaymentsTable payment = new PaymentsTable();
			  payment.setInvoiceId(cursor.getString(0)); 
			  payment.setCustNum(cursor.getString(1));
			  payment.setCustName(cursor.getString(2));
			  payment.setInvoiceDate(cursor.getString(3));
			  payment.setDueDate(cursor.getString(4));
			  payment.setInvoiceAccount(cursor.getString(5));
			  payment.setInvoiceAmount(cursor.getString(6));
			  payment.setPaymentAmount(cursor.getString(7));
		    return payment;
		  }
	  
	  /**
	   * Keeps every nonzero amount, negatives included. The positive-only readers such as
	   * getAllUnpaidPaymentsForIds drop negative amounts.
	   */
	  public List<PaymentsTable> getAllUnpaidPayments() {
		    List<PaymentsTable> payments = new ArrayList<PaymentsTable>();

		    // The SQL filter only drops rows stored exactly as "0.0" and empty ones. A value like
		    // "0,00" still passes and is removed by the numeric check in the loop.
		    Cursor cursor = database.query(tableName,allColumns, "paymentAmount" + " != ? AND paymentAmount != ?", new String[] { "0.0", ""}, null, null, null);
		    
		    cursor.moveToFirst();
		    
		    while (!cursor.isAfterLast()) {
		    	PaymentsTable payment = cursorToPayment(cursor);
		    	// Commas become dots so Double.parseDouble accepts "12,50". A non-numeric amount
		    	// throws NumberFormatException here.
		    	String checkString = payment.getPaymentAmount().replaceAll("\\,", ".");
		    	if (Double.parseDouble(checkString) != 0.0){
		    		payments.add(payment);
		    	}
		        cursor.moveToNext();
		    }
		    // make sure to close the cursor
		    cursor.close();
		    return payments;
		  }
	  
	  /**
	   * Looks up each id in turn and keeps its row when paymentAmount is above zero, so output
	   * order follows selectedIds. For example, "-5,00" is kept by getAllUnpaidPayments but
	   * dropped here.
	   */
	  public List<PaymentsTable> getAllUnpaidPaymentsForIds(List<String> selectedIds){
		  List<PaymentsTable> payments = new ArrayList<PaymentsTable>();
		  
		    for(String id : selectedIds){
		    	Cursor cursor = database.query(tableName,allColumns, "invoiceId" + " = ?", new String[] { id }, null, null, null);
			    
			    cursor.moveToFirst();
			    String checkString = cursorToPayment(cursor).getPaymentAmount();
			    
			    checkString = checkString.replaceAll("\\,", ".");
			    if (Double.parseDouble(checkString) > 0){
			    	 PaymentsTable payment = cursorToPayment(cursor);
			    	 payments.add(payment);
			    }
			    
			    cursor.close();
		    }
		  
		    return payments;
	  }
	  
	  /**
	   * Adds only positive amounts: ids holding "10,50" and "-3" give 10.5. An id listed twice is
	   * counted twice.
	   */
	  public double getSumOfPaymentsWithIds(List<String> selectedIds){
		  double paymentSum = 0.0;
		    for(String id : selectedIds){
		    	Cursor cursor = database.query(tableName,allColumns, "invoiceId" + " = ?", new String[] { id }, null, null, null);
			    
			    cursor.moveToFirst();
			    String checkString = cursorToPayment(cursor).getPaymentAmount();
			    
			    checkString = checkString.replaceAll("\\,", ".");
			    double checkAm = Double.parseDouble(checkString);
			    if ((checkAm) >0) paymentSum +=checkAm;
			    cursor.close();
		    }
		    return paymentSum;
	  }
	  
	  /**
	   * Rewrites every column of the row with pt's invoiceId. All fields come from pt except
	   * paymentAmount, which comes from newAm.
	   */
	  public void updatePayment(PaymentsTable pt, String newAm){
		  
		  // Dots become commas before storage, so "12.5" is stored as "12,5". Readers here accept
		  // either form.
		  newAm = newAm.replaceAll("\\.", ",");
		  
		  ContentValues values = new ContentValues();
		    values.put("invoiceId", pt.getInvoiceId());
		    values.put("custNum", pt.getCustNum());
		    values.put("custName", pt.getCustName());
		    values.put("invoiceDate", pt.getInvoiceDate());
		    values.put("dueDate", pt.getDueDate());
		    values.put("invoiceAccount", pt.getInvoiceAccount());
		    values.put("invoiceAmount", pt.getInvoiceAmount());
		    values.put("paymentAmount", newAm);
		  
		    // The update count is ignored, so an invoiceId that is absent changes nothing without
		    // any signal.
		    database.update(tableName, values, "invoiceId" + " = ?", new String[]{pt.getInvoiceId()});
		   
	  }
	  
	  /**
	   * Returns the invoiceAmount of the single row with this invoiceId, or "0" when no row or
	   * several rows match.
	   */
	  public String getInvoiceAmountForId(String invoiceId){
		    String invoiceAm = "0";
		  
			Cursor cursor = database.rawQuery("Select * from Payment " +
					"where invoiceId = ?", new String[] {invoiceId});
			
			cursor.moveToFirst();
			
			// isFirst and isLast both hold only when the cursor has exactly one row; on an empty
			// cursor both are false.
			if((cursor.isFirst()) && (cursor.isLast())){
				    PaymentsTable payment = cursorToPayment(cursor);
				    invoiceAm = payment.getInvoiceAmount();
			} 	
			
			cursor.close();
			return invoiceAm;		  
	  }
	  
/**
 * Same lookup as getInvoiceAmountForId but returns paymentAmount, again "0" unless exactly one row
 * matches.
 */
public String getPaymentAmountForId(String invoiceId){
		    String invoiceAm = "0";
		  
			Cursor cursor = database.rawQuery("Select * from Payment " +
					"where invoiceId = ?", new String[] {invoiceId});
			
			cursor.moveToFirst();
			
			if((cursor.isFirst()) && (cursor.isLast())){
				    PaymentsTable payment = cursorToPayment(cursor);
				    invoiceAm = payment.getPaymentAmount();
			} 	
			
			cursor.close();
			return invoiceAm;		  
	  }
	  
	  /**
	   * Collects the customer numbers that have at least one row with a positive amount; the set
	   * collapses a customer with many such rows into one entry.
	   */
	  public Set<String> getAllClientNums(){
		  Set<String> customerNums = new HashSet<String>();
		  
		  // Comma decimal and space grouping, so "1 234,50" parses as 1234.5. Each DecimalFormat
		  // reader below builds the same formatter.
		  DecimalFormat formatter = new DecimalFormat();
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator(',');
			dfs.setGroupingSeparator(' ');

			formatter.setDecimalFormatSymbols(dfs);
			formatter.setMinimumIntegerDigits(1);
			formatter.setMinimumFractionDigits(2);
			formatter.setMaximumFractionDigits(2);
		  
		  Cursor cursor = database.query(tableName,allColumns, "paymentAmount != \"\"", null, null, null, null);
		  cursor.moveToFirst();
		  
		  while (!cursor.isAfterLast()) {
			  
		    	 PaymentsTable payment = cursorToPayment(cursor);
		    	 
		    	 // Dots become commas so that "12.50" parses as 12.5 under the comma separator.
		    	 String amStr = payment.getPaymentAmount().replaceAll("\\.", ",");
		    	 Number number = 0;
		    	 
				try {
					// On ParseException the trace is printed and number stays 0, so the row counts
					// as zero and is skipped.
					number = formatter.parse(amStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
		    	 
		    		 if (number.doubleValue() > 0){
		    			 customerNums.add(payment.getCustNum());
		    		 }
		    	 
		        cursor.moveToNext();
		  }
		  
		  cursor.close();
		  return customerNums;
	  }
	  
	  /**
	   * Scans every row with a non-empty amount and filters by customer in Java rather than SQL.
	   * Returns invoiceIds in cursor order for rows of custNum with a positive amount.
	   */
	  public List<String> getAllInvoiceIdsForClient(String custNum){
		  List<String> invoiceIdsForClient = new ArrayList<String>();
		  
		  DecimalFormat formatter = new DecimalFormat();
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator(',');
			dfs.setGroupingSeparator(' ');

			formatter.setDecimalFormatSymbols(dfs);
			formatter.setMinimumIntegerDigits(1);
			formatter.setMinimumFractionDigits(2);
			formatter.setMaximumFractionDigits(2);
		  
		  Cursor cursor = database.query(tableName,allColumns, "paymentAmount != \"\"", null, null, null, null);
		  
		  cursor.moveToFirst();
		  
		  while (!cursor.isAfterLast()) {
			  
		    	 PaymentsTable payment = cursorToPayment(cursor);
		    	 
		    	 String amStr = payment.getPaymentAmount().replaceAll("\\.", ",");
		    	 Number number = 0;
		    	 
				try {
					number = formatter.parse(amStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
		    	 
				double paymentAm = number.doubleValue();
				String currentCustNum = payment.getCustNum();
				
				if (paymentAm >0){
					if (currentCustNum.equals(custNum)) {
						invoiceIdsForClient.add(payment.getInvoiceId());
					}
				}
		    	 
		        cursor.moveToNext();
		  }
		  
		  cursor.close();
		  return invoiceIdsForClient;
	  }
	  
	  /**
	   * Matches on customer name, not number, and returns that customer's rows with a positive
	   * amount.
	   */
	  public List<PaymentsTable> getPaymentsForClient(String custName){
		  List<PaymentsTable> invoicesForClient = new ArrayList<PaymentsTable>();
		  
		  DecimalFormat formatter = new DecimalFormat();
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator(',');
			dfs.setGroupingSeparator(' ');

			formatter.setDecimalFormatSymbols(dfs);
			formatter.setMinimumIntegerDigits(1);
			formatter.setMinimumFractionDigits(2);
			formatter.setMaximumFractionDigits(2);
			
			Cursor cursor = database.query(tableName,allColumns, "custName" + " = ?", new String[] { custName }, null, null, null);
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()){
				String payAm = cursorToPayment(cursor).getPaymentAmount();
				payAm= payAm.replaceAll("\\.", ",");
				Number number = 0;
				 try {
					number = formatter.parse(payAm);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				 
				 if (number.doubleValue() > 0)
				 {
					 PaymentsTable payment = cursorToPayment(cursor);
					 invoicesForClient.add(payment);
				 }
				 cursor.moveToNext();
			}
			
			cursor.close();
		return invoicesForClient;  
	  }
	  
	  /**
	   * Adds every row, including zero and negative amounts, and skips empty ones. A null amount
	   * throws.
	   */
	  public double getSumOfAllUnpaidPayments(){
		    double sum = 0;
		    // Only paymentAmount is fetched, so getString(0) below is that amount.
		    Cursor cursor = database.query(tableName, new String[] { "paymentAmount" }, "paymentAmount != ?", new String[] { "" }, null, null, null);
		    
		    cursor.moveToFirst();
		    
		    while (!cursor.isAfterLast()) {
		    		 // Example: rows "10,00", "-2.5" and "0.0" sum to 7.5.
		    		 double checkAm = Double.parseDouble(cursor.getString(0).replaceAll("\\,", "."));
			    		sum+=checkAm;
		        cursor.moveToNext();
		    }
		    cursor.close();
		    return sum;
	  }
	
	  /**
	   * Stores pt as given, with no change to the amount format. insert returns the new row id or
	   * -1, and only a positive id yields true.
	   */
	  public boolean insertPayment(PaymentsTable pt){
		    ContentValues values = new ContentValues();
		    values.put("invoiceId", pt.getInvoiceId());
		    values.put("custNum", pt.getCustNum());
		    values.put("custName", pt.getCustName());
		    values.put("invoiceDate", pt.getInvoiceDate());
		    values.put("dueDate", pt.getDueDate());
		    values.put("invoiceAccount", pt.getInvoiceAccount());
		    values.put("invoiceAmount", pt.getInvoiceAmount());
		    values.put("paymentAmount", pt.getPaymentAmount());
	  
		    return database.insert(tableName, null, values) > 0;
	  }
	  
	  /**
	   * Removes every row of the table.
	   */
	  public void deleteAll(){	  
		  
		  database.delete(tableName, null, null);
		   
	    }
	  
	  /**
	   * Sums paymentAmount over all rows with the customer's number, zero and negatives included.
	   * Returns true when the total reaches or passes the customer's payment limit.
	   */
	  public boolean isOverPaymentLimit(CustTable ct){
		  
		  DecimalFormat formatter = new DecimalFormat();
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator(',');
			dfs.setGroupingSeparator(' ');

			formatter.setDecimalFormatSymbols(dfs);
			formatter.setMinimumIntegerDigits(1);
			formatter.setMinimumFractionDigits(2);
			formatter.setMaximumFractionDigits(2);
		  
		  
		  double totalPayments = 0;
		  
		  Cursor cursor = database.query(tableName,allColumns, "custNum" + " = ?", new String[] { ct.getNum() }, null, null, null);
		  
		  cursor.moveToFirst();
		  
		  while (!cursor.isAfterLast()) {
			  
		  PaymentsTable pt = cursorToPayment(cursor);
		  String am = pt.getPaymentAmount().replaceAll("\\.", ",");
		  
		  Number number = 0;
		  try {
			// Like the other readers, dots are converted to commas first, so "12.50" counts as
			// 12.5 with ',' as the decimal separator.
			number = formatter.parse(am);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		  
		  // An amount that fails to parse adds 0 to the total.
		  totalPayments+= number.doubleValue();
		  
		  cursor.moveToNext();
		  
		  }
		  
		  cursor.close();
		  
		 
		 	Number number = 0;
		 	double limit;
			try {
				// If the limit cannot be parsed, limit stays 0 and any total of zero or more makes
				// the method return true.
				number = formatter.parse(ct.getPaymentLimit());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			limit = number.doubleValue();
		 
		 // Example: limit "500,00" with amounts "300,00" and "250.00" gives a total of 550, so
		 // true. A total of 450 gives false, and a total equal to the limit counts as over.
		 if (limit > totalPayments){
		 return false;
		 }
		 else {
			 return true;
		 }
	  }
	  
	  /**
	   * Sums every paymentAmount for custNum with no sign filter, so a "-20,00" row lowers the
	   * total by 20.
	   */
	  public double getSumOfUnpaidPaymentsForClient(String custNum){
		  
		  DecimalFormat formatter = new DecimalFormat();
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator(',');
			dfs.setGroupingSeparator(' ');

			formatter.setDecimalFormatSymbols(dfs);
			formatter.setMinimumIntegerDigits(1);
			formatter.setMinimumFractionDigits(2);
			formatter.setMaximumFractionDigits(2);
		  
		  double totalUnpaid = 0;
		  
		  // Only paymentAmount is fetched, which is why the loop reads column 0 directly.
		  Cursor cursor = database.query(tableName,new String[] { "paymentAmount" }, "custNum = ?", new String[] { custNum }, null, null, null);
		  
			  cursor.moveToFirst();
			  
			  while (!cursor.isAfterLast()){
				  String am = cursor.getString(0);
				  am = am.replaceAll("\\.", ",");
				  
				 Number number = 0;
				  try {
					number = formatter.parse(am);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				  
				  totalUnpaid+=number.doubleValue();
				  cursor.moveToNext();
			  }
			  
			  cursor.close();
		  
		  return totalUnpaid;
	  }
	  
	  /**
	   * Returns the single row for inv, or a fresh empty PaymentsTable when zero or several rows
	   * match; the result is never null.
	   */
	  public PaymentsTable getTableFromInvoice(String inv){
		  
		  PaymentsTable payment = new PaymentsTable();
		  
		  Cursor cursor = database.query(tableName, allColumns, "invoiceId = ?", new String[] {inv}, null, null, null);
		  
		  cursor.moveToFirst();
		  
		  if (cursor.isFirst() && cursor.isLast()){
			  payment = cursorToPayment(cursor);
		  }
		  
		  cursor.close();
		  
		  return payment;
	  }
	  
	  /**
	   * Filters on the salesId column and returns "" unless exactly one row matches.
	   */
	  public String getInvoiceIdFromSalesId(String salesId){
		  String invId = "";
		  
		  Cursor cursor = database.query(tableName, allColumns, "salesId = ?", new String[] {salesId}, null, null, null);
		  
		  cursor.moveToFirst();
		  
		  if(cursor.isFirst() && cursor.isLast()){
			  PaymentsTable payment = cursorToPayment(cursor);
			  invId = payment.getInvoiceId();
		  }
		  
		  cursor.close();
		  return invId;
	  }
	  
	  /**
	   * Returns true at the first row of custNum with a non-empty amount above zero; the break
	   * stops the scan there.
	   */
	  public boolean hasPending(String custNum){
		  boolean hasPending = false;
		  
		  Cursor cursor = database.query(tableName, allColumns, "custNum = ? AND paymentAmount != ?", new String[] {custNum, ""}, null, null, null);
		  
		  cursor.moveToFirst();
		  
		  while (!cursor.isAfterLast()){
			  PaymentsTable pt = cursorToPayment(cursor);
			  String payAm = pt.getPaymentAmount(); 
			  payAm = payAm.replaceAll("\\,", ".");
			  
			  if (Double.parseDouble(payAm) > 0){
				  hasPending = true;
				  break;
			  }
			  
			  cursor.moveToNext();
		  }
		  cursor.close();
		  
		  return hasPending;
	  }
	  
	  /**
	   * Same filter as hasPending, but collects every row with a positive amount instead of
	   * stopping at the first.
	   */
	  public List<PaymentsTable> getPaymentsFromCustNum(String custNum){
		  List<PaymentsTable> payments = new ArrayList<PaymentsTable>();
		  
		  Cursor cursor = database.query(tableName, allColumns, "custNum = ? AND paymentAmount != ?", new String[] {custNum, ""}, null, null, null);
		  
		  cursor.moveToFirst();
		  
		  while (!cursor.isAfterLast()){
			  String payAm = cursorToPayment(cursor).getPaymentAmount();
			  payAm = payAm.replaceAll("\\,", ".");
			  
			  if (Double.parseDouble(payAm) > 0){
				  PaymentsTable pt = cursorToPayment(cursor);
				  payments.add(pt);
			  }
			  
			  cursor.moveToNext();
		  }
		  
		  cursor.close();
		  
		  return payments;
	  }

	/**
	 * Same salesId lookup as getInvoiceIdFromSalesId, but returns null rather than an empty object
	 * when not exactly one row matches.
	 */
	public PaymentsTable getTableFromSalesId(String salesId) {
		PaymentsTable table = null;
		 Cursor cursor = database.query(tableName, allColumns, "salesId = ?", new String[] {salesId}, null, null, null);
		  
		  cursor.moveToFirst();
		  
		  if(cursor.isFirst() && cursor.isLast()){
			  PaymentsTable payment = cursorToPayment(cursor);
			  table = payment;
		  }
		  
		  cursor.close();
		return table;
	}
	
	
}
