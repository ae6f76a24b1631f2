/*
 * Serializable record of one promotion: number, type, rank and name, an item type and code, a
 * client type and code, start and end dates, a percent and a sales price. All are Strings with
 * plain accessors, so any matching, date comparison or rank ordering happens in the code that
 * reads them.
 */
package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one promotion row of PriceTable: which items and clients it covers, its period and its
 * percent or price, all as text.
 */
public class PriceTable implements Serializable {

	private String promoNum;
	private String promoType;
	/**
	 * The rank is text, so comparing ranks as strings puts "10" before "9". Parse it before
	 * ordering.
	 */
	private String promoRank;
	private String promoName;
	/**
	 * itemType and itemCode, like custType and custCode, are set independently; nothing here ties
	 * a code to its type.
	 */
	private String itemType;
	private String itemCode;
	private String custType;
	private String custCode;
	private String startDate;
	private String endDate;
	/**
	 * percent and salesPrice are separate fields; the class does not stop both from being set.
	 */
	private String percent;
	private String salesPrice;
	
	public String getPromoNum() {
		return promoNum;
	}
	public void setPromoNum(String promoNum) {
		this.promoNum = promoNum;
	}
	public String getPromoType() {
		return promoType;
	}
	public void setPromoType(String promoType) {
		this.promoType = promoType;
	}
	public String getPromoRank() {
		return promoRank;
	}
	public void setPromoRank(String promoRank) {
		this.promoRank = promoRank;
	}
	public String getPromoName() {
		return promoName;
	}
	public void setPromoName(String promoName) {
		this.promoName = promoName;
	}
	public String getItemType() {
		return itemType;
	}
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	public String getItemCode() {
		return itemCode;
	}
	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}
	public String getCustType() {
		return custType;
	}
	public void setCustType(String custType) {
		this.custType = custType;
	}
	public String getCustCode() {
		return custCode;
	}
	public void setCustCode(String custCode) {
		this.custCode = custCode;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getPercent() {
		return percent;
	}
	public void setPercent(String percent) {
		this.percent = percent;
	}
	public String getSalesPrice() {
		return salesPrice;
	}
	public void setSalesPrice(String salesPrice) {
		this.salesPrice = salesPrice;
	}
	
}
