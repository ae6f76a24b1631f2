/*
 * Observer that receives a SalesRaiderPrinterResponse through its update method.
 */
package com.galnera.print;

public interface SalesRaiderPrinterListener {
	public abstract void update (SalesRaiderPrinterResponse response);
}
