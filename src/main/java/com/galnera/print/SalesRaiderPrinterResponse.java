/*
 * Serializable value object handed to SalesRaiderPrinterListener.update. It holds a sequence
 * number, a command code, the command line text, and flags for error, NAK and SYN. It has no logic
 * of its own: every field is set through a plain setter and read back unchanged.
 */
package com.galnera.print;

import java.io.Serializable;

public class SalesRaiderPrinterResponse implements Serializable {
	
	private int seq;
	private int cmd;
	private boolean error;
	private String commandLine;
	private boolean nak;
	private boolean syn;

	public String getCommandLine() {
		return commandLine;
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getCmd() {
		return cmd;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	/**
	 * Returns the flag set by setError.
	 */
	public boolean hasErrors() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isNak() {
		return nak;
	}

	public void setNak(boolean nak) {
		this.nak = nak;
	}

	public boolean isSyn() {
		return syn;
	}

	public void setSyn(boolean syn) {
		this.syn = syn;
	}
	
}
