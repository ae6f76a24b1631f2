/*
 * A serializable bean for one row attached to a task line: taskId and taskLineId tie it to a
 * TaskTable and a TaskLineTable row, and taskData and taskDataValue carry its two text columns;
 * each field is set and read only through its accessors.
 */
package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one data row of a task line, as TaskDataTableDataSource reads it.
 */
public class TaskDataTable implements Serializable {

	private int id;
	private String taskId;
	private String taskLineId;
	/**
	 * Both data columns are plain text, and no check limits what they may hold.
	 */
	private String taskData;
	private String taskDataValue;
	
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
	public String getTaskLineId() {
		return taskLineId;
	}
	public void setTaskLineId(String taskLineId) {
		this.taskLineId = taskLineId;
	}
	public String getTaskData() {
		return taskData;
	}
	public void setTaskData(String taskData) {
		this.taskData = taskData;
	}
	public String getTaskDataValue() {
		return taskDataValue;
	}
	public void setTaskDataValue(String taskDataValue) {
		this.taskDataValue = taskDataValue;
	}
	
}
