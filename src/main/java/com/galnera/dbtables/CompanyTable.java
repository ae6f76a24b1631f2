/*
 * Serializable holder of the company's own details: an int id plus name, invoice and plain
 * address, mol, eik, bulstat and bank data as Strings. Each field has a plain getter and setter
 * with no checks, and an unset text field stays null.
 */
package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds the company's own data (table Company) printed on documents.
 */
public class CompanyTable implements Serializable {

	/**
	 * The only non-text field; it is 0 until set.
	 */
	private int id;
	private String companyName;
	/**
	 * invoiceAddress and address are separate fields; setting one does not change the other.
	 */
	private String invoiceAddress;
	private String mol;
	private String address;
	private String eik;
	private String bulstat;
	/**
	 * iban and bic are stored exactly as given; no format is checked.
	 */
	private String iban;
	private String bic;
	private String bankName;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getInvoiceAddress() {
		return invoiceAddress;
	}
	public void setInvoiceAddress(String invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}
	public String getMol() {
		return mol;
	}
	public void setMol(String mol) {
		this.mol = mol;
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
	public String getIban() {
		return iban;
	}
	public void setIban(String iban) {
		this.iban = iban;
	}
	public String getBic() {
		return bic;
	}
	public void setBic(String bic) {
		this.bic = bic;
	}
	public String getBankName() {
		return bankName;
	}
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
	
}
