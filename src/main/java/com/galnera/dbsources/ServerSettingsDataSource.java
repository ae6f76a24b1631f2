/*
 * Keeps the app's server settings as a row of the ServerSettings table and maps it to and from
 * ServerSettings objects. open() must run before any other method, because every query uses the
 * database field it sets, and close() closes the helper. allColumns and cursorToServerSettings
 * share one fixed column order. getSettings reads the first row, and getSettingsOrDefaults inserts
 * a default row through createOption when that read finds no imei. updateSettings passes no where
 * clause, so it rewrites every row in the table.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.ServerSettings;
import com.galnera.main.MySQLiteHelper;

public class ServerSettingsDataSource {

	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private final String tableName = "ServerSettings";
	/**
	 * The order here fixes the cursor indices 0 to 12 that cursorToServerSettings reads, so adding
	 * or moving a column means changing both places.
	 */
	private String[] allColumns = { "imei", "protect", "password",
			"importPath", "exportPath", "separateSalesExport",
			"exportPathSales", "checkLockFileName", "checkLockPath",
			"fileSeparator", "downFileSeparator", "exportInventTrans",
			"lastFailedUploadDate" };

	public ServerSettingsDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/*
	 * create
	 */
	public ServerSettings createOption(String imei, String protect,
			String password, String importPath, String exportPath,
			String separateSalesExport, String exportPathSales,
			String checkLockFileName, String checkLockPath,
			String fileSeparator, String downFileSeparator,
			String exportInventTrans, String lastFailedUploadDate) {

		ContentValues values = new ContentValues();
		values.put("imei", imei);
		values.put("protect", protect);
		values.put("password", password);
		values.put("importPath", importPath);
		values.put("exportPath", exportPath);
		values.put("separateSalesExport", separateSalesExport);
		values.put("exportPathSales", exportPathSales);
		values.put("checkLockFileName", checkLockFileName);
		values.put("checkLockPath", checkLockPath);
		values.put("fileSeparator", fileSeparator);
		values.put("downFileSeparator", downFileSeparator);
		values.put("exportInventTrans", exportInventTrans);
		values.put("lastFailedUploadDate", lastFailedUploadDate);

		// The insert result is not checked, and the row is read back by imei rather than by the
		// returned rowid. If several rows share one imei, the first row the query returns is
		// mapped, which need not be the one just inserted.
		database.insert(tableName, null, values);
		Cursor cursor = database.query(tableName, allColumns, "imei = ?",
				new String[] { imei }, null, null, null);

		cursor.moveToFirst();
		ServerSettings servSettings = cursorToServerSettings(cursor);
		cursor.close();
		return servSettings;
	}

	/**
	 * Reads each column by position, so it only works on cursors queried with allColumns and
	 * already moved onto a row.
	 */
	private ServerSettings cursorToServerSettings(Cursor cursor) {
		ServerSettings serverSet = new ServerSettings();
		serverSet.setImei(cursor.getString(0));
		serverSet.setProtect(cursor.getString(1));
		serverSet.setPassword(cursor.getString(2));
		serverSet.setImportPath(cursor.getString(3));
		serverSet.setExportPath(cursor.getString(4));
		serverSet.setSeparateSalesExport(cursor.getString(5));
		serverSet.setExportPathSales(cursor.getString(6));
		serverSet.setCheckLockFileName(cursor.getString(7));
		serverSet.setCheckLockPath(cursor.getString(8));
		serverSet.setFileSeparator(cursor.getString(9));
		serverSet.setDownFileSeparator(cursor.getString(10));
		serverSet.setExportInventTrans(cursor.getString(11));
		serverSet.setLastFailedUploadDate(cursor.getString(12));
		return serverSet;
	}

	/**
	 * The stored row, or, when there is none yet, a new row with the default server paths (the
	 * sales export path is "/convert").
	 */
	public ServerSettings getSettingsOrDefaults() {
		ServerSettings ss = getSettings();
		// The default row stores imei as an empty string, not null, so once it exists later calls
		// find it instead of inserting another copy.
		if (ss.getImei() == null) {
			ss = createOption("", "0", "", "/in", "/out", "1", "/convert", "synclocked.txt", "", ";", ";", "0", "");
		}
		return ss;
	}

	/**
	 * With no where clause or ordering, this maps whichever row the query returns first. An empty
	 * table gives a new ServerSettings whose fields were never set.
	 */
	public ServerSettings getSettings() {
		ServerSettings ss = new ServerSettings();
		Cursor cursor = database.query(tableName, allColumns, null, null, null,
				null, null);
		if (cursor.moveToFirst()) {
			ss = cursorToServerSettings(cursor);
		}
		cursor.close();
		return ss;
	}

	/*
	 * update
	 */
	public boolean updateSettings(ServerSettings ss) {
		ContentValues values = new ContentValues();
		values.put("imei", ss.getImei());
		values.put("protect", ss.getProtect());
		values.put("password", ss.getPassword());
		values.put("importPath", ss.getImportPath());
		values.put("exportPath", ss.getExportPath());
		values.put("separateSalesExport", ss.getSeparateSalesExport());
		values.put("exportPathSales", ss.getExportPathSales());
		values.put("checkLockFileName", ss.getCheckLockFileName());
		values.put("checkLockPath", ss.getCheckLockPath());
		values.put("fileSeparator", ss.getFileSeparator());
		values.put("downFileSeparator", ss.getDownFileSeparator());
		values.put("exportInventTrans", ss.getExportInventTrans());
		values.put("lastFailedUploadDate", ss.getLastFailedUploadDate());

		// A null where clause updates all rows. It returns false on an empty table and inserts
		// nothing, so callers needing a row should go through getSettingsOrDefaults first.
		long rows = database.update(tableName, values, null, null);
		return rows > 0;
	}

	/**
	 * After this, the next getSettingsOrDefaults call inserts the default row again.
	 */
	public void deleteAll() {
		database.delete(tableName, null, null);
	}

}
