/*
 * Serializable header of one sales document: client, invoice account, dates, packing slip and
 * invoice ids, payment method, sales person, start and end times, line count, total, GPS position
 * and export flag. Every field is a String with plain accessors. No value is checked or derived
 * from another, including the line count and total, which callers keep in step with the lines.
 */
package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one sales document header of SalesTable. Dates, times and amounts are kept as text, as
 * stored.
 */
public class SalesTable implements Serializable {

	/**
	 * The key that SalesLineTable rows carry in their own salesId.
	 */
	private String salesId;
	private String custNum;
	/**
	 * The name is stored on the header next to custNum, separately from the client record.
	 */
	private String custName;
	/**
	 * Kept apart from custNum, as on CustTable.
	 */
	private String invoiceAccount;
	/**
	 * The dates and times below are text in whatever format the caller uses; none are compared or
	 * parsed here.
	 */
	private String salesDate;
	private String salesType;
	private String deliveryDate;
	private String dueDate;
	private String packingSlipId;
	private String packingSlipDate;
	private String paymentMethod;
	private String invoiceId;
	private String invoiceDate;
	private String salesPerson;
	private String salesTimeStart;
	private String salesTimeEnd;
	/**
	 * Same field name as in the Task table; kept as text.
	 */
	private String timespawn;
	/**
	 * The line count is text and is not derived from the SalesLineTable rows. Whoever adds or
	 * removes a line must update it, for example from "3" to "4".
	 */
	private String numberSalesLines;
	/**
	 * Set by the caller, not summed from the lines' totalLineAmount values.
	 */
	private String totalAmount;
	/**
	 * Kept as text, like the coordinates on CustTable.
	 */
	private String gps_lat;
	private String gps_lon;
	/**
	 * The same export flag name that SalesLineTable and PaymentTransTable use.
	 */
	private String isExported;
	
	public String getSalesId() {
		return salesId;
	}
	public void setSalesId(String salesId) {
		this.salesId = salesId;
	}
	public String getCustNum() {
		return custNum;
	}
	public void setCustNum(String custNum) {
		this.custNum = custNum;
	}
	public String getCustName() {
		return custName;
	}
	public void setCustName(String custName) {
		this.custName = custName;
	}
	public String getInvoiceAccount() {
		return invoiceAccount;
	}
	public void setInvoiceAccount(String invoiceAccount) {
		this.invoiceAccount = invoiceAccount;
	}
	public String getSalesDate() {
		return salesDate;
	}
	public void setSalesDate(String salesDate) {
		this.salesDate = salesDate;
	}
	public String getSalesType() {
		return salesType;
	}
	public void setSalesType(String salesType) {
		this.salesType = salesType;
	}
	public String getDeliveryDate() {
		return deliveryDate;
	}
	public void setDeliveryDate(String deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
	public String getDueDate() {
		return dueDate;
	}
	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}
	public String getPackingSlipId() {
		return packingSlipId;
	}
	public void setPackingSlipId(String packingSlipId) {
		this.packingSlipId = packingSlipId;
	}
	public String getPackingSlipDate() {
		return packingSlipDate;
	}
	public void setPackingSlipDate(String packingSlipDate) {
		this.packingSlipDate = packingSlipDate;
	}
	public String getPaymentMethod() {
		return paymentMethod;
	}
	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
	public String getInvoiceId() {
		return invoiceId;
	}
	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
	}
	public String getInvoiceDate() {
		return invoiceDate;
	}
	public void setInvoiceDate(String invoiceDate) {
		this.invoiceDate = invoiceDate;
	}
	public String getSalesPerson() {
		return salesPerson;
	}
	public void setSalesPerson(String salesPerson) {
		this.salesPerson = salesPerson;
	}
	public String getSalesTimeStart() {
		return salesTimeStart;
	}
	public void setSalesTimeStart(String salesTimeStart) {
		this.salesTimeStart = salesTimeStart;
	}
	public String getSalesTimeEnd() {
		return salesTimeEnd;
	}
	public void setSalesTimeEnd(String salesTimeEnd) {
		this.salesTimeEnd = salesTimeEnd;
	}
	public String getTimespawn() {
		return timespawn;
	}
	public void setTimespawn(String timespawn) {
		this.timespawn = timespawn;
	}
	public String getNumberSalesLines() {
		return numberSalesLines;
	}
	public void setNumberSalesLines(String numberSalesLines) {
		this.numberSalesLines = numberSalesLines;
	}
	public String getTotalAmount() {
		return totalAmount;
	}
	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}
	public String getGps_lat() {
		return gps_lat;
	}
	public void setGps_lat(String gps_lat) {
		this.gps_lat = gps_lat;
	}
	public String getGps_lon() {
		return gps_lon;
	}
	public void setGps_lon(String gps_lon) {
		this.gps_lon = gps_lon;
	}
	public String getIsExported() {
		return isExported;
	}
	public void setIsExported(String isExported) {
		this.isExported = isExported;
	}
	
}
