/*
 * Stores one key/value attribute of a sale line: saleslineId ties the row to its line,
 * saleslinedata is the key and saleslinedataValue is the text value. It mirrors the per-sale data
 * bean but has no fixed key constants.
 */
package com.galnera.dbtables;

import java.io.Serializable;

public class SalesLineDataTable implements Serializable {

	private int id;
	private String saleslineId;
	private String saleslinedata;
	private String saleslinedataValue;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSaleslineId() {
		return saleslineId;
	}

	public void setSaleslineId(String saleslineId) {
		this.saleslineId = saleslineId;
	}

	public String getSaleslinedata() {
		return saleslinedata;
	}

	public void setSaleslinedata(String saleslinedata) {
		this.saleslinedata = saleslinedata;
	}

	public String getSaleslinedataValue() {
		return saleslinedataValue;
	}

	public void setSaleslinedataValue(String saleslinedataValue) {
		this.saleslinedataValue = saleslinedataValue;
	}
}
