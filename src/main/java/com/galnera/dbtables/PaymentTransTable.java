/*
 * Serializable record of one payment: id, client number and name, date, time, amount, invoice and
 * export flag, all Strings with plain accessors and no checks.
 */
package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one payment made by the agent (table PaymentTrans), as text.
 */
public class PaymentTransTable implements Serializable {

	private String paymentId;
	private String custNum;
	/**
	 * The name is stored next to custNum. It keeps whatever value was set, whatever happens to the
	 * client record later.
	 */
	private String custName;
	private String paymentDate;
	/**
	 * The amount is text. Parse it before summing payments; concatenating "10" and "5" gives
	 * "105".
	 */
	private String paymentAmount;
	private String paymentTime;
	private String paymentInvoice;
	/**
	 * Same field name as the export flag on SalesTable, SalesLineTable and the Task table.
	 */
	private String isExported;
	
	public String getPaymentId() {
		return paymentId;
	}
	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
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
	public String getPaymentDate() {
		return paymentDate;
	}
	public void setPaymentDate(String paymentDate) {
		this.paymentDate = paymentDate;
	}
	public String getPaymentAmount() {
		return paymentAmount;
	}
	public void setPaymentAmount(String paymentAmount) {
		this.paymentAmount = paymentAmount;
	}
	public String getPaymentTime() {
		return paymentTime;
	}
	public void setPaymentTime(String paymentTime) {
		this.paymentTime = paymentTime;
	}
	public String getPaymentInvoice() {
		return paymentInvoice;
	}
	public void setPaymentInvoice(String paymentInvoice) {
		this.paymentInvoice = paymentInvoice;
	}
	public String getIsExported() {
		return isExported;
	}
	public void setIsExported(String isExported) {
		this.isExported = isExported;
	}
	
}
