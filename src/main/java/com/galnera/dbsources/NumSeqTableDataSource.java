/*
 * Keeps numbering sequences in "NumSeqTable", one row per type holding the next number, a user id,
 * a display format and a comment. getNextNumFromType reads a row and pads its number into the
 * format. incrementNumberForType, decrementNumberForType and changeNextNumberForType each read the
 * row for a type and write the whole row back with a new nextNumber. A caller wanting a fresh
 * number reads it with getNextNumFromType and then increments it, since no method here does both
 * in one step. open() must run before any other method.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.NumSeqTable;
import com.galnera.main.MySQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class NumSeqTableDataSource {
  private SQLiteDatabase database;
  private final String tableName = "NumSeqTable";
  private MySQLiteHelper dbHelper;
  /**
   * These positions are the indexes cursorToSeq reads: 0 type, 1 nextNumber, 2 userId, 3 format, 4
   * comment.
   */
  private String[] allColumns = { "type", "nextNumber",
  	  "userId","format",
  	  "comment"};
  
  public NumSeqTableDataSource(Context context) {
    dbHelper = new MySQLiteHelper(context);
  }

  public void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  } // open()

  public void close() {
    dbHelper.close();
  } // close()

  public boolean createNumSeq(String type, long value, String userId, String format, String comment) {
    ContentValues values = new ContentValues();
    values.put("type", type);
    values.put("nextNumber", value);
    values.put("userId", userId);
    values.put("format", format);
    values.put("comment", comment);

    long insertId = database.insert("NumSeqTable", null,
        values);
    // insert returns -1 on failure, so any non-negative row id counts as success.
    return insertId >= 0;
  } // createNumSeq()
  
  private NumSeqTable cursorToSeq(Cursor cursor) {
	NumSeqTable seq = new NumSeqTable();
	seq.setType(cursor.getString(0));
	seq.setNextNumber(cursor.getLong(1));
	seq.setUserId(cursor.getString(2));
	seq.setFormat(cursor.getString(3));
	seq.setComment(cursor.getString(4));
	return seq;
  } // cursorToSeq
  
  public String getNextNumFromType(String type) {
	// Stays empty when no row has this type, so callers get "" for an unknown type.
	String nextNumberString = "";
	Cursor cursor = database.query("NumSeqTable",
	    allColumns, "type = ?", new String[] { type }, null, null, null);
	if (cursor.moveToFirst()) {
	  NumSeqTable seq = cursorToSeq(cursor);
	  nextNumberString = formatNextNum(seq.getFormat(),seq.getNextNumberString());
	}
	cursor.close();
	return nextNumberString;
  } // getNextNumFromType()
  
  /**
   * With a non-empty format, the text before the first '#' is kept as a prefix, and zeros fill the
   * rest of the format's length ahead of the number. For example, format "INV####" with number
   * "12" gives prefix "INV", then 7-3-2 = 2 zeros, then "INV0012". A number as long as or longer
   * than the part after the prefix gets no zeros. A non-empty format must contain '#' so that
   * substring receives a valid end index, and an empty format returns the number unchanged.
   */
  private String formatNextNum(String format, String nextNumberString){
	if(!format.equals("")){
	  StringBuilder sb = new StringBuilder();
	  int numStart = format.indexOf("#");
	  String formatPart = format.substring(0, numStart);
	  sb.append(formatPart);
	  for(int i=0;i<format.length()-formatPart.length()-nextNumberString.length();i++){
		sb.append("0");
	  }//for
	  sb.append(nextNumberString);
	  nextNumberString = sb.toString();
	}//if
	return nextNumberString;
  } // formatNextNum()
  
  public void incrementNumberForType(String type) {
	Cursor cursor = database.query("NumSeqTable",
	    allColumns, "type = ?", new String[] { type }, null, null, null);
	if (cursor.moveToFirst()) {
	  NumSeqTable seq = cursorToSeq(cursor);
	  // A stored nextNumber of 41 is written back as 42; when no row has this type, nothing is
	  // written.
	  long nextN = seq.getNextNumber()+1;
	  ContentValues values = new ContentValues();
	  values.put("type", seq.getType());
	  values.put("nextNumber", nextN);
	  values.put("userId", seq.getUserId());
	  values.put("format", seq.getFormat());
	  values.put("comment", seq.getComment());
	  cursor.close();
	  database.update("NumSeqTable", values,
	      "type = ?", new String[]{type});
	} else {
	  cursor.close();
	}//if-else there is an existing sequence
  } // incrementNumberForType()
  
  public void decrementNumberForType(String type) {
	Cursor cursor = database.query("NumSeqTable",
	    allColumns, "type = ?", new String[] { type }, null, null, null);
	if (cursor.moveToFirst()) {
	  NumSeqTable seq = cursorToSeq(cursor);
	  // The value is lowered by one with no floor, so a stored 0 becomes -1.
	  long nextN = seq.getNextNumber()-1;
	  ContentValues values = new ContentValues();
	  values.put("type", seq.getType());
	  values.put("nextNumber", nextN);
	  values.put("userId", seq.getUserId());
	  values.put("format", seq.getFormat());
	  values.put("comment", seq.getComment());
	  database.update("NumSeqTable", values,
	      "type = ?", new String[]{type});
	}//if there is an existing sequence
	cursor.close();
  }//decrementNumberForType()
  
  public void deleteAll() {
	database.delete("NumSeqTable", null, null);
  } // deleteAll()
  
  public List<NumSeqTable> getAllRows() {
	List<NumSeqTable> numbers = new ArrayList<NumSeqTable>();
	Cursor cursor = database.query("NumSeqTable",
		allColumns, null, null, null, null, null);
	cursor.moveToFirst();
	while (!cursor.isAfterLast()) {
	  NumSeqTable ns = cursorToSeq(cursor);
	  numbers.add(ns);
	  cursor.moveToNext();
	}
	cursor.close();
	return numbers;
  }
  
  public boolean changeNextNumberForType(String type, String newNextNum) {
	boolean success = false;
	Cursor cursor = database.query("NumSeqTable",
		allColumns, "type = ?", new String[] { type }, null, null, null);
	try {
	if(cursor.moveToFirst()){
	  // Throws NumberFormatException when newNextNum is not a whole number; the cursor is still
	  // closed in that case.
	  long newNumber = Long.valueOf(newNextNum).longValue();
	  NumSeqTable seq = cursorToSeq(cursor);
	  ContentValues values = new ContentValues();
	  values.put("type", seq.getType());
	  values.put("nextNumber", newNumber);
	  values.put("userId", seq.getUserId());
	  values.put("format", seq.getFormat());
	  values.put("comment", seq.getComment());
	  // update returns the count of changed rows, which is not negative, so once a row was found,
	  // success becomes true; it stays false only when no row has this type.
	  long result = database.update("NumSeqTable", values, "type = ?", new String[]{type});
	  if (result > -1){
		success = true;
	  } else {
		success = false;
	  }//if-else updated fine
	}//if cursor found value in db
	} finally {
	cursor.close();
	}
	return success;
  }//changeNextNumberForType()
  
  public boolean checkIsEmpty(){
	boolean isEmpty = true;
	// Any single row makes the table non-empty; the fetched columns themselves are not read.
	Cursor cursor = database.query("NumSeqTable",
		allColumns, null, null, null, null, null);
	if(cursor.moveToFirst()){
	  isEmpty = false;
	}//if cursor found value in db
	cursor.close();
	return isEmpty;
  }//checkIsEmpty()
  
  public boolean checkHasTypeOne(){
	boolean exists = false;
	// Compares type with the number 1 written directly into the SQL, not with a bound argument.
	Cursor cursor = database.query("NumSeqTable",
		allColumns, "type = 1", null, null, null, null);
	if(cursor.moveToFirst()){
	  exists = true;
	}//if cursor found value in db
	cursor.close();
	return exists;
  }//checkHasTypeOne()
  
  public boolean exists(){
	boolean exists = false;
	// COUNT(*) yields exactly one row, so moveToFirst lands on it and getInt(0) is the row count;
	// for example, 3 rows give 3 and true, and no rows give 0 and false.
	Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM "+tableName, null);
    if (cursor != null) {
      cursor.moveToFirst();
      if (cursor.getInt(0) > 0){
    	exists = true;
      }//if the table has any rows inserted in it
    }//if the cursor is initialized
    cursor.close();
	return exists;
  }//exists()

}//class NumSeqTableDataSource
