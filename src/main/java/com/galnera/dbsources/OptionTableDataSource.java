/*
 * Holds the app's settings in the "Option" table: device imei, sales type, service address,
 * company, login fields, a numeric theme and further flags stored as strings. createOption inserts
 * a row and reads it back by imei, while getSettings and getUserTheme read rows back into
 * OptionsTable objects. updateOption and updateTheme rewrite every column from an OptionsTable.
 * checkAuthentication only tests whether a row with a given imei exists.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.OptionsTable;
import com.galnera.main.MySQLiteHelper;

public class OptionTableDataSource {
  /**
   * Null until open() runs; every query and write below goes through it, and close() closes the
   * helper that owns it.
   */
  private SQLiteDatabase database;
  private MySQLiteHelper dbHelper;
  /**
   * cursorToOption reads by index in this order, so "username" is index 5, "user" is index 6 and
   * theme at index 8 is read as an int; keep both in step when adding columns.
   */
  private String[] allColumns = { "imei", "typeSales",
      "onHandControl","serviceAddress",
      "company", "username",
      "user", "password",
      "theme", "clientEdt",
      "manualBatchChoice", "appVersion",
      "gcmRegId", "comment",
      "baseUnitType", "syncOutAll",
      "deliveryDateDelay", "trackGPS",
      "localNumSeq","canReturn",
      "exportType","printType"};

  public OptionTableDataSource(Context context) {
    dbHelper = new MySQLiteHelper(context);
  } // OptionTableDataSource()

  public void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  } // open()

  public void close() {
    dbHelper.close();
  } // close()

  public OptionsTable createOption(String imei, String typeSales, String onHandControl, String serviceAddress,
	  String company, String user, String username, String password, int theme, String clientEdt,
	  String manualBatchChoice, String appVersion, String gcmRegId, String comment, String baseUnitType,
	  String syncOutAll, String deliveryDateDelay, String trackGps, String localNumSeq, String canReturn,
	  String exportType, String printType) {
    ContentValues values = new ContentValues();
    values.put("imei", imei);
    values.put("typeSales", typeSales);
    values.put("onHandControl", onHandControl);
    values.put("serviceAddress", serviceAddress);
    values.put("company", company);
    // Both user and username are stored; the parameter list puts user before username, while the
    // column list puts username first.
    values.put("user", user);
    values.put("username", username);
    values.put("password", password);
    // theme is the only setting stored as an int; all the others are strings.
    values.put("theme", theme);
    values.put("clientEdt", clientEdt);
    values.put("manualBatchChoice", manualBatchChoice);
    values.put("appVersion", appVersion);
    values.put("gcmRegId", gcmRegId);
    values.put("comment", comment);
    values.put("baseUnitType", baseUnitType);
    values.put("syncOutAll", syncOutAll);
    values.put("deliveryDateDelay", deliveryDateDelay);
    values.put("trackGPS", trackGps);
    values.put("localNumSeq", localNumSeq);
    values.put("canReturn", canReturn);
    values.put("exportType", exportType);
    values.put("printType", printType);

    // The insert's result is not checked, and the object returned is built from the first row
    // found with this imei, not from the arguments.
    database.insert("Option", null, values);
    Cursor cursor = database.query("Option", allColumns, "imei=?",
	  new String[]{imei}, null, null, null);
    cursor.moveToFirst();
    OptionsTable newOption = cursorToOption(cursor);
    cursor.close();
    return newOption;
  } // createOption()

  /**
   * Maps the cursor's current row by position, so the cursor must already sit on a row.
   */
  private OptionsTable cursorToOption(Cursor cursor) {
    OptionsTable options = new OptionsTable();
	options.setImei(cursor.getString(0));
    options.setTypeSales(cursor.getString(1));
    options.setOnHandControl(cursor.getString(2));
    options.setServiceAddress(cursor.getString(3));
    options.setCompany(cursor.getString(4));
    options.setUsername(cursor.getString(5));
    options.setUser(cursor.getString(6));
    options.setPassword(cursor.getString(7));
    options.setTheme(cursor.getInt(8));
    options.setClientEdt(cursor.getString(9));
    options.setManualBatchChoice(cursor.getString(10));
    options.setAppVersion(cursor.getString(11));
    options.setGcmRegId(cursor.getString(12));
    options.setComment(cursor.getString(13));
    options.setBaseUnitType(cursor.getString(14));
    options.setSyncOutAll(cursor.getString(15));
    options.setDeliveryDateDelay(cursor.getString(16));
    options.setTrackGPS(cursor.getString(17));
    options.setLocalNumSeq(cursor.getString(18));
    options.setCanReturn(cursor.getString(19));
    options.setExportType(cursor.getString(20));
    options.setPrintType(cursor.getString(21));
    return options;
  } // cursorToOption()

  public int getUserTheme() {
	int theme = 0;
    // Only rows with a non-empty user are considered.
    Cursor cursor = database.query("Option", allColumns,
      "user!= \"\"", null, null, null, null);
    cursor.moveToFirst();
    // A theme is read only when exactly one row matched, since being both first and last means a
    // single row; zero rows or several rows leave the default 0.
    if(cursor.isFirst() && cursor.isLast()){
	  OptionsTable ot = cursorToOption(cursor);
	  theme = ot.getTheme();
    }//if there is only one result returned
    cursor.close();
    return theme;
  } // getUserTheme()

  public OptionsTable getSettings() {
	// With no rows, this empty OptionsTable is returned instead of null; with several rows, only
	// the first one the query yields is used.
	OptionsTable ot = new OptionsTable();
    Cursor cursor = database.query("Option", allColumns,
		null, null, null, null, null);
    if (cursor.moveToFirst()) {
      ot = cursorToOption(cursor);
    } // if there is any result returned use it
    cursor.close();
    return ot;
  } // getSettings()

  public boolean updateOption(OptionsTable ot) {
    ContentValues values = new ContentValues();
    values.put("imei", ot.getImei());
    values.put("username", ot.getUsername());
    values.put("typeSales", ot.getTypeSales());
    values.put("onHandControl", ot.getOnHandControl());
    values.put("serviceAddress", ot.getServiceAddress());
    values.put("company", ot.getCompany());
    values.put("user", ot.getUser());
    values.put("password", ot.getPassword());
    values.put("theme", ot.getTheme());
    values.put("clientEdt", ot.getClientEdt());
    values.put("manualBatchChoice", ot.getManualBatchChoice());
    values.put("appVersion", ot.getAppVersion());
    values.put("gcmRegId", ot.getGcmRegId());
    values.put("comment", ot.getComment());
    values.put("baseUnitType", ot.getBaseUnitType());
    values.put("syncOutAll", ot.getSyncOutAll());
    values.put("deliveryDateDelay", ot.getDeliveryDateDelay());
    values.put("trackGPS", ot.getTrackGPS());
    values.put("localNumSeq", ot.getLocalNumSeq());
    values.put("canReturn", ot.getCanReturn());
    values.put("exportType", ot.getExportType());
    values.put("printType", ot.getPrintType());
    
    // There is no where clause, so every row in Option receives these values; the result is true
    // when at least one row changed and false on an empty table.
    long result = database.update("Option", values,
  	    null, null);
    return result > 0;
  } // updateOption()

  /**
   * Same full-row write as updateOption, except that theme comes from the argument and only rows
   * whose user equals ot.getUser() are changed; the update count is ignored.
   */
  public void updateTheme(OptionsTable ot, int theme) {
    ContentValues values = new ContentValues();
    values.put("imei", ot.getImei());
    values.put("username", ot.getUsername());
    values.put("typeSales", ot.getTypeSales());
    values.put("onHandControl", ot.getOnHandControl());
    values.put("serviceAddress", ot.getServiceAddress());
    values.put("company", ot.getCompany());
    values.put("user", ot.getUser());
    values.put("password", ot.getPassword());
    values.put("theme", theme);
    values.put("clientEdt", ot.getClientEdt());
    values.put("manualBatchChoice", ot.getManualBatchChoice());
    values.put("appVersion", ot.getAppVersion());
    values.put("gcmRegId", ot.getGcmRegId());
    values.put("comment", ot.getComment());
    values.put("baseUnitType", ot.getBaseUnitType());
    values.put("syncOutAll", ot.getSyncOutAll());
    values.put("deliveryDateDelay", ot.getDeliveryDateDelay());
    values.put("trackGPS", ot.getTrackGPS());
    values.put("localNumSeq", ot.getLocalNumSeq());
    values.put("canReturn", ot.getCanReturn());
    values.put("exportType", ot.getExportType());
    values.put("printType", ot.getPrintType());

    database.update("Option", values,
        "user= ?" , new String[]{ot.getUser()});
  } // updateTheme()

  public void deleteAll(){
	database.delete("Option", null, null);
  } // deleteAll()

  public boolean checkAuthentication(String imei){
	boolean auth = true;
	Cursor cursor = database.query("Option",
	    new String[]{"imei"}, "imei = ?",
		new String[]{imei}, null, null, null);
	// True when at least one row stores this imei; the cursor is closed on both branches before
	// returning.
	if (cursor.getCount() > 0){
	  auth = true;
	  cursor.close();
	} else {
	  auth = false;
	  cursor.close();
	}//if-else
	return auth;
  } // checkAuthentication()

} // OptionTableDataSource
