/*
 * Keeps named ConcurrentIndicator counters in a map guarded by a read-write lock helper, and runs
 * Reporter timers that periodically pass snapshots to a callback. Adding, removing, resetting,
 * batch increments and snapshots take the write side; a single-name increment takes the read side
 * and relies on the indicator's own locking. Unknown names raise IndexOutOfBoundsException through
 * checkedGet. Reporters are created and closed under the collection's monitor, and each is kept in
 * a list so closeReporters can close all of them.
 */
package com.dalvaza.convert.papifilter.utils.concurrent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ConcurrentIndicatorCollection {

	private final Map<String, ConcurrentIndicator> indicatorMap = new HashMap<>();
	private final ReadWriteLockHelper collectionLock = new ReadWriteLockHelper(new ReentrantReadWriteLock());
	private final List<Reporter> registeredReporters = new ArrayList<>();

	public static class Reporter implements AutoCloseable {
		private static final Logger LOGGER = LogManager.getLogger(Reporter.class);

		private final Consumer<Map<String, ConcurrentIndicator.Snapshot>> onMonitorTick;
		private final AtomicBoolean closing = new AtomicBoolean(false);
		private final String monitorName;
		private final ConcurrentIndicatorCollection pi;
		private final String[] selectedIndicators;
		private Timer monitor;
		private volatile boolean closed = false;

		public Reporter(ConcurrentIndicatorCollection pi, int interval, Consumer<Map<String, ConcurrentIndicator.Snapshot>> onMonitorTick, String... names) {
			this.onMonitorTick = onMonitorTick;
			this.selectedIndicators = names;
			this.pi = pi;
			// Example: names a, b reduce to "a_Reporter" and then "b_a_Reporter"; with no names
			// the result is "Monitor_all".
			this.monitorName = names.length > 0 ? Arrays.stream(names).reduce("Reporter", (s, a) -> a + "_" + s) : "Monitor_all";
			// A daemon timer, so a running reporter does not keep the JVM alive.
			monitor = new Timer(monitorName, true);
			// An interval of 1 or less schedules nothing, so the callback then fires only once,
			// from close.
			if (interval > 1) {
				monitor.schedule(new TimerTask() {
					@Override
					public void run() {
						// With no names, getSnapshot covers every indicator present at each tick.
						onMonitorTick.accept(pi.getSnapshot(names));
					}
				}, interval, interval);
			}
		}

		@Override
		public void close() {
			// Only the first close reports and cancels; later calls only warn. The final snapshot
			// is delivered before the timer stops; the timer stops, the reporter is unregistered
			// and closed is set even if that fails.
			if (closing.compareAndSet(false, true)) {
				try {
					onMonitorTick.accept(pi.getSnapshot(selectedIndicators));
				} catch (Exception e) {
					LOGGER.error("Error while closing monitor", e);
				} finally {
					monitor.cancel();
					// Uses the collection's monitor, the same one held by addReporter and
					// closeReporters, to change the list; reentry from closeReporters is allowed.
					synchronized (pi) {
						pi.registeredReporters.remove(this);
					}
					closed = true;
				}
			} else {
				LOGGER.warn("PushQueue: [" + monitorName + "] is already closing.");
			}
		}

		public boolean isClosed() {
			return closed;
		}
	}

	/**
	 * A repeated name collapses into one indicator.
	 */
	public ConcurrentIndicatorCollection(String... names) {
		for (String n : names) {
			indicatorMap.put(n, new ConcurrentIndicator());
		}
	}

	public void add(String name) {
		// putIfAbsent keeps an existing indicator and its counts.
		collectionLock.write().synchronize(() -> indicatorMap.putIfAbsent(name, new ConcurrentIndicator()));
	}

	public void remove(String name) {
		collectionLock.write().synchronize(() -> indicatorMap.remove(name));
	}

	public void clear() {
		collectionLock.write().synchronize(indicatorMap::clear);
	}

	public void reset(String name) {
		// Replaces the indicator, so counts, step extremes and elapsed time restart; a missing
		// name is simply added.
		collectionLock.write().synchronize(() -> indicatorMap.put(name, new ConcurrentIndicator()));
	}

	public void reset() {
		collectionLock.write().synchronize(() -> {
			for (Map.Entry<String, ConcurrentIndicator> e : indicatorMap.entrySet()) {
				// Replacing the values of existing keys does not change the map's structure, so
				// putting while iterating entrySet stays valid.
				indicatorMap.put(e.getKey(), new ConcurrentIndicator());
			}
		});
	}

	public long increment(String name) {
		return increment(name, 1L);
	}

	/**
	 * Each distinct name is incremented by 1; a repeated name still counts once, because the map
	 * keeps one entry per key.
	 */
	public void increment(String... names) {
		final Map<String, Long> map = new HashMap<>();
		for (String s : names) {
			map.put(s, 1L);
		}
		increment(map);
	}

	public long increment(String name, long step) {
		return collectionLock.read().synchronize(() -> checkedGet(name).increment(step));
	}

	public void increment(String name1, long step1, String name2, long step2) {
		final Map<String, Long> m = new HashMap<>();
		m.put(name1, step1);
		m.put(name2, step2);
		increment(m);
	}

	public void increment(String name1, long step1, String name2, long step2, String name3, long step3) {
		final Map<String, Long> m = new HashMap<>();
		m.put(name1, step1);
		m.put(name2, step2);
		m.put(name3, step3);
		increment(m);
	}

	public void increment(String name1, long step1, String name2, long step2, String name3, long step3, String name4, long step4) {
		final Map<String, Long> m = new HashMap<>();
		m.put(name1, step1);
		m.put(name2, step2);
		m.put(name3, step3);
		m.put(name4, step4);
		increment(m);
	}

	public void increment(Map<String, Long> indicators) {
		collectionLock.write().synchronize(() -> {
			// Under the write side, no snapshot falls between the steps of one batch. An unknown
			// name makes checkedGet throw partway, and entries visited before it stay incremented.
			indicators.forEach((key, value) -> checkedGet(key).increment(value));
		});
	}

	public ConcurrentIndicator.Snapshot getSnapshot(String name) {
		// Each snapshot restarts that indicator's interval, so any other caller or reporter taking
		// snapshots shortens the span the next instant throughput covers.
		return collectionLock.write().synchronize(() -> checkedGet(name).getSnapshot());
	}

	// With no names given, snapshots every registered indicator.
	public Map<String, ConcurrentIndicator.Snapshot> getSnapshot(String... names) {
		return collectionLock.write().synchronize(() -> {
			final Map<String, ConcurrentIndicator.Snapshot> res = new HashMap<>();
			if (names == null || names.length == 0) {
				indicatorMap.forEach((key, value) -> res.put(key, value.getSnapshot()));
			} else {
				for (String name : names) {
					// An unknown name throws, and the partly built map is discarded.
					res.put(name, checkedGet(name).getSnapshot());
				}
			}
			return res;
		});
	}

	/**
	 * Synchronized, so creating and registering a reporter cannot interleave with closeReporters.
	 */
	public synchronized Reporter addReporter(int interval, Consumer<Map<String, ConcurrentIndicator.Snapshot>> onMonitorTick, String... names) {
		final Reporter m = new Reporter(this, interval, onMonitorTick, names);
		registeredReporters.add(m);
		return m;
	}

	public synchronized void closeReporters(Reporter... reporters) {
		final List<Reporter> toClose;
		// No arguments means every registered reporter is closed.
		if (reporters == null || reporters.length == 0) {
			// The list is copied because each close removes its reporter from registeredReporters,
			// which would break iteration over the live list.
			toClose = new ArrayList<>(registeredReporters);
		} else {
			toClose = Arrays.asList(reporters);
		}
		for (Reporter m : toClose) {
			if (m != null) {
				m.close();
			}
		}
	}

	private ConcurrentIndicator checkedGet(String name) {
		final ConcurrentIndicator i = indicatorMap.get(name);
		if (i != null) {
			return i;
		} else {
			// Callers such as the increment and snapshot methods pass this exception straight
			// through.
			throw new IndexOutOfBoundsException("Unknown indicator: " + name);
		}
	}
}
