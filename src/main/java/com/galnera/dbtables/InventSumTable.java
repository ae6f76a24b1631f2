/*
 * Holds one per-item stock row: a dimension id, batch id, best-before value, item id, on-hand
 * quantity and an empty flag, each kept as a String behind plain getters and setters with no
 * checks or conversion.
 */
package com.galnera.dbtables;

import java.io.Serializable;

public class InventSumTable implements Serializable {

	private String inventDimId;
	private String batchId;
	private String bestBefore;
	private String itemId;
	/**
	 * The quantity stays text, so a caller must parse it before doing arithmetic, and nothing here
	 * checks its format.
	 */
	private String inventOnHand;
	private String isEmpty;
	
	public String getInventDimId() {
		return inventDimId;
	}
	public void setInventDimId(String inventDimId) {
		this.inventDimId = inventDimId;
	}
	public String getBatchId() {
		return batchId;
	}
	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}
	
	public String getBestBefore() {
		return bestBefore;
	}
	public void setBestBefore(String bestBefore) {
		this.bestBefore = bestBefore;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getInventOnHand() {
		return inventOnHand;
	}
	public void setInventOnHand(String inventOnHand) {
		this.inventOnHand = inventOnHand;
	}
	public String getIsEmpty() {
		return isEmpty;
	}
	public void setIsEmpty(String isEmpty) {
		this.isEmpty = isEmpty;
	}
	
}
