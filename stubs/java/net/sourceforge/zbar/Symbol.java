/*
 * Stand-in for ZBar's Symbol (see Config.java for what the stand-in is): one decoded barcode.
 */
package net.sourceforge.zbar;

public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	/** The decoded text of the barcode. */
	public String getData() {
		return data;
	}
}
