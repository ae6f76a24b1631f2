package com.galnera.print;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Listens on the Bluetooth socket for printer responses and decodes the status bytes.
 */
@SuppressLint("NewApi")
public class BTSocketListener implements Runnable {

	private static final String TAG = "PFL";
	private static final String TAG2 = "BTSocketListener: ";

	private static final int NOTHING = -1;

	private static final char[] NAK = { 0x15 };
	private static final char[] SYN = { 0x16 };
	/**
	 * The status block is the bytes after this marker and before STATUS_END_CHAR. A buffer is
	 * decoded only when it contains both markers.
	 */
	private static final String DATA_END_CHAR = new String(new char[]{ 0x04 });
	private static final String STATUS_END_CHAR = new String(new char[]{ 0x05 });
	private static final String CMD_END_CHAR = new String(new char[]{ 0x03 });
	private static final String CMD_START_CHAR = new String(new char[]{ 0x01 });
	private static final char down = '0';
	private static final char raised = '1';
	private String msg;
	private String rest = "";
	private String[] statusBytes;
	protected static char currentSeq;
	
	private BlockingBuffer shared;
	private BluetoothSocket socket;
	private InputStream inStream;
	private BufferReader bufferReader;
	Thread bgThread;
	private static boolean warning;
	private static boolean error;
	private int lastCmd;
	private int lastSeq;
	
	public BTSocketListener(BluetoothSocket socket, Handler handler, Buffer shared) {
		this.socket = socket;
		this.shared = (BlockingBuffer) shared;
		this.bufferReader = new BufferReader(Charset.forName("Windows-1251"));
	}
	
	public void start() {
		bgThread = new Thread(this);
		bgThread.start();
	}
	public void stop() {
		if(bgThread != null) {
			bgThread.interrupt();
		}
		socket = null;
		inStream = null;
	}
	
	@Override
	public void run() {
		// Each read takes at most this many bytes. A response split across reads is joined
		// before it is decoded.
		int size = 260;
		byte[] buffer = new byte[size];
		
		try {
			inStream = socket.getInputStream();
			bufferReader.setInputStream(inStream);
			do {
				int count = bufferReader.readBuffer(buffer, size);
				if(count == -1) {
					// A read returning -1 skips the buffer but keeps the loop going. Only an
					// interrupt or an exception ends it.
					continue;
				}
				msg = rest + bufferReader.getBufferString(buffer, count);
				// Until both markers have arrived, a response is kept from its first byte for the
				// next read. A piece without that byte is the tail of a response already decoded.
				int start = msg.indexOf(CMD_START_CHAR);
				rest = (start == -1 || (msg.contains(DATA_END_CHAR) && msg.contains(STATUS_END_CHAR))) ? "" : msg.substring(start);
				if(!msg.isEmpty()) {
					if(msg.contains(new String(NAK))) {
						Log.i(TAG, TAG2 + "Received NAK.");
						// set(true) marks a failed exchange. NAK, a raised error bit and the
						// listener stopping all report it.
						shared.set(true);
					}
					// NAK takes precedence over SYN when both arrive in the same buffer.
					else if (msg.contains(new String(SYN)) && !(msg.contains(DATA_END_CHAR) && msg.contains(STATUS_END_CHAR))) {
						Log.i(TAG, TAG2 + "Received SYN.");
						// SYN only extends the wait. It does not complete the exchange, so shared
						// is left unset here.
						shared.adjustTimeoutForSynResponse();
					}
					else if(msg.contains(DATA_END_CHAR) && msg.contains(STATUS_END_CHAR)) {
						// A SYN read just before the reply is dropped, so the reply keeps its layout.
						msg = msg.substring(msg.lastIndexOf(new String(SYN), msg.indexOf(DATA_END_CHAR)) + 1);
						if(hasErrors()) {
							shared.set(true);
							handleMessageInBGThread(msg);
						}
						else {
							processMessage();
							shared.set(false);
							// The reply to the closing of a fiscal receipt carries its number.
							if (msg.charAt(3) == 0x38) {
								FiscalPrintActivity.closeResponse = msg;
							}
						}
						// Clears msg after this buffer is handled. The handler thread keeps its
						// own final copy, so a later read cannot change what it parses.
						msg = null;
					}
				}
				//else, loop until inputStream isn't empty.
			} while (!bgThread.isInterrupted());
		}
		catch (IOException e) {
			Log.w(TAG, TAG2 + e.getMessage());
			return;
		}
		catch (InterruptedException e) {
			Log.w(TAG, TAG2 + e.getMessage());
			return;
		} 
		finally {
			// Reports failure on every exit, so a thread waiting on shared is not left blocked
			// after the socket closes or the thread is interrupted.
			try {
				shared.set(true);
			} catch (InterruptedException e) {
				Log.w(TAG, TAG2 + e.getMessage());
			}
			bgThread = null;
		}
		
	}
	
	/**
	 * Collects the status bytes between DATA_END_CHAR and STATUS_END_CHAR as binary strings, and
	 * their values in FiscalPrintActivity.status.
	 * 
	 * @return true if the general error bit of the first status byte is raised.
	 */
	private boolean hasErrors() {
		int status0, tempIndex = 0;
		statusBytes = new String[6];
		// The byte array is only indexed by char position, so each char has to encode to exactly
		// one byte. Windows-1251 is a single-byte charset, which keeps i valid in both.
		byte[] msgByteArr = msg.getBytes(Charset.forName("Windows-1251"));
		int startPos = msg.indexOf(DATA_END_CHAR);
		int endPos = msg.indexOf(STATUS_END_CHAR);
		// At most six bytes fit between the two markers, because statusBytes has six slots. A
		// seventh throws ArrayIndexOutOfBoundsException. If STATUS_END_CHAR comes before
		// DATA_END_CHAR, the loop never runs and the check on statusBytes[0] throws
		// NullPointerException.
		for (int i = startPos + 1; i < endPos; i++) {
			status0 = msg.charAt(i);
			// non-ASCII chars are taken as the raw Windows-1251 byte value
			if (status0 >= 128) {
				status0 = msgByteArr[i] & 0xFF;
			}
			FiscalPrintActivity.status[tempIndex] = status0;
			statusBytes[tempIndex++] = Integer.toBinaryString(status0);
		}
		
		// Integer.toBinaryString drops leading zeros, so charAt(2) picks bit 5 only when the
		// byte's top bit is set. For 0x80 | 0x20 = 0xA0 the string is "10100000" and index 2 is
		// '1'. A status byte below 0x80 gives a shorter string with shifted positions, and a byte
		// below 4 throws StringIndexOutOfBoundsException.
		return (statusBytes[0].charAt(2) == raised);
	}
	
	private void handleMessageInBGThread(final String msg) throws UnsupportedEncodingException {
	
		// Decoded on the listener thread, before it reads the next status block.
		processMessage();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				int end = msg.indexOf(CMD_END_CHAR);
				// If CMD_END_CHAR is missing, end is -1 and responseMessage is empty. The charAt
				// calls then throw StringIndexOutOfBoundsException, which is caught and logged
				// below.
				String responseMessage = msg.substring(0, end + 1);
				Log.i(TAG, TAG2 + "responseMessage: " + responseMessage);
				try {
					int SeqPos = 0;
					responseMessage.contains(new String(new char[]{ currentSeq }));
					if (SeqPos != 0) {
						lastCmd = responseMessage.charAt(SeqPos - 1);
						lastSeq = responseMessage.charAt(SeqPos - 2);
					}

					else {
						// With SeqPos left at 0, command and sequence are always read from fixed
						// positions 3 and 2 of the response.
						lastCmd = responseMessage.charAt(3);
						lastSeq = responseMessage.charAt(2);
					}
					Log.i(TAG, TAG2 + "Last command: " + lastCmd + ", Last SEQ: " + lastSeq);
				} catch (NullPointerException npe) {
					Log.w(TAG, npe.getMessage());
					Log.i(TAG, TAG2 + "Last command: " + lastCmd + ", Last SEQ: " + lastSeq);
				} catch (StringIndexOutOfBoundsException sioobe) {
					Log.w(TAG, TAG2 + sioobe.getMessage());
				}
				
			} // /run()
		});
		t.start();
	} // /handleMessageInBGThread()


	private void processMessage() {
		String status = getStatusByteString();
		Log.i(TAG, TAG2 + "status: " + status);
		// The warnings of a reply without errors are what the printer menu's status shows.
		if (!error && FiscalPrintActivity.warnings != null) {
			for (String line : status.split("\n")) {
				if (line.length() > 0) {
					FiscalPrintActivity.warnings.add(line);
				}
			}
		}
	}
	
	private String getStatusByteString() {
		String errorStatus;
		try {
			String[] temp = null;
			// Takes the array and clears the field, so one set of status bytes is decoded at most
			// once. A second call gets null, throws inside decodeStatusBits, and returns "".
			temp = this.statusBytes;
			statusBytes = null;
			errorStatus = decodeStatusBits(temp);
		} catch (Exception e) {
			Log.w(TAG, TAG2 + e.getMessage());
			errorStatus = "";
		}
		return errorStatus;
	}

	/**
	 * Reads the bits of the status bytes and builds a description of the printer's errors,
	 * or of its warnings when there are no errors. Sets the error and warning flags.
	 * 
	 * @param statusBytes the status bytes as binary strings
	 * @return the error or warning messages, one per line
	 */
	private static String decodeStatusBits(String[] statusBytes) {
		// These flags are static, so every listener instance shares the result of the most recent
		// decode.
		warning = false;
		error = false;
		StringBuilder setbackStatus = new StringBuilder();

		String status0;
		// A missing byte becomes "", and the first charAt on it then throws
		// StringIndexOutOfBoundsException. The caller catches that and returns "".
		status0 = (statusBytes[0] != null) ? statusBytes[0] : "";
		 
		String status1;
		status1 = (statusBytes[1] != null) ? statusBytes[1] : "";
		
		String status2;
		status2 = (statusBytes[2] != null) ? statusBytes[2] : "";
		
		// statusBytes[3] is never read.
		String status4;
		status4 = (statusBytes[4] != null) ? statusBytes[4] : "";
		
		String status5;
		status5 = (statusBytes[5] != null) ? statusBytes[5] : "";
		
		// Errors
		if (status0.charAt(2) == raised) {
			Log.w(TAG, TAG2 + "Обща Грешка");
			error = true;//warnings can not be triggered
			setbackStatus.append("Обща Грешка!" + '\n');
		}
		if (status0.charAt(3) == raised) {
			Log.w(TAG, TAG2 + "Неизправност в механизма на принтера");
			error = true;
			setbackStatus.append("Неизправност в механизма на принтера!" + '\n');
		}
		if (status0.charAt(6) == raised) {
			Log.w(TAG, TAG2 + "Невалиден Код на команда");
			error = true;
			setbackStatus.append("Невалиден Код на команда!" + '\n');
		}
		if (status0.charAt(7) == raised) {
			Log.w(TAG, TAG2 + "Синтактична грешка в подадените данни");
			error = true;
			setbackStatus.append("Синтактична грешка в подадените данни!" + '\n');
		}

		if (status1.charAt(3) == raised) {
			Log.w(TAG, TAG2 + "Установено е разрушаване на съдържанието на оперативната памет");
			error = true;
			setbackStatus.append("Установено е разрушаване на съдържанието на оперативната памет!" + '\n');
		}
		if (status1.charAt(5) == raised) {
			Log.w(TAG, TAG2 + "Извършено е зануляване на оперативната памет");
			error = true;
			setbackStatus.append("Извършено е зануляване на оперативната памет!" + '\n');
		}
		if (status1.charAt(6) == raised) {
			Log.w(TAG, TAG2 + "Изпълнението на командата не е позволено в текущия фискален режим");
			error = true;
			setbackStatus.append("Изпълнението на командата не е позволено в текущия фискален режим!" + '\n');
		}

		if (status2.charAt(7) == raised) {
			Log.w(TAG, TAG2 + "Свършила е хартията");
			error = true;
			setbackStatus.append("Свършила е хартията!" + '\n');
		}

		if (status4.charAt(2) == raised) {
			Log.w(TAG, TAG2 + "Обща Грешка в папметта");
			error = true;
			setbackStatus.append("Обща Грешка в папметта!" + '\n');
		}
		if (status4.charAt(3) == raised) {
			Log.w(TAG, TAG2 + "Фискалната памет е пълна");
			error = true;
			setbackStatus.append("Фискалната памет е пълна!" +'\n');
		}
		if (status4.charAt(7) == raised) {
			Log.w(TAG, TAG2 + "Грешка при запис във фискалната памет");
			error = true;
			setbackStatus.append("Грешка при запис във фискалната памет" + '\n');
		}
		if (status5.charAt(5) == raised) {
			Log.w(TAG, TAG2 + "Последният запис във фискалната памет не е успешен");
			error = true;
			setbackStatus.append("Последният запис във фискалната памет не е успешен!" +'\n');
		}
		if (status5.charAt(7) == raised) {
			Log.w(TAG, TAG2 + "Фискалната памет е установена в режим READONLY!");
			error = true;
			setbackStatus.append("Фискалната памет е установена в режим READONLY!" +'\n');
		}

		// Warnings, reported only when there are no errors
		if (!error) {

			if (status0.charAt(1) == raised) {
				warning = true;
				setbackStatus.append("Отворен е капакът на принтера!" + '\n');
			}
			if (status0.charAt(5) == raised) {
				warning = true;
				setbackStatus.append("Часовникът не е установен!" + '\n');
			}
			if (status1.charAt(1) == raised) {
				warning = true;
				setbackStatus.append("Вграденият данъчен терминал не отговаря." + '\n');
			}
			if (status1.charAt(4) == raised) {
				warning = true;
				setbackStatus.append("Слаба батерия!" + '\n');
			}
			if (status1.charAt(7) == raised) {
				warning = true;
				setbackStatus.append("Получено препълване на някои полета от сумите!" + '\n');
			}

			if (status2.charAt(2) == raised) {
				warning = true;
				setbackStatus.append("Отворен е служебен бон!" + '\n');
			}
			if (status2.charAt(3) == raised) {
				warning = true;
				setbackStatus.append("Близък край на КЛЕН!" + '\n');
			}
			if (status2.charAt(4) == raised) {
				warning = true;
				setbackStatus.append("Отворен е фискален бон!" + '\n');
			}
			if (status2.charAt(5) == raised) {
				warning = true;
				setbackStatus.append("Край на КЛЕН!" + '\n');
			}
			if (status2.charAt(6) == raised) {
				warning = true;
				setbackStatus.append("Останала е малко хартия!" + '\n');
			}
			if (status4.charAt(4) == raised) {
				warning = true;
				setbackStatus.append("По-малко от 50 места във Фискалната Памет!" + '\n');
			}
			// These bits report a missing setting when they read '0'. All the others report a
			// condition when they read '1'.
			if (status4.charAt(5) == '0') {
				warning = true;
				setbackStatus.append("Не са зададени сериен номер и номер на фискална памет!" + '\n');
			}
			if (status4.charAt(6) == '0') {
				warning = true;
				setbackStatus.append("Не е зададен ЕИК!" + '\n');
			}

			if (status5.charAt(2) == raised) {
				warning = true;
				setbackStatus.append("Грешка при четене от фискалната памет!" + '\n');
			}
			if (status5.charAt(3) == '0') {
				warning = true;
				setbackStatus.append("Не са зададени данъчни ставки!" + '\n');
			}

			if (status5.charAt(4) == '0') {
				warning = true;
				setbackStatus.append("Принтерът не е във фискален режим!" + '\n');
			}
			if (status5.charAt(6) == '0') {
				warning = true;
				setbackStatus.append("Фискалната памет не е форматирана!" + '\n');
			}

		}
		return setbackStatus.toString();
	}
}
