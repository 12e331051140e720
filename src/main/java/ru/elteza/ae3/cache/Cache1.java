package ru.elteza.ae3.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.status.StatusFiller;
import ru.elteza.ae3.status.StatusInfo;

/** First-level cache. Keys are spread over a fixed table of leafs selected by
 * the key hash code; entries are created by a factory that keeps values
 * through soft or weak references, and dead references are removed during
 * maintenance.<br>
 * 
 * @see CacheType
 * @see #get(String)
 * @see #put(String, Object, long)
 * @see CacheIterationHandler
 *
 * @param <V> type of the elements in this cache */
public final class Cache1<V> implements CacheL1<V>,
		StatusFiller {
	private static final String OWNER = "CACHE1";

	/** Default statistical values holder, shared by caches that have no own one. */
	private static final Cache1Stats DEFAULT_CACHE_GROUP_STATS = new Cache1Stats();

	/** Table size for small tables. */
	private static final int TABLE_SIZE_SMALL = 32;

	/** Bitmask for small tables. */
	private static final int CUTTER_SMALL = TABLE_SIZE_SMALL - 1;

	/** Initial leaf capacity for small tables. */
	private static final int LEAF_INITIAL_CAPACITY_SMALL = 4;

	/** Table size for normal tables. */
	private static final int TABLE_SIZE_NORMAL = 128;

	/** Bitmask for normal tables. */
	private static final int CUTTER_NORMAL = TABLE_SIZE_NORMAL - 1;

	/** Initial leaf capacity for normal tables. */
	private static final int LEAF_INITIAL_CAPACITY_NORMAL = 4;

	/** Table size for fast tables. */
	private static final int TABLE_SIZE_FAST = 1024;

	/** Bitmask for fast tables. */
	private static final int CUTTER_FAST = TABLE_SIZE_FAST - 1;

	/** Initial leaf capacity for fast tables. */
	private static final int LEAF_INITIAL_CAPACITY_FAST = 4;

	/** Statistical values holder. Cache GROUP is a group for some caches and they all can share the same object. */
	private Cache1Stats stats = Cache1.DEFAULT_CACHE_GROUP_STATS;

	/** local enqueued */
	private int stEnqueued = 0;

	/** local tested */
	private int stTest = 0;

	/** local hits */
	private int stHits = 0;

	/** local misses */
	private int stMiss = 0;

	/** local expansions */
	private int stExpd = 0;

	/** local shrinks */
	private int stShrk = 0;

	/** local puts */
	private int stPuts = 0;

	/** local replaces */
	private int stRepl = 0;

	/** local ttl expiry count */
	private int stRttl = 0;

	/** local removes */
	private int stRmvs = 0;

	/** local access expiry count */
	private int stRacc = 0;

	/** local invalidations */
	private int stRinv = 0;

	/** local transient enqueued */
	int lEnqueued = 0;

	/** local transient tested */
	int lTest = 0;

	/** local transient hits */
	int lHits = 0;

	/** local transient misses */
	int lMiss = 0;

	/** local transient expansions */
	int lExpd = 0;

	/** local transient shrinks */
	int lShrk = 0;

	/** local transient puts */
	int lPuts = 0;

	/** local transient replaces */
	int lRepl = 0;

	/** local transient ttl expiry count */
	int lRttl = 0;

	/** local transient removes */
	int lRmvs = 0;

	/** local transient access expiry count */
	int lRacc = 0;

	/** local transient invalidations */
	int lRinv = 0;

	/** Default initial leaf capacity. */
	final int leafInitialCapacity;

	/** Table size. */
	private final int tableSize;

	/** Bitmask selecting the leaf index from a hash code. */
	private final int cutter;

	/** Leaf count. */
	int leafCount = 0;

	/** Total data capacity of all leafs. */
	int dataCapacity = 0;

	/** Data. */
	private final Cache1Leaf<V>[] data;

	/** data size. */
	int size = 0;

	/** Entry factory. */
	final Factory<V> factory;

	/** cache importance. value from 0.0f to 1.0f */
	float importance = 0.75f;

	/** Dead entries reference queue. */
	private final ReferenceQueue<Object> referenceQueue;

	/** Key. */
	private final String key;

	/** Internal constructor with a given entry factory. Uses no reference queue
	 * and is not registered with the maintainer.<br>
	 * 
	 * @param factory
	 * @param type
	 * @throws IllegalArgumentException */
	Cache1(final Factory<V> factory, final CacheType type) throws IllegalArgumentException {
		this.key = Engine.createGuid();

		this.factory = factory;
		// Without a reference queue, maintenance has no dead-entry queue to poll, and this cache
		// is not registered with the maintainer.
		this.referenceQueue = null;

		if (type == CacheType.SMALL_JAVA_SOFT || type == CacheType.SMALL_JAVA_WEAK) {
			this.tableSize = Cache1.TABLE_SIZE_SMALL;
			this.cutter = Cache1.CUTTER_SMALL;
			this.leafInitialCapacity = Cache1.LEAF_INITIAL_CAPACITY_SMALL;
		} else //
		if (type == CacheType.FAST_JAVA_SOFT || type == CacheType.FAST_JAVA_WEAK) {
			this.tableSize = Cache1.TABLE_SIZE_FAST;
			this.cutter = Cache1.CUTTER_FAST;
			this.leafInitialCapacity = Cache1.LEAF_INITIAL_CAPACITY_FAST;
		} else {
			this.tableSize = Cache1.TABLE_SIZE_NORMAL;
			this.cutter = Cache1.CUTTER_NORMAL;
			this.leafInitialCapacity = Cache1.LEAF_INITIAL_CAPACITY_NORMAL;
		}

		// Leafs are named by their index in base 36, so leaf 35 is "z" and leaf 127 is "3j".
		this.data = new Cache1Leaf[this.tableSize];
		{
			for (int i = this.tableSize - 1; i >= 0; --i) {
				this.data[i] = new Cache1Leaf<>(this, Integer.toString(i, 36));
			}
		}
	}

	/** Soft or weak reference-based constructor, depending on the cache type.
	 * Registers the cache with the maintainer.
	 * 
	 * @param key
	 * @param type
	 * @throws IllegalArgumentException */
	public Cache1(final String key, final CacheType type) throws IllegalArgumentException {
		this.key = key;
		this.referenceQueue = new ReferenceQueue<>();

		// This is only an assertion. With assertions off, a null type fails with a
		// NullPointerException at the switch.
		assert type != null : "NULL cache type!";
		switch (type) {
			case SMALL_JAVA_SOFT :
			case NORMAL_JAVA_SOFT :
			case FAST_JAVA_SOFT :
				this.factory = new FactoryJavaSoft<>(this.referenceQueue);
				break;
			case SMALL_JAVA_WEAK :
			case NORMAL_JAVA_WEAK :
			case FAST_JAVA_WEAK :
				this.factory = new FactoryJavaWeak<>(this.referenceQueue);
				break;
			default :
				// Unknown types are rejected before any table is built or the cache is registered.
				throw new IllegalArgumentException("Invalid cache type: " + type);
		}

		if (type == CacheType.SMALL_JAVA_SOFT || type == CacheType.SMALL_JAVA_WEAK) {
			this.tableSize = Cache1.TABLE_SIZE_SMALL;
			this.cutter = Cache1.CUTTER_SMALL;
			this.leafInitialCapacity = Cache1.LEAF_INITIAL_CAPACITY_SMALL;
		} else //
		if (type == CacheType.FAST_JAVA_SOFT || type == CacheType.FAST_JAVA_WEAK) {
			this.tableSize = Cache1.TABLE_SIZE_FAST;
			this.cutter = Cache1.CUTTER_FAST;
			this.leafInitialCapacity = Cache1.LEAF_INITIAL_CAPACITY_FAST;
		} else {
			this.tableSize = Cache1.TABLE_SIZE_NORMAL;
			this.cutter = Cache1.CUTTER_NORMAL;
			this.leafInitialCapacity = Cache1.LEAF_INITIAL_CAPACITY_NORMAL;
		}

		this.data = new Cache1Leaf[this.tableSize];
		{
			for (int i = this.tableSize - 1; i >= 0; --i) {
				this.data[i] = new Cache1Leaf<>(this, Integer.toString(i, 36));
			}
		}

		// Registration comes last, so the maintainer receives the cache only after the factory and
		// every leaf exist.
		Maintainer.registerManager(this);
	}

	/** Removes all mappings from this map. */
	@Override
	public final void clear() {
		final Cache1Leaf<V>[] data = this.data;
		// No lock spans the table: each leaf is cleared on its own, one after another.
		for (int i = this.tableSize - 1; i >= 0; --i) {
			final Cache1Leaf<V> leaf = data[i];
			if (Report.MODE_DEVEL) {
				Report.event(Cache1.OWNER, "CLEAR", "Cleaning leaf, leaf=" + leaf + "...");
			}
			leaf.clear();
		}
	}

	@Override
	public boolean equals(final Object arg) {
		// Equality depends only on the cache key. Caches from the internal constructor get a fresh
		// GUID key each, so they equal only themselves.
		if (arg == null) {
			return false;
		}
		if (arg instanceof Cache1<?>) {
			return ((Cache1<?>) arg).key.equals(this.key);
		}
		return false;
	}

	@Override
	public final <T extends V> T get(final String key) {
		final int hashCode = key.hashCode();
		// The table size is a power of two, so masking with size minus one always gives an index
		// from 0 to size minus one, even for negative hash codes. For example, a hash of -7 masked
		// with 127 selects leaf 121.
		final int leafIndex = hashCode & this.cutter;
		return this.data[leafIndex].get(key, hashCode);
	}

	/** Looks up the cached object by local and exact keys in the leaf selected by the exact key, passing the creator, its attachment and
	 * creation key to the leaf.
	 * 
	 * @param keyLocal
	 * @param keyExact
	 * @param creationAttachment
	 * @param creationKey
	 * @param creator
	 * @return cached or created object */
	final <A, R extends V> R get(final String keyLocal, final String keyExact, final A creationAttachment, final String creationKey, final CreationHandlerObject<A, R> creator) {

		assert keyLocal != null : "keyLocal should not be NULL";
		assert keyExact != null : "keyExact should not be NULL";

		// The leaf is chosen by the exact key alone, so lookups that share an exact key always
		// reach the same leaf whatever their local key.
		final int hashCode = keyExact.hashCode();
		final int leafIndex = hashCode & this.cutter;

		return this.data[leafIndex].get(keyLocal, keyExact, hashCode, creationAttachment, creationKey, creator);
	}

	@Override
	public final <A, R extends V> R getCreate(final String key, final A creationAttachment, final String creationKey, final CreationHandlerObject<A, R> creator) {

		assert key != null : "key should not be NULL";

		final int hashCode = key.hashCode();
		final int leafIndex = hashCode & this.cutter;

		// The same key serves as both the local and the exact key.
		return this.data[leafIndex].get(key, key, hashCode, creationAttachment, creationKey, creator);
	}

	/** Cache key.
	 * 
	 * @return Cache key string */
	final String getKey() {
		return this.key;
	}

	@Override
	public int hashCode() {
		return this.key == null
				? 0
				: this.key.hashCode();
	}

	@Override
	public final void iterate(final CacheIterationHandler handler) {
		final Cache1Leaf<V>[] data = this.data;
		// Leafs are visited from the last index down, and a handler returning false from any leaf
		// stops the whole iteration.
		leafs : for (int i = this.tableSize - 1; i >= 0; --i) {
			final Cache1Leaf<V> leaf = data[i];
			if (!leaf.iterate(handler)) {
				break leafs;
			}
		}
	}

	/** Cache maintenance procedure. Cleans dead references from cache by synchronizing on it's reference queue and removing their keys
	 * from cache. Also updates cache group and local statistics and calls maintenance for every leaf. Performs recalculation of
	 * _importance_ parameter for the instance of this cache.
	 * 
	 * @param currentTs
	 * @return value returned by the last leaf maintenance */
	final long maintenance(long currentTs) {

		// Caches built without a reference queue skip this step, so dead references are not polled
		// for them here.
		if (this.referenceQueue != null) {
			synchronized (this.referenceQueue) {
				// Polled references are cast to Entry, so the factory must enqueue only references
				// that implement Entry. The dead key is removed, and it is counted and cleared
				// only when the removal found it.
				for (Entry<?> current; (current = (Entry<?>) this.referenceQueue.poll()) != null;) {
					if (Report.MODE_DEVEL) {
						Report.event("CACHE_MAN", "MAINTENANCE", "Exhausting dead-entry queue: current=" + current);
					}
					if (this.remove(current.getKey())) {
						++this.lEnqueued;
						if (current instanceof Reference<?>) {
							((Reference<?>) current).clear();
						}
						if (Report.MODE_DEVEL) {
							Report.event("CACHE_MAN", "MAINTENANCE", "Exhausting dead-entry queue: clearing reference...");
						}
					}
				}
			}
		}

		if (Report.MODE_DEVEL) {
			Report.event(Cache1.OWNER, "MAINTENANCE", "Cache maintenance started, updating statistics...");
		}

		// The stats object may be shared by every cache in a group, so flushing into it must lock
		// that shared object. Each local transient counter is added to the long-lived local total
		// and the group total, then reset to zero.
		synchronized (this.stats) {
			{
				final int lHits = this.lHits;
				final Cache1Stats stats = this.stats;

				stats.stsHits += lHits;
				this.stHits += lHits;
				this.lHits = 0;
			}
			{
				final int lMiss = this.lMiss;
				final Cache1Stats stats = this.stats;

				stats.stsMiss += lMiss;
				this.stMiss += lMiss;
				this.lMiss = 0;
			}
			{
				final int lTest = this.lTest;
				final Cache1Stats stats = this.stats;

				stats.stsTest += lTest;
				this.stTest += lTest;
				this.lTest = 0;
			}
			{
				final int lEnqueued = this.lEnqueued;
				final Cache1Stats stats = this.stats;

				stats.stsEnqueued += lEnqueued;
				this.stEnqueued += lEnqueued;
				this.lEnqueued = 0;
			}
			{
				final int lExpd = this.lExpd;
				final Cache1Stats stats = this.stats;

				stats.stsExpd += lExpd;
				this.stExpd += lExpd;
				this.lExpd = 0;
			}
			{
				final int lShrk = this.lShrk;
				final Cache1Stats stats = this.stats;

				stats.stsShrk += lShrk;
				this.stShrk += lShrk;
				this.lShrk = 0;
			}
			{
				final int lPuts = this.lPuts;
				final Cache1Stats stats = this.stats;

				stats.stsPuts += lPuts;
				this.stPuts += lPuts;
				this.lPuts = 0;
			}
			{
				final int lRepl = this.lRepl;
				final Cache1Stats stats = this.stats;

				stats.stsRepl += lRepl;
				this.stRepl += lRepl;
				this.lRepl = 0;
			}
			{
				final int lRmvs = this.lRmvs;
				final Cache1Stats stats = this.stats;

				stats.stsRmvs += lRmvs;
				this.stRmvs += lRmvs;
				this.lRmvs = 0;
			}
		}

		if (Report.MODE_DEVEL) {
			Report.event(Cache1.OWNER, "MAINTENANCE", "Cleaning leafs...");
		}

		final Cache1Leaf<V>[] data = this.data;
		{for (int i = this.tableSize - 1; i >= 0; --i) {
			// The timestamp is threaded through the leafs: each leaf gets the value returned by
			// the previous one, and the last value is returned to the caller.
			currentTs = data[i].maintenance(currentTs);
		}}

		if (Report.MODE_DEVEL) {
			Report.event(Cache1.OWNER, "MAINTENANCE", "Updating leaf statistics...");
		}
		// set final statistics values
		synchronized (this.stats) {
			{
				final int lRttl = this.lRttl;
				final Cache1Stats stats = this.stats;

				stats.stsRttl += lRttl;
				this.stRttl += lRttl;
				this.lRttl = 0;
			}
			{
				final int lRacc = this.lRacc;
				final Cache1Stats stats = this.stats;

				stats.stsRacc += lRacc;
				this.stRacc += lRacc;
				this.lRacc = 0;
			}
			{
				final int lRinv = this.lRinv;
				final Cache1Stats stats = this.stats;

				stats.stsRinv += lRinv;
				this.stRinv += lRinv;
				this.lRinv = 0;
			}
		}

		// no accesses yet: avoid NaN, which would stick in importance forever
		final float hitRatio = this.stHits + this.stMiss == 0
				? 0.0f
				: 1.0f * this.stHits / (this.stHits + this.stMiss);
		// Adding one to both sides avoids division by zero. With no misses locally or in the group
		// the ratio is 1.0, and with 3 local misses out of 9 in the group it is 4/10 = 0.4.
		final float missRatio = (1.0f + this.stMiss) / (1.0f + this.stats.stsMiss);
		final float hitsRatio = (1.0f + this.stHits) / (1.0f + this.stats.stsHits);

		// The new value is half the old importance plus half a 2:1:2 weighted mean of the three
		// ratios. For example, 0.75 with ratios 0.8, 0.5 and 0.5 gives (0.75 + 3.1/5) / 2 = 0.685.
		this.importance = (this.importance + (2.0f * hitRatio + 1.0f * missRatio + 2.0f * hitsRatio) / 5.0f) / 2.0f;

		if (Report.MODE_DEVEL) {
			Report.event(Cache1.OWNER, "MAINTENANCE", "Done.");
		}

		return currentTs;
	}

	/** Puts a prepared entry into the leaf selected by the entry's key.
	 * 
	 * @param object */
	final void put(final Entry<?> object) {
		// The leaf is chosen from the entry's own key, the same way it is chosen by the
		// string-keyed methods.
		final String key = object.getKey();
		final int hashCode = key.hashCode();
		final int leafIndex = hashCode & this.cutter;

		this.data[leafIndex].put(key, hashCode, object);
	}

	@Override
	public final void put(final String key, final V object, final long ttl) {
		assert key != null : "key should not be NULL";
		// The key and ttl checks are assertions only and do not run when assertions are disabled.
		assert ttl > 0 : "cache ttl must be more than zero!";

		// A null value is ignored: nothing is stored and any existing mapping for the key is kept.
		if (object == null) {
			return;
		}

		// The key is passed as both the local and the exact key of the new entry.
		final Entry<? extends V> entry = this.factory.getEntry(key, key, ttl, object);

		final int hashCode = key.hashCode();
		final int leafIndex = hashCode & this.cutter;

		this.data[leafIndex].put(key, hashCode, entry);
	}

	@Override
	public final boolean remove(final String key) {
		assert key != null : "key should not be NULL";

		final int hashCode = key.hashCode();
		final int leafIndex = hashCode & this.cutter;
		return this.data[leafIndex].remove(key, hashCode);
	}

	/** Cache group statistics setter. Applies for cache groups.
	 * 
	 * @param stats */
	public final void setStats(final Cache1Stats stats) {
		this.stats = stats;
	}

	@Override
	public final int size() {
		return this.size;
	}

	@Override
	public final void statusFill(final StatusInfo data) {
		// Locking the stats object means the totals are read consistently with the flushes done in
		// maintenance.
		synchronized (this.stats) {
			data.put("Importance status, %", Format.Compact.toDecimal(100.0d * this.importance));
			data.put("Table capacity", Format.Compact.toDecimal(this.tableSize));
			data.put("Data size", Format.Compact.toDecimal(this.size));
			data.put("Data capacity", Format.Compact.toDecimal(this.dataCapacity));
			data.put("Leaf count", Format.Compact.toDecimal(this.leafCount));
			// These are double divisions, so a zero denominator yields Infinity or NaN in the
			// report rather than an exception.
			data.put("Avg. leaf size", Format.Compact.toDecimal(1.0d * this.dataCapacity / this.leafCount));

			data.put("Local Tests", Format.Compact.toDecimal(this.stTest));
			data.put("Local Hits", Format.Compact.toDecimal(this.stHits));
			data.put("Local Misses", Format.Compact.toDecimal(this.stMiss));
			data.put("Local Expands", Format.Compact.toDecimal(this.stExpd));
			data.put("Local Shrinks", Format.Compact.toDecimal(this.stShrk));
			data.put("Local Puts", Format.Compact.toDecimal(this.stPuts));
			data.put("Local Replaces", Format.Compact.toDecimal(this.stRepl));
			data.put("Local TTL exp.", Format.Compact.toDecimal(this.stRttl));
			data.put("Local Access exp.", Format.Compact.toDecimal(this.stRacc));
			data.put("Local Removes", Format.Compact.toDecimal(this.stRmvs));
			data.put("Local Enqueued", Format.Compact.toDecimal(this.stEnqueued));
			data.put("Local Invalidations", Format.Compact.toDecimal(this.stRinv));
			data.put("Local hit/miss ratio", Format.Compact.toDecimal(1d * this.stHits / this.stMiss));

			data.put("Total Tests", Format.Compact.toDecimal(this.stats.stsTest));
			data.put("Total Hits", Format.Compact.toDecimal(this.stats.stsHits));
			data.put("Total Misses", Format.Compact.toDecimal(this.stats.stsMiss));
			data.put("Total Expands", Format.Compact.toDecimal(this.stats.stsExpd));
			data.put("Total Shrinks", Format.Compact.toDecimal(this.stats.stsShrk));
			data.put("Total Puts", Format.Compact.toDecimal(this.stats.stsPuts));
			data.put("Total Replaces", Format.Compact.toDecimal(this.stats.stsRepl));
			data.put("Total TTL exp", Format.Compact.toDecimal(this.stats.stsRttl));
			data.put("Total Access exp", Format.Compact.toDecimal(this.stats.stsRacc));
			data.put("Total Removes", Format.Compact.toDecimal(this.stats.stsRmvs));
			data.put("Total Enqueued", Format.Compact.toDecimal(this.stats.stsEnqueued));
			data.put("Total Invalidations", Format.Compact.toDecimal(this.stats.stsRinv));

			data.put("Rel. Tests, %", Format.Compact.toDecimal(100d * this.stTest / this.stats.stsTest));
			data.put("Rel. Hits, %", Format.Compact.toDecimal(100d * this.stHits / this.stats.stsHits));
			data.put("Rel. Misses, %", Format.Compact.toDecimal(100d * this.stMiss / this.stats.stsMiss));
			data.put("Rel. Expands, %", Format.Compact.toDecimal(100d * this.stExpd / this.stats.stsExpd));
			data.put("Rel. Puts, %", Format.Compact.toDecimal(100d * this.stPuts / this.stats.stsPuts));
			data.put("Rel. Replaces, %", Format.Compact.toDecimal(100d * this.stRepl / this.stats.stsRepl));
		}
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "(key=" + Format.Ecma.string(this.key) + ", size=" + this.size + ", leafs=" + this.leafCount + ", capacity=" + this.dataCapacity + ")";
	}
}
