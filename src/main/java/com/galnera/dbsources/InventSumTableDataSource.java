/*
 * Wraps the InventSum SQLite table: open() must run before any query or write, because every
 * method uses the database field it sets, and close() releases it through the helper. Each reader
 * walks a cursor row by row and maps it with cursorToInventSum, which reads columns by position in
 * allColumns order. Quantities are stored as text and parsed after commas become dots, so "2,5"
 * counts as 2.5. Rows with batchId "xx" form a separate group: most readers skip them, while
 * getUniqueReturnedItems and getSumOfQtyForReturnedItem select only them.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galnera.dbtables.InventSumTable;
import com.galnera.main.MySQLiteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InventSumTableDataSource {

    private static final String TAG = "PFL";
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    private final String tableName = "InventSum";
    /**
     * The order matters: cursorToInventSum reads indexes 0 to 5, so reordering this array moves
     * values into the wrong fields of every returned object.
     */
    private String[] allColumns = {"inventDimId", "batchId", "bestBefore", "itemId", "inventOnHand", "isEmpty"};

    public InventSumTableDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Until this runs, database is null and every other method fails.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * After inserting, it reads the row back by inventDimId and returns the first match, whether
     * or not the insert succeeded. If the table already held that inventDimId, the result can be
     * the older row rather than these values.
     */
    public InventSumTable createInventSum(String inventDimId, String batchId, String bestBefore, String itemId, String inventOnHand, String isEmpty) {
        ContentValues values = new ContentValues();
        values.put("inventDimId", inventDimId);
        values.put("batchId", batchId);
        values.put("bestBefore", bestBefore);
        values.put("itemId", itemId);
        values.put("inventOnHand", inventOnHand);
        values.put("isEmpty", isEmpty);
        long insertId = database.insert("InventSum", null, values);
        if (insertId > -1) {
            Log.w(TAG, "InventSum create - Наличность: " + inventDimId + ", Артикул: " + itemId);
        }
        Cursor cursor = database.query("InventSum", allColumns, "inventDimId = ?", new String[]{inventDimId}, null, null, null);
        cursor.moveToFirst();
        InventSumTable newInventSum = cursorToInventSum(cursor);
        cursor.close();
        return newInventSum;
    }

    /**
     * Reads only the cursor's current row; callers must position the cursor first and close it
     * afterwards.
     */
    private InventSumTable cursorToInventSum(Cursor cursor) {
        InventSumTable inventSum = new InventSumTable();
        inventSum.setInventDimId(cursor.getString(0));
        inventSum.setBatchId(cursor.getString(1));
        inventSum.setBestBefore(cursor.getString(2));
        inventSum.setItemId(cursor.getString(3));
        inventSum.setInventOnHand(cursor.getString(4));
        inventSum.setIsEmpty(cursor.getString(5));
        return inventSum;
    }

    public void deleteAll() {
        // A null where clause makes SQLite delete every row in the table.
        database.delete("InventSum", null, null);
    }

    public List<InventSumTable> getSortedBatchInfo(String itemId) {
        List<InventSumTable> dates = new ArrayList<>();
        // Rows marked isEmpty "1" are dropped in SQL, and "xx" batches are dropped below. The
        // order is SQLite's ascending order on the stored bestBefore value, so dates follow time
        // order only if their stored form sorts that way.
        Cursor cursor = database.query("InventSum", allColumns, "itemId=? AND isEmpty!=?", new String[]{itemId, "1"}, null, null, "bestBefore ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InventSumTable ist = cursorToInventSum(cursor);
            if (!ist.getBatchId().equals("xx")) {
                dates.add(ist);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return dates;

    }

    public List<InventSumTable> getBatchInfoForItem(String itemId) {
        List<InventSumTable> invSums = new ArrayList<>();
        // Unlike getSortedBatchInfo, this keeps rows whose isEmpty is "1" and applies no ordering.
        Cursor cursor = database.query("InventSum", allColumns, "itemId=?", new String[]{itemId}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InventSumTable ist = cursorToInventSum(cursor);
            if (!ist.getBatchId().equals("xx")) {
                invSums.add(ist);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return invSums;
    }

    public boolean update(InventSumTable ist) {
        ContentValues values = new ContentValues();
        values.put("inventDimId", ist.getInventDimId());
        values.put("batchId", ist.getBatchId());
        values.put("bestBefore", ist.getBestBefore());
        values.put("itemId", ist.getItemId());
        values.put("inventOnHand", ist.getInventOnHand());
        values.put("isEmpty", ist.getIsEmpty());
        // update() returns the number of rows changed, so this returns false when no row has that
        // inventDimId.
        return database.update("InventSum", values, "inventDimId = ?", new String[]{ist.getInventDimId()}) > 0;

    }

    public boolean insertInvent(InventSumTable ist) {
        ContentValues values = new ContentValues();
        values.put("inventDimId", ist.getInventDimId());
        values.put("batchId", ist.getBatchId());
        values.put("bestBefore", ist.getBestBefore());
        values.put("itemId", ist.getItemId());
        values.put("inventOnHand", ist.getInventOnHand());
        values.put("isEmpty", ist.getIsEmpty());
        // insert returns -1 on failure, so true means SQLite assigned a row id.
        return database.insert("InventSum", null, values) >= 0;
    }

    public double getOnHandForItem(String itemId) {
        double sum = 0;
        // Example: non-"xx" rows for the item holding "1,5" and "2" give 3.5. A quantity that is
        // not numeric after the comma swap makes Double.valueOf throw NumberFormatException.
        Cursor cursor = database.query("InventSum", allColumns, "itemId=?", new String[]{itemId}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InventSumTable ist = cursorToInventSum(cursor);
            if (!ist.getBatchId().equals("xx")) {
                sum += Double.valueOf(ist.getInventOnHand().replaceAll("\\,", "."));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return sum;
    }

    public List<String> getAllOnHandItems() {
        List<String> dates = new ArrayList<>();
        // One entry per matching row, so an item with three batches appears three times;
        // getUniqueItems returns the same items without duplicates.
        Cursor cursor = database.query("InventSum", allColumns, "isEmpty=?", new String[]{"0"}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InventSumTable ist = cursorToInventSum(cursor);
            if (!ist.getBatchId().equals("xx")) {
                dates.add(ist.getItemId());
            }
            cursor.moveToNext();
        }
        cursor.close();
        return dates;
    }

    public double getOnHandForBatchs(String batchId) {
        double sum = 0;
        // There is no "xx" filter here, so passing "xx" sums every row in that group.
        Cursor cursor = database.query("InventSum", allColumns, "batchId=?", new String[]{batchId}, null, null, null);
        cursor.moveToFirst();
        // Adds the quantity of every row with this batchId. With no rows, the result is 0.
        while (!cursor.isAfterLast()) {
            InventSumTable ist = cursorToInventSum(cursor);
            sum += Double.valueOf(ist.getInventOnHand().replaceAll("\\,", "."));
            cursor.moveToNext();
        }
        cursor.close();
        return sum;
    }

    public Set<String> getUniqueItems() {
        Set<String> dates = new HashSet<>();
        // Same selection as getAllOnHandItems, but the HashSet keeps one copy of each itemId and
        // no order.
        Cursor cursor = database.query("InventSum", allColumns, "isEmpty = ?", new String[]{"0"}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InventSumTable ist = cursorToInventSum(cursor);
            if (!ist.getBatchId().equals("xx")) {
                dates.add(ist.getItemId());
            }
            cursor.moveToNext();
        }
        cursor.close();
        return dates;
    }

    /**
     * The total is the same as getOnHandForItem, returned as text: a 3.5 total gives "3.5", and no
     * rows give "0.0".
     */
    public String getSumOfQtyForItem(String itemId) {
        double sum = 0;
        Cursor cursor = database.query("InventSum", allColumns, "itemId=?", new String[]{itemId}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InventSumTable ist = cursorToInventSum(cursor);
            if (!ist.getBatchId().equals("xx")) {
                String invent =  ist.getInventOnHand().replaceAll("\\,", ".");
                sum += Double.valueOf(invent);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return String.valueOf(sum);
    }

    public Set<String> getUniqueReturnedItems() {
        Set<String> dates = new HashSet<>();
        // Selects only "xx" rows and keeps each itemId once.
        Cursor cursor = database.query("InventSum", allColumns, "batchId = ?", new String[]{"xx"}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InventSumTable ist = cursorToInventSum(cursor);
            dates.add(ist.getItemId());
            cursor.moveToNext();
        }
        cursor.close();
        return dates;
    }

    public String getSumOfQtyForReturnedItem(String itemId) {
        // Получаем сумму наличности для возвратного товара
        double sum = 0;
        // The query fetches every row for the item, and the Java check keeps only the "xx" ones.
        // Example: an "xx" row of "4" and a normal row of "1" give "4.0".
        Cursor cursor = database.query("InventSum", allColumns, "itemId=?", new String[]{itemId}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InventSumTable ist = cursorToInventSum(cursor);
            if (ist.getBatchId().equals("xx")) {
                sum += Double.valueOf(ist.getInventOnHand().replaceAll("\\,", "."));
            }
            cursor.moveToNext();
        }
        String s = String.valueOf(sum);
        cursor.close();
        return s;
    }

    public String getSumOfQtyForItemTrimmedId(String itemId) {
        // Сумма наличности по артикулу без части после первой точки (возвраты не учитываются)
        double sum = 0;
        // There is no SQL filter, so every row is scanned and the prefix is compared in Java.
        Cursor cursor = database.query("InventSum", allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        String[] splitId;
        while (!cursor.isAfterLast()) {
            InventSumTable ist = cursorToInventSum(cursor);
            // split takes a regex, so the dot is escaped. "A100.2" and "A100.2.3" both give "A100"
            // at index 0, and an id without a dot stays whole.
            splitId = ist.getItemId().split("\\.");
            if (!ist.getBatchId().equals("xx")) {
                if (itemId.equals(splitId[0])) {
                    String invent =  ist.getInventOnHand().replaceAll("\\,", ".");
                    sum += Double.valueOf(invent);
                }
            }

            cursor.moveToNext();
        }
        String s = String.valueOf(sum);
        cursor.close();
        return s;
    }

    /**
     * Values are kept as strings, so each repeat hit parses the stored total, adds the row's
     * quantity and writes the result back.
     */
    public Map<String, String> getMapOfSplitItemsAndQty() {
        // Суммируем наличность по артикулам без части после первой точки (возвраты не учитываются)
        Map<String, String> dates = new HashMap<>();
        // Each hit reloads sum from the map, so its leftover value from an earlier key never leaks
        // into another key's total.
        double sum = 0;
        Cursor cursor = database.query("InventSum", allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InventSumTable ist = cursorToInventSum(cursor);
            String[] splitId = ist.getItemId().split("\\.");

            if (!ist.getBatchId().equals("xx")) {
                // Example: rows "A.1" = "1,5" and "A.2" = "2" store "1.5" for "A", then 1.5 + 2 =
                // "3.5".
                if (dates.containsKey(splitId[0])) {
                    sum = Double.parseDouble(dates.get(splitId[0]).replaceAll("\\,", "."));
                    sum += Double.valueOf(ist.getInventOnHand().replaceAll("\\,", "."));
                    dates.put(splitId[0], String.valueOf(sum));
                } else {
                    // A prefix seen only once keeps its stored text with commas turned into dots,
                    // such as "2" rather than "2.0".
                    String invent =  ist.getInventOnHand().replaceAll("\\,", ".");
                    dates.put(splitId[0], invent);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        return dates;
    }
}
