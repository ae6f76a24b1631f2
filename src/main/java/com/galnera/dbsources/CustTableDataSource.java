/*
 * Keeps customer rows in a SQLite table named CustTable, keyed for lookups by custNum, and turns
 * each row into a CustTable object. open() must run before any other call, since every method uses
 * the database field it sets, and close() releases the helper. Writes go through createCustomer,
 * insert, update and deleteCustomer; reads filter by number, name, group, subgroup or the isNew
 * flag. All row decoding goes through cursorToCustomer, which reads columns by position in
 * allColumns order. changeIsNew relies on update to clear the isNew flag row by row.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galnera.dbtables.CustTable;
import com.galnera.main.MySQLiteHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustTableDataSource {

	// Database fields
		private SQLiteDatabase database;
		private MySQLiteHelper dbHelper;
		/**
		 * Every query selects these columns in this order, and cursorToCustomer reads indexes 0 to
		 * 23 by position, so adding or moving a column means changing both.
		 */
		private String[] allColumns = { "custNum", "custName", "invoiceAccount", 
				"custGroup", "custSubGroup", "invoiceAddress", "address", "eik",
				"bulstat" ,"mol", "tel", "mobile" ,"email" ,"contactPerson1" ,"contactPerson2",
				"paymentMethod", "gps_lat", "gps_lon", "payTerms", "paymentLimit", "isNew", "maxDiscount",
				"priceListId", "reqInventListId"};
		private final String tableName = "CustTable";

		public CustTableDataSource(Context context) {
			dbHelper = new MySQLiteHelper(context);
		}

		public void open() throws SQLException {
			database = dbHelper.getWritableDatabase();
		}

		public void close() {
			dbHelper.close();
		}
		public void deleteAll() {
			database.delete(tableName, null,null);
		}
		
		public CustTable createCustomer(String custNum, String custName,
				String invoiceAccount, String custGroup, String custSubGroup,
				String invoiceAddress, String address, String eik,
				String bulstat, String mol, String tel, String mobile, String email,
				String contactPerson1, String contactPerson2, String paymentMethod, 
				String gps_lat, String gps_lon, String payTerms, String paymentLimit, String isNew,
				String maxDiscount, String priceListId, String reqInventListId) {
			ContentValues values = new ContentValues();
			values.put("custNum", custNum);
			values.put("custName", custName);
			values.put("invoiceAccount", invoiceAccount);
			values.put("custGroup", custGroup);
			values.put("custSubGroup", custSubGroup); 
			values.put("invoiceAddress", invoiceAddress);
			values.put("address", address);
			values.put("eik", eik);
			values.put("bulstat", bulstat );
			values.put("mol",mol);
			values.put("tel",tel);
			values.put("mobile",mobile);
			values.put("email",email);
			values.put("contactPerson1",contactPerson1);
			values.put("contactPerson2",contactPerson2);
			values.put("paymentMethod",paymentMethod);
			values.put("gps_lat",gps_lat);
			values.put("gps_lon",gps_lon);
			values.put("payTerms",payTerms);
			values.put("paymentLimit",paymentLimit);
			values.put("isNew",isNew);
			values.put("maxDiscount",maxDiscount);
			values.put("priceListId",priceListId);
			values.put("reqInventListId",reqInventListId);
			// The new row is read back by custNum rather than by the returned rowid, so whichever
			// row with that number the query returns first is the one handed back.
			database.insert(tableName, null,
					values);
			Cursor cursor = database.query(tableName,
					allColumns, "custNum = ?", new String[] { custNum }, null, null,
					null);

			// The result of moveToFirst is not checked; cursorToCustomer then reads whatever row
			// the cursor is on.
			cursor.moveToFirst();
			CustTable newCustomer = cursorToCustomer(cursor);
			cursor.close();
			return newCustomer;
		}

		public boolean deleteCustomer(CustTable customer) {
			String id = customer.getNum();
			System.out.println("Customer deleted with id: " + id);
			long retValue=0;
				// delete customer from table by customer number
				retValue = database.delete(tableName,"custNum = ?", new String[] { id });
				
			
			return (retValue >= 0) ? true : false;
	        
		}

		public List<CustTable> getAllCustomers() {
			List<CustTable> customers = new ArrayList<CustTable>();

			Cursor cursor = database.query(tableName,
					allColumns, null, null, null, null, "custName");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CustTable customer = cursorToCustomer(cursor);
				customers.add(customer);
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
			return customers;
		}

		/**
		 * Every column is overwritten from the object, and the row is found by custNum, so the
		 * number itself cannot be changed through this method.
		 */
		public boolean update(CustTable ct) {

			ContentValues values = new ContentValues();
			values.put("custNum", ct.getNum());
			values.put("custName", ct.getName());
			values.put("invoiceAccount", ct.getInvoiceAccount());
			values.put("custGroup", ct.getCustGroup());
			values.put("custSubGroup", ct.getCustSubGroup()); 
			values.put("invoiceAddress", ct.getInvoiceAddress());
			values.put("address", ct.getAddress());
			values.put("eik", ct.getEik());
			values.put("bulstat", ct.getBulstat() );
			values.put("mol",ct.getMol());
			values.put("tel",ct.getTel());
			values.put("mobile",ct.getMobile());
			values.put("email",ct.getEmail());
			values.put("contactPerson1",ct.getContactPerson1());
			values.put("contactPerson2",ct.getContactPerson2());
			values.put("paymentMethod",ct.getPaymentMethod());
			values.put("gps_lat",ct.getGps_lat());
			values.put("gps_lon",ct.getGps_lon());
			values.put("payTerms",ct.getPayTerms());
			values.put("paymentLimit",ct.getPaymentLimit());
			values.put("maxDiscount",ct.getMaxDiscount());
			values.put("priceListId",ct.getPriceListId());
			values.put("reqInventListId",ct.getReqInventListId());
			
			// A null isNew is stored as "0" here, so updated rows never hold null in that column;
			// insert below writes the value as given.
			if(ct.getIsNew() == null) {
				String isNew = "0";
				values.put("isNew",isNew);
			} else {
				values.put("isNew",ct.getIsNew());
			}
			
			long retValue=0;
				retValue = database.update(tableName,
						values,"custNum = ?",
						new String[] { ct.getNum() });
				
			
			// update returns the count of changed rows, so false means no row had this custNum.
			return (retValue > 0) ? true : false;
		}
		
		/**
		 * Unlike update, isNew is stored as given, including null.
		 */
		public boolean insert(CustTable ct) {

			ContentValues values =  new ContentValues();
			values.put("custNum", ct.getNum());
			values.put("custName", ct.getName());
			values.put("invoiceAccount", ct.getInvoiceAccount());
			values.put("custGroup", ct.getCustGroup());
			values.put("custSubGroup", ct.getCustSubGroup()); 
			values.put("invoiceAddress", ct.getInvoiceAddress());
			values.put("address", ct.getAddress());
			values.put("eik", ct.getEik());
			values.put("bulstat", ct.getBulstat() );
			values.put("mol",ct.getMol());
			values.put("tel",ct.getTel());
			values.put("mobile",ct.getMobile());
			values.put("email",ct.getEmail());
			values.put("contactPerson1",ct.getContactPerson1());
			values.put("contactPerson2",ct.getContactPerson2());
			values.put("paymentMethod",ct.getPaymentMethod());
			values.put("gps_lat",ct.getGps_lat());
			values.put("gps_lon",ct.getGps_lon());
			values.put("payTerms",ct.getPayTerms());
			values.put("paymentLimit",ct.getPaymentLimit());
			values.put("isNew",ct.getIsNew());
			values.put("maxDiscount",ct.getMaxDiscount());
			values.put("priceListId",ct.getPriceListId());
			values.put("reqInventListId",ct.getReqInventListId());
			
			long retValue=0;
				retValue = database.insert(tableName, null,
						values);
				
			
			// insert returns the new rowid or -1 on failure, so a non-negative value counts as
			// success.
			return (retValue >= 0) ? true : false;
		}
		
		/**
		 * The cursor is returned open and placed on its first row, sorted by custName; the caller
		 * owns it and has to close it.
		 */
		public Cursor getCustTableCursor()
		{
			Log.w("CustTableDataSource","getCustTableCursor");
			Cursor mCursor = database.query(tableName,
				allColumns, null, null, null, null, "custName");
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			return mCursor;
		}
		
		private CustTable cursorToCustomer(Cursor cursor) {
			CustTable customer = new CustTable();
			customer.setNum(cursor.getString(0));
			customer.setCustName(cursor.getString(1));
			customer.setInvoiceAccount(cursor.getString(2));
			customer.setCustGroup(cursor.getString(3));
			customer.setCustSubGroup(cursor.getString(4));
			customer.setInvoiceAddress(cursor.getString(5));
			customer.setAddress(cursor.getString(6));
			customer.setEik(cursor.getString(7));
			customer.setBulstat(cursor.getString(8));
			customer.setMol(cursor.getString(9));
			customer.setTel(cursor.getString(10));
			customer.setMobile(cursor.getString(11));
			customer.setEmail(cursor.getString(12));
			customer.setContactPerson1(cursor.getString(13));
			customer.setContactPerson2(cursor.getString(14));
			customer.setPaymentMethod(cursor.getString(15));
			customer.setGps_lat(cursor.getString(16));
			customer.setGps_lon(cursor.getString(17));
			customer.setPayTerms(cursor.getString(18));
			customer.setPaymentLimit(cursor.getString(19));
			customer.setIsNew(cursor.getString(20));
			customer.setMaxDiscount(cursor.getString(21));
			customer.setPriceListId(cursor.getString(22));
			customer.setReqInventListId(cursor.getString(23));

			return customer;
		}

		public List<CustTable> getFilteredCustomers(String value) {
			List<CustTable> customers = new ArrayList<CustTable>();
			// The value is wrapped in % on both sides for a substring match, so "ab" becomes
			// "%ab%" and matches "Cabot"; any % or _ typed into value also acts as a wildcard.
			String s = "%"+value+"%";
			// Both sides are lowered and compared with NOCASE, so the match ignores letter case.
			Cursor cursor = database.query(tableName, allColumns, "LOWER(custName) Like LOWER(?) COLLATE NOCASE", 
			         new String[] { s }, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CustTable customer = cursorToCustomer(cursor);
				customers.add(customer);
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
			return customers;
		}
		
		public CustTable getCustTableFromCustNum(String custNum){ 	
			CustTable customer = new CustTable(); 
			Cursor cursor = database.query(tableName,
						allColumns, "custNum = ?", new String[] { custNum }, null, null,
						null);
			// When no row matches, the empty CustTable created above is returned, never null.
			if(cursor.moveToFirst()) {
			   customer = cursorToCustomer(cursor);
			}
			cursor.close();
			return customer;
		}
		
		public CustTable getCustTableFromCustName(String custName){
			CustTable customer = new CustTable();
			Cursor cursor = database.query(tableName, allColumns, 
					"custName = ?", new String[] { custName }, null, null, null);
			
			// Only the first matching row is used when several customers share a name;
			// getCustTablesFromCustName returns all of them.
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				customer = cursorToCustomer(cursor);
			}
			// Make sure to close the cursor
			cursor.close();
			return customer;		
		}
		
		public List<CustTable> getCustTablesFromCustName(String custName){
			List<CustTable> clients = new ArrayList<CustTable>();
			Cursor cursor = database.query(tableName, allColumns, 
					"custName = ?", new String[] { custName }, null, null, null);
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CustTable customer = cursorToCustomer(cursor);
				clients.add(customer);
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
			return clients;		
		}
		
		public String getCustNameFromNum(String custNum){
			 
			String name = "";
			Cursor cursor = database.query(tableName, allColumns, "custNum = ?", 
			         new String[] { custNum }, null, null, null);
			
			// Query the table
			cursor.moveToFirst();
			// The name is set only when exactly one row has this number; for zero or several
			// matches the result is "".
			if (cursor.isFirst() && cursor.isLast()) {
				CustTable ct = cursorToCustomer(cursor);
				name = ct.getName();
			}
			// Make sure to close the cursor
			cursor.close();
			return name;
		}
		
		public Set<String> getAllCustGroups()
		{
			// A HashSet drops repeated groups and keeps no order, so each group name appears once.
			Set<String> groups = new HashSet<String>();

			Cursor cursor = database.query(tableName, allColumns, null, 
					null, null, null, null);
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				CustTable ct = cursorToCustomer(cursor);
				groups.add( ct.getCustGroup() );
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
			return groups;
		}
		
		public List<CustTable> getFilteredClientsByGroup(String value) {

			List<CustTable> ct = new ArrayList<CustTable>();
	
			// The group comparison ignores letter case here, while getCustomersForPromos and the
			// getCustName methods compare groups exactly.
			Cursor cursor = database.query(tableName, allColumns, "custGroup=? COLLATE NOCASE", new String[] { value }, null, null, null);
		
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CustTable gr = cursorToCustomer(cursor);
				ct.add(gr);
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
			return ct;
		}
		
		public Set<String> getCustomersForPromos(String custRelation) {
			
			// The result holds customer names, not numbers, and repeated names collapse into one
			// entry.
			Set<String> customers = new HashSet<String>();
			
			Cursor cursor = database.query(tableName, allColumns, "custGroup=?", new String[] { custRelation }, null, null, null);
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				CustTable ct = cursorToCustomer(cursor);
				
				customers.add( ct.getName() );
				cursor.moveToNext();
			}
			// no group matched, treat the relation as a customer number
			if (customers.size() == 0){
				// getCustTableFromCustNum returns an empty CustTable when the number is unknown,
				// and its name is still added.
				CustTable ct = getCustTableFromCustNum(custRelation);
				customers.add(ct.getName());
			}
			// Make sure to close the cursor
			cursor.close();
			return customers;
		}
		
		public boolean checkIsNew(String custNum) {
	
			boolean isNew = false;
	
			Cursor cursor = database.query(tableName, allColumns, "custNum=?", new String[] { custNum }, null, null, null);
			cursor.moveToFirst();
			// True only when exactly one row has the number and its isNew holds "1"; a missing
			// number or a null flag gives false.
			if (cursor.isFirst() && cursor.isLast()) {
				
				CustTable ct = cursorToCustomer(cursor);
				String nw = ct.getIsNew();
	
				if(nw == null)
					nw = "0";
				
				if(nw.equals("1"))
					isNew = true;
			}
			cursor.close();
			return isNew;
		}
		
		public List<CustTable> getNewCustomers(List<String> custNums) {
			
			List<CustTable> clients = new ArrayList<CustTable>();
			
			// One query runs per number, so results follow the order of custNums; numbers that
			// match no row or several rows are skipped, and a number listed twice is added twice.
			for(String num: custNums){
				Cursor cursor = database.query(tableName, allColumns, "custNum=?", new String[] { num }, null, null, "custName");
		
				cursor.moveToFirst();
				if (cursor.isFirst() && cursor.isLast()) {
					CustTable customer = cursorToCustomer(cursor);
					clients.add(customer);
				}
				// Make sure to close the cursor
				cursor.close();
			}
			
	
			return clients;
			
		}
		
		public List<CustTable> getNewCustomers() {
			List<CustTable> clients = new ArrayList<CustTable>();
			
			// Only rows whose isNew is the string "1" match, sorted by custName.
			Cursor cursor = database.query(tableName, allColumns, "isNew=?", new String[] { "1" }, null, null, "custName");
	
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CustTable customer = cursorToCustomer(cursor);
				clients.add(customer);
				cursor.moveToNext();
			}
			
			// Make sure to close the cursor
			cursor.close();
			
			return clients;
		}
		
		public List<String> getCustNameFromSubGroup(String custGroup, String custSubGroup){ 	
			
			List<String> name = new ArrayList<String>();
			// SQL filters only on the group; the subgroup test runs in Java below and is exact and
			// case-sensitive.
			Cursor cursor = database.query(tableName, allColumns, "custGroup = ?", 
			         new String[] { custGroup }, null, null, null);
			
			// Query the table
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CustTable ct = cursorToCustomer(cursor);
				// A stored row with a null custSubGroup is skipped rather than compared.
				if (ct.getCustSubGroup() != null && ct.getCustSubGroup().equals(custSubGroup) )
					name.add(ct.getName());
				cursor.moveToNext();
			}
			
			// Make sure to close the cursor
			cursor.close();
			return name;
		}
		
		public List<String> getCustNameFromGroup(String custGroup){ 	
			List<String> name = new ArrayList<String>();
			Cursor cursor = database.query(tableName, allColumns, "custGroup = ?", 
			         new String[] { custGroup }, null, null, null);
			
			// Query the table
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CustTable ct = cursorToCustomer(cursor);
				name.add(ct.getName());
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
			return name;
		}
		
		public boolean checkHasNew() {
			
			boolean hasNew = false;
	
			Cursor cursor = database.query(tableName, allColumns, "isNew=?", 
			         new String[] { "1" }, null, null, null);
			
			cursor.moveToFirst();
			// Finding one matching row is enough; the rest are never read.
			if (!cursor.isAfterLast()) {
				hasNew = true;
			}
	
			// Make sure to close the cursor
			cursor.close();
			return hasNew;	
		}
		
		public boolean changeIsNew() {
			
			// reset every new customer to isNew = "0"
			Cursor cursor = database.query(tableName, allColumns, "isNew=?", new String[] { "1" }, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				
				CustTable ct = cursorToCustomer(cursor);
				
				ct.setIsNew("0");
				update(ct);
				
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
			// The result is false in every case, whether or not any row was changed.
			return false;
			
		}
		
		public  boolean isEmpty() {
			
			boolean empty = false;
			// COUNT(*) returns one row, so getInt(0) holds the row count: 0 gives true, anything
			// else false.
			String countQuery = "SELECT COUNT(*) FROM CustTable";
			Cursor cursor = database.rawQuery(countQuery, null);
			if (cursor != null ) {
				
				cursor.moveToFirst();
				if (cursor.getInt(0) > 0) {
				    empty = false; // The table is not empty
				} else {
				   empty = true;
				}
			}
			cursor.close();
			return empty;
		}
		
		public Set<String> getAllCustomerNames() {
			
			// Sorting by custName in the query does not survive the HashSet, which keeps no order
			// and drops duplicate names.
			Set<String> customers = new HashSet<String>();
			Cursor cursor = database.query(tableName,
					allColumns, null, null, null, null, "custName");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CustTable customer = cursorToCustomer(cursor);
				customers.add(customer.getName());
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
			return customers;
		}

}
