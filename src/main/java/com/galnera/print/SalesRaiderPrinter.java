/*
 * Subject side of an observer pattern: it registers, removes and notifies
 * SalesRaiderPrinterListener objects.
 */
package com.galnera.print;

public interface SalesRaiderPrinter {
	
	public abstract void addListener(SalesRaiderPrinterListener listener);
	
	public abstract void removeListener(SalesRaiderPrinterListener listener);
	
	public abstract void notifyListeners();
	
}
