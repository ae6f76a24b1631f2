/*
 * Keeps one process-wide sale in memory, made of a sales header and a map of its lines, and
 * mirrors it to four database sources. The sources are opened when the single instance is built
 * and closed by release(). Callers get the instance through getSingletonInstatnce, then add or
 * update lines and the header. Each change is written to the database first and cached only after
 * the write reports success. The header and the line map are static, so they outlive the instance
 * and are shared by every caller.
 */
package com.galnera.sales;

import android.content.Context;

import com.galnera.dbsources.SalesDataTableDataSource;
import com.galnera.dbsources.SalesLineDataTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.SalesLineTable;
import com.galnera.dbtables.SalesTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sale {
    
    /**
     * Sales type codes; isOrder, isReturn and isFiscal compare against these constants.
     */
    public static final String DOC_ORDER = "0";
    public static final String DOC_RETURN = "1";
    public static final String DOC_NONFISCAL = "2";
    public static final String DOC_FISCAL = "3";

	private static Sale uniqueInstance;

	/**
	 * Static, so it survives across instances; it is created empty on first use and replaced only
	 * by a successful updateSale.
	 */
	private static SalesTable mTable;
	/**
	 * Lines keyed by item id, or by item id plus FREE for a product's free-item line, so one
	 * product can hold both entries at once.
	 */
	private static Map<String, SalesLineTable> saleLines;

	private String salesIdType;
	private String globalDiscount;

	// DataSource-s
	private SalesTableDataSource mDatasourceST;
	private SalesDataTableDataSource mDatasourceSD;
	private SalesLineTableDataSource mDatasourceSLT;
	private SalesLineDataTableDataSource mDatasourceSLD;

	// Sale FREE Part Identifier - used to store free item for a product
	private static final String FREE = "-free";

	/**
	 * Order matters: the sources must be constructed before they are opened, and both must happen
	 * before any method touches the database.
	 */
	private Sale(Context c) {
		initDatasources(c);
		openDbSources();
		initSalesTable();
		initListOfLines();
	}

    /**
     * Only the first call's Context is used; later calls return the existing instance whatever
     * Context they pass.
     */
    public static Sale getSingletonInstatnce(Context c) {
        if (uniqueInstance == null) {
        	uniqueInstance = new Sale(c);
        }
        return uniqueInstance;
    }
    
    /**
     * Closes all four sources opened by the constructor and clears uniqueInstance, so the next
     * getSingletonInstatnce call builds a new instance with open sources.
     */
    public void release() {
    	this.closeDbSources();
    	uniqueInstance = null;
    }
    
	// data sources *********************************************************
	private void initDatasources(Context c) {
		mDatasourceST = new SalesTableDataSource(c);
		mDatasourceSD = new SalesDataTableDataSource(c);
		mDatasourceSLT = new SalesLineTableDataSource(c);
		mDatasourceSLD = new SalesLineDataTableDataSource(c);
	}

	private void initSalesTable() {
		if (mTable == null) {
			mTable = new SalesTable();
		}
	}

	private void initListOfLines() {
		if (saleLines == null) {
			saleLines = new HashMap<String, SalesLineTable>();
		}
	}

	private void openDbSources() {
		mDatasourceST.open();
		mDatasourceSD.open();
		mDatasourceSLT.open();
		mDatasourceSLD.open();
	}

	private void closeDbSources() {
		mDatasourceST.close();
		mDatasourceSD.close();
		mDatasourceSLT.close();
		mDatasourceSLD.close();
	}

	// some private methods *************************************************
	private void addToSalesLineMap(String key, SalesLineTable line) {
		saleLines.put(key, line);
	}

	private boolean deleteSale() {
		return mDatasourceST.deleteSalesTableWithId(mTable.getSalesId());
	}

	// delete all DB data *****************************************************

	private int deleteSaleLines() {
		int lines = 0;
		// With no cached lines the data source is not called and 0 is returned.
		if (saleLines.size() > 0) {
			List<String> saleLineIDs = new ArrayList<String>();
			// Collects the database ids of the cached lines, not their map keys, so free-item
			// lines are included too.
			for (SalesLineTable tab : saleLines.values()) {
				saleLineIDs.add(String.valueOf(tab.getId()));
			}
			lines = mDatasourceSLD.deleteLinesWithSalesId(saleLineIDs);
			return lines;
		}
		return lines;
	}

	private int deleteSaleData() {
		return mDatasourceSD.deleteLinesWithSalesId(mTable.getSalesId());
	}

	private int deleteSaleLinesData() {
		return mDatasourceSLT.deleteLinesWithSaleId(mTable.getSalesId());
	}

	// create a new sale record *****************************************
	public SalesTable createSale(String salesId, String custNum,
			String custName, String invoiceAccount, String salesDate,
			String salesType, String deliveryDate, String dueDate,
			String packingSlipId, String packingSlipDate,
			String paymentMethod, String invoiceId, String invoiceDate,
			String salesPerson, String salesTimeStart, String salesTimeEnd,
			String timespawn, String numberSalesLines, String totalAmount,
			String gps_lat, String gps_lon, String isExported) {
		// Only writes a row through the data source; the cached header mTable is left unchanged.
		return mDatasourceST.createSale(salesId, custNum, custName,
				invoiceAccount, salesDate, salesType, deliveryDate, dueDate,
				packingSlipId, packingSlipDate, paymentMethod, invoiceId,
				invoiceDate, salesPerson, salesTimeStart, salesTimeEnd,
				timespawn, numberSalesLines, totalAmount, gps_lat, gps_lon,
				isExported);
	}

	// map getters
	public SalesTable getSalesTable() {
		initSalesTable();
		return mTable;
	}

	/**
	 * Returns a new list, so adding to or removing from it leaves the map alone; its order follows
	 * HashMap iteration, not insertion.
	 */
	public List<SalesLineTable> getListOfLines() {
		this.initListOfLines();
		return new ArrayList<SalesLineTable>(
				saleLines.values());
	}

	/**
	 * Returns null when no normal line is cached for the item.
	 */
	public SalesLineTable getLine(String itemId) {
		return saleLines.get(itemId);
	}

	/**
	 * Example: item "A12" is looked up under the key "A12-free".
	 */
	public SalesLineTable getLineFreeItem(String itemId) {
		return saleLines.get(itemId + FREE);
	}

	// map field getters
	public String getId() {
		return mTable.getSalesId();
	}

	public String getSalesType() {
		return mTable.getSalesType();
	}

	public String getIdType() {
		return salesIdType;
	}

	
	public boolean isOrder() {
		return mTable.getSalesType().equals(DOC_ORDER);
	}

	public boolean isReturn() {
		return mTable.getSalesType().equals(DOC_RETURN);
	}

	public boolean isFiscal() {
		return mTable.getSalesType().equals(DOC_FISCAL);
	}

	public boolean changeSalesType() {
		return false;
	}

	/**
	 * The map is updated only after the insert succeeds, so a failed insert leaves the cache as it
	 * was; an entry with the same item id is replaced.
	 */
	public boolean addLine(SalesLineTable line) {
		if (mDatasourceSLT.insert(line)) {
			this.addToSalesLineMap(line.getItemId(), line);
			return true;
		} else {
			return false;
		}
	}

	public boolean addFreeItem(SalesLineTable line) {
		if (mDatasourceSLT.insert(line)) {
			this.addToSalesLineMap(line.getItemId() + FREE, line);
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Writes through insert rather than an update call, and replaces the cached header only when
	 * that write succeeds.
	 */
	public boolean updateSale(SalesTable sale) {
		if (mDatasourceST.insert(sale)) {
			mTable = sale;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Stores the updated line under its plain item id once the database update succeeds.
	 */
	public boolean updateLine(SalesLineTable line) {
		if (mDatasourceSLT.update(line)) {
			this.addToSalesLineMap(line.getItemId(), line);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Results of the four deletes are ignored. Neither mTable nor saleLines is cleared here, so
	 * the cache still holds the sale afterwards.
	 */
	public void deleteAllDataForSale() {
		this.deleteSale();
		this.deleteSaleLines();
		this.deleteSaleData();
		this.deleteSaleLinesData();
	}
	
}
