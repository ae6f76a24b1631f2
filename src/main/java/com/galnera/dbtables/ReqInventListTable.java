/*
 * Holds one line of a required stock list: a row id, the list id, an item id and a minimum kept as
 * a String, with plain accessors. Unlike the other table beans, it is not Serializable.
 */
package com.galnera.dbtables;

public class ReqInventListTable {

	private int id;
	private String reqInventListId;
	private String itemId;
	private String min;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getReqInventListId() {
		return reqInventListId;
	}
	public void setReqInventListId(String reqInventListId) {
		this.reqInventListId = reqInventListId;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getMin() {
		return min;
	}
	public void setMin(String min) {
		this.min = min;
	}
	
	
}
