/*
 * Serializable record of one item: its grouping, unit, price, barcode, weight, store, picture URL
 * and maximum discount. Every field is a String with plain accessors and no conversion or
 * validation, and an unset field stays null.
 */
package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one item row of InventTable. Prices, weights and discounts are kept as text, as stored.
 */
public class InventTable implements Serializable {

	/**
	 * Item key, matching the itemId fields that PriceList and ReturnTable carry.
	 */
	private String itemId;
	private String itemName;
	/**
	 * Group and subgroup values are kept apart from itemGroupName and itemSubGroupName; setting
	 * one does not change the other.
	 */
	private String itemGroup;
	private String itemSubGroup;
	private String baseUnit;
	/**
	 * Because the price is text, a string comparison sorts "10.00" before "9.50". Parse it before
	 * sorting or summing.
	 */
	private String basePrice;
	/**
	 * Kept as text, so leading zeros in the barcode survive.
	 */
	private String ean;
	private String weight;
	private String itemGroupName;
	private String itemSubGroupName;
	private String store;
	private String picUrl;
	private String maxDiscount;
	
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getItemGroup() {
		return itemGroup;
	}
	public void setItemGroup(String itemGroup) {
		this.itemGroup = itemGroup;
	}
	public String getItemSubGroup() {
		return itemSubGroup;
	}
	public void setItemSubGroup(String itemSubGroup) {
		this.itemSubGroup = itemSubGroup;
	}
	public String getBaseUnit() {
		return baseUnit;
	}
	public void setBaseUnit(String baseUnit) {
		this.baseUnit = baseUnit;
	}
	public String getBasePrice() {
		return basePrice;
	}
	public void setBasePrice(String basePrice) {
		this.basePrice = basePrice;
	}
	public String getEan() {
		return ean;
	}
	public void setEan(String ean) {
		this.ean = ean;
	}
	public String getWeight() {
		return weight;
	}
	public void setWeight(String weight) {
		this.weight = weight;
	}
	public String getItemGroupName() {
		return itemGroupName;
	}
	public void setItemGroupName(String itemGroupName) {
		this.itemGroupName = itemGroupName;
	}
	public String getItemSubGroupName() {
		return itemSubGroupName;
	}
	public void setItemSubGroupName(String itemSubGroupName) {
		this.itemSubGroupName = itemSubGroupName;
	}
	public String getStore() {
		return store;
	}
	public void setStore(String store) {
		this.store = store;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public String getMaxDiscount() {
		return maxDiscount;
	}
	public void setMaxDiscount(String maxDiscount) {
		this.maxDiscount = maxDiscount;
	}
	
}
