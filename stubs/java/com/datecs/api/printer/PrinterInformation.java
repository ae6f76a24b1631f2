/*
 * Stand-in for the Datecs printer SDK's PrinterInformation (the SDK is not served): the printer's
 * name, the only member that the app calls.
 */
package com.datecs.api.printer;

public class PrinterInformation {

	private final String name;

	public PrinterInformation(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
