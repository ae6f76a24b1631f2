/*
 * Converts, rounds and formats prices, quantities and percentages as text, and computes net, tax
 * and line totals for sales lines. All formatting goes through one shared static DecimalFormat.
 * FORMAT records which of four setups that formatter currently has, so each public method rebuilds
 * it only when the setup differs from the last call. Zero-padding uses the other statics:
 * formatToString stores the minimum width, numberSizeLessThanMinimum stores the number of zeros
 * still needed, and the loop reads that count. Text inputs may use a comma or a dot as the decimal
 * separator and are normalized to a dot before parsing.
 */
package com.galnera.utils;

import com.galnera.dbtables.SalesLineTable;
import com.galnera.main.MainActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class NumberUT {
	
	/**
	 * Rebuilt on each formatToString call and shared by all of them.
	 */
	private static StringBuilder sb;
	private static int minimumNumberOfDigits;
	/**
	 * Padding shortfall written by numberSizeLessThanMinimum and read by the zero-appending loops
	 * that follow it.
	 */
	private static int numberOfIntegerDigits;
	private static DecimalFormatSymbols symbols;
	private static DecimalFormat formatter;
	/**
	 * Holds one of the four constants below; starts at none of them, so the first call builds the
	 * formatter.
	 */
	private static int FORMAT = -1;
	
	private static final int PRICE = 0;
	private static final int PRICE_DISPLAY = 1;
	private static final int PRICE_FISCAL_PRINT = 2;
	private static final int QTY = 3;			
	
	/**
	 * Two fixed decimals, comma separator, space grouping: 1234.567 becomes "1 234,57".
	 */
	private static void setFormatterPriceDisplay(){
		formatter = new DecimalFormat();
		symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator(' ');
		formatter.setDecimalFormatSymbols(symbols);
		formatter.setMinimumIntegerDigits(1);
		formatter.setMinimumFractionDigits(2);
		formatter.setMaximumFractionDigits(2);
		FORMAT = PRICE_DISPLAY;
	}
	
	//number format for actual price with max 5 decimals
	private static void setFormatterPrice(){
		// Between two and five decimals with no grouping: 13.5 gives "13,50".
		formatter = new DecimalFormat();
		symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		formatter.setGroupingUsed(false);
		formatter.setDecimalFormatSymbols(symbols);
		formatter.setMinimumIntegerDigits(1);
		formatter.setMinimumFractionDigits(2);
		formatter.setMaximumFractionDigits(5);
		FORMAT = PRICE;
	}
	
	/**
	 * Dot separator with exactly two decimals and no grouping, as used for fiscal output.
	 */
	private static void setFormatterFiscalPrinterPrice(){
		formatter = new DecimalFormat();
		symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		formatter.setGroupingUsed(false);
		formatter.setDecimalFormatSymbols(symbols);
		formatter.setMinimumIntegerDigits(1);
		formatter.setMinimumFractionDigits(2);
		formatter.setMaximumFractionDigits(2);
		FORMAT = PRICE_FISCAL_PRINT;
	}
	
	//number format for Qty
	private static void setFormatterToQty(){
		// Dot separator with exactly three decimals: 2 gives "2.000".
		formatter = new DecimalFormat();
		symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		formatter.setGroupingUsed(false);
		formatter.setDecimalFormatSymbols(symbols);
		formatter.setMinimumIntegerDigits(1);
		formatter.setMinimumFractionDigits(3);
		formatter.setMaximumFractionDigits(3);
		FORMAT = QTY;
	}
	
	 public static double round(double value, int places) {
	        if (places < 0) throw new IllegalArgumentException();

	        // new BigDecimal(double) keeps the exact binary value, so a case such as 2.675 is
	        // stored just below the half and rounds HALF_UP to 2.67.
	        BigDecimal bd = new BigDecimal(value);
	        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
	        return bd.doubleValue();
	    }
	 
	public static float round(float value, int places) {
	        if (places < 0) throw new IllegalArgumentException();
	        
	        BigDecimal bd = new BigDecimal(value);
	        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
	        return bd.floatValue();
	    }	
	
	
	//format numbers with insignificant 0s
	
	public static void setMinimumIntegerDigits(int numberOfDigits){
		// formatToString overwrites this value with its own argument on every call.
		minimumNumberOfDigits = numberOfDigits;
	}
	
	public static String formatToString(int before, int minimumNumberDigits){
		setNumberOfIntegerDigits(minimumNumberDigits);
		checkMinimumNumberOfDigits();
		sb = new StringBuilder();
		// Pads with the shortfall of zeros. Example: before 7, minimum 3 gives "007".
		if(numberSizeLessThanMinimum(NumberUT.getNumberSize(before))){
			for(int i = 0; i < numberOfIntegerDigits; i++){
				sb.append("0");
			}
		}
		sb.append(String.valueOf(before));
		return sb.toString();
	}
	
	/**
	 * Works the same way as the int version; the width is measured from the value's double form.
	 */
	public static String formatToString(long before, int minimumNumberDigits){
		setNumberOfIntegerDigits(minimumNumberDigits);
		checkMinimumNumberOfDigits();
		sb = new StringBuilder();
		if(numberSizeLessThanMinimum(NumberUT.getNumberSize(before))){
			for(int i = 0; i < numberOfIntegerDigits; i++){
				sb.append("0");
			}
		}
		sb.append(String.valueOf(before));
		return sb.toString();
	}
	
	public static String formatToString(float before, int minimumNumberDigits){
		setNumberOfIntegerDigits(minimumNumberDigits);
		checkMinimumNumberOfDigits();
		sb = new StringBuilder();
		if(numberSizeLessThanMinimum(NumberUT.getNumberSize(before))){
			for(int i = 0; i < numberOfIntegerDigits; i++){
				sb.append("0");
			}
		}
		// String.valueOf(float) keeps the fraction, so 7.5f with minimum 3 gives "007.5".
		sb.append(String.valueOf(before));
		return sb.toString();
	}
	
	public static String formatToString(double before, int minimumNumberDigits){
		setNumberOfIntegerDigits(minimumNumberDigits);
		checkMinimumNumberOfDigits();
		sb = new StringBuilder();
		if(numberSizeLessThanMinimum(NumberUT.getNumberSize(before))){
			for(int i = 0; i < numberOfIntegerDigits; i++){
				sb.append("0");
			}
		}
		sb.append(String.valueOf(before));
		return sb.toString();
	}
	
	private static void checkMinimumNumberOfDigits(){
		// A width of zero or below is treated as 1, so no padding is added.
		if(minimumNumberOfDigits <= 0)
			minimumNumberOfDigits = 1;
	}
	
	private static boolean numberSizeLessThanMinimum(int size){
		numberOfIntegerDigits = minimumNumberOfDigits - size;
		return numberOfIntegerDigits > 0;
	}
	
	/**
	 * Counts the characters before the last dot in the double's text, a minus sign included: -42
	 * gives "-42.0", so the width is 3.
	 */
	private static int getNumberSize(Number number){
		String num = String.valueOf(number.doubleValue());
		int index = num.lastIndexOf(".");
		
		if(index != -1){
			num = num.substring(0, index);
		}
		
		return num.length();
	}
	
	private static void setNumberOfIntegerDigits(int digits){
		minimumNumberOfDigits = digits;
	}
	
	/**
	 * Treats the amount as gross and divides it by 1.2: "12,00" gives 12 - 10 = 2, returned as
	 * "2,00".
	 */
	public static String getAmountOfTaxFromTotal(String amount){
		String s = amount.replaceAll("\\,", ".");
		double total = Double.parseDouble(s);
		double taxAm = total / 1.2;
		taxAm = total - taxAm;
		return NumberUT.formatPrice(NumberUT.round(taxAm, 5), false);
	}
	
	/**
	 * The same division returns the net part: "12,00" gives "10,00".
	 */
	public static String getNetAmountFromTotal(String amount){
		String s = amount.replaceAll("\\,", ".");
		double total = Double.parseDouble(s);
		double taxAm = total / 1.2;
		return NumberUT.formatPrice(NumberUT.round(taxAm, 5), false);
		
	}
	
	/**
	 * The price is raised by TAX_PERCENT and rounded to cents. If percent is present, that many
	 * percent is then taken off before multiplying by qty. With a null percent there is no
	 * discount.
	 */
	public static double getTotAmPriceWTax(String salesPrice, String qty, String percent){
		String sp = salesPrice.replaceAll("\\,", ".");
		double sPrice =  round(Double.parseDouble(sp) * (1 + MainActivity.TAX_PERCENT / 100.0), 2);
		if(percent != null){
			String perc = percent.replaceAll("\\,", ".");
			double disc = (sPrice * (Double.parseDouble(perc)/100));
			sPrice = sPrice - disc;
		}
		
		sp = qty.replaceAll("\\,", ".");
		return round(sPrice *  Double.parseDouble(sp), 5);
	}
	
	public static String formatPrice(double unformatedPrice, boolean forDisplay){
		double price;
		// Display output rounds to two places. Otherwise the value is rounded to five places to
		// match the formatter's five-decimal maximum.
		if(forDisplay){
			if(FORMAT != PRICE_DISPLAY){
				setFormatterPriceDisplay();
			}
			price = round(unformatedPrice, 2);
		}else{
			if(FORMAT != PRICE){
				setFormatterPrice();
			}
			price = round(unformatedPrice, 5); //round with max decimal number(5)
			//and now we represent the number correct:   13,45678999 -> 13,45679
		}
		return formatter.format(price);
	}
	
	public static String formatPrice(float unformatedPrice, boolean forDisplay){
		float price;
		if(forDisplay){
			if(FORMAT != PRICE_DISPLAY){
				setFormatterPriceDisplay();
			}
			price = round(unformatedPrice, 2);
		}else{
			if(FORMAT != PRICE){
				setFormatterPrice();
			}
			price = round(unformatedPrice, 5); //round with max decimal number(5)
			//and now we represent the number correct:   13,45678999 -> 13,45679
		}
		return formatter.format(price);
	}
	
	/**
	 * An int needs no rounding; only the formatter setup is chosen.
	 */
	public static String formatPrice(int howMuch, boolean forDisplay){
		if(forDisplay){
			if(FORMAT != PRICE_DISPLAY){
				setFormatterPriceDisplay();
			}
		}else{
			if(FORMAT != PRICE){
				setFormatterPrice();
			}
		}
		return formatter.format(howMuch);
	}
	
	
	/**
	 * Exactly three decimals; the formatter rounds any extra digits itself.
	 */
	public static String formatQty(double qty){
		if(FORMAT != QTY){
			setFormatterToQty();
		}
		return formatter.format(qty);
	}
	
	public static String formatQty(float qty){
		if(FORMAT != QTY){
			setFormatterToQty();
		}
		return formatter.format(qty);
	}
	
	/**
	 * Accepts either separator: "12,5" gives "12.50".
	 */
	public static String formatPriceForFiscal(String priceStr){
		if(FORMAT != PRICE_FISCAL_PRINT){
			setFormatterFiscalPrinterPrice();
		}
		String replPrice = priceStr.replaceAll("\\,", ".");
		double price = Double.parseDouble(replPrice);
		price = round(price, 2);
		return formatter.format(price);
	}
	
	public static String formatQtyForFiscal(String qtyStr){
		// Reuses the quantity formatter, whose dot separator already suits fiscal output.
		if(FORMAT != QTY){
			setFormatterToQty();
		}
		String replQty = qtyStr.replaceAll("\\,", ".");
		double qty = Double.parseDouble(replQty);
		qty = round(qty, 3);
		return formatter.format(qty);
	}
	
	public static String formatPercForFiscal(String percStr){
		if(FORMAT != PRICE_FISCAL_PRINT){
			setFormatterFiscalPrinterPrice();
		}
		String replPrice = percStr.replaceAll("\\,", ".");
		double price = Double.parseDouble(replPrice);
		price = round(price, 2);
		// Values below 10 get a leading zero so the integer part has at least two digits: "5"
		// gives "05.00", while "15" gives "15.00".
		return price < 10 ? "0" + formatter.format(price) : formatter.format(price);
	}
	
	public static String formatPriceForFiscal(double paidAmount){
		if(FORMAT != PRICE_FISCAL_PRINT){
			setFormatterFiscalPrinterPrice();
		}
		// Unlike the String version, no round call is made; the formatter's two-decimal limit
		// alone trims the value.
		return paidAmount < 10 ? "0" + formatter.format(paidAmount) : formatter.format(paidAmount);
	}
	
	public static void calcLineAmounts(SalesLineTable salesLine){
		calcLineAmountsForLine(salesLine, false, "");
	}
	public static void calcLineAmounts(SalesLineTable salesLine, boolean fiscal){
		calcLineAmountsForLine(salesLine, fiscal, "");
	}
	public static void calcLineAmounts(SalesLineTable salesLine, String saleTypeCode){
		calcLineAmountsForLine(salesLine, false, saleTypeCode);
	}
	/*
		LineAmount = SalesPrice * qty
		Line discount = Discount Percent1 + Discount Percent2
		LineAmount = LineAmount - Line discount
	 */
	public static void calcLineAmountsForLine(SalesLineTable salesLine, boolean fiscal, String saleTypeCode){
		// Both branches format with the display setup, so results have two decimals and a comma.
		if(FORMAT != PRICE_DISPLAY){
			setFormatterPriceDisplay();
		}
		
		double price = getDoubleValue(salesLine.getSalesPrice());
		double qty = getDoubleValue(salesLine.getQty());
		double perc1 = getDoubleValue(salesLine.getPercent1());
		double perc2 = getDoubleValue(salesLine.getPercent2());
		
		String formatedLineAm = "";
		String formatedTotalLineAm = "";
		
		if(fiscal){
			price = price - round(price * (perc1 + perc2)/100, 2);
			price = round(price * 1.2, 2);
			double totLineAm = round(price * qty, 2);
			double lineAm = round(totLineAm / 1.2, 2);
			
			formatedLineAm = formatter.format(lineAm);
			formatedTotalLineAm = formatter.format(totLineAm);
			
			salesLine.setSalesPrice(formatter.format(price).replaceAll(" ", ""));
		}else{
			double lineAm = round(price * qty, 5);
			lineAm = lineAm - round(lineAm * (perc1 + perc2)/100, 5);
			double totLineAm = round(lineAm * 1.2, 5);
			
			formatedLineAm =  formatter.format(lineAm);
			formatedTotalLineAm = formatter.format(totLineAm);
		}
		
		// Strips the display formatter's space grouping: 1234 becomes "1234,00".
		formatedLineAm = formatedLineAm.replaceAll(" ", "");
		formatedTotalLineAm = formatedTotalLineAm.replaceAll(" ", "");
		salesLine.setLineAmount(formatedLineAm);
		salesLine.setTotalLineAmount(formatedTotalLineAm);
	}
	
	/**
	 * A missing value counts as zero, so an unset discount percent adds no discount.
	 */
	public static double getDoubleValue(String val){
		if(val != null){
			val = val.replaceAll("\\,", ".");
			return Double.parseDouble(val);
		}else{
			return 0.00;
		}
	}
	
}
