/*
 * A serializable bean for one task row, plus the integer codes for task types and statuses that
 * the rest of the app compares against. The type is kept as text, so callers turn it into an int
 * before comparing it with the type codes; TaskLineTable.hasItemRelation takes that int and is
 * true only for codes 12 to 15. The status is already an int and drives getStatusDesc, which gives
 * each of the four status codes a display label.
 */
package com.galnera.dbtables;

import java.io.Serializable;

/**
 * Holds one task (table Task). The type is stored as text holding one of the type constants;
 * the status is an integer, one of the STATUS constants.
 */
public class TaskTable implements Serializable {

	/**
	 * Type codes run from 0 to 15 with no gaps and no repeats, so a new type needs a fresh number
	 * above 15.
	 */
	public static final int UPDATE_APP = 0;
	public static final int UPDATE_SETTINGS = 1;
	public static final int UPDATE_FULL_DATA = 2;
	public static final int EXPORT_SALES = 3;
	public static final int TAKE_PHOTO = 4;
	public static final int GET_CUST_GPS = 5;
	public static final int UPDATE_NUMS = 6;
	public static final int UPDATE_CLIENTS = 7;
	public static final int UPDATE_ITEMS = 8;
	public static final int UPDATE_PAYMENTS = 9;
	public static final int EXPORT_SALES_DAY = 10;
	public static final int MESSAGE = 11;
	/**
	 * Codes 12 to 15 are the task types whose lines carry an item id in desc, as
	 * TaskLineTable.hasItemRelation tests.
	 */
	public static final int ASOR_MIN = 12;
	public static final int ASOR_REQ = 13;
	public static final int CHECK_PRICE = 14;
	public static final int CHECK_PRICE_COMP = 15;

	/** A task just imported by SyncIn, not yet accepted or rejected by the agent. */
	public static final int STATUS_PENDING = 0;
	/**
	 * A task moves out of STATUS_PENDING into one of these three; the values 0 to 3 are the only
	 * ones getStatusDesc labels.
	 */
	public static final int STATUS_OPEN = 1;
	public static final int STATUS_REJECTED = 2;
	public static final int STATUS_COMPLETED = 3;

	/**
	 * The id is text rather than an int, unlike the row ids of the line and data tables.
	 */
	private String id;
	/**
	 * The stored type holds the decimal text of one of the type codes above, not the code's name.
	 */
	private String type;
	private String name;
	private String priority;
	private int status;
	private String custNum;
	private String deadLineDate;
	private String deadLineTime;
	private String startDate;
	private String startTime;
	private String endDate;
	private String endTime;
	private String timespawn;
	private String isExported;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPriority() {
		return priority;
	}
	public void setPriority(String priority) {
		this.priority = priority;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getCustNum() {
		return custNum;
	}
	public void setCustNum(String custNum) {
		this.custNum = custNum;
	}
	public String getDeadLineDate() {
		return deadLineDate;
	}
	public void setDeadLineDate(String deadLineDate) {
		this.deadLineDate = deadLineDate;
	}
	public String getDeadLineTime() {
		return deadLineTime;
	}
	public void setDeadLineTime(String deadLineTime) {
		this.deadLineTime = deadLineTime;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getTimespawn() {
		return timespawn;
	}
	public void setTimespawn(String timespawn) {
		this.timespawn = timespawn;
	}
	public String getIsExported() {
		return isExported;
	}
	public void setIsExported(String isExported) {
		this.isExported = isExported;
	}
	/**
	 * Gives the display label for the current status; any value outside 0 to 3 falls to the
	 * default branch.
	 */
	public String getStatusDesc() {
		switch (status) {
		case STATUS_PENDING:
			return "Чакаща";
		case STATUS_OPEN:
			return "Отворена";
		case STATUS_REJECTED:
			return "Отказана";
		case STATUS_COMPLETED:
			return "Приключена";
		// An unknown status shows as an empty label rather than failing.
		default:
			return "";
		}
	}
	
}
