/*
 * Builds framed command messages for a fiscal printer as char arrays. Each public encoder hands a
 * command code, a sequence number from the caller and a data string to encode. encode stores them
 * in static fields, derives the length byte from the data length, computes a four-character
 * checksum over length, sequence, command, data and postamble, and then lays out the frame. Every
 * encoder shares those static fields, so each call overwrites the previous frame's state, and the
 * length must be set before the checksum is computed. getCommandName separately maps command codes
 * to Bulgarian display labels.
 */
package com.galnera.print;

import android.annotation.SuppressLint;

import com.galnera.main.MainActivity;
import com.galnera.utils.DateUT;

import java.nio.charset.Charset;

/**
 * All members are static, so the class holds a single in-progress frame at a time rather than one
 * per instance.
 */
@SuppressLint("NewApi")
public class PrintCommands {
	/**
	 * Fixed framing bytes: the frame starts with PREAMBLE, POSTAMBLE follows the data and comes
	 * before the checksum, and TERMINATOR is the last char.
	 */
	private static final byte PREAMBLE = 1;
	private static final byte POSTAMBLE = 5;
	private static final byte TERMINATOR = 3;
	/**
	 * Fields for the frame currently being built; encode and printBarcode assign them, and the
	 * private helpers read them instead of taking parameters.
	 */
	private static int LEN;
	private static int SEQ;
	private static int CMD;
	private static int BCC[];
	private static String DATA;
	
	/**
	 * Added to each four-bit checksum digit, so digits 0 to 9 become '0' to '9' (48 to 57), and 10
	 * to 15 become 58 to 63.
	 */
	private static final int BCC_ADDITION = 48;
	/**
	 * Sent unchanged as the data of the command built by fiscalize.
	 */
	private static final String SERIAL = "DT204993";
	/**
	 * Used only to find byte values for the checksum; the frame itself carries the data chars as
	 * they are in the Java string.
	 */
	private static final Charset win1251 = Charset.forName("Windows-1251");
	

	// COMMAND BYTES  
	public static final int CMD_OPEN_FISCAL = 48; 
	/**
	 * These constants feed nonFiscalReceiptOpen, feedLines, printDelimitingLine and
	 * fiscalReceiptOpen, so changing one changes the code those methods send.
	 */
	public static final int CMD_OPEN_NONFISCAL = 38;
	public static final int CMD_FEEDLINES = 44;
	public static final int CMD_DELIMITLINE = 92;
	
	// special data characters
	public static final char LF = 10;       // line feed
	public static final char TAB = 9;       // tab
    public static final char COMMA = 44;    // comma
    public static final char SPACE = 32;    // separator between data fields
	
	private static int getLEN() {
        // The length byte is the data length plus 36, so an empty data string gives 36 and the
        // single-char data "T" gives 37.
        LEN = DATA.length() + 36; 
        return LEN;
	}
	
	private static int[] calculateBCC() {
		// LEN must already be set, because it is part of the sum; for example, saveSettings with
		// sequence 32 sums 36 + 32 + 41 + 0 + 5 = 114.
		int sum = LEN + SEQ + CMD + getSumOfValueOfBytes(DATA) + POSTAMBLE;
        int[] bytes = add48ToEachNumberChar(sum);
        return bytes;
	}
	
	private static int getSumOfValueOfBytes(String s) {
		int result = 0;
		// In Windows-1251 each encodable char becomes one byte, so bytes[i] lines up with
		// charAt(i).
		byte[] bytes = s.getBytes(win1251);  // get byte[] in specified charset
		int value;
		
		for (int i = 0; i < s.length(); i++) {
			value = s.charAt(i);  
			// Chars below 128 have the same value as their byte, while chars at 128 and above,
			// such as Cyrillic letters, are replaced by their unsigned Windows-1251 byte (for
			// example 'А' counts as 192 rather than 1040).
			if (value >= 128) {  
				value = bytes[i] & 0xFF;
			}
			result += value;
		}
		return result;
	}
	
	private static int[] add48ToEachNumberChar(int number) {
		int n1,n2,n3,n4,hlp;
		
		// Splits the sum into four hexadecimal digits from most to least significant, each shifted
		// by 48; 0x1A2B (6699) gives 1, 10, 2 and 11, so the result is 49, 58, 50, 59, and the sum
		// 114 (0x72) gives 48, 48, 55, 50.
		n1 = ((number - (number % 4096)) / 4096) + BCC_ADDITION;
		hlp = number % 4096;
		n2 = ((hlp - (hlp % 256)) / 256) + BCC_ADDITION;
		hlp = number % 256;
		n3 = ((hlp - (hlp % 16)) / 16) + BCC_ADDITION;
		n4 = (number % 16) + BCC_ADDITION;
		
		return new int[] {n1, n2, n3, n4};
	}
	
	/**
	 * Writes the frame in order: preamble, length, sequence, command, each data char, postamble,
	 * the four checksum chars, terminator; the pre-increment leaves the terminator at the last
	 * index.
	 */
	private static void addDataToCharArray(char[] command) {
		int i = 0;
		command[i] = PREAMBLE;
		command[++i] = (char) LEN;
		command[++i] = (char) SEQ;
		command[++i] = (char) CMD;
		
		for (int index = 0; index < DATA.length(); index++) {
			command[++i] = DATA.charAt(index);
		}
		command[++i] = POSTAMBLE;
		for (int index = 0; index < BCC.length; index++) {
			command[++i] = (char) BCC[index];
		}
		command[++i] = TERMINATOR;
	}
	
	private static char[] buildCmdArray() {
		// Room for four header chars, the data, the postamble, four checksum chars and the
		// terminator, which makes data length plus 10; the array must match this layout exactly or
		// the last write falls outside it.
		char[] command = new char[DATA.length() + 10];
		addDataToCharArray(command);
		
		return command;
	}
	
	/**
	 * The order of the steps matters: DATA must be set before getLEN, and LEN, SEQ and CMD must be
	 * set before calculateBCC reads them, since every helper works on the shared fields.
	 */
	private static char[] encode(int command, int sequence, String data) {
		CMD = command;
		SEQ = sequence;
		DATA = data;
		LEN = getLEN();
		BCC = calculateBCC();		
		return buildCmdArray();
	}

    public static char[] saveSettings(int sequence) {
		return encode(0x29, sequence, ""); 
	}
	// Encode COMMAND 41, save system settings
	public static char[] setHeaderFooter(int sequence, String header, String footer) {
		// The header and footer are joined with no separator, so the printer receives one run of
		// chars.
		return encode(0x2B, sequence, header + footer); 
	}
	// Encode COMMAND 43, save header and footer
	public static char[] setCurrentDateAndTime(int sequence) {
		// Date and time are separated by SPACE, a blank.
		return encode(0x3D, sequence, MainActivity.TODAY_DASHED +
								SPACE + DateUT.getTimeNow(2));
	}
	// Encode Command 61 to set s date and time
	public static char[] setSalesIdInterval(int sequence, String start, String end) {
		// The data is the start and end values joined by a comma, for example "1" and "100" give
		// "1,100".
		return encode(0x42, sequence, start + COMMA + end);
	}
	// Encode Command 66 to set starting and ending numbers for sales documents
	public static char[] fiscalize(int sequence) {
		return encode(0x48, sequence, SERIAL);
	}
	// Encode Command 72 to fiscalize
	@SuppressLint("UseValueOf")
	public static char[] setMultiplierDecimalsCurrencyEnabledTTaxA(int sequence, String currencyName) {
		// A fixed comma-separated parameter list with currencyName inserted as the third field;
		// the other fields never change.
		String i = "0,1,"+ currencyName + ",01110000,00.00,20.00,20.00,07.00,00.00,00.00,00.00,00.00" ;
		return encode(0x53, sequence, i);
	}
	// Encode command 83 to set multiplier, rounding, decimal places and currency name variables
	public static char[] setNewPaymentMethod(int sequence, String numName, String name) {
		// With a name the data is "numName,name", for example "1,Card"; without one only numName
		// is sent, and String.valueOf turns a null numName into "null".
		if(name != null){
			name = new StringBuilder(String.valueOf(numName)).append(COMMA).append(name).toString() ;
		}else {
			name = numName;
		}
		
		return encode(0x55, sequence, name);
	}	
	// Encode command 85 to program user defined payment methods
	public static char[] setDepartment(int sequence, String number) {
		return encode(0x57, sequence, number);
	}
	// Encode command 87 to set department
	public static char[] setEIK(int sequence, String number) {
		return encode(0x62, sequence, number);
	}
	// Encode command 98 to set EIK
	public static char[] setOperatorPassword(int sequence, String number) {
		return encode(0x65, sequence, number);
	}
	// Encode command 101 to set operator password
	public static char[] setOperatorName(int sequence, String operatorName) {
		return encode(0x66, sequence, operatorName);
	}
	// Encode command 102 to set operator name
	public static char[] setLogo(int sequence, String logo) {
		return encode(0x73, sequence, logo);
	}
	// Encode command 115 for setting store logo
	public static char[] fiscalReceiptOpen(int sequence, String operatorId) {
		return encode(CMD_OPEN_FISCAL, sequence, operatorId);
	}
	// Encode command 48
	public static char[] fiscalReceiptItemSale(int sequence, String receiptItemData) {
		return encode(0x31, sequence, receiptItemData);
	}
	// Encode command 49
	public static char[] fiscalReceiptSubTotal(int sequence, String subTotalData) {
		return encode(0x33, sequence, subTotalData);
	}
	// Encode command 51
	public static char[] fiscalReceiptTotal(int sequence, String receiptTotalData) {
		return encode(0x35, sequence, receiptTotalData);
	}
	// Encode command 53
	public static char[] fiscalReceiptFreeText(int sequence, String printFreeText) {
		return encode(0x36, sequence, printFreeText);
	}
	// Encode command 54
	public static char[] fiscalReceiptClose(int sequence) {
		return encode(0x38, sequence, "");
	}
	// Encode command 56 fiscal receipt close
	public static char[] fiscalReceiptPrintCustData(int sequence, String data) {
		return encode(0x39, sequence, data);
	}
	// Encode command 57 fiscal receipt print customer data
	public static char[] fiscalReceiptCancel(int sequence) {
		return encode(0x3C, sequence, "");
	}
	// Encode command 60 fiscal receipt cancel
	public static char[] printBarcode(int sequence) { // sends command 0 with no data
		// Repeats the steps of encode inline with command 0 and empty data, and must keep the same
		// order so LEN is in place before the checksum.
		CMD = 0; 
		SEQ = sequence;
		DATA = "";
		LEN = getLEN();
		BCC = calculateBCC();
		
		return buildCmdArray();
	}
	
	public static char[] fiscalReceiptPrintCopy(int sequence) {
		// The data is always the single char "1".
		return encode(0x6D, sequence, "1");
	}
	// Encode command 109 fiscal receipt print copy
	public static char[] reportDailyFinancial(int command, int sequence, String reset) {
		// The caller chooses the command code, so the same method builds different report
		// commands.
		return encode(command, sequence, reset);
	}
	// Encode command 69 and 117
	public static char[] reportFiscalMemoryDetailed(int command, int sequence, String reset) {
		return encode(command, sequence, reset);
	}
	// Encode the given report command
	public static char[] reportDetailedFiscalByDate(int sequence, String startEndDate) {
		 return encode(0x5E, sequence, startEndDate);
	}
	// Encode command 94
	public static char[] reportFiscalMemoryShort(int command, int sequence, String startEndDate) {
		// The frame always uses code 0x4F, whatever value the command argument holds.
		return encode(0x4F, sequence, startEndDate);
	}
	// Encode command 79
	public static char[] reportShortFiscalByNum(int sequence, String startEndZNum) {
		return encode(0x5F, sequence, startEndZNum);
	}
	// Encode command 95
	public static char[] reportOperators(int sequence) {
		return encode(0x69, sequence, "");
	}
	// Encode command 105
	public static char[] reportItems(int sequence, String letters) {
		return encode(0x6F, sequence, letters);
	}
	// Encode command 111 items report
	public static char[] getNAPdata(int sequence) {
		return encode(0x25, sequence, "");
	}
	// Encode command 37 get NAP data
	public static char[] getDateAndTime(int sequence){
		return encode(0x3E, sequence, "");	
	}
	// Encode command 62
	public static char[] getLastFiscalEntry(int sequence){
		return encode(0x40, sequence, "");	
	}
	// Encode command 64
	public static char[] readTax(int sequence) {
		return encode(0x61, sequence, "");
	}
	// Encode command 97 tax settings
	public static char[] readEIK(int sequence) {
		return encode(0x63, sequence, "");
	}
	// Encode command 99 EIK
	public static char[] getSumsForToday(int sequence, String paymentType) {
		return encode(0x41, sequence, paymentType);
	}
	// Encode command 65 giving daily summary reports
	public static char[] getFreeFiscalMemorySlots(int sequence) {
		return encode(0x44, sequence, "");
	}	
	// Encode command 68 get number of free fiscal memory slots
	public static char[] getStatusBytes(int sequence, String statusCode) {
		return encode(0x4A, sequence, statusCode);
	}
	// Encode command 74 get status bytes
	public static char[] getCurrentFiscReceiptStatus(int sequence) {
		// The data is always the single char "T".
		return encode(0x4C, sequence, "T");
	}
	// Encode command 76 get current fiscal receipt status
	public static char[] getOperatorInfo(int sequence){
		return encode(0x70, sequence, "");	
	}
	// Encode command 112 get operator info
	public static char[] getNumOfLastInvoice(int sequence){
		return encode(0x71, sequence, "");	
	}
	// Encode command 113 get last invoice number
	public static char[] feedLines(int sequence, String numOfLines) {
		return encode(CMD_FEEDLINES, sequence, numOfLines);
	}
	// Encode command 44
	public static char[] printDelimitingLine(int sequence, String charAndWidth) {
		return encode(CMD_DELIMITLINE, sequence, charAndWidth);
	}
	// Encode command 92
	public static char[] nonFiscalReceiptOpen(int sequence) {
		return encode(CMD_OPEN_NONFISCAL, sequence, "");
	}
	// Encode command 38
	public static char[] nonFiscalReceiptClose(int sequence) {
		return encode(0x27, sequence, "");
	}
	// Encode command 39
	public static char[] nonFiscalReceiptFreeText(int sequence, String printFreeText) {
		return encode(0x2A, sequence, printFreeText);
	}
	// Encode command 42
	public static char[] nonFiscalMoneyTransfer(int sequence, String cashInOut) {
		return encode(0x46, sequence, cashInOut);
	}
	// Encode command 70
	public static char[] makeSound(int sequence, String setting) {
		return encode(0x50, sequence, setting);
	}
	// Encode command 80
	public static char[] testFiscalMemory(int sequence){
		return encode(0x59, sequence, "");	
	}
	// Encode command 89
	public static char[] turnOffPrinter(int sequence){
		return encode(0x78, sequence, "");	
	}
	// Encode command 120
	public static char[] resetRAM(int sequence){
		return encode(0x80, sequence, "");	
	}
	// Encode command 128
	public static char[] misc(int sequence){
		return encode(0x5A, sequence, "");	
	}
	// Encode command 90
	public static String getCommandName(int commandId, boolean sale) {
		// Stays null for any code that is not in the chain, so callers get null for unknown codes
		// such as 0.
		String name = null;
	
		if (commandId == 0x26) { name = "Отваряне на служебен бон"; } 
		else if (commandId == 0x27) { name = "Затваряне на служебен бон"; }
		else if (commandId == 0x2A) { name = "Печат на текст в служебен бон"; }
	
		else if (commandId == 0x29) { name = "Запоняне на настройки"; }
		else if (commandId == 0x2B) { name = "Установяване HEADER и FOOTER"; }
		else if (commandId == 0x2C) { name = "Предвижване хартия"; }
		else if (commandId == 0x30) { name = "Отваряне фискален бон"; }
		else if (commandId == 0x31) { name = "Регистриране на продажба"; }
		else if (commandId == 0x33) { name = "Междинна сума"; }
		else if (commandId == 0x35) { name = "Плащане"; }
		else if (commandId == 0x36) { name = "Фискален свободен текст"; }
		else if (commandId == 0x38) { name = "Затваряне фискален бон"; }
		else if (commandId == 0x39) { name = "Печат информация за клиента"; }
		else if (commandId == 0x3C) { name = "Анулиране фискален бон"; }
		else if (commandId == 0x3D) { name = "Установяване на дата и час"; }
		else if (commandId == 0x42) { name = "Задаване на интервал номер на фактури"; }
		else if (commandId == 0x45) { name = "Дневен финансов отчет"; }
		else if (commandId == 0x48) { name = "Фискализация"; }
		else if (commandId == 0x49) { name = "Детайлен отчет на фискалната памет (от номер до номер)"; }
		else if (commandId == 0x4A) { name = "Получаване статус"; }
		else if (commandId == 0x4F) { name = "Съкратен отчет на фискалната памет (от дата до дата)"; }
		else if (commandId == 0x53) { name = "Установяване данъчни ставки"; }
		else if (commandId == 0x54) { name = "Печат баркод"; }
		else if (commandId == 0x55) { name = "Програмиране допълнителни типове плащане"; }
		else if (commandId == 0x57) { name = "Задаване име департамент"; }
		else if (commandId == 0x5C) { name = "Разделителна линия"; }
		else if (commandId == 0x5E) { name = "Детайлен отчет на фискалната памет(от дата до дата)"; }
		else if (commandId == 0x5F) { name = "Детайлен отчет на фискалната памет(от номер до номер)"; }
		else if (commandId == 0x62) { name = "Установяване на ЕИК"; }
		else if (commandId == 0x65) { name = "Задаване парола за оператор"; }
		else if (commandId == 0x66) { name = "Задаване име на оператор"; }
		else if (commandId == 0x69) { name = "Отчет оператори"; }
		else if (commandId == 0x6C) { name = "Разширен дневен финансов отчет (с разпочатка на артикули)"; }
		else if (commandId == 0x6D) { name = "Печат на дублиращ бон"; }
		else if (commandId == 0x71) { name = "Получаване номер последно отпечатан"; }
		else if (commandId == 0x73) { name = "Зареждане графично лого"; }
		else if (commandId == 0x75) { name = "Разширен дневен финансов отчет (с разпочатка на департаменти)"; }
		else if (commandId == 0x76) { name = "Разширен дневен финансов отчет (с разпочатка на департаменти и артикули)"; }
		
		// Returns the label of the first matching branch, or null if none matched.
		return name;
	}
}
