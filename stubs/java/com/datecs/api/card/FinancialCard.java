/*
 * Stand-in for the Datecs SDK's FinancialCard (the SDK is not served): parses a magnetic track 1
 * (%B<number>^<NAME>^YYMM...) or track 2 (;<number>=YYMM...) into the members the app calls.
 */
package com.datecs.api.card;

public class FinancialCard {

	private String number = "";
	private String name = "";
	private int expiryMonth;
	private int expiryYear;

	public FinancialCard(String track) {
		String t = track.replaceAll("^[%;]B?", "").replaceAll("\\?.*$", "");
		String rest;
		if (t.indexOf('^') >= 0) {
			String[] parts = t.split("\\^", 3);
			number = parts[0];
			name = parts.length > 1 ? parts[1].trim() : "";
			rest = parts.length > 2 ? parts[2] : "";
		} else {
			int eq = t.indexOf('=');
			number = eq >= 0 ? t.substring(0, eq) : t;
			rest = eq >= 0 ? t.substring(eq + 1) : "";
		}
		if (rest.length() >= 4 && rest.substring(0, 4).matches("\\d{4}")) {
			expiryYear = Integer.parseInt(rest.substring(0, 2));
			expiryMonth = Integer.parseInt(rest.substring(2, 4));
		}
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public int getExpiryMonth() {
		return expiryMonth;
	}

	public int getExpiryYear() {
		return expiryYear;
	}
}
