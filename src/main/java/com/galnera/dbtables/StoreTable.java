package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one row of the Store table: the store that serves a client for an item group or item.
 */
public class StoreTable implements Serializable {

	private int id;
	private String custNum;
	private String itemGroup;
	private String itemId;
	private String store;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getCustNum() {
		return custNum;
	}
	public void setCustNum(String custNum) {
		this.custNum = custNum;
	}
	public String getItemGroup() {
		return itemGroup;
	}
	public void setItemGroup(String itemGroup) {
		this.itemGroup = itemGroup;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getStore() {
		return store;
	}
	public void setStore(String store) {
		this.store = store;
	}
	
}
