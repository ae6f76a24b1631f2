/*
 * Contract for a single-value boolean exchange where set() supplies and get() takes, either of
 * which may block.
 */
package com.galnera.print;

public interface Buffer {
	
	public void set(boolean value) throws InterruptedException; 
	public boolean get() throws InterruptedException;
}
