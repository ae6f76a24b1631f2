/*
 * Turns the first byteAmount bytes of a caller's array into a string, or fills that array from a
 * stream, by splitting the range into equal slices and giving each slice its own thread. Each
 * thread writes only its own index of a per-slice result array, and the caller joins every thread
 * before combining results in slice order. buffer and portionSize are shared fields overwritten by
 * each call, and setInputStream() must come before readBuffer().
 */
package com.galnera.print;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads a byte range on separate threads, one per portion, then combines results in portion
 * order. There is one portion, since several reads of one stream at once cannot keep its order.
 */
@SuppressLint("NewApi") public class BufferReader {
	
	private Charset charset;

	private int[] bufferPortionValues;
	private String[] bufferPortionValuesStr;
	private byte[] buffer;
	private int portionSize;
	private int portions = 1;
	/**
	 * Null until setInputStream() is called.
	 */
	private InputStream inStream;
	
	public BufferReader(Charset charset) {
		this.charset = charset;
	}
	
	public void setInputStream(InputStream inStream) {
		this.inStream = inStream;
	}
	
	public String getBufferString(byte[] buffer, int byteAmount) throws InterruptedException {
		
		this.buffer = buffer;
		// Integer division: with one portion, byteAmount 10 gives a slice of 10 bytes at offset 0.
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
		
		for (int i = 0; i < portions; i++){
			// Joining every thread before reading the result array ensures each slice's string has
			// been written.
			pool[i].join();
		}
		
		StringBuilder sb = new StringBuilder();
		
		for (String str : bufferPortionValuesStr) {
			sb.append(str);
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the sum of read() counts from the portions; -1 from a stream end is added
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
			// read() may return fewer than portionSize bytes; the count is stored as-is and not
			// retried.
			bufferPortionValues[number] = inStream.read(buffer, startPosition, portionSize);
			Log.w("PFL", "reading portion " + number + " - threadid: " + Thread.currentThread().getId());
		} catch (IOException e) {
			Log.w("PFL", e.getMessage());
			// An IOException is recorded as -1, so it adds to the total exactly as a stream end
			// does.
			bufferPortionValues[number] = -1;
		}
	}
	
	private void readPortionStr(int number) {
		int startPosition = number*portionSize;
		// Copies exactly portionSize bytes whether or not that many were read; copyOfRange pads
		// with zero bytes if the range passes the array's end.
		byte[] portion = Arrays.copyOfRange(buffer, startPosition, startPosition + portionSize);
		bufferPortionValuesStr[number] = new String(portion, charset);
		Log.w("PFL", "reading portion String " + number + " - threadid: " + Thread.currentThread().getId());
	}
}
