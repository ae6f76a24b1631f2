/*
 * Serializable record of one line of a sales document, linked to its header by salesId. Quantity,
 * price, two percents, line amount, tax, total, two promotion ids, inventTransId and the export
 * flag are all Strings, so the holder does no arithmetic.
 */
package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one line of a sales document (table SalesLine). The id is the table's autoincrement key;
 * quantities, prices and amounts are kept as text.
 */
public class SalesLineTable implements Serializable {

	private int id;
	/**
	 * Matches SalesTable.salesId; nothing here checks that such a header exists.
	 */
	private String salesId;
	private String itemId;
	/**
	 * The item name is stored on the line next to itemId, apart from InventTable.
	 */
	private String itemName;
	private String store;
	/**
	 * Quantity is text; parse it before multiplying by salesPrice.
	 */
	private String qty;
	private String salesPrice;
	/**
	 * The two percents and the two promo ids are independent fields; the holder does not relate
	 * them.
	 */
	private String percent1;
	private String percent2;
	/**
	 * lineAmount, tax and totalLineAmount are stored as set and never recomputed from each other.
	 * A caller that changes qty or salesPrice has to update them too.
	 */
	private String lineAmount;
	private String tax;
	private String totalLineAmount;
	private String promoId1;
	private String promoId2;
	private String inventTransId;
	private String isExported;
	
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
	public String getStore() {
		return store;
	}
	public void setStore(String store) {
		this.store = store;
	}
	public String getQty() {
		return qty;
	}
	public void setQty(String qty) {
		this.qty = qty;
	}
	public String getSalesPrice() {
		return salesPrice;
	}
	public void setSalesPrice(String salesPrice) {
		this.salesPrice = salesPrice;
	}
	public String getPercent1() {
		return percent1;
	}
	public void setPercent1(String percent1) {
		this.percent1 = percent1;
	}
	public String getPercent2() {
		return percent2;
	}
	public void setPercent2(String percent2) {
		this.percent2 = percent2;
	}
	public String getLineAmount() {
		return lineAmount;
	}
	public void setLineAmount(String lineAmount) {
		this.lineAmount = lineAmount;
	}
	public String getTax() {
		return tax;
	}
	public void setTax(String tax) {
		this.tax = tax;
	}
	public String getTotalLineAmount() {
		return totalLineAmount;
	}
	public void setTotalLineAmount(String totalLineAmount) {
		this.totalLineAmount = totalLineAmount;
	}
	public String getPromoId1() {
		return promoId1;
	}
	public void setPromoId1(String promoId1) {
		this.promoId1 = promoId1;
	}
	public String getPromoId2() {
		return promoId2;
	}
	public void setPromoId2(String promoId2) {
		this.promoId2 = promoId2;
	}
	public String getInventTransId() {
		return inventTransId;
	}
	public void setInventTransId(String inventTransId) {
		this.inventTransId = inventTransId;
	}
	public String getIsExported() {
		return isExported;
	}
	public void setIsExported(String isExported) {
		this.isExported = isExported;
	}
	
}
