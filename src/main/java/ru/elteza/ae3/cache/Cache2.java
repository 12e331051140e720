/*
 * Named cache that pairs a Cache1 with a factory sharing one ReferenceQueue. Each value is keyed
 * by its plain id and by an exact key, which is the id alone or the id and extraParams joined by a
 * newline. A weak reference to the instance is added to Maintainer.MANAGER_SET on construction and
 * removed on finalize, with the set locked each time. maintenance first drops entries whose
 * references were enqueued, then runs Cache1 maintenance, carrying the newest access time between
 * passes.
 */
package ru.elteza.ae3.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.status.StatusFiller;
import ru.elteza.ae3.status.StatusInfo;
import ru.elteza.ae3impl.time.CurrentTime;

final class Cache2<V> extends Cache3Entry implements CacheL2<V>, StatusFiller {

	final Cache2StatusProvider				mStatusProvider;

	private final Factory<V>				cacheFactory;

	private final Cache1<V>					cached;

	private final ReferenceQueue<Object>	referenceQueue;

	/**
	 * Weak, so membership in MANAGER_SET alone does not keep the manager reachable.
	 */
	private final WeakReference<Object>		myref	= new WeakReference<>(this);

	private long							lastAccessed;

	private final String					managerUID;

	/**
	 * @param key
	 * @param title
	 * @param type
	 */
	Cache2(final String key, final String title, final CacheType type) {

		super(key);
		this.referenceQueue = new ReferenceQueue<>();
		this.cacheFactory = new FactoryJavaSoft<>(this.referenceQueue);
		this.cached = new Cache1<>(this.cacheFactory, type);
		this.managerUID = Engine.createGuid();
		this.mStatusProvider = new Cache2StatusProvider(this.managerUID, title, this);
		this.lastAccessed = CurrentTime.fastTime();
		synchronized (Maintainer.MANAGER_SET) {
			Maintainer.MANAGER_SET.add(this.myref);
		}
	}

	public final void clear() {

		this.cached.clear();
	}

	@Override
	protected final void finalize() throws Throwable {

		synchronized (Maintainer.MANAGER_SET) {
			Maintainer.MANAGER_SET.remove(this.myref);
		}
		super.finalize();
	}

	public final <T extends V> T get(final String key, final String extraParams) {

		assert key != null : "key should not be NULL";
		// With null extraParams the id alone is the exact key, so get(id, null) and get(id, "x")
		// address different entries.
		return this.cached.get(//
				extraParams == null
						? key
						: key + '\n' + extraParams //
		);
	}

	public final <A, R extends V> R get(final String key, final String extraParams, final A creationAttachment, final String creationKey, final CreationHandlerObject<A, R> creator) {

		assert key != null : "key should not be NULL";
		return this.cached.get(//
				key, //
				extraParams == null
						? key
						: key + '\n' + extraParams, //
				creationAttachment, //
				creationKey, //
				creator //
		);
	}

	void maintenance() {

		{
			if (Report.MODE_DEVEL) {
				Report.event(
						"CACHE_MAN",
						"MAINTENANCE",
						"Cache manager maintenance started, exhausting dead-entry queue...");
			}
		}
		synchronized (this.referenceQueue) {
			for (EntryAbstractSoft<?> current;;) {
				// Each polled reference is treated as an EntryAbstractSoft; it is counted in
				// lEnqueued and cleared only if Cache1 still held an entry under its key.
				current = (EntryAbstractSoft<?>) this.referenceQueue.poll();
				if (current == null) {
					break;
				}
				{
					if (Report.MODE_DEVEL) {
						Report.event(
								"CACHE_MAN",
								"MAINTENANCE",
								"Exhausting dead-entry queue: current=" + current);
					}
				}
				if (this.cached.remove(current.getKey())) {
					++this.cached.lEnqueued;
					current.clear();
					{
						if (Report.MODE_DEVEL) {
							Report.event(
									"CACHE_MAN",
									"MAINTENANCE",
									"Exhausting dead-entry queue: clearing reference...");
						}
					}
				}
			}
		}
		{
			if (Report.MODE_DEVEL) {
				Report.event("CACHE_MAN", "MAINTENANCE", "launching cache maintenance...");
			}
		}
		// Stores the latest access time seen, so the next pass starts from it.
		this.lastAccessed = this.cached.maintenance(this.lastAccessed);
		{
			if (Report.MODE_DEVEL) {
				Report.event("CACHE_MAN", "MAINTENANCE", "Done.");
			}
		}
	}

	public final void put(final String id, final String extraParams, final V object, final long ttl) {

		assert id != null : "key should not be NULL";
		// A null object is not stored, and any existing entry for the key stays.
		if (object == null) {
			return;
		}
		final String keyExact;
		keyExact = extraParams == null
				? id
				: id + '\n' + extraParams;
		final Entry<? extends V> entry = this.cacheFactory.getEntry(id, keyExact, ttl, object);
		this.cached.put(entry);
	}

	/**
	 * Marks every entry whose plain id matches as invalid, across all extraParams variants; later
	 * lookups or maintenance drop them. Pending locks ignore setInvalid.
	 */
	public final void remove(final String id) {

		assert id != null : "key should not be NULL";
		this.cached.iterate(entry -> {
			if (entry.isId(id)) {
				entry.setInvalid();
			}
			return true;
		});
	}

	/**
	 * Removes at once only the entry for this exact id and extraParams pair.
	 */
	public final void remove(final String id, final String extraParams) {

		this.cached.remove(extraParams == null
				? id
				: (id + '\n') + extraParams);
	}

	public int size() {

		return this.cached.size();
	}

	public void statusFill(final StatusInfo status) {

		this.cached.statusFill(status);
	}
}
