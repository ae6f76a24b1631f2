/*
 * Holds one stock transaction row, with an id, quantity, dimension, item, batch and export flag,
 * all as Strings set and read through accessors with no validation.
 */
package com.galnera.dbtables;

import java.io.Serializable;

public class InventTransTable implements Serializable {

	private String inventTransId;
	/**
	 * The quantity is stored as text, so its sign and number format come only from whoever sets
	 * it.
	 */
	private String qty;
	private String inventDimId;
	private String itemId;
	private String batchId;
	/**
	 * This export flag is text, and nothing here limits the values it may take.
	 */
	private String isExported;

	public String getInventTransId() {
		return inventTransId;
	}

	public void setInventTransId(String inventTransId) {
		this.inventTransId = inventTransId;
	}

	public String getQty() {
		return qty;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}

	public String getInventDimId() {
		return inventDimId;
	}

	public void setInventDimId(String inventDimId) {
		this.inventDimId = inventDimId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemid(String itemId) {
		this.itemId = itemId;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getIsExported() {
		return isExported;
	}

	public void setIsExported(String isExported) {
		this.isExported = isExported;
	}
	
}
