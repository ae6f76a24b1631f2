/*
 * Defines the app's local SQLite schema as one CREATE TABLE string per table and hands it to
 * Android's SQLiteOpenHelper, which opens or creates a database file under a fixed name and
 * version. When no file exists yet, onCreate runs every statement. When an existing file carries a
 * lower version, onUpgrade drops every table and rebuilds the same schema, so all stored rows are
 * lost. Almost every column is declared as text, including amounts, quantities, dates and flags.
 * Callers therefore store and parse these values as strings themselves.
 */
package com.galnera.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper{

	/**
	 * Customer table keyed by custNum. Both custName and eik are not null, so an insert that
	 * leaves either out fails. The key on custNum also rejects a second row with the same number.
	 */
	private static final String DATABASE_CREATE_CUSTTABLE = "create table CustTable("
			+ "custNum text primary key unique, "
			+ "custName text  not null , "
			+ "invoiceAccount text,"
			+ "custGroup text"
			+ " key , "
			+ "custSubGroup text, "
			+ "invoiceAddress text, "
			+ "address text, "
			+ "eik text not null, "
			+ "bulstat text,"
			+ "mol text, "
			+ "tel text, "
			+ "mobile text, "
			+ "email text, "
			+ "contactPerson1 text, "
			+ "contactPerson2 text, "
			+ "paymentMethod text, "
			+ "gps_lat text, " 
			+ "gps_lon text, "
			+ "payTerms text, "
			+ "paymentLimit text, "
			+ "isNew text, "
			+ "maxDiscount text, "
			+ "priceListId text, " 
			+ "reqInventListId text);";

	/**
	 * Item master keyed by itemId. Prices, weight and maxDiscount are kept as text.
	 */
	private static final String DATABASE_CREATE_INVENTTABLE = "create table InventTable(itemId text primary key, "
			+ "itemName text, "
			+ "itemGroup text, " 
			+ "itemSubGroup text, "
			+ "baseUnit text, "
			+ "basePrice text, " 
			+ "ean text, "
			+ "weight text, "
			+ "itemGroupName text, "
			+ "itemSubGroupName text, "
			+ "store text, "
			+ "picUrl text, "
			+ "maxDiscount text);";

	/**
	 * Sales header keyed by salesId. Totals, the line count and the isExported flag are all text
	 * columns.
	 */
	private static final String DATABASE_CREATE_SALESTABLE = "create table SalesTable (salesId text primary key, "
			+ "custNum text, "
			+ "custName text, " 
		+ "invoiceAccount text, "
			+ "salesDate text, "
			+ "salesType text, "
			+ "deliveryDate text, " 
			+ "dueDate text, " 
			+ "packingSlipId text, "
			+ "packingSlipDate text, " 
			+ "paymentMethod text, " 
			+ "invoiceId text, " 
			+ "invoiceDate text, "
			+ "salesPerson text, "
			+ "salesTimeStart text, "
			+ "salesTimeEnd text, "
			+ "timespawn text, "
			+ "numberSalesLines text, "
			+ "totalAmount text, "
			+ "gps_lat text, " 
			+ "gps_lon text, "
			+ "isExported text);";

	/**
	 * Order lines carry the header's salesId as a plain text column with no foreign key. Nothing
	 * stops a line from pointing at a missing header, and deleting a header leaves its lines in
	 * place. The autoincrement id is never reused, even after a delete.
	 */
	private static final String DATABASE_CREATE_SALESLINE = "create table SalesLine (id integer primary key autoincrement, "
			+ "salesId text, "
			+ "itemId text, " 
			+ "itemName text,"
			+ "store text, "
			+ "qty text, "
			+ "salesPrice text, " 
			+ "percent1 text, "
			+ "percent2 text, " 
		+ "lineAmount text, "
			+ "tax text, "
			+ "totalLineAmount text, " 
			+ "promoId1 text, "
			+ "promoId2 text, " 
			+ "inventTransId text, "
			+ "isExported text);";

	/**
	 * Open invoices keyed by invoiceId, with invoiced and paid amounts as text.
	 */
	private static final String DATABASE_CREATE_PAYMENTTABLE = "create table Payment (invoiceId text primary key, "
			+ "custNum text, "
			+ "custName text, " 
			+ "invoiceDate text, "
			+ "dueDate text, "
			+ "invoiceAccount text, " 
			+ "invoiceAmount text, "
			+ "paymentAmount text);";
	
	/**
	 * Payments keyed by paymentId. The isExported column is stored with each payment row.
	 */
	private static final String DATABASE_CREATE_PAYMENTTRANSTABLE = "create table PaymentTrans (paymentId text primary key, "
			+ "custNum text, "
			+ "custName text, " 
			+ " paymentDate text, "
			+ "paymentAmount text, "
			+ "paymentTime text, "
			+ "paymentInvoice text, " 
			+ "isExported text);";
	
	
	/**
	 * One row per type, because type is the primary key. nextNumber is the only bigint column in
	 * the schema.
	 */
	private static final String DATABASE_CREATE_NUMBERSEQUENCETABLE = "create table NumSeqTable (type text primary key, "
			+ "nextNumber bigint, "
			+ "userId text, "
			+ "format text, "
			+ "comment text);";	
	
	/**
	 * Price and promotion rules with no primary key. Identical rows can coexist, and lookups have
	 * to match on the code, type and date columns.
	 */
	private static final String DATABASE_CREATE_PRICETABLE = "create table PriceTable (promoNum text, "
			+ "promoType text, "
			+ "promoRank text, " 
			+ " promoName text, "
			+ "itemType text, "
			+ "itemCode text, "
			+ "custType text, " 
			+ "custCode text, "
			+ "startDate text, "
			+ "endDate text, "
			+ "percent text, " 
			+ "salesPrice text);";
	
	/**
	 * Device settings keyed by imei. The user column is unique as well, so two devices cannot
	 * share one user value.
	 */
	private static final String DATABASE_CREATE_OPTIONTABLE = "create table Option (imei text primary key, "
			+ "typeSales text, "
			+ "onHandControl text, "
			+ "serviceAddress text, " 
			+ "company text, "
			+ "user text unique, "
			+ "username text, " 
			+ "password text, "
			+ "theme integer, "
			+ "clientEdt text, " 
			+ "manualBatchChoice text, " 
			+ "appVersion text, " 
			+ "gcmRegId text, "
			+ "comment text, " 
			+ "baseUnitType text, " 
			+ "syncOutAll text," 
			+ "deliveryDateDelay text, " 
			+ "trackGPS text, "
			+ "localNumSeq text, "
			+ "canReturn text, "
			+ "exportType text, "
			+ "printType text);";	
	
	/**
	 * Stock movements with no primary key. Several rows may share one inventTransId.
	 */
	private static final String DATABASE_CREATE_INVENTTRANSTABLE = "create table InventTrans ("
			+ "inventTransId text, "
			+ "qty text, " 
			+ "inventDimId text, "
			+ "itemId text, "
			+ "batchId text, " 
			+ "isExported text);";
	
	
	/**
	 * On-hand stock, one row per inventDimId.
	 */
	private static final String DATABASE_CREATE_INVENTSUMTABLE = "create table InventSum ("
			+ "inventDimId text primary key, "
			+ "batchId text, " 
			+ "bestBefore text, "
			+ "itemId text, "
			+ "inventOnHand text, "
			+ "isEmpty text);";
	
	
	/**
	 * Maps a customer to a store per item group or item, under a surrogate autoincrement id.
	 */
	private static final String DATABASE_CREATE_STORETABLE = "create table Store ("
			+ "id integer primary key autoincrement, "
			+ "custNum text, " 
			+ "itemGroup text, "
			+ "itemId text, "
			+ "store text);";
	
	/**
	 * Company details such as bank data, under a surrogate autoincrement id.
	 */
	private static final String DATABASE_CREATE_COMPANYTABLE = "create table Company ("
			+ "id integer primary key autoincrement, "
			+ "companyName text, "
			+ "invoiceAddress text, " 
			+ "mol text, "
			+ "address text, "
			+ "eik text, " 
			+ "bulstat text, " 
			+ "iban text, "
			+ "bic text, "
			+ "bankName text);";
	
	/**
	 * Prices per price list and item. Duplicates are not blocked, because only the surrogate id is
	 * unique.
	 */
	private static final String DATABASE_CREATE_PRICELISTTABLE = "create table PriceList ("
			+ "id integer primary key autoincrement, "
			+ "priceListId text, " 
			+ "itemId text, "
			+ "price text, "
			+ "maxDiscount text);";	
	
	/**
	 * Tasks keyed by a text id. deadLineDate and deadLineTime are not null, so a task cannot be
	 * inserted without both. status is stored as an integer.
	 */
	private static final String DATABASE_CREATE_TASKTABLE = "create table Task ("
			+ "id text primary key, " 
			+ "type text, "
			+ "name text, "
			+ "priority text, "
			+ "status integer, "
			+ "custNum text, "
			+ "deadLineDate text not null, "
			+ "deadLineTime text not null, "
			+ "startDate text, "
			+ "startTime text, "
			+ "endDate text, "
			+ "endTime text, "
			+ "timespawn text, "
			+ "isExported text);";
	
	/**
	 * Check lines of a task, linked through taskId as plain text with no constraint.
	 */
	private static final String DATABASE_CREATE_TASKLINETABLE = "create table TaskLine ("
			+ "id integer primary key autoincrement, "
			+ "taskId text, "
			+ "desc text, " 
			+ "checkValue text, "
			+ "value text, "
			+ "comment text, "
			+ "isExported text);";
	
	/**
	 * Key/value pairs attached to a sales header via salesId, one row per pair.
	 */
	private static final String DATABASE_CREATE_SALESDATA = "create table SalesData ("
			+ "id integer primary key autoincrement, "
			+ "salesId text, "
			+ "salesdata text, "
			+ "salesdataValue text);";
	
	/**
	 * Key/value pairs attached to a sales line via saleslineId.
	 */
	private static final String DATABASE_CREATE_SALESLINEDATA = "create table SalesLineData ("
			+ "id integer primary key autoincrement, "
			+ "saleslineId text, "
			+ "saleslinedata text, "
			+ "saleslinedataValue text);";
	
	/**
	 * Return entries per item and batch.
	 */
	private static final String DATABASE_CREATE_RETURNTABLE = "create table Return ("
			+ "id integer primary key autoincrement, "
			+ "itemId text, "
			+ "batchId text, "
			+ "price text, "
			+ "icon text);";
	
	/**
	 * Minimum quantities per reqInventListId and item.
	 */
	private static final String DATABASE_CREATE_REQINVENTTABLE = "create table ReqInvent ("
			+ "id integer primary key autoincrement, "
			+ "reqInventListId text, "
			+ "itemId text, "
			+ "min text);";
	
	/**
	 * Server and file-exchange settings keyed by imei.
	 */
	private static final String DATABASE_CREATE_SERVERSETTINGSTABLE = "create table ServerSettings ("
			+ "imei text primary key, "
			+ "protect text, "
			+ "password text, "
			+ "importPath text, "
			+ "exportPath text, "
			+ "separateSalesExport text, "
			+ "exportPathSales text, "
			+ "checkLockFileName text, "
			+ "checkLockPath text, "
			+ "fileSeparator text, "
			+ "downFileSeparator text, "
			+ "exportInventTrans text, "
			+ "lastFailedUploadDate text);";

	

	/**
	 * The file name under which the schema is stored.
	 */
	private static final String DATABASE_NAME = "PflDB";
	/**
	 * Raising this number makes the next open of an existing file call onUpgrade, which wipes and
	 * rebuilds it. A schema change here only reaches installed databases if this number is raised.
	 */
	private static final int DATABASE_VERSION = 2;

	public MySQLiteHelper(Context context) {
		// A null cursor factory makes queries use the default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE_CUSTTABLE);
		database.execSQL(DATABASE_CREATE_INVENTTABLE);
		database.execSQL(DATABASE_CREATE_SALESTABLE);
		database.execSQL(DATABASE_CREATE_SALESLINE);
		database.execSQL(DATABASE_CREATE_PAYMENTTABLE);
		database.execSQL(DATABASE_CREATE_NUMBERSEQUENCETABLE);
		database.execSQL(DATABASE_CREATE_PAYMENTTRANSTABLE);
		database.execSQL(DATABASE_CREATE_PRICETABLE);
		database.execSQL(DATABASE_CREATE_OPTIONTABLE);
		database.execSQL(DATABASE_CREATE_INVENTTRANSTABLE);
		database.execSQL(DATABASE_CREATE_INVENTSUMTABLE);
		database.execSQL(DATABASE_CREATE_STORETABLE);
		database.execSQL(DATABASE_CREATE_COMPANYTABLE);
		database.execSQL(DATABASE_CREATE_PRICELISTTABLE);
		database.execSQL(DATABASE_CREATE_TASKTABLE);
		database.execSQL(DATABASE_CREATE_TASKLINETABLE);
		database.execSQL(DATABASE_CREATE_SALESDATA);
		database.execSQL(DATABASE_CREATE_SALESLINEDATA);
		database.execSQL(DATABASE_CREATE_RETURNTABLE);
		database.execSQL(DATABASE_CREATE_REQINVENTTABLE);
		database.execSQL(DATABASE_CREATE_SERVERSETTINGSTABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The log tag is the fully qualified class name.
		Log.w(MySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion	+ ", which will destroy all old data");

		// Each drop uses IF EXISTS, so the rebuild succeeds even when some tables are missing. An
		// upgrade from any older version ends with the same empty schema as a fresh install.
		db.execSQL("DROP TABLE IF EXISTS CustTable");
		db.execSQL("DROP TABLE IF EXISTS InventTable");
		db.execSQL("DROP TABLE IF EXISTS SalesTable");
		db.execSQL("DROP TABLE IF EXISTS SalesLine");
		db.execSQL("DROP TABLE IF EXISTS Payment");
		db.execSQL("DROP TABLE IF EXISTS NumSeqTable");
		db.execSQL("DROP TABLE IF EXISTS PaymentTrans");
		db.execSQL("DROP TABLE IF EXISTS PriceTable");
		db.execSQL("DROP TABLE IF EXISTS Option");
		db.execSQL("DROP TABLE IF EXISTS InventTrans");
		db.execSQL("DROP TABLE IF EXISTS InventSum");
		db.execSQL("DROP TABLE IF EXISTS Store");
		db.execSQL("DROP TABLE IF EXISTS Company");
		db.execSQL("DROP TABLE IF EXISTS PriceList");
		db.execSQL("DROP TABLE IF EXISTS Task");
		db.execSQL("DROP TABLE IF EXISTS TaskLine");
		db.execSQL("DROP TABLE IF EXISTS SalesData");
		db.execSQL("DROP TABLE IF EXISTS SalesLineData");
		db.execSQL("DROP TABLE IF EXISTS Return");
		db.execSQL("DROP TABLE IF EXISTS ReqInvent");
		db.execSQL("DROP TABLE IF EXISTS ServerSettings");
		// Recreates all tables through the same path as a first install.
		onCreate(db);
	}

}
