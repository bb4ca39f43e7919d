package com.dalvaza.convert.papifilter.utils.concurrent;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ConcurrentIndicatorCollectionTest {

	@Test(expected = IndexOutOfBoundsException.class)
	public void unknownNamesAreRefused() {
		new ConcurrentIndicatorCollection("a").increment("a", 1L, "b", 1L);
	}

	@Test
	public void reporterHandsOverAFinalSnapshotOnClose() {
		ConcurrentIndicatorCollection indicators = new ConcurrentIndicatorCollection("a", "b", "c");
		List<Map<String, ConcurrentIndicator.Snapshot>> reports = new ArrayList<>();
		indicators.addReporter(0, reports::add, "a", "b");

		indicators.increment("a", 5L, "b", 2L);
		indicators.increment("a", 1L);
		indicators.increment("a", "c");
		indicators.closeReporters();

		assertEquals(1, reports.size());
		ConcurrentIndicator.Snapshot a = reports.get(0).get("a");
		assertEquals(7L, a.value);
		assertEquals(1L, a.smallestStep);
		assertEquals(5L, a.largestStep);
		assertEquals(2L, reports.get(0).get("b").value);
		assertEquals(2, reports.get(0).size());
		assertEquals(1L, indicators.getSnapshot("c").value);
	}
}
