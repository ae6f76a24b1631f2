/*
 * Tests the number sequences: each type keeps its own next number, a format fills its run of #
 * marks with the zero-padded number, and increment, decrement and a direct change move only the
 * type named.
 */
package com.galnera.dbsources;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumSeqTableDataSourceTest {

	private NumSeqTableDataSource numbers;

	@Before
	public void setUp() {
		numbers = new NumSeqTableDataSource(RuntimeEnvironment.getApplication());
		numbers.open();
	}

	@After
	public void tearDown() {
		numbers.close();
	}

	@Test
	public void nextNumberIsPaddedToTheFormatAndAdvancedPerType() {
		numbers.createNumSeq("1", 42, "u1", "INV####", "");
		numbers.createNumSeq("2", 7, "u1", "", "");

		// 42 has two digits and INV#### has four places, so two zeros pad it; with an empty format
		// the number comes back bare.
		assertEquals("INV0042", numbers.getNextNumFromType("1"));
		assertEquals("7", numbers.getNextNumFromType("2"));

		numbers.incrementNumberForType("1");
		assertEquals("INV0043", numbers.getNextNumFromType("1"));
		assertEquals("7", numbers.getNextNumFromType("2"));

		numbers.decrementNumberForType("1");
		assertEquals("INV0042", numbers.getNextNumFromType("1"));

		// A number longer than the # run is kept whole rather than cut.
		numbers.changeNextNumberForType("1", "123456");
		assertEquals("INV123456", numbers.getNextNumFromType("1"));

		// A type with no sequence gives an empty string.
		assertEquals("", numbers.getNextNumFromType("9"));
	}
}
