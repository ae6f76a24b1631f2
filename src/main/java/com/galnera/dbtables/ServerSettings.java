/*
 * Holds the file-exchange settings for syncing with a server: import and export folders, the
 * lock-file location, field separators, an optional password and export flags. The constants give
 * default paths and the CSV file names sent up and pulled down. Setting the password also sets
 * protect. Three methods turn the "1"/"0" flags into booleans or pick the sales export folder, so
 * those flag fields must be set before the methods are called.
 */
package com.galnera.dbtables;

import com.galnera.utils.StringUT;

import java.io.Serializable;

public class ServerSettings implements Serializable {

	/**
	 * These flag codes are stored in protect, separateSalesExport and exportInventTrans. The
	 * boolean helpers compare against ACTIVE, so any non-null value other than "1" reads as off.
	 */
	public static final String ACTIVE = "1";
	public static final String INACTIVE = "0";
	public static final String DEFAULT_IMPORT_PATH = "/in";
	public static final String DEFAULT_EXPORT_PATH = "/out";
	public static final String DEFAULT_EXPORT_PATH_SALES = "/convert";
	public static final String DEFAULT_CHECK_SERVER_LOCK_FILENAME = "synclocked.txt";
	/**
	 * This is the default field separator. fileSeparator and downFileSeparator are separate
	 * fields, so upload and download files can be set to different separators.
	 */
	public static final String DEFAULT_FILE_SEPARATOR = ";";

	public static final String LOCK_FILE_NAME = "locked.txt";

	public static final String UP_SALES_FILE_NAME = "sales.csv";
	public static final String UP_SALES_LINES_FILE_NAME = "salesLines.csv";
	public static final String UP_SALESDATA_FILE_NAME = "salesdata.csv";
	public static final String UP_SALESLINESDATA_FILE_NAME = "saleslinesdata.csv";
	/**
	 * Unlike the other UP_ names, these two are name parts with no file extension.
	 */
	public static final String UP_PAY_TRANS_FILE_NAME_PART = "payTrans";
	public static final String UP_INVENT_TRANS_FILE_NAME_PART = "inventTrans";

	public static final String DOWN_CUST_TABLE_FILE_NAME = "Klienti.csv";
	public static final String DOWN_PRICE_TABLE_FILE_NAME = "Promo.csv";
	public static final String DOWN_INVENT_TABLE_FILE_NAME = "Asor.csv";
	public static final String DOWN_STORE_TABLE_FILE_NAME = "Store.csv";
	public static final String DOWN_INVENT_SUM_TABLE_FILE_NAME = "Nal.csv";
	public static final String DOWN_TASK_TABLE_FILE_NAME = "tasks.csv";
	public static final String DOWN_TASK_LINES_TABLE_FILE_NAME = "taskLines.csv";
	public static final String DOWN_PAYMENTS_TABLE_FILE_NAME = "Payments.csv";
	public static final String DOWN_PRICE_LIST_TABLE_FILE_NAME = "PriceLists.csv";
	public static final String DOWN_REQUIRED_INVENT_TABLE_FILE_NAME = "ReqInventLists.csv";
	public static final String DOWN_NUMBER_SEQUENCE_TABLE_FILE_NAME = "numberseq.csv";

	private String password;
	private String importPath;
	private String exportPath;
	private String exportPathSales;
	private String checkLockFileName;
	private String checkLockPath;
	private String fileSeparator;
	private String downFileSeparator;
	private String protect;
	private String separateSalesExport;
	private String exportInventTrans;
	/**
	 * The date is held as text, and no format is parsed or checked here.
	 */
	private String lastFailedUploadDate;
	private String imei;

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getProtect() {
		return protect;
	}

	public void setProtect(String protect) {
		this.protect = protect;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
		// This keeps protect in step with the password on every call, so a setProtect made before
		// setPassword is overwritten.
		updateProtect();
	}

	public String getImportPath() {
		return importPath;
	}

	public void setImportPath(String importPath) {
		this.importPath = importPath;
	}

	public String getExportPath() {
		return exportPath;
	}

	public void setExportPath(String exportPath) {
		this.exportPath = exportPath;
	}

	public String getSeparateSalesExport() {
		return separateSalesExport;
	}

	public void setSeparateSalesExport(String separateSalesExport) {
		this.separateSalesExport = separateSalesExport;
	}

	public String getExportPathSales() {
		// The sales folder is returned only when separateSalesExport is "1", and any other value
		// returns exportPath; for example, flag "0" with exportPath "/out" gives "/out".
		// separateSalesExport must be non-null, because equals is called on it.
		return separateSalesExport.equals(ACTIVE) ? exportPathSales : exportPath;
	}

	public void setExportPathSales(String exportPathSales) {
		this.exportPathSales = exportPathSales;
	}

	public String getCheckLockFileName() {
		return checkLockFileName;
	}

	public void setCheckLockFileName(String checkLockFileName) {
		this.checkLockFileName = checkLockFileName;
	}

	public String getCheckLockPath() {
		return checkLockPath;
	}

	public void setCheckLockPath(String checkLockPath) {
		this.checkLockPath = checkLockPath;
	}

	public String getFileSeparator() {
		return fileSeparator;
	}

	public void setFileSeparator(String fileSeparator) {
		this.fileSeparator = fileSeparator;
	}
	
	public String getDownFileSeparator() {
		return downFileSeparator;
	}

	public void setDownFileSeparator(String downFileSeparator) {
		this.downFileSeparator = downFileSeparator;
	}

	public String getExportInventTrans() {
		return exportInventTrans;
	}
	
	public void setExportInventTrans(String exportInventTrans) {
		this.exportInventTrans = exportInventTrans;
	}
	
	public String getLastFailedUploadDate() {
		return lastFailedUploadDate;
	}

	public void setLastFailedUploadDate(String lastFailedUploadDate) {
		this.lastFailedUploadDate = lastFailedUploadDate;
	}

	private void updateProtect() {
		// The result rests only on StringUT.validate(password): true sets protect to "1" and false
		// sets it to "0".
		if (StringUT.validate(password)) {
			setProtect(ACTIVE);
		} else {
			setProtect(INACTIVE);
		}
	}

	public boolean isProtected() {
		// protect must be non-null here. It is set only by setPassword or setProtect, and a fresh
		// instance has it null.
		return protect.equals(ACTIVE);
	}

	public boolean exportInventTrans() {
		// This applies the same rule as isProtected to exportInventTrans, which only its setter
		// assigns.
		return exportInventTrans.equals(ACTIVE);
	}

}
