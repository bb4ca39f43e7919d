package com.dalvaza.convert.papifilter.utils.concurrent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Runs code while holding the read or the write lock of a ReadWriteLock, releasing it after, also
 * on a throw. A checked exception thrown by the code passes through unchanged.
 */
public class ReadWriteLockHelper {

	public interface LockedCode<T, E extends Exception> {
		T run() throws E;
	}

	public interface LockedAction<E extends Exception> {
		void run() throws E;
	}

	public static class Section {
		private final Lock lock;

		private Section(Lock lock) {
			this.lock = lock;
		}

		public <T, E extends Exception> T synchronize(LockedCode<T, E> code) throws E {
			lock.lock();
			try {
				return code.run();
			} finally {
				lock.unlock();
			}
		}

		public <E extends Exception> void synchronize(LockedAction<E> action) throws E {
			synchronize(() -> {
				action.run();
				return null;
			});
		}
	}

	private final Section read;
	private final Section write;

	public ReadWriteLockHelper(ReadWriteLock lock) {
		this.read = new Section(lock.readLock());
		this.write = new Section(lock.writeLock());
	}

	public Section read() {
		return read;
	}

	public Section write() {
		return write;
	}
}
