/*
 * Stores and reads inventory transaction rows in the "InventTrans" table through a helper-owned
 * SQLite database, and maps each row to an InventTransTable by column position. Callers must call
 * open() before any other method, because every query uses the database field that open() sets,
 * and should call close() when done. Creating, listing unexported rows, updating and deleting all
 * share that one handle.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.InventTransTable;
import com.galnera.main.MySQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class InventTransTableDataSource {
  private SQLiteDatabase database;
  private MySQLiteHelper dbHelper;
  /**
   * cursorToInventTrans reads columns by index, so this order fixes inventTransId at index 0
   * through isExported at index 5; keep the two in step when adding columns.
   */
  private String[] allColumns = { "inventTransId", "qty",
  	  "inventDimId","itemid",
  	  "batchId", "isExported"};
  
  public InventTransTableDataSource(Context context) {
    dbHelper = new MySQLiteHelper(context);
  }

  public void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    dbHelper.close();
  }

  public InventTransTable createInventTrans(String inventTransId, String qty, String inventDimId,
	  String itemid, String batchId, String isExported) {
    ContentValues values = new ContentValues();
    values.put("inventTransId", inventTransId);
    values.put("qty", qty);
    values.put("inventDimId", inventDimId);
    values.put("itemid", itemid);
    values.put("batchId", batchId);
    values.put("isExported", isExported);
    
    // The insert's result is not checked, and the returned object is built from the row read back
    // by inventTransId; if several rows share that id, the first one the query yields is returned.
    database.insert("InventTrans", null,
        values);
    
    Cursor cursor = database.query("InventTrans",
        allColumns, "inventTransId = ?", new String[] { inventTransId }, null, null, null);
    cursor.moveToFirst();
    InventTransTable newInventTrans = cursorToInventTrans(cursor);
    cursor.close();
    return newInventTrans;
  }
  
  private InventTransTable cursorToInventTrans(Cursor cursor) {
	InventTransTable inventTra = new InventTransTable();
	inventTra.setInventTransId(cursor.getString(0));
	inventTra.setQty(cursor.getString(1));
	inventTra.setInventDimId(cursor.getString(2));
	inventTra.setItemid(cursor.getString(3));
	inventTra.setBatchId(cursor.getString(4));
	inventTra.setIsExported(cursor.getString(5));
	return inventTra;
  }
  
  public void deleteAll() {
	database.delete("InventTrans", null, null);
  }
  
  public void deleteWithId(String inventTransId) {
	database.delete("InventTrans",
	"inventTransId = ?", new String[]{inventTransId});
  }
  
  public List<InventTransTable> getAllNotExportedInventTrans(){
	List<InventTransTable> tabs = new ArrayList<InventTransTable>();
	// Only rows whose isExported equals 0 are returned; a row holding NULL in isExported matches
	// neither this nor any other comparison.
	Cursor cursor = database.query("InventTrans",
		allColumns, "isExported = 0", null, null, null, null);
	cursor.moveToFirst();
	while(!cursor.isAfterLast()) {
	  InventTransTable itt = cursorToInventTrans(cursor);
	  tabs.add(itt);
	  cursor.moveToNext();
	}
	cursor.close();
	return tabs;
  }
  
  public boolean update(InventTransTable inT){
	ContentValues values = new ContentValues();
	values.put("inventTransId", inT.getInventTransId());
	values.put("qty", inT.getQty());
	values.put("inventDimId", inT.getInventDimId());
	values.put("itemId", inT.getItemId());
	values.put("batchId", inT.getBatchId());
	values.put("isExported", inT.getIsExported());
	// The row is matched on inventTransId, itemId and batchId together, so changing any of those
	// three on inT before calling makes the update find nothing.
	long result = database.update("InventTrans", values,
	    "inventTransId = ? AND itemId = ? AND batchId = ?",
	    new String[]{inT.getInventTransId(), inT.getItemId(), inT.getBatchId()});
	// update returns the number of rows changed, so zero matches counts as failure here.
	return result > 0;
  }

} // InventTransTableDataSource
