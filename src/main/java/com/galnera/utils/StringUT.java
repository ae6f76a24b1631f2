package com.galnera.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Usefull tool methods to work with Strings in the program
 */

public class StringUT {

	//checks for valid content.
	public static boolean validate(String value)
	{
		// Only null and "" are rejected; a string of spaces still counts as valid content.
		return (value != null && !value.equals(""));
	}

	/**
	 * Centers the given string in a line with the given size.
	 *
	 * @param str String to be centered.
	 * @param size Expected size of the line, must be greater than str's size.
	 * @return String representing a centered line.
	 */
	public static String center(String str, int size)
	{
		return center(str,size," ");//default separator is white space
	}

	/**
	 * Aligns the given string to the right of a line with a given size.
	 *
	 * @param str String to be aligned.
	 * @param size Expected size of the line, must be greater than str's size.
	 * @return String representing an aligned line.
	 */
	public static String alignRight(String str, int size)
	{
		return alignRight(str,size," ");//default separator is white space
	}

	/**
	 * Aligns the given string to the left of a line with a given size.
	 *
	 * @param str String to be aligned.
	 * @param size Expected size of the line, must be greater than str's size.
	 * @return String representing an aligned line.
	 */
	public static String alignLeft(String str, int size)
	{
		return alignLeft(str,size," ");//default separator is white space
	}

	/**
	 * Aligns the given string to the left with a size length and adds a white space at the begging. Usually added before
	 * the keyPlus ValueLine method.
	 *
	 * @param str String to be aligned.
	 * @param size Expected size of the line, must be greater than str's size.
	 * @return String representing an aligned line.
	 */
	public static String alignLeftLine(String str, int size)
	{
		return alignLeftLine(str,size," ");//default separator is white space
	}

	public static String alignRightLine(String strX1, String strX2,String strC, int size)
	{
		return alignRightLine(strX1,strX2,strC,size," ");//default separator is white space
	}

	/**
	 * Aligns String to the left and the key of the value plus the value to the right adding a white space between
	 * them. Usually used in printings
	 */
	public static String keyPlusValueLine(String strX1, String strX2, int size)
	{
		return keyPlusValueLine(strX1,strX2,size," ");//default separator is white space
	}

	public static String printItemInfoLine(String strX1, String strX2, String strC, int size)
	{
		return itemInfoLine(strX1,strX2,strC,size," ");//default separator is white space
	}

	/**
	 * Centers the given string in a line with the given size and an specificied separator.
	 *
	 * @param str String to be centered.
	 * @param size Expected size of the line, must be greater than str's size.
	 * @param sep The separator we want to use, cannot be null or empty.
	 * @return String representing a centered line.
	 */
	public static String center(String str, int size, String sep)
	{

		// Unlike alignLeft and alignRight, a missing or empty separator is an error here rather
		// than falling back to a space.
		if(sep == null)
		{
			throw new NullPointerException("pad cannot be null");
		}
		if(sep.length() <= 0)
		{
			throw new IllegalArgumentException("pad cannot be empty");
		}
		// A null str, or one already at least size long, is returned unchanged.
		if(str != null && size > str.length())
		{
			StringBuilder s = new StringBuilder();
			// The left side gets the smaller half of the padding. For "ab" and size 7 that is (7 -
			// 2) / 2 = 2 separators, and the right side fills the remaining 3.
			for(int i = 0 ; i < (size - str.length()) / 2 ; i++)
			{
				s.append(sep);
			}
			s.append(str);
			// Filling stops at the first length of size or more, so a separator longer than one
			// character can push the line past size.
			while(s.length() < size)
			{
				s.append(sep);
			}
			str = s.toString();
		}
		return str;

	}

	/**
	 * Aligns the given string to the right of a line with a given size and an specificied separator.
	 *
	 * @param str String to be aligned.
	 * @param size Expected size of the line, must be greater than str's size.
	 * @param sep The separator we want to use, white space if null or empty.
	 * @return String representing an aligned line.
	 */
	private static String alignRight(String str, int size, String sep)
	{

		// An empty or null separator falls back to a single space instead of throwing.
		if(sep == null || sep.length() <= 0)
		{
			sep = " ";
		}
		if(str != null && size > str.length())
		{
			StringBuilder s = new StringBuilder();
			// This adds one separator per missing character, so a multi-character separator makes
			// the result longer than size.
			for(int i = 0 ; i < size - str.length() ; i++)
			{
				s.append(sep);
			}
			s.append(str);
			str = s.toString();
		}
		return str;

	}

	/**
	 * Aligns the given string to the left of a line with a given size and an specificied separator.
	 *
	 * @param str String to be aligned.
	 * @param size Expected size of the line, must be greater than str's size.
	 * @param sep The separator we want to use, white space if null or empty.
	 * @return String representing an aligned line.
	 */
	private static String alignLeft(String str, int size, String sep)
	{

		if(sep == null || sep.length() <= 0)
		{
			sep = " ";
		}
		if(str != null && size > str.length())
		{
			StringBuilder s = new StringBuilder();
			s.append(str);
			// This adds one separator per missing character, so a multi-character separator makes
			// the result longer than size.
			for(int i = 0 ; i < size - str.length() ; i++)
			{
				s.append(sep);
			}
			str = s.toString();
		}
		return str;

	}

	/**
	 * Aligns the given string to the left with a size length and adds a white space at the begging. Usually added before
	 * the keyPlus ValueLine method.
	 *
	 * @param str String to be aligned.
	 * @param size Expected size of the line, must be greater than str's size.
	 * @param pad The separator we want to use, cannot be null or empty.
	 * @return String representing an aligned line.
	 */
	public static String alignLeftLine(String str, int size, String pad)
	{


		if(pad == null)
		{
			throw new NullPointerException("pad cannot be null");
		}
		if(pad.length() <= 0)
		{
			throw new IllegalArgumentException("pad cannot be empty");
		}
		if(str != null && size > str.length())
		{
			StringBuilder s = new StringBuilder();
			// The leading pad counts toward size, so str starts at the second column.
			s.append(pad);
			s.append(str);
			while(s.length() < size)
			{
				s.append(pad);
			}
			str = s.toString();
		}
		return str;

	}

	/**
	 * Aligns one string to the lef and the other to the right of a line with a given size and an specificied separator.
	 *
	 * @param strX1, the first string will be aligned to the left, cannot be null.
	 * @param strX2, the other string will be aligned to the right.
	 * @param strC, the string will be a character.
	 * @param size Expected size of the line, must be greater than strX1 + strX2 + strC size.
	 * @param sep The separator we want to use, cannot be null or empty.
	 * @return String representing an aligned line.
	 *
	 * e.j. This kind of line: "Lactose Free:                                            N/A."
	 * strX1 = Lactose Free
	 * strX2 = N/A
	 * strC is the .
	 */
	public static String alignRightLine(String strX1, String strX2 ,String strC , int size, String sep)
	{

		// fullStr is only used for the size check below. Here a null strX1 or strC is counted as
		// the four letters "null".
		String fullStr = " " + strX1 + ": " + strX2 + strC;


		if(sep == null)
		{
			throw new NullPointerException("pad cannot be null");
		}
		if(sep.length() <= 0)
		{
			throw new IllegalArgumentException("pad cannot be empty");
		}
		// When strX2 is null or the line does not fit, strX2 is returned as given, not padded.
		if(strX2 != null && size > fullStr.length())
		{

			// The 2 is the length of ": ".
			int sizeInitialPhase = strX1.length() + 2;
			int sizeEndPhase = strX2.length() + strC.length();

			StringBuilder stringWC = new StringBuilder();

			//Calculating pre space
			while(stringWC.length() < size/2 - 3)
			{
				// The key starts at column size/2 - 3. For size 40 that is 17 separators.
				stringWC.append(sep);
			}

			//Writing initial phase
			stringWC.append(strX1);
			stringWC.append(": ");

			//writting spaces between strings
			for(int i = (size/2 - 3 + sizeInitialPhase) ; i < (size-sizeEndPhase) ; i++)
			{
				// This loop makes strX2 + strC end exactly at column size. For size 40, "Lactose
				// Free", "N/A" and ".": 17 + 14 = 31, then 5 separators take it to 36, and the
				// value brings it to 40.
				stringWC.append(sep);
			}

			//writting 2nd phase
			stringWC.append(strX2);
			stringWC.append(strC);
			// A trailing separator follows, so the fitted line is size + 1 characters long.
			stringWC.append(sep);
			strX2 = stringWC.toString();
		}
		return strX2;

	}

	/**
	 * Aligns String to the left and the key of the value plus the value to the right adding a white space between
	 * them. Usually used in printings
	 *
	 * @param strX1, the first string will be aligned to the left, cannot be null.
	 * @param strX2, the value
	 * @param size, the size of the text field. If value its big it will belong to more lines
	 * @param sep, the separator we want to use, cannot be null or empty.
	 * @return, a string with the pattern key: value
	 *
	 * e.j. This kind of line: " Lactose: Yes"
	 * strX1 = Lactose
	 * strX2 = Yes
	 */
	public static String keyPlusValueLine(String strX1, String strX2 , int size, String sep)
	{

		// fullStr is never null here, so the null branch below never runs and only the size test
		// matters.
		String fullStr = " " + strX1 + ": " + strX2 + " ";


		if(sep == null)
		{
			throw new NullPointerException("pad cannot be null");
		}
		if(sep.length() <= 0)
		{
			throw new IllegalArgumentException("pad cannot be empty");
		}
		if(fullStr == null)
		{
			return fullStr;
		} 
		else 
		{
			if( size >= fullStr.length() )
			{
				StringBuilder s = new StringBuilder();
				s.append(sep);
				s.append(strX1);
				s.append(": ");
				s.append(strX2);

				// A fitting line is padded to size + 1 characters, including the leading
				// separator.
				while(s.length() < size + 1)
				{
					s.append(sep);
				}
				fullStr = s.toString();
				
			} 
			else 
			{
				List<String> listLineParts= new ArrayList<>();
				String strX2Copy = strX2;
				int strX1Size = strX1.length() + 2;
				// strPartSize is the room left for value text after the key and ": " on each row.
				int strPartSize = size - strX1Size;


				//AFTER BUILDING THE PARTS THEY ARE PASSED TO A STRING
				//A LIST IS MADE WITH DIFFERENT PARTS OF THE STRING.
				//CHECK IF THE SPACE IS NOT INFERIOR TO THE
				//WORD LENGTH TO RESPECT SYLABES
				int counter2 = 0;
				// Each row needs its text plus one column, hence the + 1 in the length checks.
				while( (strX2Copy.length()+1) > strPartSize)
				{  
					int sep_point = getSeparator(strX2Copy,strPartSize);
					//IF AFTER DOING THE STRING WITH THE SEPARATOR POINT ...
					//...WE STILL HAVE NOT A CORRECT STRING

					/**. . . . . . . . . . . . . . . . . .
					 * PATCH FOR WORDS THAT DON'T HAVE ANY SEPARATOR,
					 * AND HAVE A LENGTH SUPERIOR TO THE TEXTVIEW SIZE.
					 * . . . . . . . . . . . . . . . . . . */
					while (sep_point > strPartSize) {

						// The split point is searched again inside the shorter prefix until that
						// prefix fits strPartSize.
						sep_point = getSeparator(strX2Copy.substring(0, sep_point),strPartSize);
					}
					// Without a split mark to cut at, the row is cut at strPartSize.
					if (sep_point == 0) {
						sep_point = strPartSize;
					}

					String str = "";
					String strTemp="";

					if(sep_point != -1)
					{
						str = strX2Copy.substring(sep_point,strX2Copy.length());
						strTemp = strX2Copy.substring(0,sep_point);
						strTemp = strTemp + "\n";

						// Each full part ends with "\n", so the joined result holds one row per
						// line.
						listLineParts.add(strTemp);

						//If last new built string is inferior to the part size
						//We must add it
						if((str.length()+1) <= strPartSize)
						{
							listLineParts.add(str);
							// Emptying the copy ends the while loop once the remainder fits on its
							// own row.
							strX2Copy = "";//done we can go back
						}
						else
						{
				        	strX2Copy = str;
				        }
					}
					else if((strX2Copy.length() + 1) > strPartSize)
				    {
				    	//IS CUT ENOUGHT TO REACH STRPARTSIZE
				    	int start_point =  strX2Copy.length()- strPartSize; //END - strPartSize will give the start position
				    	str = strX2Copy.substring(start_point,strX2Copy.length());
				    	strTemp = strX2Copy.substring(0,sep_point);
				    	strTemp = strTemp + " \n";

				    	listLineParts.add(strTemp);

				        if((str.length()+1) <= strPartSize)
				        {
				        	listLineParts.add(str);
				        }
				        else
				        {
				        	strX2Copy = str;
				        }
				    }
					
					//avoids infinite loops
					if(counter2 > 9)
					{
						break;
					}
					counter2++;
				}

				StringBuilder s = new StringBuilder();
				int counter = 1;

				s.append(sep);
				s.append(strX1);
				s.append(": ");
				for(String part : listLineParts)
				{
					if(counter > 1)
					{
						// Continuation rows are indented by the width of the key plus ": " so
						// values line up under the first one.
						for(int i = 0 ; i < strX1Size ; i++)
						{
							s.append(sep);
						}
					}
					s.append(part);
					counter++;
				}
				s.append(sep);
				fullStr = s.toString();
			}
		}
		return fullStr;

	}

	/**
	 * Split points are tried in the order space, comma, hyphen, period; only the first kind found
	 * in the string is used.
	 */
	private static int getSeparator(String strX2Copy, int strPartSize) {
		int sep_point = 0;
		if(strX2Copy.contains(" "))
		{
			// At a space, the space itself moves to the next part; for the other marks, the cut is
			// after the mark, so the mark stays with the first part.
			sep_point = strX2Copy.lastIndexOf(" ");

			// The search recurses into the prefix before the cut until that prefix is no longer
			// than strPartSize.
			if(strX2Copy.substring(0, sep_point).length() > strPartSize){
				sep_point = getSeparator(strX2Copy.substring(0, sep_point),strPartSize);
			}
		}
		//THIS IS FOR WORDS COMPUESTAS EJ. alquiler-club
		//SO IT WILL BE CUT IN A "-"
		else if(strX2Copy.contains(","))
		{
			sep_point = strX2Copy.lastIndexOf(",") + 1;

			if(strX2Copy.substring(0, sep_point).length() > strPartSize){
				sep_point = getSeparator(strX2Copy.substring(0, sep_point - 1),strPartSize);
			}
		}
		else if(strX2Copy.contains("-"))
		{
			sep_point = strX2Copy.lastIndexOf("-") + 1;

			if(strX2Copy.substring(0, sep_point).length() > strPartSize){
				sep_point = getSeparator(strX2Copy.substring(0, sep_point - 1),strPartSize);
			}
		}
		else if(strX2Copy.contains("."))
		{
			sep_point = strX2Copy.lastIndexOf(".") + 1;

			if(strX2Copy.substring(0, sep_point).length() > strPartSize){
				sep_point = getSeparator(strX2Copy.substring(0, sep_point - 1),strPartSize);
			}
		}
		// This returns 0 when none of the marks occur; it is never -1.
		return sep_point;
	}

	/**
	 * 1: "." - 2: "," - 3: ";"
	 *
	 */
	private static int getSeparatorFromType(String strX2Copy, int type) throws InterruptedException {
		// The method returns -1 when the chosen mark is absent. An unknown type throws
		// InterruptedException, which fullWordsFormat uses as a signal that every type has been
		// tried.
		int sep_point = 0;
		if(type == 1)
		{
			sep_point = strX2Copy.lastIndexOf(".");

		}
		else if(type == 2)
		{
			sep_point = strX2Copy.lastIndexOf(",");

		}
		else if(type == 3)
		{
			sep_point = strX2Copy.lastIndexOf(";");

		}
		else
			throw new InterruptedException();
		return sep_point;
	}

	/**
	 * Adds the information of the item in the Invoice or Order. Quantity, Price per item and the price to charge represent
	 * the fields in this method
	 *
	 * @param strX1, value 1, 2 and 3 will be the fields represented in the return String
	 * @param strX2, value 1, 2 and 3 will be the fields represented in the return String
	 * @param strC, value 1, 2 and 3 will be the fields represented in the return String
	 * @param size, the size of the text field.
	 * @param sep, the separator we want to use, cannot be null or empty.
	 * @return, a string with the pattern strX1 x strX2 strC
	 *
	 * e.j. This kind of line: "     2 x 2.29   4.58"
	 * strX1 = Quantity
	 * strX2 = Price
	 *
	 */
	public static String itemInfoLine(String strX1, String strX2 , String strC, int size, String sep)
	{

		// fullStr only feeds the size check. With size at or below the test, this space-joined
		// form is returned as is.
		String fullStr = " " + strX1 + " x " + strX2 + " " + strC;


		if(sep == null)
		{
			throw new NullPointerException("pad cannot be null");
		}
		if(sep.length() <= 0)
		{
			throw new IllegalArgumentException("pad cannot be empty");
		}
		if(fullStr != null) 
		{
			if( size > fullStr.length()-2 )
			{

				int sizeInitialPhase = strX1.length() + 2;
				int sizeEndPhase = strC.length();
				int sizeMidPhase = strX2.length() + 3;
				
				StringBuilder stringWC = new StringBuilder();
				
				//Calculating pre space
				stringWC.append(sep);
				// The line opens with two separators before the quantity.
				stringWC.append(sep);


				//Writing initial phase
				stringWC.append(strX1);

				//writting spaces between strings
				for(int i = sizeInitialPhase ; i < ( (size/2) - 6) ; i++)
				{
					// Separators run up to column size/2 - 6, where the "x" goes. For size 40 and
					// quantity "2", the text "  2" is followed by 11 separators, reaching column
					// 14.
					stringWC.append(sep);
				}

				stringWC.append("x");
				stringWC.append(sep);
				//writting mid phase the short one
				stringWC.append(strX2);

				//writting spaces between strings
				for(int i = (size/2 - 6 + sizeMidPhase) ; i < (size-sizeEndPhase) ; i++)
				{
					// This loop makes the price end at column size. Continuing the size-40
					// example, "x 2.29" reaches 20, and 15 separators reach 35.
					stringWC.append(sep);
				}


				//writting last phase
				stringWC.append(sep);
				// With one more separator and "4.58", the example line is exactly 40 characters
				// long.
				stringWC.append(strC);
				fullStr = stringWC.toString();
			}
		}

		return fullStr;
	}

	public static String keyPlusValueLineFiscal(String strX1, String strX2 , int size, String sep)
	{

		// This works like keyPlusValueLine, but wrapped output has no ": " after the key. The
		// split point is found without recursing into prefixes.
		String fullStr = " " + strX1 + ": " + strX2 + " ";


		if(sep == null)
		{
			throw new NullPointerException("pad cannot be null");
		}
		if(sep.length() <= 0)
		{
			throw new IllegalArgumentException("pad cannot be empty");
		}
		if(fullStr == null)
		{
			return fullStr;
		}
		else
		{
			if( size >= fullStr.length() )
			{
				StringBuilder s = new StringBuilder();
				s.append(sep);
				s.append(strX1);
				s.append(": ");
				s.append(strX2);

				// A fitting line is padded to size + 1 characters, including the leading
				// separator.
				while(s.length() < size + 1)
				{
					s.append(sep);
				}
				fullStr = s.toString();

			}
			else
			{
				List<String> listLineParts= new ArrayList<>();
				String strX2Copy = strX2;
				int strX1Size = strX1.length() + 2;
				int strPartSize = size - strX1Size;


				//AFTER BUILDING THE PARTS THEY ARE PASSED TO A STRING
				//A LIST IS MADE WITH DIFFERENT PARTS OF THE STRING.
				//CHECK IF THE SPACE IS NOT INFERIOR TO THE
				//WORD LENGTH TO RESPECT SYLABES
				int counter2 = 0;
				while( (strX2Copy.length()+1) > strPartSize)
				{

					int sep_point = 0;
					// The space, comma, hyphen, period order and cut rules are the same as in
					// getSeparator, applied once to the whole remainder. With none present,
					// sep_point stays 0 and the row is cut at strPartSize.
					if(strX2Copy.contains(" "))
					{
						sep_point = strX2Copy.lastIndexOf(" ");
					}
					else if(strX2Copy.contains(","))
					{
						sep_point = strX2Copy.lastIndexOf(",") + 1;

					}
					else if(strX2Copy.contains("-"))
					{
						sep_point = strX2Copy.lastIndexOf("-") + 1;

					}
					else if(strX2Copy.contains("."))
					{
						sep_point = strX2Copy.lastIndexOf(".") + 1;

					}
					if (sep_point == 0) {
						sep_point = strPartSize;
					}

					String str = "";
					String strTemp="";

					if(sep_point != -1)
					{

						str = strX2Copy.substring(sep_point,strX2Copy.length());
						strTemp = strX2Copy.substring(0,sep_point);
						strTemp = strTemp + "\n";

						listLineParts.add(strTemp);

						//If last new built string is inferior to the part size
						//We must add it
						if((str.length()+1) <= strPartSize)
						{
							listLineParts.add(str);
							strX2Copy = "";//done we can go back
						}
						else
						{
							strX2Copy = str;
						}

					}
					else if((strX2Copy.length() + 1) > strPartSize)
					{
						//IS CUT ENOUGHT TO REACH STRPARTSIZE
						int start_point =  strX2Copy.length()- strPartSize; //END - strPartSize will give the start position
						str = strX2Copy.substring(start_point,strX2Copy.length());
						strTemp = strX2Copy.substring(0,sep_point);
						strTemp = strTemp + " \n";

						listLineParts.add(strTemp);

						if((str.length()+1) <= strPartSize)
						{
							listLineParts.add(str);
						}
						else
						{
							strX2Copy = str;
						}
					}


					//avoids infinite loops
					if(counter2 > 9)
					{
						break;
					}
					counter2++;

				}

				StringBuilder s = new StringBuilder();
				int counter = 1;

				s.append(sep);
				s.append(strX1);
				for(String part : listLineParts)
				{
					if(counter > 1)
					{
						// Continuation rows are indented by the key width plus 2, although no ": "
						// is written after the key here.
						for(int i = 0 ; i < strX1Size ; i++)
						{
							s.append(sep);
						}
					}
					s.append(part);
					counter++;
				}
				s.append(sep);
				fullStr = s.toString();
			}
		}
		return fullStr;

	}

	/**
	 * Cuts the value to the given size and trims the surrounding spaces.
	 *
	 * @param value
	 * @param size
	 * @return
	 */
	public static String trimToSize(String value, int size) {
		String trimmed = value;
		// A null value throws here. Trimming happens after the cut, so the result can be shorter
		// than size.
		if(trimmed.length() > size)
		{
			trimmed = trimmed.substring(0, size).trim();
		}
		else
		{
			trimmed = trimmed.trim();
		}
		return trimmed;
	}

	/**
	 * Pad a text string to parts depending on the size and maxRows given.

	 * */
	public static String formatToMultipleRowsLFseparated(String text, int expectedRowSize, int maxRows)  {

		String resultText;
		if (text.length() > expectedRowSize){ // will need multiple lines
			// Text longer than every row together is always cut at words.
			if (text.length() > expectedRowSize * maxRows) { //not going to pass
				resultText =  fullWordsFormat(text, expectedRowSize, maxRows);
			}
			else{
				//Line size = expectedRowSize - separator
				int separator = text.substring(0, expectedRowSize).lastIndexOf(" ");
				// If the text after the first row's last space still exceeds one row, hyphenated
				// full rows are used instead of word breaks.
				if ( (text.length()-(separator+1)) > expectedRowSize) {
					resultText = fullLineFormat(text, expectedRowSize, maxRows);
				} else {
					resultText =  fullWordsFormat(text, expectedRowSize, maxRows);
				}
			}
		} else {
			//If text length < row size there is not any problem. It will fit in a line
			resultText =  text;
		}
		return resultText;
	}

	/**
	 * Cuts the text in full rows ending with a hyphen; the last row keeps the rest.
	 * @param text
	 * @param expectedRowSize
	 * @param maxRows
	 * @return
	 */
	private static String fullLineFormat(String text, int expectedRowSize, int maxRows) {
		if(text.length() > expectedRowSize)
		{
			StringBuilder allTextSB = new StringBuilder();
			for(int i = 1 ; i <= maxRows ; i++)
			{
				if(i == maxRows || text.length() <= expectedRowSize)//must not pass
				{

					// The last row, or a rest that fits one row, takes whatever remains, so the
					// last row may be longer than expectedRowSize.
					allTextSB.append(text);
					break;
				}
				else
				{

					// Each row except the last holds expectedRowSize - 1 characters plus "-". For
					// a size of 10 that is 9 characters, a hyphen and a line feed.
					allTextSB.append(text.substring(0, expectedRowSize - 1 ));//one space for the separator
					allTextSB.append("-");
					allTextSB.append(String.valueOf('\n'));
					text = text.substring(expectedRowSize - 1, text.length());
				}
			}
			text = allTextSB.toString();
		}
		return text;
	}

	/**
	 * 
	 * Cut the string in rows at word boundaries
	 * 
	 * @param text
	 * @param expectedRowSize
	 * @param maxRows
	 * @return
	 */
	private static String fullWordsFormat(String text, int expectedRowSize, int maxRows) {
		String resultText;
		try {
			StringBuilder   stringBuilder = new StringBuilder();
			int separator;
			for (int i = 1; i <= maxRows; i++) {
				if (text.length() > expectedRowSize) {
					int rowSize = expectedRowSize;
					separator = text.substring(0, rowSize).lastIndexOf(" ");
					int type = 1;
					if(i == maxRows){//must not pass
						// The final allowed row is cut at expectedRowSize, and anything beyond it
						// is lost.
						stringBuilder.append(text.length() > expectedRowSize ? text.substring(0, expectedRowSize) : text);
					} else {
						if (separator == -1) { //if the separator is not in first string lines...
							// When there is no space, the search tries ".", "," and ";" in turn.
							// Once the types run out, the exception leads to the branch below.
							while (separator == -1) {
								try {

									separator = getSeparatorFromType(text.substring(0, rowSize), type);
									type++;
									if (separator != -1) {
										stringBuilder.append(text.substring(0, separator));
									} 
								} catch (InterruptedException ie) {
									if ((maxRows - i) > 1) {//more than 2 lines
										stringBuilder.append(text.substring(0, rowSize));
										// Setting separator to rowSize - 1 makes the substring
										// below resume right after the forced cut.
										separator = rowSize - 1;
									} else { //last line
										if (text.length() > (expectedRowSize * maxRows) - (expectedRowSize / 2)) { //in the limit of maxRows 
											stringBuilder.append(text.substring(0, expectedRowSize));
											separator = rowSize - 1;
										} else {
											if (expectedRowSize > 2) {
												stringBuilder.append(text.substring(0, expectedRowSize));
												separator = rowSize - 1;
											} else {
												// Rethrowing reaches the outer catch, which replaces
												// all output with the first row of the remaining
												// text.
												throw new InterruptedException();
											}
										}
									}
									break;
								}
							}
						} else {
							stringBuilder.append(text.substring(0, separator));
						}
						// The character at separator is removed, whether it is a space or a
						// punctuation mark.
						text = text.substring(separator + 1, text.length());//take off separator from string too
						stringBuilder.append(String.valueOf('\n'));
					}
				} else {
					stringBuilder.append(text);
				}
			}
			resultText =  stringBuilder.toString();
		} catch (InterruptedException e) {
			if (text.length() > expectedRowSize){
				text = text.substring(0, expectedRowSize);
			}
			resultText = text;
		}
		return resultText;
	}

	/**
	 * Shortens a name that does not fit in the row size.
	 * 
	 * @param name
	 * @param expectedRowSize
	 * @return
	 */
	public static String formatName(String name, int expectedRowSize) {
		int startLastPosition;
		if(name.length() > expectedRowSize)
		{
			// The pattern only covers three word-character words joined by single spaces;
			// matches() requires the whole name to fit it.
			String pattern = "^\\w+\\s{1}\\w+\\s{1}\\w+";// 3 Words with one space between
			if(name.matches(pattern))
			{
				int startFirstPosition = name.indexOf(" ")+1;
				int startLastWord = name.lastIndexOf(" ")+1;
				StringBuilder sb = new StringBuilder();
				sb.append(name.substring(0, startFirstPosition));//first word and its space
				// The middle word is reduced to its initial. For example, "Ana Maria Lopez"
				// becomes "Ana M.Lopez", with no space after the dot.
				sb.append(name.substring(startFirstPosition, startFirstPosition + 1));//first letter of the middle word
				sb.append(".");
				sb.append(name.substring(startLastWord, name.length()));//last word

				String nameReduced = sb.toString();
				if(nameReduced.length() > expectedRowSize)
				{
					// If that is still too long, the first word is dropped, giving "M.Lopez".
					name = nameReduced.substring(startFirstPosition ,nameReduced.length());
				}
				else
				{
					name = nameReduced;
				}
			} 
			else
			{
				int separator = name.lastIndexOf(" ");
				if (separator != -1)
				{
					try 
					{
						startLastPosition = separator + 1;
						if((name.length() - startLastPosition) > expectedRowSize)
						{
							// The exception only jumps to the catch below when even the last word
							// alone is too long.
							throw new InterruptedException(); 
						} 
						else if ((name.length() - startLastPosition + 2) > expectedRowSize) 
						{
							name = name.substring(startLastPosition, name.length());
						} 
						else
						{
							StringBuilder sb = new StringBuilder();
							// The initial is the first character of the whole name, whatever the
							// word count.
							sb.append(name.substring(0, 1));//initial of the first word
							sb.append(".");
							sb.append(name.substring(startLastPosition, name.length()));//last word

							name = sb.toString();
						}
					} 
					catch(InterruptedException ie)
					{
						// The last word alone does not fit, so the name is cut at expectedRowSize.
						name = name.substring(0, expectedRowSize);//last word alone does not fit
					}
				} 
				else 
				{
					name = name.substring(0, expectedRowSize);//no separator
				}
			}
		}
		return name;
	}

	public static List<String> textToMultipleLines(String text, int rowSize)
	{
		return textToMultipleLines(text,rowSize,rowSize); 
	}

	/**
	 * @param str
	 * @param rowSize
	 * @param firstRowSize
	 * @return
	 */
	private static  List<String> textToMultipleLines(String str, int rowSize, int firstRowSize) {

		List<String>  mlist= new ArrayList<String>();

		if(str.length()>firstRowSize)
		{

			int position = getSeparator(str, firstRowSize);
			// Every piece except the final one is trimmed. Without a split mark the row is cut
			// at its size.
			if (position == 0) position = firstRowSize;
			mlist.add(str.substring(0,position).trim());	// trim left & right spaces

			// Cut string to get the next line
			str = str.substring(position, str.length());
			if(str.length() > rowSize)
			{
				while(str.length() > rowSize)
				{
					position = getSeparator(str, rowSize);
					if (position == 0) position = rowSize;
					mlist.add(str.substring(0,position).trim());// trim left & right spaces

					// Cut string to get the next line
					str = str.substring(position, str.length());
				}
				// Add last value, with no trim
				mlist.add(str);
			}
			else
			{
				// If we did not get to the rowSize we just trim
				mlist.add(str.trim());// trim left & right spaces
			}
		}
		else
		{
			mlist.add(str);
		}

		return mlist;
	}

	public static String addLeadingZeros(int number, int totalDigits) {
		// The assertion only runs when assertions are enabled. For example, 7 with 3 digits gives
		// "007", and -7 gives "-07".
		assert (totalDigits > 0) : "Invalid number of digits";
		return String.format("%0" + totalDigits + "d", number);
	}

	public static CharSequence normal(CharSequence... content) {
		// Each call creates a new span, since one span object can only be attached once to a given
		// text.
		return apply(content, new StyleSpan(Typeface.NORMAL));
	}

	public static CharSequence bold(CharSequence... content) {
		return apply(content, new StyleSpan(Typeface.BOLD));
	}

	public static CharSequence italic(CharSequence... content) {
		return apply(content, new StyleSpan(Typeface.ITALIC));
	}

	public static CharSequence color(int color, CharSequence... content){
		return apply(content, new ForegroundColorSpan(color));
	}

	public static CharSequence apply(CharSequence[] content, Object... tags) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		openTags(text, tags);
		for (CharSequence item : content) {
			text.append(item);
		}
		closeTags(text, tags);
		return text;
	}

	private static void openTags(Spannable text, Object[] tags) {
		for (Object tag : tags) {
			// Zero-length spans marked SPAN_EXCLUSIVE_INCLUSIVE at 0 grow as the content is
			// appended after them.
			text.setSpan(tag, 0, 0, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
	}

	private static void closeTags(Spannable text, Object[] tags) {
		int len = text.length();
		for (Object tag : tags) {
			if (len > 0) {
				// This fixes each span over the finished text so later appends are not styled.
				// Empty text gets its spans removed instead.
				text.setSpan(tag, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				text.removeSpan(tag);
			}
		}
	}
}
