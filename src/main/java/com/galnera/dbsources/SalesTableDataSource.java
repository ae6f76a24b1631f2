package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galnera.dbtables.SalesTable;
import com.galnera.main.MainActivity;
import com.galnera.main.MySQLiteHelper;
import com.galnera.utils.DateUT;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Corresponds to SalesTable table and its data. Therefore all functionality related to deal with SalesTable resides here
 */
public class SalesTableDataSource {
	private static final String TAG = "PFL";
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private final String tableName = "SalesTable";
	/**
	 * This order fixes the column indexes that cursorToSale reads. Every query here selects these
	 * columns in this order.
	 */
	private String[] allColumns = {"salesId", "custNum",
			"custName", "invoiceAccount", "salesDate", "salesType",
			"deliveryDate", "dueDate", "packingSlipId", "packingSlipDate", "paymentMethod",
			"invoiceId", "invoiceDate", "salesPerson", "salesTimeStart", "salesTimeEnd", "timespawn",
			"numberSalesLines", "totalAmount", "gps_lat", "gps_lon", "isExported"};

	/**
	 * Customer number used to tell internal entries from ordinary type "0" sales.
	 */
	private static final String INTERNAL_CUST = MainActivity.STORE;
	
	/**
	 * Create a new SalesTableDataSource
	 * @param context
	 */
	public SalesTableDataSource(Context context) {
		// The helper only creates the connection. No database is opened until open is called.
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * Opens database
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		// open must be called before any other method, because database is null until then.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Close database
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Create instance of SalesTable with given parameters and insert it into database; returns SalesTable corresponding to
	 * record created in database. 
	 * 
	 * @param salesId
	 * @param custNum
	 * @param custName
	 * @param invoiceAccount
	 * @param salesDate
	 * @param salesType
	 * @param deliveryDate
	 * @param dueDate
	 * @param packingSlipId
	 * @param packingSlipDate
	 * @param paymentMethod
	 * @param invoiceId
	 * @param invoiceDate
	 * @param salesPerson
	 * @param salesTimeStart
	 * @param salesTimeEnd
	 * @param timespawn
	 * @param numberSalesLines
	 * @param totalAmount
	 * @param gps_lat
	 * @param gps_lon
	 * @param isExported
	 * @return newSale SalesTable 
	 */
	public SalesTable createSale(String salesId, String custNum,
			String custName, String invoiceAccount, String salesDate, String salesType,
			String deliveryDate, String dueDate, String packingSlipId, String packingSlipDate, String paymentMethod,
			String invoiceId, String invoiceDate, String salesPerson, String salesTimeStart, 
			String salesTimeEnd, String timespawn, String numberSalesLines, String totalAmount, 
			String gps_lat, String gps_lon, String isExported) {
		ContentValues values = new ContentValues();
		values.put("salesId", salesId);
		values.put("custNum", custNum);
		values.put("custName", custName);
		values.put("invoiceAccount", invoiceAccount);
		values.put("salesDate",salesDate);  
		values.put("salesType", salesType);
		values.put("deliveryDate", deliveryDate);
		values.put("dueDate", dueDate); 
		values.put("packingSlipId",packingSlipId);  
		values.put("packingSlipDate", packingSlipDate);
		values.put("paymentMethod", paymentMethod);  
		values.put("invoiceId", invoiceId);
		values.put("invoiceDate", invoiceDate);  
		values.put("salesPerson",salesPerson);  
		values.put("salesTimeStart", salesTimeStart);
		values.put("salesTimeEnd", salesTimeEnd);  
		values.put("timespawn", timespawn);
		values.put("numberSalesLines", numberSalesLines);  
		values.put("totalAmount",totalAmount);  
		values.put("gps_lat", gps_lat);
		values.put("gps_lon", gps_lon); 
		values.put("isExported", isExported);
		
		database.insert(tableName, null,
				values);
		// The new row is read back by salesId, so any null or default values in the stored record
		// come from the database. If the insert failed or no row matches, the cursor is empty and
		// cursorToSale is called on it anyway.
		Cursor cursor = database.query(tableName,
				allColumns, "salesId = ?", new String[] { salesId }, null, null, null);

		cursor.moveToFirst();
		SalesTable newSale = cursorToSale(cursor);
		cursor.close();
		return newSale;
	}
	
	/**
	 * insert SalesTable st into data source
	 * @param st
	 * @return true if instance was inserted and false if otherwise
	 */
	public boolean insert(SalesTable st){
		ContentValues values = new ContentValues();
		values.put("salesId", st.getSalesId());
		values.put("custNum", st.getCustNum());
		values.put("custName", st.getCustName());
		values.put("invoiceAccount", st.getInvoiceAccount());
		values.put("salesDate",st.getSalesDate());  
		values.put("salesType", st.getSalesType());
		values.put("deliveryDate", st.getDeliveryDate());
		values.put("dueDate", st.getDueDate()); 
		values.put("packingSlipId",st.getPackingSlipId());  
		values.put("packingSlipDate", st.getPackingSlipDate());
		values.put("paymentMethod", st.getPaymentMethod());  
		values.put("invoiceId", st.getInvoiceId());
		values.put("invoiceDate", st.getInvoiceDate());  
		values.put("salesPerson",st.getSalesPerson());  
		values.put("salesTimeStart", st.getSalesTimeStart());
		values.put("salesTimeEnd", st.getSalesTimeEnd());  
		values.put("timespawn", st.getTimespawn());
		values.put("numberSalesLines", st.getNumberSalesLines());  
		values.put("totalAmount",st.getTotalAmount());  
		values.put("gps_lat", st.getGps_lat());
		values.put("gps_lon", st.getGps_lon());
		// A missing export flag is stored as "0", so the new row is picked up by the isExported=?
		// "0" queries.
		String isExp = st.getIsExported();
		if(isExp==null)
			isExp = "0";
		values.put("isExported", isExp);
		Log.i("SalesTableDataSource", "Attempt insert Sale with SalesId = " + st.getSalesId());
		boolean created;
		// SQLiteDatabase.insert returns the new rowid, or -1 on failure, so only a positive id
		// counts as created.
		if(database.insert(tableName, null,values)>0){
			Log.i("SalesTableDataSource", "created sale with salesId: " + st.getSalesId());
			created = true;
		}
		else{
			Log.i("SalesTableDataSource", "unsuccessful create attempt for sale with salesId: " + st.getSalesId());
			created = false;
		}
		return created;
	}
	
	/**
	 * Get list of all SalesTable instances contained in data source; not including returns
	 * @return sales List<SalesTable>
	 */
	public List<SalesTable> getAllSales() {
		List<SalesTable> sales = new ArrayList<SalesTable>();

		Cursor cursor = database.query(tableName,
				allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable sale = cursorToSale(cursor);
			// Types "1" and "99" are left out here. getAllSalesWithReturned keeps them.
			if(!sale.getSalesType().equals("1") && !sale.getSalesType().equals("99"))
				sales.add(sale);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return sales;
	}
	
	/**
	 * Get list of all SalesTable instances contained in data source; including returns.
	 * @return sales List<SalesTable>
	 */ 
	public List<SalesTable> getAllSalesWithReturned() {
		List<SalesTable> sales = new ArrayList<SalesTable>();

		Cursor cursor = database.query(tableName,
				allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable sale = cursorToSale(cursor);
			sales.add(sale);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return sales;
	}
	
	
	/**
	 * Get list of the names of all clients that are associated with a SalesTable instance and exclude duplicate entries.
	 * 
	 * @return names List<String> list of client names without duplicates 
	 */
	public List<String> getAllClientNames(){
		// The HashSet removes duplicate names, so the order of the returned list is not defined.
		Set<String> names = new HashSet<String>();
		
		Cursor cursor = database.query(tableName,
				allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable sale = cursorToSale(cursor);
			if (!sale.getSalesType().equals("1") || !sale.getSalesType().equals("99")) {
				String name = sale.getCustName();
				names.add(name);
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		
		return new ArrayList<String>(names);
	}
	
	/**
	 * Finds SalesTable in data source for id
	 * @param salesId
	 * @return sales SalesTable
	 */
	public SalesTable getSalesTableFromId(String salesId){
		SalesTable sales = new SalesTable();
		Cursor cursor = database.query(tableName,
				allColumns, "salesId = ?", new String[] { salesId }, null, null, null);

		cursor.moveToFirst();
		
		// The row is returned only when exactly one row has this salesId. An empty result or a
		// duplicate salesId gives null.
		if(cursor.isFirst() && cursor.isLast()){
			sales = cursorToSale(cursor);
		}
		else{
			sales = null;
		}
		
		cursor.close();
		return sales;
	}
	
	/**
	 * delete SalesTable from data source with salesId
	 * @param salesId
	 * @return true if the delete statement ran
	 */
	public boolean deleteSalesTableWithId(String salesId) {
		// delete returns the number of rows removed, which is never negative, so this is true even
		// when no row matched.
		return (database.delete(tableName, "salesId = ?", new String[]{salesId})>-1);
	}
	

	public Cursor getSalesTableCursor(){
		Log.w(TAG, "getSalesTableCursor");
		
		// The rows are ordered by custName, and the cursor is moved to the first row before it is
		// returned. The caller owns this cursor and must close it.
		Cursor mCursor = database.query(tableName, allColumns, null, null, null, null, "custName");
		if(mCursor!=null)
			mCursor.moveToFirst();
		
		return mCursor;
	}
	
	/**
	 * Converts the cursor pointing to a row into SalesTable instance and returns it 
	 * @param cursor
	 * @return sale SalesTable corresponding to cursor data
	 */
	public SalesTable cursorToSale(Cursor cursor){
		// The column indexes follow the order of allColumns, so these two lists must change
		// together.
		SalesTable sale = new SalesTable();
		sale.setSalesId(cursor.getString(0));
		sale.setCustNum(cursor.getString(1));
		sale.setCustName(cursor.getString(2));
		sale.setInvoiceAccount(cursor.getString(3));
		sale.setSalesDate(cursor.getString(4));
		sale.setSalesType(cursor.getString(5));
		sale.setDeliveryDate(cursor.getString(6));
		sale.setDueDate(cursor.getString(7));
		sale.setPackingSlipId(cursor.getString(8));
		sale.setPackingSlipDate(cursor.getString(9));
		sale.setPaymentMethod(cursor.getString(10));
		sale.setInvoiceId(cursor.getString(11));
		sale.setInvoiceDate(cursor.getString(12));
		sale.setSalesPerson(cursor.getString(13));
		sale.setSalesTimeStart(cursor.getString(14));
		sale.setSalesTimeEnd(cursor.getString(15));
		sale.setTimespawn(cursor.getString(16));
		sale.setNumberSalesLines(cursor.getString(17));
		sale.setTotalAmount(cursor.getString(18));
		sale.setGps_lat(cursor.getString(19));
		sale.setGps_lon(cursor.getString(20));
		sale.setIsExported(cursor.getString(21));
		return sale;
	}
	
	/**
	 * Find all SalesTable entries for which client name matches given parameter
	 * @param value
	 * @return sales List<SalesTable> list of entries with approved client name
	 */
	public List<SalesTable> getFilteredSales(String value) {
		List<SalesTable> sales = new ArrayList<SalesTable>();
		// The value is wrapped in % wildcards, so it matches anywhere in custName. A % or _ typed
		// by the user also acts as a wildcard.
		Cursor cursor = database.query(tableName,
				allColumns, "LOWER(custName) Like LOWER(?) COLLATE NOCASE", 
				new String[]{"%"+value+"%"}, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable sale = cursorToSale(cursor);
			if(!sale.getSalesType().equals("1") && !sale.getSalesType().equals("99"))
			  sales.add(sale);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return sales;
	}
	
	/**
	 * update database entry (key = salesId) associated with SalesTable st
	 * @param st
	 * @return true if update executed successfully
	 */
	public boolean update(SalesTable st){
		boolean updated = false;
		ContentValues values = new ContentValues();
		values.put("salesId", st.getSalesId());
		values.put("custNum", st.getCustNum());
		values.put("custName", st.getCustName());
		values.put("invoiceAccount", st.getInvoiceAccount());
		values.put("salesDate",st.getSalesDate());  
		values.put("salesType", st.getSalesType());
		values.put("deliveryDate", st.getDeliveryDate());
		values.put("dueDate", st.getDueDate()); 
		values.put("packingSlipId",st.getPackingSlipId());  
		values.put("packingSlipDate", st.getPackingSlipDate());
		values.put("paymentMethod", st.getPaymentMethod());  
		values.put("invoiceId", st.getInvoiceId());
		values.put("invoiceDate", st.getInvoiceDate());  
		values.put("salesPerson",st.getSalesPerson());  
		values.put("salesTimeStart", st.getSalesTimeStart());
		values.put("salesTimeEnd", st.getSalesTimeEnd());  
		values.put("timespawn", st.getTimespawn());
		values.put("numberSalesLines", st.getNumberSalesLines());  
		values.put("totalAmount",st.getTotalAmount());  
		values.put("gps_lat", st.getGps_lat());
		values.put("gps_lon", st.getGps_lon());
		// A null export flag is written as "0", the same default that insert uses.
		String isExp = st.getIsExported();
		if(isExp==null)
			isExp = "0";
		values.put("isExported",isExp);
		// update returns the number of rows changed, so a count of 0 for an unknown salesId leaves
		// updated false.
		if(database.update(tableName, values, "salesId = ?", new String[] { st.getSalesId() })>0)
			updated = true;
		return updated;
	}

	
	/**
	 * Find all sales for day considering filtering parameters includeReturns, includeOrders and includeInternal
	 * @param includeReturns
	 * @param includeOrders 
	 * @param includeInternal include internal consumption entries
	 * @param salesDate records stored with either date format are considered. 
	 * @return sales
	 */
	public List<SalesTable> getAllSalesForDay(String salesDate, boolean includeReturns, boolean includeOrders, boolean includeInternal) {
		List<SalesTable> sales = new ArrayList<SalesTable>();
		Cursor cursor = database.query(tableName,
				allColumns, "salesDate=?", new String[]{salesDate}, null, null, null, null);
		

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			try{
				SalesTable st = cursorToSale(cursor);
				// An internal-customer type "0" row is kept only with includeInternal, any other
				// type "0" row only with includeOrders.
				if(st.getSalesType().equals("0") && st.getCustNum().equals(INTERNAL_CUST) && includeInternal){
					sales.add(st);
				}
				else if(st.getSalesType().equals("0") && !st.getCustNum().equals(INTERNAL_CUST) && includeOrders){
					sales.add(st);
				}
				else if(st.getSalesType().equals("1") && includeReturns){
					sales.add(st);
				}
				else if(st.getSalesType().equals("0") || st.getSalesType().equals("1")){
					//do nothing
				}
				else{ //other sales types
					sales.add(st);
				}
			}
			catch(Exception exc){
				Log.w(TAG, exc.getMessage());
			}
			cursor.moveToNext();
		}
		
		// also read records stored with the other date format
		String newDate = salesDate;
		// changeDateFormat maps the date to the other stored layout. When both layouts give the
		// same string, the second query is skipped, so no row is added twice.
		newDate = DateUT.changeDateFormat(newDate);
		if(!salesDate.equals(newDate)){
			cursor.close();
			cursor = database.query(tableName, allColumns, "salesDate=?", new String[]{newDate}, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				try{
					SalesTable st = cursorToSale(cursor);
					if(st.getSalesType().equals("0") && st.getCustNum().equals(INTERNAL_CUST) && includeInternal){
						sales.add(st);
					}
					else if(st.getSalesType().equals("0") && !st.getCustNum().equals(INTERNAL_CUST) && includeOrders){
						sales.add(st);
					}
					else if(st.getSalesType().equals("1") && includeReturns){
						sales.add(st);
					}
					else if(st.getSalesType().equals("0") || st.getSalesType().equals("1")){
						//do nothing
					}
					else{ //other sales types
						sales.add(st);
					}
				}
				catch(Exception exc){
					Log.w(TAG, exc.getMessage());
				}
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		return sales;
	}
	
	public List<String> getAllSaleIdsForDay(String salesDate, boolean includeAll, boolean includeOrders){
		List<String> saleIds = new ArrayList<String>();
		Cursor cursor = database.query(tableName, allColumns, "salesDate = ?", new String[]{salesDate}, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable sale = cursorToSale(cursor);
			// includeAll takes every type. includeOrders drops types "1" and "99". With neither
			// flag set, types "0", "1" and "99" are all dropped.
			if(includeAll){
				saleIds.add(sale.getSalesId());
			}
			else if(includeOrders){
				if(!sale.getSalesType().equals("1") && !sale.getSalesType().equals("99")){
					saleIds.add(sale.getSalesId());
				}
			}
			else{
				if(!sale.getSalesType().equals("0") && !sale.getSalesType().equals("1") && !sale.getSalesType().equals("99"))
					saleIds.add(sale.getSalesId());
			}
			
			cursor.moveToNext();
		}
		
		// reads from db records with the other date format
		String newDate = salesDate;
		newDate = DateUT.changeDateFormat(newDate);
		if(!salesDate.equals(newDate)){
			cursor.close();
			cursor = database.query(tableName, allColumns, "salesDate = ?", new String[]{newDate}, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SalesTable st = cursorToSale(cursor);
				if(includeAll){
					saleIds.add(st.getSalesId());
				}
				else if(includeOrders){
					if(!st.getSalesType().equals("1") && !st.getSalesType().equals("99")){
						saleIds.add(st.getSalesId());
					}
				}
				else{
					if(!st.getSalesType().equals("0") && !st.getSalesType().equals("1") && !st.getSalesType().equals("99"))
						saleIds.add(st.getSalesId());
				}
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		return saleIds;
	}
	
	public List<SalesTable> getAllPreSalesForDay(String salesDate, boolean includeInternal) {
		List<SalesTable> sales = new ArrayList<SalesTable>();
		Cursor cursor = database.query(tableName,
				allColumns, "salesDate=?", new String[]{salesDate}, null, null, null, null);
		

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			try{
				SalesTable st = cursorToSale(cursor);
				// Type "0" rows from other customers are always kept. Rows for the internal
				// customer are kept only when includeInternal is set.
				if(st.getSalesType().equals("0") && st.getCustNum().equals(INTERNAL_CUST) && includeInternal){
					sales.add(st);
				}
				else if(st.getSalesType().equals("0") && !st.getCustNum().equals(INTERNAL_CUST)){
					sales.add(st);
				}
			}
			catch(Exception exc){
				Log.w(TAG, exc.getMessage());
			}
			cursor.moveToNext();
		}
		
		// also read records stored with the other date format
		String newDate = salesDate;
		newDate = DateUT.changeDateFormat(newDate);
		if(!salesDate.equals(newDate)){
			cursor.close();
			cursor = database.query(tableName, allColumns, "salesDate=?", new String[]{newDate}, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				try{
					SalesTable st = cursorToSale(cursor);
					if(st.getSalesType().equals("0") && st.getCustNum().equals(INTERNAL_CUST) && includeInternal){
						sales.add(st);
					}
					else if(st.getSalesType().equals("0") && !st.getCustNum().equals(INTERNAL_CUST)){
						sales.add(st);
					}
				}
				catch(Exception exc){
					Log.w(TAG, exc.getMessage());
				}
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		return sales;
	}
	
	public List<SalesTable> getAllReturnsForDay(String salesDate){
		List<SalesTable> sales = new ArrayList<SalesTable>();
		Cursor cursor = database.query(tableName,
				allColumns, "salesDate=?", new String[]{salesDate}, null, null, null, null);
		

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable st = cursorToSale(cursor);
			if(st.getSalesType().equals("1")){
				sales.add(st);
			}
			cursor.moveToNext();
		}
		
		// also read records stored with the other date format
		String newDate = salesDate;
		newDate = DateUT.changeDateFormat(newDate);
		if(!salesDate.equals(newDate)){
			cursor.close();
			cursor = database.query(tableName, allColumns, "salesDate=?", new String[]{newDate}, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SalesTable st = cursorToSale(cursor);
				if(st.getSalesType().equals("1")){
					sales.add(st);
				}
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		return sales;
	}
	
	public List<SalesTable> getAllNonFiscalSalesForDay(String salesDate){
		List<SalesTable> sales = new ArrayList<SalesTable>();
		Cursor cursor = database.query(tableName,
				allColumns, "salesDate=?", new String[]{salesDate}, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable st = cursorToSale(cursor);
			if(st.getSalesType().equals("2")){
				sales.add(st);
			}
			cursor.moveToNext();
		}
		
		// also read records stored with the other date format
		String newDate = salesDate;
		newDate = DateUT.changeDateFormat(newDate);
		if(!salesDate.equals(newDate)){
			cursor.close();
			cursor = database.query(tableName, allColumns, "salesDate=?", new String[]{newDate}, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SalesTable st = cursorToSale(cursor);
				if(st.getSalesType().equals("2")){
					sales.add(st);
				}
				cursor.moveToNext();
			}
		}

		cursor.close();
		return sales;
	}
	
	public List<SalesTable> getAllFiscalSalesForDay(String salesDate){
		List<SalesTable> sales = new ArrayList<SalesTable>();
		Cursor cursor = database.query(tableName,
				allColumns, "salesDate=?", new String[]{salesDate}, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable st = cursorToSale(cursor);
			if(st.getSalesType().equals("3")){
				sales.add(st);
			}
			cursor.moveToNext();
		}
		
		// also read records stored with the other date format
		String newDate = salesDate;
		newDate = DateUT.changeDateFormat(newDate);
		if(!salesDate.equals(newDate)){
			cursor.close();
			cursor = database.query(tableName, allColumns, "salesDate=?", new String[]{newDate}, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SalesTable st = cursorToSale(cursor);
				if(st.getSalesType().equals("3")){
					sales.add(st);
				}
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		return sales;
	}
	
	/**
	 * Get list of entries with name parameter value
	 * @param name
	 * @param includeReturns
	 * @return sales
	 */
	public List<SalesTable> getSalesForClient(String name, boolean includeReturns) {
		List<SalesTable> sales = new ArrayList<SalesTable>();
		Cursor cursor = database.query(tableName, allColumns, "custName = ?", new String[] { name }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable st = cursorToSale(cursor);
			// Returns are dropped unless includeReturns is set. Type "0" rows for the store
			// customer are always dropped.
			if(st.getSalesType().equals("1") && !includeReturns){
				//do nothing
			}
			else if(st.getSalesType().equals("0") && st.getCustNum().equals(MainActivity.STORE)){
				//do nothing
			}
			else{
				sales.add(st);
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return sales;
	}
	
	/**
	 * List of SalesTable entries associated with not exported sales
	 * @return sales
	 */
	public List<SalesTable> getAllNotExportedSales(){
		List<SalesTable> sales = new ArrayList<SalesTable>();
		// Only rows stored with the exact string "0" match. Rows whose flag is NULL are left out.
		Cursor cursor = database.query(tableName, allColumns, "isExported=?", new String[]{"0"}, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable sale = cursorToSale(cursor);
			sales.add(sale);
			cursor.moveToNext();
		}
		
		cursor.close();
		return sales;
	}
	
	/**
	 * Delete exported sales entries by comparing their date (day.month.year) with the given date
	 * @param day
	 * @param month zero-based
	 * @param year
	 * @return salesIds List<String>
	 */
	public List<String> deleteSalesUpToDate(int day, int month, int year){
		List<String> sales = new ArrayList<String>();
		
		Cursor cursor = database.query(tableName, allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SalesTable st = cursorToSale(cursor);
			String exp = st.getIsExported();
			// A null export flag counts as not exported, so that row is never deleted.
			if(exp == null)
				exp = "0";
			if(exp.equals("1")){
				// Only exported rows get here. The salesDate is split on dots as day.month.year,
				// so "05.03.2024" gives day 5, month 3 and year 2024. A date in another layout
				// makes parseInt or the array index throw, and the throw stops the whole loop.
				String[] sDateParts = st.getSalesDate().split("\\.");
				int saleD = Integer.parseInt(sDateParts[0]);
				int saleM = Integer.parseInt(sDateParts[1]);
				int saleY = Integer.parseInt(sDateParts[2]);
				
				if(year>saleY){
					// Rows are deleted by salesId while the cursor that was read before the loop
					// is still being walked.
					database.delete(tableName, "salesId=?", new String[]{st.getSalesId()});
					sales.add(st.getSalesId());
				}
				else if(year==saleY){
					// The month argument is zero-based and the stored month is one-based, so month
					// 2 is compared against a stored month of 3.
					if((month+1)>saleM){
						database.delete(tableName, "salesId=?", new String[]{st.getSalesId()});
						sales.add(st.getSalesId());
					}
					else if((month+1)==saleM){
						if((day == saleD) || (day>saleD)){
							database.delete(tableName, "salesId=?", new String[]{st.getSalesId()});
							sales.add(st.getSalesId());
						}
					}
				}
			}
			cursor.moveToNext();
		}
		cursor.close();
		return sales;
	}
	
	/**
	 * Verifies if every SalesTable entry is flagged as exported
	 * @return isExported if all sales were exported
	 */
	public boolean checkIsExported(){
		boolean isExported = true;
		
		// Finding any row with isExported "0" means not everything is exported. A row whose flag
		// is NULL does not match and is not counted.
		Cursor cursor = database.query(tableName, allColumns, "isExported = ?", new String[]{"0"}, null, null, null);
		
		if(cursor.moveToFirst())
			isExported = false;
		
		cursor.close();
		
		return isExported;
	}
	
	/**
	 * Check if any unfinished sales entries exists (sale still in progress)
	 * @return has unfinished
	 */
	public boolean checkUnfinished(){
		boolean unfinished = false;
		
		Cursor cursor = database.query(tableName, allColumns, null, null, null, null, null);
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SalesTable st = cursorToSale(cursor);
			String check = st.getNumberSalesLines();
			// A sale counts as unfinished when it has no line count, a count of "0", or no end
			// time. One such row is enough.
			if(check==null || check.equals("0") || check.equals(""))
				unfinished = true;
			check = st.getSalesTimeEnd();
			if(check==null || check.equals("")){
				unfinished = true;
			}
			cursor.moveToNext();
		}
		cursor.close();
		return unfinished;
	}
	
	/**
	 * List of unfinished (in progress) sales
	 * @return unfinishedSales List<SalesTable>
	 */
	public List<SalesTable> getAllUnfinishedSales(){
		List<SalesTable> unfinishedSales = new ArrayList<SalesTable>();
		
		Cursor cursor = database.query(tableName, allColumns, null, null, null, null, null);
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SalesTable st = cursorToSale(cursor);
			String check = st.getNumberSalesLines();
			String check2 = st.getSalesTimeEnd();
			// A sale is added only once, even when both of its checks fail.
			if(check==null || check.equals("0") || check.equals("")){
				unfinishedSales.add(st);
			}
			else if(check2==null || check2.equals("")){
				unfinishedSales.add(st);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return unfinishedSales;
	}
	
	/**
	 * Get list of SalesTable entries representing sales not exported before today
	 * @param today
	 * @return sales List<SalesTable> list of older sales entries not yet exported
	 */
	public List<SalesTable> getOlderNotExportedSales(String today){
		List<SalesTable> sales = new ArrayList<SalesTable>();
		Cursor cursor = database.query(tableName, allColumns, "isExported=?", new String[]{"0"}, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable sale = cursorToSale(cursor);
			// The row is skipped when its salesDate equals today's string exactly, so today
			// written in the other date layout does not match.
			if((!sale.getSalesType().equals("1") || !sale.getSalesType().equals("99")) && 
					!sale.getSalesDate().equals(today)){
				sales.add(sale);				
			} 
			
			cursor.moveToNext();
		}
		
		cursor.close();
		return sales;
	}
	
	/**
	 * Get salesId of every entry in data used to key table (id) not exported before today
	 * @param today
	 * @return saleIds List<String> each salesId is the key to record in SalesTable
	 */
	public List<String> getSalesIdsForOlderNotExported(String today){
		List<String> saleIds = new ArrayList<String>();
		Cursor cursor = database.query(tableName, allColumns, "isExported=?", new String[]{"0"}, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable sale = cursorToSale(cursor);
			if((!sale.getSalesType().equals("1") || !sale.getSalesType().equals("99")) && 
					!sale.getSalesDate().equals(today)){
				saleIds.add(sale.getSalesId());				
			} 
			
			cursor.moveToNext();
		}
		
		cursor.close();
		return saleIds;
	}
	
	/**
	 * Find first sales entry that has passed invoiceId parameter
	 * @param invoiceId
	 * @return sale SalesTable
	 */
	public SalesTable getSaleForInvoiceid(String invoiceId) {
		SalesTable sale = null;
		Cursor cursor = database.query(tableName, allColumns, "invoiceId=?", new String[]{invoiceId}, null, null, null);
		
		// When several rows share the invoiceId, only the first row returned by the query is used.
		if(cursor.moveToFirst()){
			sale = cursorToSale(cursor);
		}
		
		cursor.close();
		return sale;
	}
	
	/**
	 * Get the salesId of the entry with the given invoiceId; an entry of sales type 3 is preferred.
	 * @param invoiceId
	 * @return salesId 
	 */
	public String getSalesIdFromInvoiceId(String invoiceId){
		String salesId = null;
		Cursor cursor = database.query(tableName, allColumns, "invoiceId=?", new String[]{invoiceId}, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable sale = cursorToSale(cursor);
			// The first match is kept as a fallback. A later row of type "3" replaces it, and when
			// several rows have type "3" the last one read wins.
			if(salesId==null)
				salesId = sale.getSalesId();
			else if(sale.getSalesType().equals("3"))
				salesId = sale.getSalesId();
			
			cursor.moveToNext();
		}
		
		cursor.close();
		return salesId;
	}
	
	/**
	 * Find every SalesTable instance with isExported equal 0, that is, not exported data
	 * @return ids List<String>
	 */
	public List<String> getNotExportedSalesIds(){
		List<String> ids = new ArrayList<String>();
		Cursor cursor = database.query(tableName, allColumns, "isExported=?", new String[]{"0"}, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesTable sale = cursorToSale(cursor);
			ids.add(sale.getSalesId());			
			cursor.moveToNext();
		}
		
		cursor.close();
		return ids;
	}
	
	/**
	 * Returns SalesTable for given invoiceId key code
	 * @param invoiceId
	 * @return salesEntry SalesTable
	 */
	public SalesTable getTableFromInvoiceId(String invoiceId){
		SalesTable sale = null;
		Cursor cursor = database.query(tableName, allColumns, "invoiceId=?", new String[]{invoiceId}, null, null, null);
		
		cursor.moveToFirst();
		// A row is returned only when exactly one row has this invoiceId. No match or several
		// matches both give null.
		if(cursor.isFirst() && cursor.isLast()){
			sale = cursorToSale(cursor);
		}
		
		cursor.close();
		return sale;
	}
	
	/**
	 * Get list of all sales ids for given client custNum
	 * @param custNum
	 * @return salesIds List<String>
	 */
	public List<String> getIdsForSalesForClient(String custNum){
		List<String> salesIds = new ArrayList<String>();
		Cursor cursor = database.query(tableName, allColumns, "custNum = ?", new String[]{custNum}, null, null, null);
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SalesTable st = cursorToSale(cursor);
			salesIds.add(st.getSalesId());
			cursor.moveToNext();
		}
		
		cursor.close();
		return salesIds;
	}
	
	/**
	 * Get all sales for given client with custNum that are not of type return
	 * @param custNum
	 * @param salesIdCurrent
	 * @return salesIds List<SalesTable>
	 */
	public List<SalesTable> getReturnSalesForClient(String custNum, String salesIdCurrent){
		List<SalesTable> salesIds = new ArrayList<SalesTable>();
		Cursor cursor = database.query(tableName, allColumns, "custNum = ?", new String[]{custNum}, null, null, null);
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SalesTable st = cursorToSale(cursor);
			// The sale with salesIdCurrent and every row of type "1" are left out.
			if(!st.getSalesId().equals(salesIdCurrent) && !st.getSalesType().equals("1"))
				salesIds.add(st);
			cursor.moveToNext();
		}
		
		cursor.close();
		return salesIds;
	}
	
	/**
	 * Delete any record from SalesTable that are unfinished and not valid
	 * @return true if the delete statement ran
	 */
	public boolean deleteUnfinishedSale(){
		// Only rows where both columns equal the empty string match. Rows where these columns are
		// NULL are not deleted.
		return (database.delete(tableName, "numberSalesLines = ? AND salesTimeEnd = ?", new String[]{"",""})>-1);
	}
}
