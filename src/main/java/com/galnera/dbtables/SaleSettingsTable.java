/*
 * Holds one row of sale settings: a numeric id plus six String flags covering quantity limits,
 * manual discounts, stock transaction use, printing, manual batch choice and editing of inventory
 * list rows. Each flag is set and read through plain accessors.
 */
package com.galnera.dbtables;

import java.io.Serializable;

public class SaleSettingsTable implements Serializable {

	private int id;
	/**
	 * The flags are text with no enforced values, and this class never tests them.
	 */
	private String restrictQty;
	private String manualDiscount;
	private String useInventTrans;
	private String canPrint;
	/**
	 * This field has the same name as the OptionsTable field, but the two are separate fields, and
	 * nothing here links or syncs them.
	 */
	private String manualBatchChoice;
	private String changeRowsInInventList;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRestrictQty() {
		return restrictQty;
	}

	public void setRestrictQty(String restrictQty) {
		this.restrictQty = restrictQty;
	}

	public String getManualDiscount() {
		return manualDiscount;
	}

	public void setManualDiscount(String manualDiscount) {
		this.manualDiscount = manualDiscount;
	}

	public String getUseInventTrans() {
		return useInventTrans;
	}

	public void setUseInventTrans(String useInventTrans) {
		this.useInventTrans = useInventTrans;
	}

	public String getCanPrint() {
		return canPrint;
	}

	public void setCanPrint(String canPrint) {
		this.canPrint = canPrint;
	}

	public String getManualBatchChoice() {
		return manualBatchChoice;
	}

	public void setManualBatchChoice(String manualBatchChoice) {
		this.manualBatchChoice = manualBatchChoice;
	}

	public String getChangeRowsInInventList() {
		return changeRowsInInventList;
	}

	public void setChangeRowsInInventList(String changeRowsInInventList) {
		this.changeRowsInInventList = changeRowsInInventList;
	}

}
