/*
 * Serializable record of one numbering sequence: type, userId, format and comment as Strings, plus
 * nextNumber as a long. Each field has a plain accessor.
 */
package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one number sequence of NumSeqTable: the next number of a document type and its format.
 */
public class NumSeqTable implements Serializable {

	private String type;
	private long nextNumber;
	private String userId;
	private String format;
	private String comment;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public long getNextNumber() {
		return nextNumber;
	}
	public void setNextNumber(long nextNumber) {
		this.nextNumber = nextNumber;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	/**
	 * Returns only the decimal digits, so 1042 gives "1042". format is not applied, and nextNumber
	 * is not incremented.
	 */
	public String getNextNumberString() {
		return String.valueOf(nextNumber);
	}
	
}
