package com.galnera.sales;

import android.content.Context;
import android.util.Log;

import com.galnera.dbsources.NumSeqTableDataSource;

/**
 * Process-wide holder of the document type and its number sequence; all state is static, so every
 * caller shares it until releaseInstance.
 */
public class SalesIdSelector {

	private static NumSeqTableDataSource datasource;
	private static SalesIdSelector singletonInstance;

	private static boolean dbsInit, docInit, ready;
	private static String DOC_TYPE;
	private static String salesId;
	private static boolean increment;

	// 0 - Order (Поръчка)
	private static final String ORDER = "0";
	// 99 - Internal order (Вътрешна поръчка)
	private static final String ORDER_INTERNAL = "99";
	// 1 - Return (Връщане)
	private static final String RETURN = "1";
	// 3 - Sale: Fiscal (Продажба: Фискален)
	private static final String SALE_FISCAL = "3";
	// 2 - Sale: Non-Fiscal (Продажба: Нефискален)
	private static final String SALE_NON_FISCAL = "2";

	// 1 - salesId for orders (Поръчка)
	private static final String SALES_ID_ORDER = "1";
	// 7 - salesId for Non-Fiscal sales
	private static final String SALES_ID_NON_FISCAL = "7";
	// 6 - salesId for Fiscal sales
	private static final String SALES_ID_FISCAL = "6";
	// 8 - salesId for returns and all other doc types
	private static final String SALES_ID_RETURN = "8";

	private SalesIdSelector(Context context) {
		initDatasource(context);
	}

	/**
	 * The context is used only on first creation; later calls return the existing instance and
	 * ignore it.
	 */
	public static SalesIdSelector getSingletonInstatnce(Context context) {
		if (singletonInstance == null) {
			singletonInstance = new SalesIdSelector(context);
		}

		return singletonInstance;
	}

	/**
	 * The counter advances only when getSalesId last succeeded, so an id is consumed only if it
	 * was actually handed out.
	 */
	public void releaseInstance(boolean increment) {
		if (datasource != null) {
			if (increment) {
				incrementSalesId();
			}
			datasource.close();
			datasource = null;
		}

		// Clears the instance even without a datasource; the next getSingletonInstatnce opens a
		// new one.
		singletonInstance = null;
	}

	private void initDatasource(Context context) {
		datasource = new NumSeqTableDataSource(context);
		datasource.open();
		dbsInit = true;
		checkReady();
	}

	private void checkReady() {
		if (dbsInit && docInit) {
			ready = true;
		} else {
			ready = false;
		}
	}

	/**
	 * A null or empty code clears docInit and ready, so getSalesId returns "" until a doc type
	 * is set again.
	 */
	public void setDocType(String docTypeCode) {
		if (docTypeCode != null && !docTypeCode.equals("")) {
			DOC_TYPE = docTypeCode;
			docInit = true;
			checkReady();
		} else {
			docInit = false;
			checkReady();
		}
	}

	/**
	 * Returns null if the datasource was never opened, "" if no doc type is set, otherwise the
	 * next number; it does not advance the counter.
	 */
	public String getSalesId() {
		if (ready) {
			increment = true;
			return this.getIdForDocType();
		} else {
			increment = false;
			return (!dbsInit) ? null : ""; // null when the datasource isn't
											// initialized
		}
	}

	/**
	 * Orders and internal orders share one sequence; returns and unknown types share another.
	 */
	private String getIdForDocType() {
		if (DOC_TYPE.equals(ORDER) || DOC_TYPE.equals(ORDER_INTERNAL)) {
			salesId = datasource.getNextNumFromType(SALES_ID_ORDER);
		} else if (DOC_TYPE.equals(RETURN)) {
			salesId = datasource.getNextNumFromType(SALES_ID_RETURN);
		} else if (DOC_TYPE.equals(SALE_FISCAL)) {
			salesId = datasource.getNextNumFromType(SALES_ID_FISCAL);
		} else if (DOC_TYPE.equals(SALE_NON_FISCAL)) {
			salesId = datasource.getNextNumFromType(SALES_ID_NON_FISCAL);
		} else {
			// Any other doc type
			salesId = datasource.getNextNumFromType(SALES_ID_RETURN);
		}
		
		Log.i("PFL", "SalesIdSelector - retrieved salesId = " + salesId);
		return salesId;
	}

	/**
	 * Unknown doc types read from the return sequence and advance it here as well.
	 */
	private void incrementSalesId() {
		if (increment) {
			if (DOC_TYPE.equals(ORDER) || DOC_TYPE.equals(ORDER_INTERNAL)) {
				Log.i("PFL", "SalesIdSelector - incrementing salesId: "
						+ salesId + "; from type: " + SALES_ID_ORDER);
				datasource.incrementNumberForType(SALES_ID_ORDER);
			} else if (DOC_TYPE.equals(RETURN)) {
				Log.i("PFL", "SalesIdSelector - incrementing salesId: "
						+ salesId + "; from type: " + SALES_ID_RETURN);
				datasource.incrementNumberForType(SALES_ID_RETURN);
			} else if (DOC_TYPE.equals(SALE_NON_FISCAL)) {
				Log.i("PFL", "SalesIdSelector - incrementing salesId: "
						+ salesId + "; from type: " + SALES_ID_NON_FISCAL);
				datasource.incrementNumberForType(SALES_ID_NON_FISCAL);
			} else if (DOC_TYPE.equals(SALE_FISCAL)) {
				Log.i("PFL", "SalesIdSelector - incrementing salesId: "
						+ salesId + "; from type: " + SALES_ID_FISCAL);
				datasource.incrementNumberForType(SALES_ID_FISCAL);
			} else {
				// Any other doc type
				Log.i("PFL", "SalesIdSelector - incrementing salesId: "
						+ salesId + "; from type: " + SALES_ID_RETURN);
				datasource.incrementNumberForType(SALES_ID_RETURN);
			}
		}
	}
}
