package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one line of a task (table TaskLine). For the assortment and price checks desc holds the
 * item id.
 */
public class TaskLineTable implements Serializable {

	private int id;
	private String taskId;
	private String desc;
	private String checkValue;
	private String value;
	private String comment;
	private String isExported;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getCheckValue() {
		return checkValue;
	}
	public void setCheckValue(String checkValue) {
		this.checkValue = checkValue;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getIsExported() {
		return isExported;
	}
	public void setIsExported(String isExported) {
		this.isExported = isExported;
	}
	/**
	 * True for the task types whose lines name items: the assortment and price checks.
	 */
	public static boolean hasItemRelation(int type) {
		return type == TaskTable.ASOR_MIN || type == TaskTable.ASOR_REQ
				|| type == TaskTable.CHECK_PRICE || type == TaskTable.CHECK_PRICE_COMP;
	}
	
}
