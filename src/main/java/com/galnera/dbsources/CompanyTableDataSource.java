/*
 * Stores and reads the company record in a SQLite table named Company through the app's
 * MySQLiteHelper. A caller must call open() before any query or write, because the database field
 * stays null until then, and close() releases the helper's connection. createCompany inserts a row
 * and reads it back by rowid, getTable returns the record only when the table holds one row,
 * update rewrites a row by id and deleteAll empties the table. Rows become CompanyTable objects
 * through cursorToCompany, which reads columns by position.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.CompanyTable;
import com.galnera.main.MySQLiteHelper;

public class CompanyTableDataSource {

	// Database fields
		private SQLiteDatabase database;
		/**
		 * The helper is created per data source; open() takes its writable database and close()
		 * closes the helper.
		 */
		private MySQLiteHelper dbHelper;
		/**
		 * The order here is the column order of every query, and cursorToCompany reads cursor
		 * indexes 0 to 9 in this same order, so both must change together.
		 */
		private String[] allColumns = { "id", "companyName", "invoiceAddress", "mol", "address", "eik",
				"bulstat", "iban", "bic", "bankName"};
		private final String tableName = "Company";

		public CompanyTableDataSource(Context context) {
			dbHelper = new MySQLiteHelper(context);
		}

		public void open() throws SQLException {
			database = dbHelper.getWritableDatabase();
		}

		public void close() {
			dbHelper.close();
		}

		public CompanyTable createCompany(String companyName, String invoiceAddress, String custName, String custAddress,
				String eik, String bulstat, String iban, String bic, String bankName) {
			ContentValues values = new ContentValues();
			values.put("companyName", companyName);
			values.put("invoiceAddress", invoiceAddress);
			values.put("mol", custName);
			values.put("address", custAddress);
			values.put("eik", eik);
			values.put("bulstat", bulstat);
			values.put("iban", iban);
			values.put("bic", bic);
			values.put("bankName", bankName);
			// SQLiteDatabase.insert returns the new rowid, or -1 on failure; with -1 the read-back
			// finds no row and null is returned.
			long insertId = database.insert(tableName, null, values);

			// The new row is read back by its rowid, so only the inserted row is handed back.
			Cursor cursor = database.query(tableName, allColumns, 
					"rowid = ?", new String[] { String.valueOf(insertId) }, null, null, null);
			
			// Query the newly created row
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			CompanyTable newCompany = cursorToCompany(cursor);
			cursor.close();

			// return the newly created company
			return newCompany;
		}

		/**
		 * Index 0 is read as an int id and indexes 1 to 9 as strings, matching allColumns.
		 */
		private CompanyTable cursorToCompany(Cursor cursor) {
			CompanyTable company = new CompanyTable();

			company.setId(cursor.getInt(0));
			company.setCompanyName(cursor.getString(1));
			company.setInvoiceAddress(cursor.getString(2));
			company.setMol(cursor.getString(3));
			company.setAddress(cursor.getString(4));
			company.setEik(cursor.getString(5));
			company.setBulstat(cursor.getString(6));
			company.setIban(cursor.getString(7));
			company.setBic(cursor.getString(8));
			company.setBankName(cursor.getString(9));
			
			return company;
		}

		public CompanyTable getTable() {
			CompanyTable ct = new CompanyTable();
			
			Cursor cursor = database.query(tableName, 
					allColumns, null, 
					null, null, null, null);
			cursor.moveToFirst();
			// Both tests hold only when the query returned exactly one row; with zero or several
			// rows the empty CompanyTable created above is returned.
			if (cursor.isFirst() && cursor.isLast()) {
				CompanyTable tab = cursorToCompany(cursor);
				ct = tab;
			}
			// Make sure to close the cursor
			cursor.close();
			return ct;
		}
		
		public void deleteAll() {
			database.delete(tableName, null,null);
		}

		
		public boolean update(CompanyTable ct) {

			ContentValues values =  new ContentValues();
			// The id is written back as well, but it equals the WHERE argument, so the row keeps
			// its id.
			values.put("id", ct.getId());
			values.put("companyName", ct.getCompanyName());
			values.put("invoiceAddress", ct.getInvoiceAddress());
			values.put("mol", ct.getMol());
			values.put("address", ct.getAddress());
			values.put("eik", ct.getEik());
			values.put("bulstat", ct.getBulstat());
			values.put("iban", ct.getIban());
			values.put("bic", ct.getBic());
			values.put("bankName", ct.getBankName());
			
			long retValue=0;
				
				retValue = database.update(tableName,
						values,"id=?",
						new String[] { String.valueOf(ct.getId()) });
				
			
			// update returns the number of rows changed, so this is false when no row matched the id.
			return (retValue > 0) ? true : false;
		}
}
