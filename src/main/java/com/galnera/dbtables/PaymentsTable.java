/*
 * Serializable record of one invoice: its client, dates, invoice account, invoiced amount and paid
 * amount, all Strings with plain accessors. Nothing is computed here.
 */
package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one open invoice of the Payment table with its invoiced and paid amounts, as text.
 */
public class PaymentsTable implements Serializable {

	private String invoiceId;
	private String custNum;
	private String custName;
	/**
	 * invoiceDate and dueDate are stored as given; no format is enforced.
	 */
	private String invoiceDate;
	private String dueDate;
	private String invoiceAccount;
	/**
	 * Both amounts are text. An open balance needs both parsed: for example, "120.00" invoiced and
	 * "50.00" paid leave 70.00.
	 */
	private String invoiceAmount;
	private String paymentAmount;
	
	public String getInvoiceId() {
		return invoiceId;
	}
	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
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
	public String getInvoiceDate() {
		return invoiceDate;
	}
	public void setInvoiceDate(String invoiceDate) {
		this.invoiceDate = invoiceDate;
	}
	public String getDueDate() {
		return dueDate;
	}
	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}
	public String getInvoiceAccount() {
		return invoiceAccount;
	}
	public void setInvoiceAccount(String invoiceAccount) {
		this.invoiceAccount = invoiceAccount;
	}
	public String getInvoiceAmount() {
		return invoiceAmount;
	}
	public void setInvoiceAmount(String invoiceAmount) {
		this.invoiceAmount = invoiceAmount;
	}
	public String getPaymentAmount() {
		return paymentAmount;
	}
	public void setPaymentAmount(String paymentAmount) {
		this.paymentAmount = paymentAmount;
	}
	
}
