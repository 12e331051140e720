/*
 * Runs periodic maintenance over registered cache managers, which are tracked by weak references
 * so registration does not keep a cache alive. Each run drains references the collector has
 * queued, copies the set under its lock, and calls maintenance on each live Cache1 or Cache2 while
 * dropping dead references. It then reschedules itself. CacheStatusProvider reads and prunes the
 * same set.
 */
package ru.elteza.ae3.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.report.Report;

final class Maintainer implements Runnable {
	static final Runnable MAINTENANCE_JOB = new Maintainer();

	static final ReferenceQueue<Object> MANAGER_QUEUE = new ReferenceQueue<>();

	/**
	 * In the shown code every add, remove and toArray on this set happens while holding its own
	 * monitor.
	 */
	static final Set<WeakReference<Object>> MANAGER_SET = new HashSet<>();

	/**
	 * Registers the cache for periodic maintenance.
	 *
	 * @param cache The cache to be registered for maintenance. Cannot be null.
	 */
	protected static void registerManager(final Object cache) {
		// Validate that the cache object is not null
		if (cache == null) {
			throw new NullPointerException("cache object is null!");
		}

		// Create a weak reference to the cache to avoid memory leaks
		final WeakReference<Object> reference = new WeakReference<>(cache, Maintainer.MANAGER_QUEUE);

		// Synchronize to allow safe concurrent access to the cache set
		synchronized (Maintainer.MANAGER_SET) {
			Maintainer.MANAGER_SET.add(reference);
		}
	}

	Maintainer() {
	}

	@Override
	public final void run() {

		try {
			// Removing queued references first keeps references already known to be dead out of
			// the snapshot below.
			discardQueuedItems: {
				for (Reference<?> ref;;) {
					ref = Maintainer.MANAGER_QUEUE.poll();
					if (ref == null) {
						break discardQueuedItems;
					}
					synchronized (Maintainer.MANAGER_SET) {
						Maintainer.MANAGER_SET.remove(ref);
					}
				}
			}
			if (Maintainer.MANAGER_SET.size() > 0) {
				WeakReference<?>[] ms;
				synchronized (Maintainer.MANAGER_SET) {
					ms = Maintainer.MANAGER_SET.toArray(new WeakReference<?>[Maintainer.MANAGER_SET.size()]);
				}
				// The loop walks the copied array, not the live set, so removals inside it do not
				// disturb iteration.
				for (int i = ms.length - 1; i >= 0; --i) {
					final Object o = ms[i].get();
					if (o == null) {
						synchronized (Maintainer.MANAGER_SET) {
							Maintainer.MANAGER_SET.remove(ms[i]);
						}
					} else if (o instanceof Cache1<?>) {
						final Cache1<?> cache = (Cache1<?>) o;
						try {
							// Each cache is wrapped on its own, so a failure is reported and the
							// remaining caches are still maintained.
							cache.maintenance( 0L );
						} catch (final Throwable t) {
							Report.exception( "CACHE_MAN", "While performing maintenance on Cache1", t );
						}
					} else if (o instanceof Cache2<?>) {
						final Cache2<?> cache = (Cache2<?>) o;
						try {
							cache.maintenance();
						} catch (final Throwable t) {
							Report.exception( "CACHE_MAN", "While performing maintenance on Cache2", t );
						}
					}
				}
			}
		} finally {
			// Because this runs in finally, the job is scheduled again with a delay of 11000 even
			// when draining or copying throws.
			Act.later( null, this, 11000L );
		}
	}

	@Override
	public final String toString() {

		return "CACHE-MAINTAINER, setSize=" + Maintainer.MANAGER_SET.size();
	}
}
