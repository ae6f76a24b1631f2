/*
 * Serializable record that pairs a priceListId and an itemId with a price and a maximum discount,
 * plus an int id. Accessors are plain, with no checks.
 */
package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one item price of a price list (table PriceList), as text.
 */
public class PriceList implements Serializable {

	/**
	 * It is 0 until set; the text fields stay null.
	 */
	private int id;
	private String priceListId;
	private String itemId;
	private String price;
	private String maxDiscount;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getPriceListId() {
		return priceListId;
	}
	public void setPriceListId(String priceListId) {
		this.priceListId = priceListId;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getMaxDiscount() {
		return maxDiscount;
	}
	public void setMaxDiscount(String maxDiscount) {
		this.maxDiscount = maxDiscount;
	}
	
}
