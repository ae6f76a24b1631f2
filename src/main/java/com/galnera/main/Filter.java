/*
 * Filtering by name, by group or none, with Type naming each choice.
 */
package com.galnera.main;

public interface Filter {

	public enum Type { NONE, NAME, GROUP };
	
	void filterByName();
	void filterByGroup();
	void noFilter();
}
