package com.galnera.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The splitting of names and addresses into the rows of a printed document.
 */
public class StringUTTest {

	@Test(timeout = 10000)
	public void aLongWordIsCutAtTheRowSize() {
		// no split mark at all, a comma only after the first row, a leading space only
		assertEquals(Arrays.asList("ТЪРГОВСКАК", "ОМПАНИЯБЪЛ", "ГАРИЯ"),
				StringUT.textToMultipleLines("ТЪРГОВСКАКОМПАНИЯБЪЛГАРИЯ", 10));
		assertEquals(Arrays.asList("АААААААААА", "АА,ББ"), StringUT.textToMultipleLines("АААААААААААА,ББ", 10));
		assertEquals(Arrays.asList("ААААААААА", "АААААА"), StringUT.textToMultipleLines(" ААААААААААААААА", 10));
		// a rest shorter than a row before the last row
		assertEquals("АБВГДЕЖЗИ-\nЙКЛМНО", StringUT.formatToMultipleRowsLFseparated("АБВГДЕЖЗИЙКЛМНО", 10, 3));
		// text longer than all rows, with no split mark in the row before the last
		assertEquals("АБВГДЕЖЗИЙ\nКЛМНОПРСТУ", StringUT.formatToMultipleRowsLFseparated("АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЬЮЯ", 10, 2));
		// a value with no split mark after its first word, in a printed and in a fiscal row
		assertEquals(" Клиент: АЛФА\n         ТЪРГОВСКАКОМПАНИЯБЪЛГ\n        АРИЯЕООД ",
				StringUT.keyPlusValueLine("Клиент", "АЛФА ТЪРГОВСКАКОМПАНИЯБЪЛГАРИЯЕООД", 30));
		assertEquals(" КлиентТЪРГОВСКАКОМПАНИЯБЪЛГА\n        РИЯЕООД ",
				StringUT.keyPlusValueLineFiscal("Клиент", "ТЪРГОВСКАКОМПАНИЯБЪЛГАРИЯЕООД", 30, " "));
	}
}
