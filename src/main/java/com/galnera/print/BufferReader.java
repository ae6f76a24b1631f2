package com.galnera.print;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Splits a byte range into four equal portions handled on separate threads, then combines results
 * in portion order.
 */
@SuppressLint("NewApi") public class BufferReader {
	
	private Charset charset;

	private int[] bufferPortionValues;
	private String[] bufferPortionValuesStr;
	private byte[] buffer;
	private int portionSize;
	private int portions = 4;
	private InputStream inStream;
	
	public BufferReader(Charset charset) {
		this.charset = charset;
	}
	
	public void setInputStream(InputStream inStream) {
		this.inStream = inStream;
	}
	
	public String getBufferString(byte[] buffer, int byteAmount) throws InterruptedException {
		
		this.buffer = buffer;
		// Integer division drops the remainder: 10 bytes give portions of 2, so bytes 8 and 9 are
		// never covered.
		portionSize = byteAmount/portions;
		bufferPortionValuesStr = new String[portions];
		Thread[] pool = new Thread[portions];
		
		for (int i = 0; i < portions; i++) {
			final int temp = i;
			pool[i] = new Thread(new Runnable() {
				
				@Override
				public void run() {
					readPortionStr(temp);
				}
			});
			pool[i].start();
		}
		
		// All threads must finish before their per-portion results are combined.
		for (int i = 0; i < portions; i++){
			pool[i].join();
		}
		
		StringBuilder sb = new StringBuilder();
		
		// Appending in array order keeps portion order, whichever thread finished first.
		for (String str : bufferPortionValuesStr) {
			sb.append(str);
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the sum of read() counts from the four portions; -1 from a stream end is added
	 * as-is.
	 */
	public int readBuffer(byte[] buffer, int byteAmount) throws InterruptedException {
		
		this.buffer = buffer;
		portionSize = byteAmount/portions;
		bufferPortionValues = new int[portions];
		Thread[] pool = new Thread[portions];
		
		for (int i = 0; i < portions; i++) {
			final int temp = i;
			pool[i] = new Thread(new Runnable() {
				
				@Override
				public void run() {
					readPortion(temp);
				}
			});
			pool[i].start();
		}
		
		for (int i = 0; i < portions; i++){
			pool[i].join();
		}
		
		int bytesReadCount = 0;
		
		for (int i = 0; i < bufferPortionValues.length; i++) {
			bytesReadCount += bufferPortionValues[i]; 
		}
		
		return bytesReadCount;
	}
	
	private void readPortion(int number) {
		try {
			int startPosition = number*portionSize;
			// copyOfRange yields a private array, so bytes read go into the copy, not into the
			// caller's buffer.
			byte[] portion = Arrays.copyOfRange(buffer, startPosition, startPosition + portionSize);
			bufferPortionValues[number] = inStream.read(portion);
			Log.w("PFL", "reading portion " + number + " - threadid: " + Thread.currentThread().getId());
		} catch (IOException e) {
			Log.w("PFL", e.getMessage());
		}
	}
	
	private void readPortionStr(int number) {
		int startPosition = number*portionSize;
		byte[] portion = Arrays.copyOfRange(buffer, startPosition, startPosition + portionSize);
		// Decoding each portion separately can split a multi-byte character at a portion boundary.
		bufferPortionValuesStr[number] = new String(portion, charset);
		Log.w("PFL", "reading portion String " + number + " - threadid: " + Thread.currentThread().getId());
	}
}
