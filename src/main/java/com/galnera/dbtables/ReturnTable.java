/*
 * Serializable record of one item and batch, with an int id and price and icon as text. Accessors
 * are plain, with no checks.
 */
package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one returnable item and batch (table Return) with its price and icon.
 */
public class ReturnTable implements Serializable {

	private int id;
	private String itemId;
	private String batchId;
	/**
	 * The price is text; parse it before any arithmetic.
	 */
	private String price;
	private String icon;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getBatchId() {
		return batchId;
	}
	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
}
