/*
 * Stores one key/value attribute of a sale: salesId links the row to its sale, salesdata holds the
 * key and salesdataValue holds the key's text value.
 */
package com.galnera.dbtables;

import java.io.Serializable;

public class SalesDataTable implements Serializable {

	/**
	 * These are fixed key names for the salesdata field, such as "fiscNum" for a fiscal number.
	 */
	public static final String D_SALE_LINK = "saleLink";
	public static final String D_FISC_NUM_TITLE = "fiscNum";
	public static final String D_FISC_RECEIPT_PRINTED = "printedFiscal";

	private int id;
	private String salesId;
	private String salesdata;
	private String salesdataValue;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSalesId() {
		return salesId;
	}

	public void setSalesId(String salesId) {
		this.salesId = salesId;
	}

	public String getSalesdata() {
		return salesdata;
	}

	public void setSalesdata(String salesdata) {
		this.salesdata = salesdata;
	}

	public String getSalesdataValue() {
		return salesdataValue;
	}

	public void setSalesdataValue(String salesdataValue) {
		this.salesdataValue = salesdataValue;
	}
}
