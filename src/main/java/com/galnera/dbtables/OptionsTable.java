/*
 * Holds the device-level options as one serializable bean: login and company data, the service
 * address, sales, sync and print modes, and several on/off flags. Every option is a String except
 * theme. The public constants are fixed String codes grouped by prefix, and the class never
 * compares a field with them, so every setter accepts any text.
 */
package com.galnera.dbtables;

import java.io.Serializable;

public class OptionsTable implements Serializable {

	/**
	 * These are the sales-mode codes "0" to "3", and each merchandising code is its base code's
	 * digit plus two: PRESALE "0" becomes "2" and EXVAN "1" becomes "3".
	 */
	public static final String CLIENT_PRESALE = "0";
	public static final String CLIENT_EXVAN = "1";
	public static final String CLIENT_PRESALE_MERCHENDISING = "2";
	public static final String CLIENT_EXVAN_MERCHENDISING = "3";

	/**
	 * These generic on/off codes have the same values, "1" and "0", as ServerSettings.ACTIVE and
	 * INACTIVE, so flags from the two classes compare equal as Strings.
	 */
	public static final String ACTIVE = "1";
	public static final String INACTIVE = "0";

	/**
	 * These are the sync codes: NOTEXPORTED is "0" and ALLDAY is "1", and their AUTO forms are "2"
	 * and "3". They are Strings, so compare them with equals.
	 */
	public static final String SYNC_ALLDAY = "1";
	public static final String SYNC_NOTEXPORTED = "0";
	public static final String SYNC_NOTEXPORTED_AUTO = "2";
	public static final String SYNC_ALLDAY_AUTO = "3";

	/**
	 * These are the print codes, where "2" is the plain non-fiscal mode and "0" and "1" are the
	 * two device-specific modes.
	 */
	public static final String PRINT_FISCAL_DATECS = "1";
	public static final String PRINT_NONFISCAL_DATECS = "0";
	public static final String PRINT_NONFISCAL = "2";

	private String imei;
	private String user;
	private String company;
	/**
	 * The password is held as plain field text and is serialized with the object, since the field
	 * is not transient.
	 */
	private String password;
	private String typeSales;
	private String onHandControl;
	private String serviceAddress;
	/**
	 * This is the only int option, so it starts at 0 on a new instance, while every other option
	 * starts as null.
	 */
	private int theme;
	private String clientEdt;
	private String manualBatchChoice;
	/**
	 * This field is kept apart from user: each has its own accessors, and neither is derived from
	 * the other.
	 */
	private String username;
	private String gcmRegId;
	private String appVersion;
	private String baseUnitType;
	private String syncOutAll;
	/**
	 * The delay is held as text, and no unit or range is enforced here.
	 */
	private String deliveryDateDelay;
	private String trackGPS;
	private String localNumSeq;
	private String canReturn;
	private String comment;
	private String exportType;
	private String printType;

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getTypeSales() {
		return typeSales;
	}

	public void setTypeSales(String typeSales) {
		this.typeSales = typeSales;
	}

	public String getOnHandControl() {
		return onHandControl;
	}

	public void setOnHandControl(String onHandControl) {
		this.onHandControl = onHandControl;
	}

	public String getServiceAddress() {
		return serviceAddress;
	}

	public void setServiceAddress(String serviceAddress) {
		this.serviceAddress = serviceAddress;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getTheme() {
		return theme;
	}

	public void setTheme(int theme) {
		this.theme = theme;
	}

	public String getClientEdt() {
		return clientEdt;
	}

	public void setClientEdt(String clientEdt) {
		this.clientEdt = clientEdt;
	}

	public String getManualBatchChoice() {
		return manualBatchChoice;
	}

	public void setManualBatchChoice(String manualBatchChoice) {
		this.manualBatchChoice = manualBatchChoice;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getGcmRegId() {
		return gcmRegId;
	}

	public void setGcmRegId(String gcmRegId) {
		this.gcmRegId = gcmRegId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getBaseUnitType() {
		return baseUnitType;
	}

	public void setBaseUnitType(String baseUnitType) {
		this.baseUnitType = baseUnitType;
	}

	public String getSyncOutAll() {
		return syncOutAll;
	}

	public void setSyncOutAll(String syncOutAll) {
		this.syncOutAll = syncOutAll;
	}

	public String getDeliveryDateDelay() {
		return deliveryDateDelay;
	}

	public void setDeliveryDateDelay(String deliveryDateDelay) {
		this.deliveryDateDelay = deliveryDateDelay;
	}

	public String getTrackGPS() {
		return trackGPS;
	}

	public void setTrackGPS(String trackGPS) {
		this.trackGPS = trackGPS;
	}

	public String getLocalNumSeq() {
		return localNumSeq;
	}

	public void setLocalNumSeq(String localNumSeq) {
		this.localNumSeq = localNumSeq;
	}

	public String getCanReturn() {
		return canReturn;
	}

	public void setCanReturn(String canReturn) {
		this.canReturn = canReturn;
	}

	public String getExportType() {
		return exportType;
	}

	public void setExportType(String exportType) {
		this.exportType = exportType;
	}

	public String getPrintType() {
		return printType;
	}

	public void setPrintType(String printType) {
		this.printType = printType;
	}

}
