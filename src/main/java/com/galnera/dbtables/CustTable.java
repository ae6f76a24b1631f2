/*
 * Carries one client between screens and the data source. It is Serializable, so an Intent can
 * pass it as the "customer" extra, which InsertClientActivity fills and ViewClientActivity shows.
 * Every field is a String with a plain accessor and no validation, and an unset field stays null.
 */
package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one client row of CustTable. The key custNum is kept as num and custName as name, as the
 * screens read them; every other column is a String named as in the schema.
 */
public class CustTable implements Serializable {

	/**
	 * For clients created by InsertClientActivity, this is the 9-digit bulstat.
	 */
	private String num;
	/**
	 * Written by setCustName but read by getName; both names refer to this one field.
	 */
	private String name;
	/**
	 * InsertClientActivity also sets this to the bulstat. For a new client, num, invoiceAccount
	 * and bulstat therefore all hold the same digits, for example "123456789".
	 */
	private String invoiceAccount;
	/**
	 * The insert form sets this to an empty string and leaves custSubGroup null.
	 */
	private String custGroup;
	private String custSubGroup;
	/**
	 * The insert form copies its address field into both invoiceAddress and address.
	 */
	private String invoiceAddress;
	private String address;
	private String eik;
	private String bulstat;
	private String mol;
	/**
	 * On the forms, tel is the phone1 field and mobile is the phone2 field.
	 */
	private String tel;
	private String mobile;
	private String email;
	private String contactPerson1;
	private String contactPerson2;
	private String paymentMethod;
	/**
	 * Coordinates are kept as text; no numeric type or range is enforced here.
	 */
	private String gps_lat;
	private String gps_lon;
	private String payTerms;
	private String paymentLimit;
	/**
	 * "1" marks a client created on the device; InsertClientActivity sets it just before the
	 * insert.
	 */
	private String isNew;
	/**
	 * Kept as text, like the discount on InventTable and PriceList; no range is checked.
	 */
	private String maxDiscount;
	private String priceListId;
	private String reqInventListId;
	
	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
	}
	public String getName() {
		return name;
	}
	public void setCustName(String name) {
		this.name = name;
	}
	public String getInvoiceAccount() {
		return invoiceAccount;
	}
	public void setInvoiceAccount(String invoiceAccount) {
		this.invoiceAccount = invoiceAccount;
	}
	public String getCustGroup() {
		return custGroup;
	}
	public void setCustGroup(String custGroup) {
		this.custGroup = custGroup;
	}
	public String getCustSubGroup() {
		return custSubGroup;
	}
	public void setCustSubGroup(String custSubGroup) {
		this.custSubGroup = custSubGroup;
	}
	public String getInvoiceAddress() {
		return invoiceAddress;
	}
	public void setInvoiceAddress(String invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getEik() {
		return eik;
	}
	public void setEik(String eik) {
		this.eik = eik;
	}
	public String getBulstat() {
		return bulstat;
	}
	public void setBulstat(String bulstat) {
		this.bulstat = bulstat;
	}
	public String getMol() {
		return mol;
	}
	public void setMol(String mol) {
		this.mol = mol;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getContactPerson1() {
		return contactPerson1;
	}
	public void setContactPerson1(String contactPerson1) {
		this.contactPerson1 = contactPerson1;
	}
	public String getContactPerson2() {
		return contactPerson2;
	}
	public void setContactPerson2(String contactPerson2) {
		this.contactPerson2 = contactPerson2;
	}
	public String getPaymentMethod() {
		return paymentMethod;
	}
	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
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
	public String getPayTerms() {
		return payTerms;
	}
	public void setPayTerms(String payTerms) {
		this.payTerms = payTerms;
	}
	public String getPaymentLimit() {
		return paymentLimit;
	}
	public void setPaymentLimit(String paymentLimit) {
		this.paymentLimit = paymentLimit;
	}
	public String getIsNew() {
		return isNew;
	}
	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}
	public String getMaxDiscount() {
		return maxDiscount;
	}
	public void setMaxDiscount(String maxDiscount) {
		this.maxDiscount = maxDiscount;
	}
	public String getPriceListId() {
		return priceListId;
	}
	public void setPriceListId(String priceListId) {
		this.priceListId = priceListId;
	}
	public String getReqInventListId() {
		return reqInventListId;
	}
	public void setReqInventListId(String reqInventListId) {
		this.reqInventListId = reqInventListId;
	}
	
}
