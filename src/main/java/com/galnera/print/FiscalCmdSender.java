package com.galnera.print;

import android.annotation.SuppressLint;

import com.galnera.utils.NumberUT;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class for communication with printer <br>
 * Checks for responses and organizes sending the commands
 */
@SuppressLint({ "NewApi", "UseSparseArrays" })
public class FiscalCmdSender implements Runnable, SalesRaiderPrinterListener {

	private static final String TAG = "PFL";
	private static final String TAG2 = "FiscCmdSender: ";
	private static final int TIMEOUT = 100;

	// Static, so every sender instance shares one sequence counter, and run() overwrites it with
	// the sequence of each command being sent.
	private static int SEQ;
	private boolean printSuccess;
	private Map<Integer, String> cmdList;
	private int cmdKey;
	private IOException ioError;
	private int queueSize;

	private final Lock accessLock = new ReentrantLock();
	private final Condition canSend = accessLock.newCondition();

	private BlockingQueue<Integer> sequence;
	private boolean wait;
	private long mTimer;
	private int timeWaited;

	private static final boolean DEBUG = false;
	private static final int WAITTIME = 60;

	private String lastCmdLine;
	private int cmd;
	private int cmdSendTries;

	private int reSeq;

	private Thread bgThread;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private NewBTSocketListener mListener;

	private boolean printLast;
	private boolean syn;
	private boolean checkResponse;

	public FiscalCmdSender(OutputStream out, InputStream in) {
		mOutputStream = out;
		mInputStream = in;
		queueSize = 0;
		sequence = new LinkedBlockingQueue<Integer>();
		cmdList = new HashMap<Integer, String>();
		checkResponse = true;
	}

	/** Clean variables and reopen the bt connection */
	public void reset() {
		if (sequence != null && sequence.size() > 0)
			sequence.clear();
		startBluetoothSocketListener(mInputStream);
	}

	/** Reconnect socket with the printer */
	public void reconnect(OutputStream out, InputStream in) {
		mOutputStream = out;
		mInputStream = in;
	}

	/** Disable inner response checking */
	public void disableResponseChecking() {
		checkResponse = false;
	}

	/** Enable inner response checking */
	public void enableResponseChecking() {
		checkResponse = true;
	}

	/** Releases Socket and OutputStream resources */
	public synchronized void releaseResources() {
		closeBTSocketListener();
		stop();
		closeOutputStream();
	}

	/** Close Bluetooth OuputStream */
	private synchronized void closeOutputStream() {
		OutputStream temp = mOutputStream;
		mOutputStream = null;
		if (temp != null)
			try {
				temp.close();
			} catch (IOException e) {
			}
	}

	/** Remove Bluetooth Socket listener and release its resources */
	private synchronized void closeBTSocketListener() {
		if (mListener != null) {
			mListener.stop();
			mListener = null;
		}
	}

	public synchronized void stop() {
		if (bgThread != null && bgThread.isAlive())
			bgThread.interrupt();

		mInputStream = null;
	}

	/**
	 * Initializes FiscalCmdSender` background thread to send commands<br>
	 * WARNING!!! redirect to ui thread any updates from here.
	 * 
	 * @return PrintSuccess if true then response is OK.
	 * @throws InterruptedException when a command still fails after 30 tries.
	 */
	public boolean sendAll() throws InterruptedException {
		bgThread = new Thread(this);
		ioError = null;
		bgThread.start();
		bgThread.join();

		if (!printSuccess) {
			InterruptedException failure = new InterruptedException();
			if (ioError != null)
				failure.initCause(ioError);
			throw failure;
		}
		return printSuccess;
	}

	/** Create and add the Bluetooth Socket listener */
	private void startBluetoothSocketListener(InputStream in) {
		if (mListener == null) {
			mListener = new NewBTSocketListener(in);
			mListener.addListener(this);
		}
	}

	/** Adding print commands */
	public void addNonFiscalFreeTextCmd(final String data)
			throws InterruptedException, IOException {

		// The command carries the next sequence number, and addCommand queues it under a key of
		// its own. The same holds for every add method.
		char cmd[] = PrintCommands.nonFiscalReceiptFreeText(getNextSEQ(), data);
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	/** Adds command to the command stack: Fiscal Receipt free text */
	public void addFiscalFreeTextCmd(final String data)
			throws InterruptedException, IOException {

		char cmd[] = PrintCommands.fiscalReceiptFreeText(getNextSEQ(), data);
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	/** Adds command to the command stack: Open non-Fiscal Receipt */
	public void addOpenNonFiscalReceiptCmd() throws InterruptedException,
			IOException {

		char cmd[] = PrintCommands.nonFiscalReceiptOpen(getNextSEQ());
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	/** Adds command to the command stack: Close non-Fiscal Receipt */
	public void addCloseNonFiscalReceiptCmd() throws InterruptedException,
			IOException {

		char cmd[] = PrintCommands.nonFiscalReceiptClose(getNextSEQ());
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	/** Adds command to the command stack: Delimit Line */
	public void addDelimitLineCmd() throws InterruptedException, IOException {

		char cmd[] = PrintCommands.printDelimitingLine(getNextSEQ(), "3");
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	/**
	 * Adds command to the command stack:<br>
	 * Sell items with 1 unit quantity without discounts, details,
	 * commentaries, other taxes<br>
	 * In department "Общо..." defined by 2 special characters
	 * ("\t<char for departmen - Б>") <br>
	 * Price and Qty should be formated
	 */
	public void addFiscalRegisterSaleCmd(final String price)
			throws InterruptedException, IOException {

		// The tab and the following character select the department; price and quantity are
		// appended in fiscal format, e.g. price, "*", then the formatted quantity of 1.
		String regName = "Сума Общо...\t";
		String regDept = "Б";
		String itemName = regName + regDept
				+ NumberUT.formatPriceForFiscal(price) + "*"
				+ NumberUT.formatQtyForFiscal("1");

		char cmd[] = PrintCommands.fiscalReceiptItemSale(getNextSEQ(), itemName);
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	/** Adds command to the command stack: Cancel Fiscal Receipt */
	public void addFiscalReceiptCancelCmd() throws InterruptedException,
			IOException {

		char cmd[] = PrintCommands.fiscalReceiptCancel(getNextSEQ());
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	/** Adds command to the command stack: Close Fiscal Receipt */
	public void addFiscalReceiptCloseCmd() throws InterruptedException,
			IOException {

		char cmd[] = PrintCommands.fiscalReceiptClose(getNextSEQ());
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	/** Adds command to the command stack: Print Total in Fiscal Receipt */
	public void addFiscalPrintTotalCmd(final String data)
			throws InterruptedException, IOException {

		char cmd[] = PrintCommands.fiscalReceiptTotal(getNextSEQ(), data);
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	/** Adds command to the command stack: Open Fiscal receipt i.e. sale */
	public void addFiscalReceiptOpenCmd(final String data)
			throws InterruptedException, IOException {

		char cmd[] = PrintCommands.fiscalReceiptOpen(getNextSEQ(), data);
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	/** Adds command to the command stack: Print daily financial report */
	public void addDailyReportPrintCmd(int type, final String data)
			throws InterruptedException, IOException {

		char cmd[] = PrintCommands.reportDailyFinancial(type, getNextSEQ(),
				data);
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	/**
	 * Adds command to the command stack:<br>
	 * Print report from Fiscal Memory Journal by Z rep s/e numbers or date
	 * interval
	 */
	public void addFMReportSendCmd(int type, final String data)
			throws InterruptedException, IOException {

		char[] cmd = PrintCommands
				.reportFiscalMemoryDetailed(type, getNextSEQ(), data);
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	/** Adds command to the command stack: Feed Lines */
	public void addFeedLinesCmd(final String lines) throws InterruptedException,
			IOException {

		char cmd[] = PrintCommands.feedLines(getNextSEQ(), lines);
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	/** Adds command to the command stack: Print copy of Fiscal Receipt */
	public void addFiscalReceiptPrintCopyCmd() throws InterruptedException,
			IOException {

		char cmd[] = PrintCommands.fiscalReceiptPrintCopy(getNextSEQ());
		String cmdLine = new String(cmd);

		addCommand(SEQ, cmdLine);
	}

	private String getNextCmd() throws InterruptedException {
		if (sequence.size() > 0) {
			return getNextCommand();
		}

		return null;
	}

	// Cycles through 32..127: zero starts at 32, anything at or above 127 wraps back to 32,
	// otherwise adds one. After 96 commands numbers repeat.
	private int getNextSEQ() {
		if (SEQ == 0) {
			SEQ = 32; // Space char (32)
		} else if (SEQ >= 127) {
			SEQ = 32;
		} else {
			SEQ++;
		}

		return SEQ;
	}

	// queueSize counts every add, so run() may loop more times than there are queued commands.
	private void addCommand(int seq, String cmdLine)
			throws InterruptedException {
		int key = cmdKey++;
		cmdList.put(key, cmdLine);
		sequence.put(key);
		queueSize++;
	}

	/** Observer method implementation */
	@Override
	public void update(SalesRaiderPrinterResponse response) {
		// Runs on the listener's thread; the lock makes the flags it sets visible to
		// sendToPrinter, which waits on canSend.
		if (checkResponse) {
			accessLock.lock();
			try {
				reSeq = response.getSeq();

				if (response.isNak()) {

					// A NAK, an error response, or an OK whose sequence differs from the one just
					// sent all set printLast, so the same command is resent.
					printLast = true;
				} else if (response.isSyn()) {

					// SYN means the printer is still working: the wait counter is reset and no
					// signal is sent, so the sender keeps waiting.
					syn = true;
					changeTimeWaited(0);
				} else if (!response.hasErrors()) {
					if (SEQ == reSeq) {
						printLast = false;
					} else {
						printLast = true;
					}
				} else {
					printLast = true;
				}

				if (SEQ == reSeq) {
				} else {
				}

				// A SYN only holds off the current wait; the next response wakes the sender.
				if (!syn) {
					wait = false;
					canSend.signalAll();
				}
				syn = false;

			} finally {
				accessLock.unlock();
			}
		}
	}

	private synchronized void changeTimeWaited(int waited) {
		timeWaited = waited;
	}

	/** Sends the queued commands one by one, resending each until it succeeds */
	@Override
	public void run() {
		// The listener must exist before the first write, or the response may arrive before anyone
		// is listening for it.
		try {
			startBluetoothSocketListener(mInputStream);

			for (int i = 0; i < queueSize; i++) {

				cmdSendTries = 0;
				lastCmdLine = getNextCmd();
				if (lastCmdLine == null) {
					return;
				}
				// Relies on the command layout: the sequence char at index 2 and the command code
				// at index 3.
				cmd = lastCmdLine.charAt(3);
				SEQ = lastCmdLine.charAt(2);

				printSuccess = false;
				// Repeats the same command until it succeeds; the only way out on repeated failure
				// is the InterruptedException from sendToPrinter after 30 tries.
				do {
					if (sendToPrinter(lastCmdLine, false)) {
						printSuccess = true;
					}
				} while (!printSuccess);
				cmdList.remove(sequence.remove());
			}
		} catch (InterruptedException e) {
		} catch (IOException e) {
			ioError = e;
		}
	}

	/**
	 * Sends a command to Bluetooth OuputStream of the client socket<br>
	 * If the response timeout is reached or printer responds with NAK =>
	 * the cmd has to be resent <br>
	 * After 30 tries an InterruptedException is thrown
	 * 
	 * @param cmdToSend
	 * @return printSuccess success status
	 * @throws InterruptedException
	 */
	private boolean sendToPrinter(String cmdToSend, boolean allowSYN)
			throws IOException, InterruptedException {
		boolean printSuccess = true;

		accessLock.lock();
		try {
			mOutputStream.write(cmdToSend.getBytes(Charset
					.forName("Windows-1251")));
			mOutputStream.flush();
			cmdSendTries++;

			if (checkResponse) {
				wait = true;
				changeTimeWaited(0);
				mTimer = System.currentTimeMillis();
				while (wait) {

					// Time is counted in steps of WAITTIME rather than by the clock: with 60 and
					// TIMEOUT 100, the second step (120) passes the limit, so about two waits of
					// 60 ms are allowed.
					changeTimeWaited(timeWaited + WAITTIME);
					// await releases accessLock, letting update() take it and signal.
					canSend.await(WAITTIME, TimeUnit.MILLISECONDS);
					if (wait && timeWaited > TIMEOUT) {

						printLast = true;
						break;
					}
				}
				// debug output
				long currentTimer = System.currentTimeMillis();
				currentTimer -= mTimer;
			} else {
				// With response checking off every write counts as successful.
				printLast = false;
			}

			if (printLast) {
				// cmdSendTries is reset per command in run(), so the limit is 30 writes of one
				// command.
				if (cmdSendTries >= 30) {
					throw new InterruptedException();
				} else {
					printSuccess = false;
				}
			}
		} finally {
			accessLock.unlock();
		}

		return printSuccess;
	}


	private String getNextCommand() throws InterruptedException {
		// The command stays queued until the printer accepts it and run() removes it, so a resend
		// starts with the refused command.
		return cmdList.get(sequence.peek());
	}

}
