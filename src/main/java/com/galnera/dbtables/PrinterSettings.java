/*
 * Describes one configured printer (id, name, model, company, paper size, fiscal flag and PCL
 * flag) and gathers the fixed codes used for printing: a UUID, a default network port,
 * document-type codes and fiscal command codes. The fields have plain accessors with no checks.
 */
package com.galnera.dbtables;

import java.io.Serializable;
import java.util.UUID;

public class PrinterSettings implements Serializable {

	/**
	 * The UUID is parsed once at class load, and UUID.fromString throws IllegalArgumentException
	 * on malformed text, which would make class initialization fail.
	 */
	public static final UUID APPLIACATION_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final int DEFAULT_NETWORK_PORT = 9100;
	
	/**
	 * The document types are numbered 0 to 3. Their values overlap with the FISC_ codes (both sets
	 * use 1, 2 and 3), so a value's meaning depends on which set it is read against.
	 */
	public static final int PRINT_SALE = 0;
	public static final int PRINT_PAYMENT = 1;
	public static final int PRINT_SALE_REPORT = 2;
	public static final int PRINT_PAYMENT_REPORT = 3;
		
	/**
	 * The fiscal codes are neither contiguous nor in order, so look each one up by name. The
	 * detailed fiscal-memory reports are the short ones times ten: 3 becomes 30 and 4 becomes 40.
	 */
	public static final int FISC_PRINT_FISCAL_SALE = 1;
	public static final int FISC_PRINT_COPY_OF_LAST_FISCAL = 9;
	public static final int FISC_PRINT_NON_FISCAL_SALE = 10;
	public static final int FISC_REPORT_FISCAL_MEMORY_SHORT_BYNUM = 3;
	public static final int FISC_REPORT_FISCAL_MEMORY_SHORT_BYDATE = 4;
	public static final int FISC_REPORT_FISCAL_MEMORY_DETAILED_BYNUM = 30;
	public static final int FISC_REPORT_FISCAL_MEMORY_DETAILED_BYDATE = 40;
	public static final int FISC_REPORT_OPERATORS = 5;
	public static final int FISC_Z_REPORT_ITEMS = 20;
	public static final int FISC_Z_REPORT_DEPARTMENTS = 21;
	public static final int FISC_Z_REPORT_ITEMS_DEPARTMENTS = 22;
	public static final int FISC_PAYMENT_TRANS_REPORT = 8;
	public static final int FISC_SETUP_PRINTER = 7;
	public static final int FISC_Z_REPORT_STANDARD = 2;
	
	private int id;
	private String name;
	private String model;
	private String company;
	private String size;
	private String isFiscal;
	private String usesPCL;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getIsFiscal() {
		return isFiscal;
	}

	public void setIsFiscal(String isFiscal) {
		this.isFiscal = isFiscal;
	}

	public String getUsesPCL() {
		return usesPCL;
	}

	public void setUsesPCL(String usesPCL) {
		this.usesPCL = usesPCL;
	}

}
