/*
 * Stand-in for the Datecs printer SDK's Printer (the SDK is not served). It has only the members
 * that the app calls. Everything goes to the output stream it was built on: raw bytes as given,
 * tagged text as plain text in the given charset ({br} is a line break, the other tags, which only
 * style the print, are dropped). Card and barcode reads take a line of text from the input stream.
 */
package com.datecs.api.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Printer {

	private final InputStream in;
	private final OutputStream out;

	public Printer(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	/** The stand-in cannot ask the device who it is; the name stays empty. */
	public PrinterInformation getInformation() throws IOException {
		return new PrinterInformation("");
	}

	/** Resets the text styles; styles are not printed, so nothing is sent. */
	public void reset() throws IOException {
	}

	public void write(byte[] data) throws IOException {
		out.write(data);
	}

	public void printTaggedText(String text, String charset) throws IOException {
		out.write(text.replace("{br}", "\n").replaceAll("\\{[a-z]*\\}", "")
				.getBytes(charset));
	}

	/** Feeds the paper by the given dots: one blank line. */
	public void feedPaper(int dots) throws IOException {
		out.write('\n');
	}

	public void flush() throws IOException {
		out.flush();
	}

	/** Returns the three track slots; each requested track is one line read from the device. */
	public String[] readCard(boolean first, boolean second, boolean third, int timeout)
			throws IOException {
		String[] tracks = new String[3];
		boolean[] wanted = { first, second, third };
		for (int i = 0; i < 3; i++) {
			if (wanted[i]) {
				String line = readLine();
				tracks[i] = line.length() > 0 ? line : null;
			}
		}
		return tracks;
	}

	public String readBarcode(int timeout) throws IOException {
		String line = readLine();
		return line.length() > 0 ? line : null;
	}

	public void release() {
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString("ISO-8859-1");
	}
}
