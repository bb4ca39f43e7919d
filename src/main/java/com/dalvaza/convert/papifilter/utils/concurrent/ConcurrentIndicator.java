/*
 * Counts a running total from concurrent increments and, on each snapshot, derives throughput per
 * second. increment records the step through the read side of a lock helper, updating atomics for
 * the total and for the largest and smallest step seen. getSnapshot runs through the write side.
 * It measures the nanoseconds since the previous snapshot, or since construction, and computes
 * both the rate over that interval and the rate since creation.
 */
package com.dalvaza.convert.papifilter.utils.concurrent;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConcurrentIndicator {

	public static class Snapshot {
		public final long value;
		public final double instantThroughput;
		public final double averageThroughput;
		public final long largestStep;
		public final long smallestStep;
		public final long totalTime;

		private Snapshot(long value, double instant, double average, long largestStep, long smallestStep, long totalTime) {
			this.value = value;
			this.instantThroughput = instant;
			this.averageThroughput = average;
			this.largestStep = largestStep;
			this.smallestStep = smallestStep;
			this.totalTime = totalTime;
		}
	}

	private final AtomicLong total = new AtomicLong(0L);
	private volatile double instantThroughput = Double.NaN;
	private volatile double averageThroughput = Double.NaN;
	private long last = 0L;
	private long totalElapsed = 0L;
	private long lastUpdateStamp = System.nanoTime();
	/**
	 * These start at the extreme values, so a snapshot taken before any increment reports
	 * Long.MIN_VALUE and Long.MAX_VALUE.
	 */
	private AtomicLong largestStep = new AtomicLong(Long.MIN_VALUE);
	private AtomicLong smallestStep = new AtomicLong(Long.MAX_VALUE);

	private ReadWriteLockHelper lock = new ReadWriteLockHelper(new ReentrantReadWriteLock());
	private static final double TIMESTAMP_RATIO = Math.pow(10d, 9d);

	public long increment(long step) {
		return lock.read().synchronize(() -> {
			largestStep.getAndAccumulate(step, (s, l) -> s > l ? s : l);
			smallestStep.getAndAccumulate(step, (s, l) -> s < l ? s : l);
			return total.addAndGet(step);
		});
	}

	public ConcurrentIndicator.Snapshot getSnapshot() {
		return lock.write().synchronize(() -> {
			final long now = System.nanoTime();
			final long elapsed = now - lastUpdateStamp;
			lastUpdateStamp = now;
			totalElapsed += elapsed;
			final long currentTotal = total.get();
			// Example: 500 more counts over 250,000,000 ns gives 500 / 2.5e8 * 1e9 = 2000 per
			// second.
			instantThroughput = (currentTotal - last) / (double) elapsed * TIMESTAMP_RATIO;
			averageThroughput = (currentTotal / (double) totalElapsed) * TIMESTAMP_RATIO;
			last = currentTotal;
			return new Snapshot(total.get(), instantThroughput, averageThroughput, largestStep.get(), smallestStep.get(), totalElapsed);
		});
	}
}
