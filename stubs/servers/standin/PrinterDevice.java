/*
 * Stand-in for the Bluetooth printers (devices), which are not rebuilt here. It takes the
 * printer's side of one connection. Framed bytes (0x01 LEN SEQ CMD DATA 0x05 BCC 0x03, as
 * PrintCommands and FiscalCmdSender build them) are a fiscal printer's commands: the frame is
 * checked (a bad length or check sum gets a NAK), executed on a small fiscal state (open receipts,
 * receipt sums, daily totals by payment mode, Z reports kept as fiscal memory records), and
 * answered with a packed reply whose six status bytes tell that state and any error (the reply
 * to the closing of a fiscal receipt carries the receipt's number); long commands get a SYN
 * first, and a repeated sequence number gets the last reply again without a
 * second execution. Any other bytes are a plain printer's text (DPP-350 / DPP-250). What it prints
 * (the decoded text of each command, the plain text as it is) is appended, line by line, to a
 * file. main() connects it to the app's PrinterServer over TCP (localhost:9100); under Robolectric
 * a test puts it behind the Bluetooth socket shadow of a bonded device named as the app expects.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PrinterDevice {

	private static final Charset CP1251 = Charset.forName("Windows-1251");
	private static final int NAK = 0x15;
	private static final int SYN = 0x16;
	private static final int WIDTH = 26;

	/** One command as the printer received it. */
	public static class Frame {
		public final int seq;
		public final int cmd;
		public final String data;

		Frame(int seq, int cmd, String data) {
			this.seq = seq;
			this.cmd = cmd;
			this.data = data;
		}

		public String toString() {
			return cmd + ":" + data;
		}
	}

	private final InputStream in;
	private final OutputStream out;
	private final Writer printed;
	private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
	private final List<Frame> frames = Collections.synchronizedList(new ArrayList<Frame>());
	private volatile boolean stopped;
	private Thread reader, writer;

	// fiscal state
	private boolean paperOut, fiscalOpen, nonFiscalOpen;
	private double receiptSum;
	private int receiptNo, zNo;
	private final Map<String, Double> dailyTotals = new LinkedHashMap<String, Double>();
	private final List<String[]> fiscalMemory = new ArrayList<String[]>();
	private List<String> receiptLines = new ArrayList<String>();
	private List<String> lastReceipt = new ArrayList<String>();
	private int lastSeq = -1, lastCmd = -1;
	private byte[] lastReply;
	private StringBuilder plainLine = new StringBuilder();
	private ByteArrayOutputStream plainBytes = new ByteArrayOutputStream();

	public PrinterDevice(InputStream in, OutputStream out, File printedFile) throws IOException {
		this.in = in;
		this.out = out;
		this.printed = new OutputStreamWriter(new FileOutputStream(printedFile, true),
				StandardCharsets.UTF_8);
	}

	/** Paper out: every printing command is refused with the paper and general error bits. */
	public void setPaperOut(boolean paperOut) {
		this.paperOut = paperOut;
	}

	/** The commands received so far, in order (repeats included). */
	public List<Frame> getFrames() {
		synchronized (frames) {
			return new ArrayList<Frame>(frames);
		}
	}

	public void start() {
		reader = new Thread(new Runnable() {
			public void run() {
				readLoop();
			}
		}, "PrinterDevice-reader");
		writer = new Thread(new Runnable() {
			public void run() {
				writeLoop();
			}
		}, "PrinterDevice-writer");
		reader.setDaemon(true);
		writer.setDaemon(true);
		reader.start();
		writer.start();
	}

	public void stop() {
		stopped = true;
		if (reader != null) {
			reader.interrupt();
			writer.interrupt();
		}
	}

	/** Reads until the end of the stream; a read error (a pipe whose writer ended) is retried. */
	private void readLoop() {
		ByteArrayOutputStream frame = null;
		while (!stopped) {
			int b;
			try {
				b = in.read();
			} catch (IOException e) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					return;
				}
				continue;
			}
			if (b == -1) {
				return;
			}
			try {
				if (frame == null && b == 0x01) {
					flushPlain();
					frame = new ByteArrayOutputStream();
				} else if (frame != null) {
					frame.write(b);
					if (b == 0x03) {
						handleFrame(frame.toByteArray());
						frame = null;
					}
				} else {
					plain(b);
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	private void writeLoop() {
		while (!stopped) {
			try {
				byte[] reply = replies.take();
				try {
					out.write(reply);
					out.flush();
				} catch (IOException e) {
					// the reader of the link is gone for now; the reply is lost, as on a real link
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void plain(int b) throws IOException {
		if (b == '\n') {
			flushPlain();
			print(plainLine.toString());
			plainLine.setLength(0);
		} else if (b != '\r') {
			plainBytes.write(b);
		}
	}

	private void flushPlain() {
		plainLine.append(new String(plainBytes.toByteArray(), CP1251));
		plainBytes.reset();
	}

	/** frame: LEN SEQ CMD DATA 05 BCC(4) 03, without the leading 01 */
	private void handleFrame(byte[] f) throws IOException {
		int n = f.length;
		int post = n - 6;
		if (n < 9 || (f[post] & 0xFF) != 0x05) {
			replies.add(new byte[] { NAK });
			return;
		}
		int sum = 0;
		for (int i = 0; i <= post; i++) {
			sum += f[i] & 0xFF;
		}
		int len = f[0] & 0xFF;
		if (len != post + 1 + 0x20 || !checkSum(sum).equals(new String(f, post + 1, 4, CP1251))) {
			replies.add(new byte[] { NAK });
			return;
		}
		int seq = f[1] & 0xFF;
		int cmd = f[2] & 0xFF;
		String data = new String(f, 3, post - 3, CP1251);
		frames.add(new Frame(seq, cmd, data));
		if (seq == lastSeq && cmd == lastCmd && lastReply != null) {
			replies.add(lastReply);
			return;
		}
		int[] status = execute(cmd, data);
		if (isLong(cmd)) {
			replies.add(new byte[] { SYN });
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
				return;
			}
		}
		lastSeq = seq;
		lastCmd = cmd;
		lastReply = reply(seq, cmd, cmd == 0x38 ? String.valueOf(receiptNo) : "", status);
		replies.add(lastReply);
		printed.flush();
	}

	private static String checkSum(int sum) {
		char[] c = new char[4];
		for (int i = 3; i >= 0; i--) {
			c[i] = (char) ((sum & 0x0F) + 0x30);
			sum >>= 4;
		}
		return new String(c);
	}

	private static byte[] reply(int seq, int cmd, String data, int[] status) {
		byte[] d = data.getBytes(CP1251);
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(0x01);
		r.write(0x20 + d.length + 11);
		r.write(seq);
		r.write(cmd);
		r.write(d, 0, d.length);
		r.write(0x04);
		for (int s : status) {
			r.write(s);
		}
		r.write(0x05);
		byte[] body = r.toByteArray();
		int sum = 0;
		for (int i = 1; i < body.length; i++) {
			sum += body[i] & 0xFF;
		}
		r.write(checkSum(sum).getBytes(CP1251), 0, 4);
		r.write(0x03);
		return r.toByteArray();
	}

	private static boolean isLong(int cmd) {
		return cmd == 0x35 || cmd == 0x38 || isDailyReport(cmd) || isMemoryReport(cmd);
	}

	private static boolean isDailyReport(int cmd) {
		return cmd == 0x45 || cmd == 0x6C || cmd == 0x75 || cmd == 0x76;
	}

	private static boolean isMemoryReport(int cmd) {
		return cmd == 0x49 || cmd == 0x4F || cmd == 0x5E || cmd == 0x5F || cmd == 0x69;
	}

	private static boolean prints(int cmd) {
		return isDailyReport(cmd) || isMemoryReport(cmd) || cmd == 0x26 || cmd == 0x27
				|| cmd == 0x2A || cmd == 0x2C || cmd == 0x30 || cmd == 0x31 || cmd == 0x35
				|| cmd == 0x36 || cmd == 0x38 || cmd == 0x5C || cmd == 0x6D;
	}

	/** Executes a command and returns the six status bytes that answer it. */
	private int[] execute(int cmd, String data) throws IOException {
		boolean invalid = false, syntax = false, notAllowed = false, noPaper = false;
		if (paperOut && prints(cmd)) {
			noPaper = true;
		} else if (cmd == 0x26) {
			notAllowed = fiscalOpen || nonFiscalOpen;
			if (!notAllowed) {
				nonFiscalOpen = true;
				print(center("СЛУЖЕБЕН БОН"));
			}
		} else if (cmd == 0x2A) {
			notAllowed = !nonFiscalOpen;
			if (!notAllowed) {
				print(data);
			}
		} else if (cmd == 0x27) {
			notAllowed = !nonFiscalOpen;
			if (!notAllowed) {
				nonFiscalOpen = false;
				print(center("КРАЙ НА СЛУЖЕБЕН БОН"));
			}
		} else if (cmd == 0x30) {
			notAllowed = fiscalOpen || nonFiscalOpen;
			if (!notAllowed) {
				fiscalOpen = true;
				receiptSum = 0;
				receiptLines = new ArrayList<String>();
				printReceipt(center("ФИСКАЛЕН БОН"));
			}
		} else if (cmd == 0x36) {
			notAllowed = !fiscalOpen;
			if (!notAllowed) {
				printReceipt(data);
			}
		} else if (cmd == 0x31) {
			notAllowed = !fiscalOpen;
			if (!notAllowed) {
				syntax = !sale(data);
			}
		} else if (cmd == 0x35) {
			notAllowed = !fiscalOpen;
			if (!notAllowed) {
				syntax = !total(data);
			}
		} else if (cmd == 0x38) {
			notAllowed = !fiscalOpen;
			if (!notAllowed) {
				fiscalOpen = false;
				receiptNo++;
				printReceipt(center("ФИСКАЛЕН БОН N " + receiptNo));
				lastReceipt = receiptLines;
			}
		} else if (cmd == 0x3C) {
			notAllowed = !fiscalOpen;
			if (!notAllowed) {
				fiscalOpen = false;
				print(center("АНУЛИРАН БОН"));
			}
		} else if (cmd == 0x5C) {
			print(repeat('-', WIDTH));
		} else if (cmd == 0x2C) {
			int lines = 1;
			try {
				lines = Integer.parseInt(data.trim());
			} catch (NumberFormatException e) {
				syntax = data.length() > 0;
			}
			for (int i = 0; !syntax && i < lines; i++) {
				print("");
			}
		} else if (cmd == 0x6D) {
			notAllowed = fiscalOpen || nonFiscalOpen || lastReceipt.isEmpty();
			if (!notAllowed) {
				print(center("ДУБЛИКАТ"));
				for (String line : lastReceipt) {
					print(line);
				}
			}
		} else if (isDailyReport(cmd)) {
			notAllowed = fiscalOpen || nonFiscalOpen;
			if (!notAllowed) {
				syntax = !dailyReport(data);
			}
		} else if (isMemoryReport(cmd)) {
			notAllowed = fiscalOpen || nonFiscalOpen;
			if (!notAllowed) {
				syntax = !memoryReport(cmd, data);
			}
		} else if (!isKnownWithoutPrint(cmd)) {
			invalid = true;
		}
		boolean error = invalid || syntax || notAllowed || noPaper;
		return new int[] { 0x80 | (error ? 0x20 : 0) | (invalid ? 0x02 : 0) | (syntax ? 0x01 : 0),
				0x80 | (notAllowed ? 0x02 : 0),
				0x80 | (noPaper ? 0x01 : 0) | (nonFiscalOpen ? 0x20 : 0) | (fiscalOpen ? 0x08 : 0),
				0x80, 0x86, 0x9A };
	}

	/** Settings and queries: accepted, nothing printed. */
	private static boolean isKnownWithoutPrint(int cmd) {
		int[] known = { 0x25, 0x29, 0x2B, 0x33, 0x39, 0x3D, 0x3E, 0x40, 0x41, 0x42, 0x44, 0x46,
				0x48, 0x4A, 0x4C, 0x50, 0x53, 0x55, 0x57, 0x59, 0x5A, 0x61, 0x62, 0x63, 0x65, 0x66,
				0x6F, 0x70, 0x71, 0x73, 0x78 };
		for (int k : known) {
			if (k == cmd) {
				return true;
			}
		}
		return false;
	}

	/** <name>TAB<tax group><price>[*<qty>] */
	private boolean sale(String data) throws IOException {
		int tab = data.indexOf('\t');
		if (tab < 0 || data.length() < tab + 3) {
			return false;
		}
		String name = data.substring(0, tab);
		String rest = data.substring(tab + 2);
		String[] pq = rest.split("\\*");
		double price, qty = 1;
		try {
			price = Double.parseDouble(pq[0].split("[,;]")[0]);
			if (pq.length > 1) {
				qty = Double.parseDouble(pq[1].split("[,;]")[0]);
			}
		} catch (NumberFormatException e) {
			return false;
		}
		double amount = Math.round(price * qty * 100) / 100.0;
		receiptSum += amount;
		printReceipt(name);
		printReceipt(pair(format(qty, 3) + " x " + format(price, 2), format(amount, 2)
				+ " " + data.charAt(tab + 1)));
		return true;
	}

	/** TAB[<payment mode>][+]<amount>; no amount pays the whole sum */
	private boolean total(String data) throws IOException {
		int tab = data.indexOf('\t');
		String rest = tab < 0 ? "" : data.substring(tab + 1);
		String mode = "P";
		if (rest.length() > 0 && Character.isLetter(rest.charAt(0))) {
			mode = rest.substring(0, 1);
			rest = rest.substring(1);
		}
		double amount = receiptSum;
		if (rest.length() > 0) {
			try {
				amount = Double.parseDouble(rest.replace("+", ""));
			} catch (NumberFormatException e) {
				return false;
			}
		}
		Double day = dailyTotals.get(mode);
		dailyTotals.put(mode, (day == null ? 0 : day) + amount);
		printReceipt(pair("ОБЩА СУМА", format(receiptSum, 2)));
		printReceipt(pair(modeName(mode), format(amount, 2)));
		return true;
	}

	/** "0"/"0N" nullify (Z report), "2" informative (X report) */
	private boolean dailyReport(String data) throws IOException {
		boolean z = data.startsWith("0");
		if (!z && !data.startsWith("2")) {
			return false;
		}
		print(center("ДНЕВЕН ФИНАНСОВ ОТЧЕТ"));
		double all = 0;
		for (Map.Entry<String, Double> e : dailyTotals.entrySet()) {
			print(pair(modeName(e.getKey()), format(e.getValue(), 2)));
			all += e.getValue();
		}
		print(pair("ОБЩО", format(all, 2)));
		if (z) {
			zNo++;
			String date = new java.text.SimpleDateFormat("ddMMyy", Locale.US)
					.format(new java.util.Date());
			fiscalMemory.add(new String[] { String.valueOf(zNo), date, format(all, 2) });
			dailyTotals.clear();
			print(center("Z ОТЧЕТ N " + zNo));
		} else {
			print(center("X ОТЧЕТ"));
		}
		return true;
	}

	/** Z records by number ("0001,0004") or by date ("DDMMYY,DDMMYY", "MMYY", "YY") */
	private boolean memoryReport(int cmd, String data) throws IOException {
		String range = data.startsWith("#") ? data.substring(1) : data;
		String[] parts = range.split(",");
		List<String[]> chosen = new ArrayList<String[]>();
		try {
			for (String[] rec : fiscalMemory) {
				int num = Integer.parseInt(rec[0]);
				String d = rec[1];
				String ymd = d.substring(4, 6) + d.substring(2, 4) + d.substring(0, 2);
				boolean in;
				if (cmd == 0x69) {
					in = true;
				} else if (cmd == 0x49 || cmd == 0x5F) {
					in = num >= Integer.parseInt(parts[0].trim())
							&& num <= Integer.parseInt(parts[parts.length - 1].trim());
				} else if (parts.length == 2) {
					in = ymd.compareTo(ymd(parts[0])) >= 0 && ymd.compareTo(ymd(parts[1])) <= 0;
				} else if (range.length() == 4) {
					in = d.substring(2, 6).equals(range);
				} else if (range.length() == 2) {
					in = d.substring(4, 6).equals(range);
				} else {
					return false;
				}
				if (in) {
					chosen.add(rec);
				}
			}
		} catch (RuntimeException e) {
			return false;
		}
		print(center(cmd == 0x69 ? "ОТЧЕТ ОПЕРАТОРИ" : "ОТЧЕТ НА ФИСКАЛНАТА ПАМЕТ"));
		print(range);
		for (String[] rec : chosen) {
			print(pair("Z " + rec[0] + " " + rec[1], rec[2]));
		}
		return true;
	}

	private static String ymd(String ddmmyy) {
		String s = ddmmyy.trim();
		if (s.length() != 6) {
			throw new IllegalArgumentException(s);
		}
		return s.substring(4, 6) + s.substring(2, 4) + s.substring(0, 2);
	}

	private static String modeName(String mode) {
		return mode.equals("P") ? "В БРОЙ" : mode.equals("D") ? "ПО БАНКА" : "ПЛАЩАНЕ " + mode;
	}

	private void printReceipt(String line) throws IOException {
		receiptLines.add(line);
		print(line);
	}

	private void print(String line) throws IOException {
		printed.write(line);
		printed.write('\n');
		printed.flush();
	}

	private static String format(double value, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", value);
	}

	private static String pair(String left, String right) {
		int gap = Math.max(1, WIDTH - left.length() - right.length());
		return left + repeat(' ', gap) + right;
	}

	private static String center(String text) {
		return repeat(' ', Math.max(0, (WIDTH - text.length()) / 2)) + text;
	}

	private static String repeat(char c, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

	/** Connects to the app's PrinterServer: [host [port [printed-file [paper-out]]]] */
	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;
		File file = new File(args.length > 2 ? args[2] : "printed.txt");
		Socket socket = new Socket(host, port);
		PrinterDevice device = new PrinterDevice(socket.getInputStream(),
				socket.getOutputStream(), file);
		device.setPaperOut(args.length > 3 && Boolean.parseBoolean(args[3]));
		device.start();
		device.reader.join();
		device.stop();
		socket.close();
	}
}
