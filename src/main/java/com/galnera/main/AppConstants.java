/*
 * Holds the application-wide constants: the logging tag and database name, the string keys for
 * passing arguments, index flags for the steps of creating a sale, and the IDs and display names
 * for document types, payment types, export status and tables. The values are compile-time
 * constants, so every user compares against the same literals, and changing one changes what is
 * written or looked up wherever it is used.
 */
package com.galnera.main;

public class AppConstants {
	
	/*
	 * ********************************************************
	 * 						  APPLICATION 
	 * ********************************************************
	 */
	
	// Tag used for logging
	public static final String TAG = "PFL";
	
	// Data Base Name
	public static final String DB_NAME = "PflDB";
	
	// Argument keys
	public static final String ARG_ID = "id";
	public static final String ARG_ICON = "icon";
	public static final String ARG_TITLE = "title";
	public static final String ARG_YEAR = "year";
	public static final String ARG_MONTH = "month";
	public static final String ARG_DAY = "day";
	public static final String ARG_SALE = "sale";
	/**
	 * Unlike the other keys this one has capitals and a space; keys are matched exactly, so
	 * callers must use the constant rather than retype it.
	 */
	public static final String ARG_DATE_PICKER = "Date Picker";
	public static final String ARG_CUST = "cust";
	public static final String ARG_DATA = "data";
	public static final String ARG_FILTER = "filter";
	public static final String ARG_CONFIRM = "confirm";
	public static final String ARG_SELECTED = "selected";
	public static final String ARG_MESSAGE = "msg";
	public static final String ARG_SUM_LEFT = "Left";
	public static final String ARG_COMPLETE = "cmpl";
	public static final String ARG_ID_OLD = "id_old";
	public static final String ARG_SALESID = "salesId";
	public static final String ARG_DOC_TYPE = "docType";
	
	// Flags to identify "Create new sale" fragments 
	public static final int FLAG_SALE_SELECT_CUST_FRAG = 0;
	/**
	 * The flags run 0 to 3 in the order of the steps, so a new step would take the next free
	 * number.
	 */
	public static final int FLAG_SALE_DETAILS_FRAG = 1;
	public static final int FLAG_SALE_SELECT_ITEMS_FRAG = 2;
	public static final int FLAG_SALE_SUMMARY_FRAG = 3;
	
	/*
	 *  **************************************************************
	 *   					  DATABASE 
	 *  **************************************************************
	 */
	
	// Identifiers for different document types
	public static final String DOC_ORDER_ID = "0";
	/**
	 * Document IDs are strings, not ints, so comparisons must use string equality; 99 stands apart
	 * from the consecutive 0 to 3 values.
	 */
	public static final String DOC_RETURN_ID = "1";
	public static final String DOC_NONFISCAL_ID = "2";
	public static final String DOC_FISCAL_ID = "3";
	public static final String DOC_ORDER_INTERNAL_ID = "99";
	
	/**
	 * Each name pairs with the ID constant of the same prefix above, so the two lists must change
	 * together.
	 */
	public static final String DOC_ORDER_NAME = "Поръчка";
	public static final String DOC_RETURN_NAME = "Връщане";
	public static final String DOC_NONFISCAL_NAME = "Стоков Протокол";
	public static final String DOC_FISCAL_NAME = "Фактура";
	public static final String DOC_ORDER_INTERNAL_NAME = "Заявка за зареждане";
	
	// Types of payments
	public static final String PAY_TYPE_CASH_NAME = "В брой";
	public static final String PAY_TYPE_BANK_NAME = "По банка";
	public static final String PAY_TYPE_DELAYED_NAME = "Отложено";
	
	// Payment type IDs
	public static final String PAY_TYPE_CASH_ID = "1";
	public static final String PAY_TYPE_BANK_ID = "2";
	public static final String PAY_TYPE_DELAYED_ID = "3";
	
	// Status of order/sale document
	public static final String NOT_EXPORTED = "0";
	/**
	 * Stored as the strings "0" and "1", so checks must compare text, not numbers.
	 */
	public static final String EXPORTED = "1";
	
	// Table identifiers
	public static final int DATA_CUST_TABLE = 0;
	/**
	 * Table identifiers are int indices 0 to 3, unlike the string IDs above.
	 */
	public static final int DATA_INVEN_TTABLE = 1;
	public static final int DATA_SALES_TABLE = 2;
	public static final int DATA_SALESLINE_TABLE = 3;
}
