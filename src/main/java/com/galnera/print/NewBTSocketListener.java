/*
 * Reads a printer's replies from an input stream on a background thread, joins them into messages
 * that end in 0x03, and reports each one to registered listeners through one shared response
 * object. Adding the first listener starts the reader thread. stop interrupts it and closes the
 * stream, and the blocked read then ends the loop with an IOException. For each complete reply,
 * the chars between the 0x04 and 0x05 markers become binary strings in statusBytes, one status bit
 * sets the error flag, and an AsyncTask turns a snapshot of those strings into readable status
 * text kept in fullStatus. A NAK byte is reported at once as an error, while a SYN byte is only
 * remembered and goes out with the next report.
 */
package com.galnera.print;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class NewBTSocketListener implements Runnable, SalesRaiderPrinter {

    // TODO REFACTOR PROTOCOL COMMUNICATION RESULTS AND ERROR HANDLING

    private static final String TAG = "PFL";

    private static final String TAG2 = "NewBTSocketListener: ";

    private static final boolean DEBUG = false;

    /**
     * Guarded by this object's lock, since every method that touches it is synchronized.
     */
    private List<SalesRaiderPrinterListener> listeners;


    /**
     * Holds up to six status bytes of the latest reply as binary strings without leading zeros, so
     * charAt(k) is bit 7-k only for values of 128 or more; for example 0x84 gives "10000100".
     * Entries that a shorter reply doesn't reach keep their earlier values.
     */
    private String[] statusBytes = new String[6];
    /**
     * Written from the AsyncTask, so it can lag behind the latest reply, and it is null until the
     * first decode finishes.
     */
    private String fullStatus;
    private boolean statusBytesRead;

    /**
     * next is the time of the latest read, and start moves forward to it.
     */
    private long next, start;

    private InputStream mInputStream;
    private Thread bgThread;

    private String msg;
    /**
     * Holds the chars read so far while no 0x03 has arrived; it is empty once a reply is complete.
     */
    private String rest = "";

    /**
     * Created once and then reused, so a listener that keeps this reference sees it overwritten by
     * later replies.
     */
    private SalesRaiderPrinterResponse response;

    private static final byte NAK = 0x15;
    private static final byte SYN = 0x16;
    /**
     * Static, so every instance shares these; they are set from chars 3 and 2 of each complete
     * reply.
     */
    private static int cmd;
    private static int seq;

    /**
     * The value read returns at end of stream; such a read skips all processing.
     */
    private static final int NOTHING = -1;

    private static final String DATA_END_CHAR = new String(new char[]{(byte) 0x04});
    private static final String STATUS_END_CHAR = new String(new char[]{(byte) 0x05});

    private static final String MESSAGE_END_CHAR = new String(new char[]{(byte) 0x03});

    private static final char down = '0';
    private static final char raised = '1';

    /**
     * nak and syn are set by the reader, copied into the response and then cleared in setResponse;
     * error is set by decodeStatusBits.
     */
    private boolean nak, syn, error;

    public NewBTSocketListener(InputStream in) {
        mInputStream = in;
        listeners = new ArrayList<SalesRaiderPrinterListener>();
    }

    /**
     * Starts a reader if none exists yet, or if the last one has ended and the stream is still
     * open; closeInputStream nulls the stream, so a stopped listener is not restarted.
     */
    @Override
    public synchronized void addListener(SalesRaiderPrinterListener listener) {
        listeners.add(listener);
        if (bgThread != null) {
            if (!bgThread.isAlive() && mInputStream != null) {
                this.start();
            }
        } else {
            this.start();
        }
    }

    @Override
    public synchronized void removeListener(SalesRaiderPrinterListener listener) {
        int i = listeners.indexOf(listener);
        if (i >= 0) {
            listeners.remove(i);
        }
    }

    /**
     * Called from setResponse on the reader thread, so each update runs there while this object's
     * lock is held, and add, remove and stop wait until every listener returns.
     */
    @Override
    public synchronized void notifyListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            SalesRaiderPrinterListener listener = listeners.get(i);
            listener.update(response);
        }
    }

    public String getFullStatus() {
        return fullStatus;
    }

    /**
     * Clearing the flags after copying them means a SYN seen earlier is reported once, on the next
     * reply or NAK.
     */
    private synchronized void setResponse(boolean errors) throws InterruptedException {
        if (response == null) {
            response = new SalesRaiderPrinterResponse();
        }
        response.setCommandLine(msg);
        response.setCmd(cmd);
        response.setError(errors);
        response.setNak(nak);
        response.setSyn(syn);
        response.setSeq(seq);
        syn = false;
        nak = false; // TODO resolve the case where setNak true and setError is true as well
        notifyListeners();
    }

    /**
     * Not synchronized; each call makes a new thread over the same stream and replaces bgThread.
     */
    public void start() {
        bgThread = new Thread(this);
        bgThread.start();
    }

    /**
     * Interrupts the reader, then closes the stream, which unblocks the pending read with an
     * IOException.
     */
    public synchronized void stop() {
        if (bgThread != null) {
            bgThread.interrupt();
        }
        closeInputStream();
    }

    /**
     * Nulls the field before closing it, so addListener won't start a reader on a closed stream; a
     * failing close is only printed.
     */
    private synchronized void closeInputStream() {
        InputStream in = mInputStream;
        mInputStream = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {

        int bytes;
        // One read takes at most 260 bytes; a longer reply arrives in several reads, which are
        // joined before it is handled.
        int bufferSize = 260;
        byte[] buffer = new byte[bufferSize];
        try {
            start = System.currentTimeMillis();
            while (true) {

                bytes = mInputStream.read(buffer);

                next = System.currentTimeMillis();
                if (next > start) {
                    start = next;
                }

                if (bytes != NOTHING) {
                    // Only the first byte is inspected, and the rest of that read is discarded.
                    if (buffer[0] == NAK) {
                        nak = true;
                        setResponse(true);
                    } else if (buffer[0] == SYN) {
                        syn = true;
                    } else {
                        // Decodes the bytes returned by this read, after the piece of the reply kept
                        // from the reads before it until its end marker arrives.
                        msg = rest + new String(buffer, 0, bytes, Charset.forName("Windows-1251")); // TODO russian - bulgarian
                        // For example, a read of "ABC" leaves rest = "ABC" and nothing is
                        // reported; a following read of "DE", 0x03, "F" gives "ABCDE", 0x03, "F"
                        // and clears rest.
                        rest = msg.contains(MESSAGE_END_CHAR) ? "" : msg;
                        if (msg.contains(MESSAGE_END_CHAR)) {
                            // Cuts at the first end marker. Chars after it in the same read are
                            // dropped, because rest was already cleared; in the example, seq
                            // becomes 'C' and cmd becomes 'D'.
                            int end = msg.indexOf(0x03);
                            msg = msg.substring(0, end + 1);
                            // A reply such as "AB" followed by 0x03 has length 3 and gets cmd and
                            // seq of 0.
                            if (msg.length() > 3) {
                                cmd = msg.charAt(3);
                                seq = msg.charAt(2);
                            } else {
                                Log.e(TAG, TAG2 + "response too short. MSG = " + msg + "  threadid=" + Thread.currentThread().getId());
                                cmd = 0;
                                seq = 0;
                            }
                        }
                        // A reply is handled once its end marker has arrived.
                        try {
                            if (!rest.equals("")) {
                                // the rest of the reply comes with the next read
                            } else if (!msg.equals("")) {
                                if (hasErrors(msg)) {
                                    setResponse(true);
                                } else {
                                    setResponse(false);
                                }
                            } else {
                                // Reached only when this read yielded no chars and nothing was
                                // pending.
                                setResponse(false);
                            }
                        } catch (InterruptedException e) {
                            Log.w(TAG, TAG2 + "run() InterruptedException" + e.toString() + " threadid=" + Thread.currentThread().getId());
                        }
                    }
                }

                // Checked only after a read returns, so an interrupt alone doesn't end a blocked
                // read; closing the stream in stop does.
                if (bgThread.isInterrupted()) {
                    break;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, TAG2 + "run() IOException" + e.toString() + " threadid=" + Thread.currentThread().getId());
        } catch (InterruptedException e) {
            Log.w(TAG, TAG2 + "run() InterruptedException" + e.toString() + " threadid=" + Thread.currentThread().getId());
        }
    }

    /**
     * Reports an error when the third digit of the first status string is '1'. With an eight-digit
     * string that is bit 5, so 0xA0 ("10100000") is an error and 0x80 is not.
     */
    private boolean hasErrors(String commandLine) {
        boolean hasError = false;
        if (!statusBytesRead) {
            readStatusBytes(commandLine);
        }

        // Decodes with the static seq that was just set from this reply.
        decodeFullStatusInBGThread(commandLine, seq);

        if (statusBytes.length > 0) {
            String byte0 = statusBytes[0];
            if (byte0 != null && byte0.charAt(2) == raised) {
                hasError = true;
            }
        }
        return hasError;
    }

    // TODO test this
    private void decodeFullStatusInBGThread(final String commandLine, final int seq) {
        // The clone keeps later replies, which overwrite statusBytes, from changing the strings
        // being decoded.
        final String[] snapshot = statusBytes.clone();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // seq is 0 after a too-short reply, and then no status text is produced.
                if (snapshot.length > 0 && seq != 0) {
                    fullStatus = decodeStatusBits(snapshot, seq);
                }

                return null;
            }
        }.execute();
    }

    // TODO - check statement: statusBytes[0].charAt(2) == raised
    private void readStatusBytes(String commandLine) {
        // Status chars lie between the first 0x04 and the first 0x05; if 0x05 comes first, the
        // loop doesn't run.
        if (commandLine.length() > 0 && commandLine.contains(DATA_END_CHAR) && commandLine.contains(STATUS_END_CHAR)) {

            // Windows-1251 maps one byte to one char, so arr[i] lines up with charAt(i).
            byte[] arr = commandLine.getBytes(Charset.forName("Windows-1251"));

            int start;
            int end;
            int j = 0;
            start = commandLine.indexOf(DATA_END_CHAR);
            end = commandLine.indexOf(STATUS_END_CHAR);
            for (int i = start + 1; i < end; i++) {
                int tmp = commandLine.charAt(i);
                // Bytes above 0x7F can decode to code points far above 255, such as Cyrillic
                // letters, so the raw byte value is used instead; byte 0xC0 becomes 192, which is
                // "11000000".
                if (tmp >= 128) {
                    tmp = (arr[i] & 0xFF);
                }
                // More than six chars between the markers push j to 6 and throw
                // ArrayIndexOutOfBoundsException, which run does not catch, so the reader thread
                // ends.
                statusBytes[j] = Integer.toBinaryString(tmp);
                j++;
            }

        }
    }

    /**
     * Uses status bytes 0, 1, 2, 4 and 5 and skips byte 3. It returns one message per line, and
     * any error found suppresses all warnings.
     */
    private String decodeStatusBits(String[] bytes, final int seq) {

        error = false;

        StringBuilder sb = new StringBuilder();

        // Missing bytes become empty strings and leave the status undecoded; the charAt calls below
        // still need at least eight chars per byte, so a short byte throws
        // StringIndexOutOfBoundsException.
        String zero = bytes[0] != null ? bytes[0] : "";
        String one = bytes[1] != null ? bytes[1] : "";
        String two = bytes[2] != null ? bytes[2] : "";
        String four = bytes[4] != null ? bytes[4] : "";
        String five = bytes[5] != null ? bytes[5] : "";
        if (zero.isEmpty() || one.isEmpty() || two.isEmpty() || four.isEmpty() || five.isEmpty()) {
            return sb.toString();
        }

        // ==== Error codes ====

        if (zero.charAt(2) == raised) {
            error = true;
            sb.append("Обща Грешка!\n");
        }
        if (zero.charAt(3) == raised) {
            error = true;
            sb.append("Неизправност в механизма на принтера!\n");
        }
        if (zero.charAt(6) == raised) {
            error = true;
            sb.append("Невалиден Код на команда!\n");
        }
        if (zero.charAt(7) == raised) {
            error = true;
            sb.append("Синтактична грешка в подадените данни!\n");
        }

        if (one.charAt(3) == raised) {
            error = true;
            sb.append("Установено е разрушаване на съдържанието на оперативната памет!\n");
        }
        if (one.charAt(5) == raised) {
            error = true;
            sb.append("Извършено е зануляване на оперативната памет!\n");
        }
        if (one.charAt(6) == raised) {
            error = true;
            sb.append("Изпълнението на командата не е позволено в текущия фискален режим!\n");
        }

        if (two.charAt(7) == raised) {
            error = true;
            sb.append("Свършила е хартията!\n");
        }

        if (four.charAt(2) == raised) {
            error = true;
            sb.append("Обща Грешка в папметта!\n");
        }
        if (four.charAt(3) == raised) {
            error = true;
            sb.append("Фискалната памет е пълна!\n");
        }
        if (four.charAt(7) == raised) {
            error = true;
            sb.append("Грешка при запис във фискалната памет\n");
        }

        if (five.charAt(5) == raised) {
            error = true;
            sb.append("Последният запис във фискалната памет не е успешен!\n");
        }
        if (five.charAt(7) == raised) {
            error = true;
            sb.append("Фискалната памет е установена в режим READONLY!\n");
        }

        // Warnings are reported only when no error bit was raised.
        if (!error) {

            // ===== Warning codes =====

            if (zero.charAt(1) == raised) {
                sb.append("Отворен е капакът на принтера!\n");
            }
            if (zero.charAt(5) == raised) {
                sb.append("Часовникът не е установен!\n");
            }

            if (one.charAt(1) == raised) {
                sb.append("Вграденият данъчен терминал не отговаря.\n");
            }
            if (one.charAt(4) == raised) {
                sb.append("Слаба батерия!\n");
            }
            if (one.charAt(7) == raised) {
                sb.append("Получено препълване на някои полета от сумите!\n");
            }

            if (two.charAt(2) == raised) {
                sb.append("Отворен е служебен бон!\n");
            }
            if (two.charAt(3) == raised) {
                sb.append("Близък край на КЛЕН!\n");
            }
            if (two.charAt(4) == raised) {
                sb.append("Отворен е фискален бон!\n");
            }
            if (two.charAt(5) == raised) {
                sb.append("Край на КЛЕН!\n");
            }
            if (two.charAt(6) == raised) {
                sb.append("Останала е малко хартия!\n");
            }

            if (four.charAt(4) == raised) {
                sb.append("По-малко от 50 места във Фискалната Памет!\n");
            }
            // This check and the ones at 386, 393, 396 and 399 fire on a cleared digit rather than
            // a raised one.
            if (four.charAt(5) == down) {
                sb.append("Не са зададени сериен номер и номер на фискална памет!\n");
            }
            if (four.charAt(6) == down) {
                sb.append("Не е зададен ЕИК!\n");
            }

            if (five.charAt(2) == raised) {
                sb.append("Грешка при четене от фискалната памет!\n");
            }
            if (five.charAt(3) == down) {
                sb.append("Не са зададени данъчни ставки!\n");
            }
            if (five.charAt(4) == down) {
                sb.append("Принтерът не е във фискален режим!\n");
            }
            if (five.charAt(6) == down) {
                sb.append("Фискалната памет не е форматирана!\n");
            }
        }

        return sb.toString();
    }
}
