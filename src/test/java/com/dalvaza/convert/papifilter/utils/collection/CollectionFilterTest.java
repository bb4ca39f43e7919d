package com.dalvaza.convert.papifilter.utils.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.Function;

import org.junit.Test;

public class CollectionFilterTest {

	private static void checkWildcards(CollectionFilter<String> empty) {
		CollectionFilter<String> filter = empty.include(Function.identity(), "a*b?", "x.(y)+")
				.exclude(Function.identity(), "*.tmp");
		assertTrue(filter.test("abc"));
		assertTrue(filter.test("a-long-bc"));
		assertFalse(filter.test("ab"));
		assertTrue(filter.test("x.(y)+"));
		assertFalse(filter.test("xz(y)"));
		assertFalse(filter.test("abc.tmp"));
		assertFalse(filter.test("a*b?.tmp"));
		assertFalse(filter.test(null));
	}

	@Test
	public void wildcardsMatchWholeValuesAndExcludesWin() {
		checkWildcards(new CollectionFilter<>());
		checkWildcards(new WildcardFilter<>());
	}

	@Test
	public void filtersKeepOnlyMatchingElements() {
		CollectionFilter<String> filter = new CollectionFilter<String>().exclude(s -> s.startsWith("-"));
		assertEquals(Arrays.asList("a", "c"), filter.filter(Arrays.asList("a", "-b", null, "c")));
		assertEquals(new HashSet<>(Arrays.asList("a")), filter.filter(new HashSet<>(Arrays.asList("a", "-b"))));
		assertEquals(Collections.emptyList(), new WildcardFilter<String>().include(Function.identity(), "z*")
				.filter(Arrays.asList("a", "b")));
	}
}
