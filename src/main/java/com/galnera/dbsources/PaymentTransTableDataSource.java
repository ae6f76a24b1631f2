/*
 * Records customer payments in the "PaymentTrans" table and reads them back as PaymentTransTable
 * objects, each mapped by column position in cursorToPaymentTrans. Besides creating payments and
 * updating them by paymentId, it can list all payments newest first, those not yet exported, those
 * for one day, those within a date range and those for one invoice. The day and period lookups
 * rely on DateUT to bridge date formats. open() must be called before any other method, because
 * the database field is set there.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.PaymentTransTable;
import com.galnera.main.MySQLiteHelper;
import com.galnera.utils.DateUT;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaymentTransTableDataSource {
	 private SQLiteDatabase database; 
	 private MySQLiteHelper dbHelper;
	 /**
	  * cursorToPaymentTrans reads in this index order, from paymentId at 0 through isExported at
	  * 7; every value, amounts and dates included, is handled as a string.
	  */
	 private String[] allColumns = { "paymentId", "custNum",
		  "custName","paymentDate",
		  "paymentAmount", "paymentTime",
		  "paymentInvoice", "isExported" };
	 
	 public PaymentTransTableDataSource(Context context) {
	   dbHelper = new MySQLiteHelper(context);
	 }

	 public void open() throws SQLException {
	   database = dbHelper.getWritableDatabase();
	 }

	 public void close() {
	   dbHelper.close();
	 }

	 public PaymentTransTable createPaymentTrans(String paymentId, String custNum, String custName,
		 String paymentDate, String paymentAmount, String paymentTime, String paymentInvoice,
		 String isExported) {
		ContentValues values = new ContentValues();
		values.put("paymentId", paymentId);
		values.put("custNum", custNum);
		values.put("custName", custName);
		values.put("paymentDate", paymentDate);
		values.put("paymentAmount", paymentAmount);
		values.put("paymentTime", paymentTime);
		values.put("paymentInvoice", paymentInvoice);
		values.put("isExported", isExported);

		// The insert's result is not checked; the returned object comes from the first row read
		// back with this paymentId.
		database.insert("PaymentTrans",
		    null, values);
		Cursor cursor = database.query("PaymentTrans",
		    allColumns, "paymentId = ?", new String[] { paymentId }, null, null, null);
		cursor.moveToFirst();
		PaymentTransTable newPayment = cursorToPaymentTrans(cursor);
		cursor.close();
		return newPayment;
	 }//createPaymentTrans()

	 private PaymentTransTable cursorToPaymentTrans(Cursor cursor) {
	   PaymentTransTable paymentTrans = new PaymentTransTable();
	   paymentTrans.setPaymentId(cursor.getString(0));
	   paymentTrans.setCustNum(cursor.getString(1));
	   paymentTrans.setCustName(cursor.getString(2));
	   paymentTrans.setPaymentDate(cursor.getString(3));
	   paymentTrans.setPaymentAmount(cursor.getString(4));
	   paymentTrans.setPaymentTime(cursor.getString(5));
	   paymentTrans.setPaymentInvoice(cursor.getString(6));
	   paymentTrans.setIsExported(cursor.getString(7));
	   return paymentTrans;
	 }
	 
	//Gets all PaymentTrans transactions
	 public List<PaymentTransTable> getAllTransactions(){
	   List<PaymentTransTable> transactions = new ArrayList<PaymentTransTable>();
	   // "Select *" combined with positional reads assumes the table's own column order matches
	   // allColumns; ordering by ROWID descending lists the most recently inserted rows first.
	   Cursor cursor = database.rawQuery("Select * from PaymentTrans order by ROWID DESC", null);
	   cursor.moveToFirst();
	   while (!cursor.isAfterLast()){
		 PaymentTransTable trans = cursorToPaymentTrans(cursor);
		 transactions.add(trans);
		 cursor.moveToNext();
	   }//while there are records
	   cursor.close();
	   return transactions;
	 }//getAllTransactions()
	 
	 public List<PaymentTransTable> getAllNotExportedPayTrans(){
	   List<PaymentTransTable> transactions = new ArrayList<PaymentTransTable>();
	   // Returns rows whose isExported is anything other than "1"; under SQL comparison rules, a
	   // NULL isExported matches neither = nor !=, so those rows are left out.
	   Cursor cursor = database.query("PaymentTrans",
		allColumns, "isExported!=?", new String[]{"1"}, null, null, null);
	   cursor.moveToFirst();
	   while (!cursor.isAfterLast()){
		 PaymentTransTable trans = cursorToPaymentTrans(cursor);
		 transactions.add(trans);
		 cursor.moveToNext();
	   }//while there are records
	   cursor.close();
	   return transactions;
	 }
	 
	 public boolean update(PaymentTransTable pt){
		ContentValues values = new ContentValues();
		values.put("paymentId", pt.getPaymentId());
		values.put("custNum", pt.getCustNum());
		values.put("custName", pt.getCustName());
		values.put("paymentDate", pt.getPaymentDate());
		values.put("paymentAmount", pt.getPaymentAmount());
		values.put("paymentTime", pt.getPaymentTime());
		values.put("paymentInvoice", pt.getPaymentInvoice());
		values.put("isExported", pt.getIsExported());
		
		long result = database.update("PaymentTrans", values,
			"paymentId=?", new String[]{pt.getPaymentId()});
		// True when at least one row with this paymentId was changed.
		return result > 0;
	 }
	 
	 public List<PaymentTransTable> getAllTransactionsForDay(String date){
	   List<PaymentTransTable> transactions = new ArrayList<PaymentTransTable>();
	   Cursor cursor = database.query("PaymentTrans",
	 		allColumns, "paymentDate = ?", new String[] { date }, null, null, null);
	   cursor.moveToFirst();
	   while (!cursor.isAfterLast()){
		 PaymentTransTable trans = cursorToPaymentTrans(cursor);
		 transactions.add(trans);
		 cursor.moveToNext();
	   }//while there are records
	   // A second pass looks the day up again in the form DateUT.changeDateFormat returns. When
	   // that form differs from the input, its rows are appended after the first pass's rows, so
	   // payments stored under either spelling of the day are returned; when the two are equal,
	   // the second query is skipped.
	   String newDate = date;
	   newDate = DateUT.changeDateFormat(newDate);
	   if(!date.equals(newDate)){
		 // The first cursor is closed before the variable is reused for the second query, so it is
		 // not left open.
		 cursor.close();
		 cursor = database.query("PaymentTrans",
		    	allColumns, "paymentDate = ?", new String[] { newDate }, null, null, null);
		 cursor.moveToFirst();
		 while (!cursor.isAfterLast()){
			PaymentTransTable trans = cursorToPaymentTrans(cursor);
			transactions.add(trans);
			cursor.moveToNext();
		  }//while there are trans records
	   }//if the date differs in format
	   cursor.close();
	   return transactions;
	 }//getAllTransactionsForDay()
	
	 public List<PaymentTransTable> getAllTransactionsForPeriod(String startDate, String endDate){
	    List<PaymentTransTable> transactions = new ArrayList<PaymentTransTable>();
		Date start = DateUT.convertToDate(startDate);
		Date end = DateUT.convertToDate(endDate);
	    // Filtering happens in Java: every row is read, newest first, and its date is converted
	    // through DateUT before the comparison.
	    Cursor cursor = database.rawQuery("Select * from PaymentTrans order by ROWID DESC", null);
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()){
	 	  PaymentTransTable trans = cursorToPaymentTrans(cursor);
	 	  Date current = DateUT.convertToDate(DateUT.formatDate(trans.getPaymentDate()));
	 	  // Both bounds are inclusive, since a payment dated exactly on startDate or endDate
	 	  // passes through compareTo == 0; a range from the 1st to the 3rd keeps payments on the
	 	  // 1st, 2nd and 3rd.
	 	  if((current.after(start) || current.compareTo(start) == 0) && (current.before(end) ||current.compareTo(end) == 0)){
	        transactions.add(trans);
	      }//if within period
	 	  cursor.moveToNext();
	    }//while there are records
	    cursor.close();
	    return transactions;
	 }//getAllTransactionsForPeriod()
	 
	 public List<PaymentTransTable> getTransactionsForInvoice(String invoiceId){
	    List<PaymentTransTable> transactions = new ArrayList<PaymentTransTable>();
		// Matches paymentInvoice exactly; an invoice with no payments yields an empty list.
		Cursor cursor = database.query("PaymentTrans",
		       allColumns,"paymentInvoice=?",new String[]{invoiceId},null,null,null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
		  PaymentTransTable trans = cursorToPaymentTrans(cursor);
		  transactions.add(trans);
		  cursor.moveToNext();
		}//while there are trans records
		cursor.close();
		return transactions;
	 }//getTransactionsForInvoice()
	
	} // PaymentTransTableDataSource
