/*
 * Holds one bucket of a Cache1 as a flat array of Entry objects, searched linearly by exact key:
 * by identity first, then by hash and equals. Reads scan without taking the monitor and fall back
 * to retries or a synchronized pass when maintenance swaps the array. Every mutation (put, remove,
 * clear, maintenance) runs under the leaf's monitor and mirrors its effect into the owning
 * Cache1's shared counters, such as size, dataCapacity and the hit and miss tallies. The creator
 * lookup reserves a key with a Cache1Lock and calls the creator outside the monitor, so other
 * threads asking for the same key wait on that lock. Afterwards put replaces the lock with the
 * created entry, or remove drops it.
 */
package ru.elteza.ae3.cache;

import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3impl.time.CurrentTime;

final class Cache1Leaf<V> {

	private static final String		OWNER						= "CACHE1-LEAF";

	/**
	 * The idle timeout used by maintenance is this base plus ACCESS_TIMEOUT_ADD scaled by the
	 * cache importance; both are in milliseconds (5 and 17 minutes).
	 */
	private static final long		ACCESS_TIMEOUT_BASE			= 5L * 60L * 1000L;

	private static final long		ACCESS_TIMEOUT_ADD			= 17L * 60L * 1000L;

	private final String			description;

	/**
	 * Length of data; put doubles it when full, and maintenance halves it or resets it to the
	 * cache's leafInitialCapacity, with each difference applied to cache.dataCapacity.
	 */
	private int						dataCapacity;

	/**
	 * Modification counter, decremented on each store into the array and on the sparse shrink,
	 * never on removal; the creator lookup snapshots it before its lock-free scan and repeats the
	 * search under the monitor only if it changed.
	 */
	private int						dataAdds					= 0;

	/**
	 * One past the highest occupied slot; lookups, put and remove scan only below it, and removals
	 * that empty the top slot walk it down past trailing nulls.
	 */
	private int						dataLength					= 0;

	/**
	 * Count of non-null slots; it can be smaller than dataLength when holes remain below the top.
	 */
	private int						dataSize					= 0;

	/**
	 * May contain null holes below dataLength; put and maintenance swap in a new array, which
	 * lock-free readers detect by comparing references.
	 */
	private Entry<?>[]				data;

	private final Cache1<V>			cache;

	/**
	 * @param cache
	 * @param description
	 *        String
	 */
	Cache1Leaf(final Cache1<V> cache, final String description) {

		// Registers this leaf's slots in the cache-wide totals; put and maintenance keep
		// cache.dataCapacity in step from then on.
		this.cache = cache;
		final int capacity = cache.leafInitialCapacity;
		this.data = new Entry[capacity];
		this.dataCapacity = capacity;
		this.description = description;

		this.cache.leafCount++;
		this.cache.dataCapacity += capacity;
	}

	/**
	 * Drops all entries but keeps the current array and capacity, subtracting the removed count
	 * from cache.size; dataAdds is left unchanged.
	 */
	final void clear() {

		{
			if (Report.MODE_DEVEL) {
				Report.event(Cache1Leaf.OWNER, "CLEAR_GROUPS", "Starting group clear, this=" + this.toString());
			}
		}

		final Cache1<?> cache = this.cache;
		synchronized (this) {
			final int length;
			if ((length = this.dataLength) > 0) {
				final int removed;
				removed = this.dataSize;
				this.dataLength = 0;
				this.dataSize = 0;
				cache.size -= removed;
				for (int i = length - 1; i >= 0; --i) {
					this.data[i] = null;
				}
			}
		}
	}

	/**
	 * Lookup without a creator: it returns the stored value, waiting on a pending Cache1Lock if
	 * needed. It returns null on a miss, on an invalid entry (removed on the way) or on an
	 * explicit null result.
	 */
	final <T> T get(final String key, final int hashcode) {

		final Cache1<?> cache = this.cache;
		// Unsynchronized read; a racing put may be missed and then counts as a miss.
		if (this.dataSize == 0) {
			++cache.lMiss;
			return null;
		}
		/**
		 * avoid synchronization here
		 */
		int retries = 3;
		// dataLength and data are read separately, so a shrink in between can leave length1 past
		// the array's end. The index exception then causes up to three rescans after a yield if
		// either field has moved, and is rethrown otherwise.
		retry: for (;;) {
			final int length1 = this.dataLength;
			final Entry<?>[] data = this.data;
			for (int index = 0; index < length1; ++index) {
				final Entry<?> current;
				try {
					current = data[index];
				} catch (final ArrayIndexOutOfBoundsException e) {
					if (retries > 0) {
						Thread.yield();
						if (this.dataLength != length1 || this.data != data) {
							--retries;
							continue retry;
						}
					}
					throw e;
				}
				if (current == null) {
					continue;
				}
				final String currentId = current.getKey();
				// Shared key strings match by reference; otherwise the caller's precomputed hash
				// filters before equals.
				if (currentId == key || currentId.hashCode() == hashcode && currentId.equals(key)) {
					// lTest sums the slots probed, e.g. a hit in slot 2 adds 3.
					cache.lTest += index + 1;
					cache.lHits++;
					if (current.isInvalid()) {
						/**
						 * synchronize, make sure that we update
						 * fine-grained lock only if the object has
						 * expired...
						 */
						synchronized (this) {
							// Removes the entry only if no other thread replaced the slot since it
							// was read. If the removed slot was the top one, dataLength drops past
							// trailing nulls; if dataSize reaches 0, dataLength is reset to 0.
							if (this.data[index] == current) {
								this.data[index] = null;
								if (--this.dataSize == 0) {
									this.dataLength = 0;
								} else if (index == this.dataLength - 1) {
									while (index >= 0 && data[index] == null) {
										--this.dataLength;
										--index;
									}
								}
								--cache.size;
								++cache.lRinv;
							}
						}
						return null;
					}
					{
						final Entry<?> baseValue;
						// baseValue on a lock blocks until the creating thread finishes or 30
						// seconds pass; a null result means creation produced nothing usable.
						if (current instanceof Cache1Lock) {
							baseValue = ((Cache1Lock) current).baseValue();
							if (baseValue == null) {
								return null;
							}
						} else {
							baseValue = current;
						}
						@SuppressWarnings("unchecked")
						final T value = (T) baseValue.baseValue();
						// A null value from an entry that is not enqueued is a stored null result
						// and is returned. A null from an enqueued entry means its referent is
						// gone, so the scan continues.
						if (value != null || !baseValue.isEnqueued()) {
							baseValue.setAccessed();
							return value;
						}
						/**
						 * bad GC, keep looking
						 */
					}
				}
			}
			/**
			 * IMPORTANT: avoid synchronization
			 */
			cache.lTest += length1;
			++cache.lMiss;
			return null;
		}
	}

	/**
	 * Returns object either retrieved from cache, or found with
	 * <b>creator</b>. <b>creator</b> is guaranteed to be called at most
	 * once. Concurrent access to <b>creator</b> is possible to be
	 * attempted by threads which request access with the <b>same key.</b>
	 * 
	 * @param <A>
	 * @param <R>
	 * @param keyLocal
	 *            Should not be null
	 * @param creationAttachment
	 *            Attachment to better identify object located by
	 *            specified id.
	 * @param creationKey
	 *            Even more detailed identification.
	 * @param creator
	 *            Creation handler, may not be null.
	 * @return
	 */
	@SuppressWarnings("unchecked")
	final <A, R extends V> R get(	final String keyLocal,
									final String keyExact,
									final int hashcode,
									final A creationAttachment,
									final String creationKey,
									final CreationHandlerObject<A, R> creator) {
		assert keyLocal != null : "keyLocal should not be null!";
		final Cache1<V> cache = this.cache;
		Cache1Lock lock;
		// Empty-leaf fast path: emptiness is checked again under the monitor, and only a thread
		// that still sees an empty leaf installs the lock and becomes the creator. A thread that
		// loses the race keeps lock null and falls through to the general search.
		if (this.dataSize == 0) {
			lock = null;
			synchronized (this) {
				if (this.dataSize == 0) {
					++cache.lMiss;
					lock = new Cache1Lock(keyLocal, keyExact);
					// put stores the lock under keyExact, so the later put of the created entry
					// finds that key and replaces the lock in place.
					this.put(keyExact, hashcode, lock);
				}
			}
			if (lock != null) {
				try {
					// The creator runs outside the monitor, so other keys in this leaf stay usable
					// meanwhile.
					final R value = creator.create(creationAttachment, creationKey);
					if (value == null) {
						// setResult(null) wakes waiters with no result, and remove frees the key
						// so the next request retries creation.
						lock.setResult(null);
						this.remove(keyExact, hashcode);
						return null;
					}
					// Wraps the value with the creator's TTL; a null from the factory is handled
					// like a null value.
					final Entry<R> element = cache.factory.getEntry(keyLocal, keyExact, creator.getTTL(), value);
					lock.setResult(element);
					if (element == null) {
						this.remove(keyExact, hashcode);
						return null;
					}
					this.put(keyExact, hashcode, element);
					return value;
				} catch (final Error e) {
					this.remove(keyExact, hashcode);
					throw e;
				} catch (final RuntimeException e) {
					this.remove(keyExact, hashcode);
					throw e;
				} catch (final Throwable t) {
					this.remove(keyExact, hashcode);
					throw new RuntimeException(t);
				} finally {
					// Releases waiters even when the creator threw; after setResult it has no
					// effect.
					lock.setFinally();
				}
			}
		}
		/**
		 * avoid synchronization here
		 */
		int retries = 3;
		retry: for (;;) {
			// Snapshot of the modification counter taken before the lock-free scan and compared
			// later under the monitor.
			final int adds1 = this.dataAdds;
			final int length1 = this.dataLength;
			final Entry<?>[] data = this.data;
			for (int index = 0; index < length1; ++index) {
				final Entry<?> current;
				try {
					current = data[index];
				} catch (final ArrayIndexOutOfBoundsException e) {
					// Unlike the plain get, exhausted retries break to the synchronized search
					// instead of rethrowing.
					if (retries > 0) {
						Thread.yield();
						if (this.dataLength != length1 || this.data != data) {
							--retries;
							continue retry;
						}
					}
					/**
					 * fall back to the synchronized lookup
					 */
					break;
				}
				if (current == null) {
					continue;
				}
				final String currentId = current.getKey();
				if (currentId == keyExact || currentId.hashCode() == hashcode && currentId.equals(keyExact)) {
					// An invalid match is removed and the scan ends; the synchronized search below
					// then installs a fresh lock unless the leaf changed meanwhile.
					if (current.isInvalid()) {
						/**
						 * synchronize, make sure that we update
						 * fine-grained lock only if the object has
						 * expired...
						 */
						synchronized (this) {
							if (this.data[index] == current) {
								this.data[index] = null;
								if (--this.dataSize == 0) {
									this.dataLength = 0;
								} else if (index == this.dataLength - 1) {
									while (index >= 0 && data[index] == null) {
										--this.dataLength;
										--index;
									}
								}
								--cache.size;
								++cache.lRinv;
							}
						}
						break;
					}
					cache.lTest += index + 1;
					cache.lHits++;
					final Entry<?> baseValue;
					if (current instanceof Cache1Lock) {
						baseValue = ((Cache1Lock) current).baseValue();
						if (baseValue == null) {
							// A lock that ended with no result is skipped, leaving the decision to
							// the synchronized search.
							continue;
						}
					} else {
						baseValue = current;
					}
					final R value = (R) baseValue.baseValue();
					if (value != null || !baseValue.isEnqueued()) {
						baseValue.setAccessed();
						return value;
					}
				}
			}
			cache.lTest += length1;
			Entry<?> found = null;
			int slot = 0;
			lock = null;
			synchronized (this) {
				final int length = this.dataLength;
				final Entry<?>[] data1Sync = this.data;
				// If nothing was stored since the snapshot, the lock-free result still holds and
				// the rescan is skipped. Otherwise the search repeats under the monitor, removing
				// an invalid match as above.
				if (adds1 != this.dataAdds) {
					for (int i = 0; i < length; ++i) {
						final Entry<?> current = data1Sync[i];
						if (current == null) {
							continue;
						}
						final String currentId = current.getKey();
						if (!(currentId == keyExact || currentId.hashCode() == hashcode && currentId.equals(keyExact))) {
							continue;
						}
						if (current.isInvalid()) {
							data1Sync[i] = null;
							if (--this.dataSize == 0) {
								this.dataLength = 0;
							} else if (i == this.dataLength - 1) {
								int j = i;
								while (j >= 0 && data1Sync[j] == null) {
									--this.dataLength;
									--j;
								}
							}
							--cache.size;
							++cache.lRinv;
							break;
						}
						cache.lTest += i + 1;
						cache.lHits++;
						found = current;
						slot = i;
						break;
					}
				}
				// Nothing usable found: this thread reserves the key with a new lock and becomes
				// the creator.
				if (found == null) {
					cache.lTest += length;
					++cache.lMiss;
					lock = new Cache1Lock(keyLocal, keyExact);
					this.put(keyExact, hashcode, lock);
				}
			}
			// An entry was found under the monitor: it is resolved, by waiting on it if it is a
			// lock, and its value or explicit null result is returned.
			if (lock == null) {
				assert found != null : "there should be a 'lock' if 'found' is not null";
				{
					final Entry<?> baseValue;
					if (found instanceof Cache1Lock) {
						baseValue = ((Cache1Lock) found).baseValue();
						if (baseValue == null) {
							/**
							 * bad lock
							 */
						} else {
							final R value = (R) baseValue.baseValue();
							if (value != null) {
								baseValue.setAccessed();
								return value;
							}
							if (baseValue.isEnqueued()) {
								/**
								 * created object is enqueued..
								 */
							} else {
								baseValue.setAccessed();
								/**
								 * explicit null result
								 */
								return null;
							}
						}
					} else {
						final R value = (R) found.baseValue();
						if (value != null) {
							found.setAccessed();
							return value;
						}
						if (found.isEnqueued()) {
							/**
							 * created object is enqueued..
							 */
						} else {
							found.setAccessed();
							/**
							 * explicit null result
							 */
							return null;
						}
					}
				}
				/* new lock */
				lock = new Cache1Lock(keyLocal, keyExact);
				// This is reached when the found lock ended without a result or the found value
				// was collected. The new lock replaces it only if the slot still holds the same
				// object; otherwise the loop yields and repeats the whole search.
				synchronized (this) {
					if (slot >= this.data.length || found != this.data[slot]) {
						found = null;
					} else {
						// Changing dataAdds makes searches holding an older snapshot rescan and
						// find this lock.
						--this.dataAdds;
						this.data[slot] = lock;
						++cache.lMiss;
					}
				}
				if (found == null) {
					Thread.yield();
					--retries;
					continue;
				}
			}
			/**
			 * do the creation
			 */
			try {
				// Creation for a lock installed or swapped in above, handled as in the empty-leaf
				// path.
				final R value = creator.create(creationAttachment, creationKey);
				if (value == null) {
					lock.setResult(null);
					this.remove(keyExact, hashcode);
					return null;
				}
				final Entry<R> element = cache.factory.getEntry(keyLocal, keyExact, creator.getTTL(), value);
				lock.setResult(element);
				if (element == null) {
					this.remove(keyExact, hashcode);
					return null;
				}
				this.put(keyExact, hashcode, element);
				return value;
			} catch (final Error e) {
				this.remove(keyExact, hashcode);
				throw e;
			} catch (final RuntimeException e) {
				this.remove(keyExact, hashcode);
				throw e;
			} catch (final Throwable t) {
				this.remove(keyExact, hashcode);
				throw new RuntimeException(t);
			} finally {
				/**
				 * we might leave if creator handler thrown any
				 * exception...
				 */
				lock.setFinally();
			}
		}
	}

	/**
	 * Perform iteration while holding the leaf lock.
	 * 
	 * @param iterator
	 * @return true if iteration wasn't interrupted, false otherwise
	 */
	final boolean iterate(final CacheIterationHandler iterator) {

		// Visits every slot up to dataCapacity, not only dataLength, skipping nulls. The callback
		// runs with the monitor held, so puts and removals on this leaf wait until iteration ends.
		synchronized (this) {
			for (int i = 0, length = this.dataCapacity; i < length; ++i) {
				final Entry<?> current = this.data[i];
				if (current != null && !iterator.next(current)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Evicts invalid, idle and expired entries, then shrinks the array. It returns the largest
	 * access time seen, starting from the caller's newest.
	 */
	final long maintenance(long newest) {

		final long time = CurrentTime.fastTime();
		final Cache1<?> cache = this.cache;
		// E.g. importance 0.5 gives 300000 + round(1020000 × 0.5) = 810000 ms, or 13.5 minutes.
		final long timeout = Cache1Leaf.ACCESS_TIMEOUT_BASE
				+ Math.round((float) Cache1Leaf.ACCESS_TIMEOUT_ADD * cache.importance);
		// At most half the entries, rounded up, are dropped for idleness per pass: 5 entries allow
		// 3, 1 allows 1. The count is read before taking the monitor.
		int limited = (this.dataSize + 1) / 2;
		synchronized (this) {
			final Entry<?>[] data = this.data;
			// Walks downward so that emptying the top slot lowers dataLength at once. Each slot
			// has its own try, so a failing entry is reported and the pass goes on.
			for (int i = this.dataLength - 1; i >= 0; --i) {
				try {
					final Entry<?> current = data[i];
					if (current != null) {
						if (current.isInvalid()) {
							{
								if (Report.MODE_DEBUG) {
									Report.event(
											Cache1Leaf.OWNER,
											"MAINTENANCE",
											"discard: invalid, this=" + this.toString());
								}
							}
							data[i] = null;
							--this.dataSize;
							if (i == this.dataLength - 1) {
								int j = i;
								while (j >= 0 && data[j] == null) {
									--this.dataLength;
									--j;
								}
							}
							--cache.size;
							++cache.lRinv;
							if (this.dataSize == 0) {
								break;
							}
							continue;
						}
						{
							// Access time is taken before the idle check, so entries evicted here
							// still count toward newest.
							final long accessed = current.getAccessed();
							if (newest < accessed) {
								newest = accessed;
							}
							if (limited > 0 && accessed + timeout < time) {
								--limited;
								{
									if (Report.MODE_DEVEL) {
										Report.event(
												Cache1Leaf.OWNER,
												"MAINTENANCE",
												"discard: access timeout, this=" + this.toString());
									}
								}
								data[i] = null;
								--this.dataSize;
								if (i == this.dataLength - 1) {
									int j = i;
									while (j >= 0 && data[j] == null) {
										--this.dataLength;
										--j;
									}
								}
								--cache.size;
								++cache.lRacc;
								if (this.dataSize == 0) {
									break;
								}
								continue;
							}
						}
						// Expiration applies to entries that passed the idle check, including ones
						// kept only because the limit ran out.
						if (current.getExpiration() < time) {
							{
								if (Report.MODE_DEBUG) {
									Report.event(
											Cache1Leaf.OWNER,
											"MAINTENANCE",
											"discard: expiration timeout, this=" + this.toString());
								}
							}
							data[i] = null;
							--this.dataSize;
							if (i == this.dataLength - 1) {
								int j = i;
								while (j >= 0 && data[j] == null) {
									--this.dataLength;
									--j;
								}
							}
							--cache.size;
							++cache.lRttl;
							if (this.dataSize == 0) {
								break;
							}
						}
					}
				} catch (final Throwable t) {
					Report.exception(
							Cache1Leaf.OWNER,
							"Error while doing maintenance, this=" + this.toString(),
							t);
				}
			}
			// Empty leaf: a grown array is replaced by one of the initial capacity, and
			// cache.dataCapacity drops by the difference, e.g. 64 slots back to 16 subtracts 48.
			if (this.dataSize == 0) {
				this.dataLength = 0;
				if (this.dataCapacity > cache.leafInitialCapacity) {
					cache.dataCapacity -= this.dataCapacity - cache.leafInitialCapacity;
					this.data = new Entry[cache.leafInitialCapacity];
					this.dataCapacity = cache.leafInitialCapacity;
					this.cache.lShrk++;
					{
						if (Report.MODE_DEVEL) {
							Report.event(
									Cache1Leaf.OWNER,
									"MAINTENANCE",
									"leaf shrinked - empty, this=" + this.toString());
						}
					}
				}
				return newest;
			}
			// Sparse leaf: when under a quarter of the slots are used, the array is halved and the
			// entries are packed from slot 0 in reverse of their old order. E.g. 64 slots holding
			// 10 entries become 32, and cache.dataCapacity drops by 32; under a quarter always
			// fits in half.
			if (this.dataCapacity > cache.leafInitialCapacity && this.dataCapacity > this.dataSize << 2) {
				final int capacity = this.dataCapacity >> 1;
				final Entry<?>[] dataNew = new Entry[capacity];
				int index = 0;
				for (int i = this.dataLength - 1; i >= 0; --i) {
					final Entry<?> current = data[i];
					if (current != null) {
						dataNew[index++] = current;
					}
				}
				this.dataLength = index;
				this.dataCapacity = capacity;
				this.data = dataNew;
				// The array moved, so creator searches holding an older snapshot rescan under the
				// monitor.
				--this.dataAdds;
				this.cache.dataCapacity -= capacity;
				{
					this.cache.lShrk++;
					if (Report.MODE_DEVEL) {
						Report.event(
								Cache1Leaf.OWNER,
								"MAINTENANCE",
								"leaf shrinked - sparse, this=" + this.toString());
					}
				}
				return newest;
			}
			return newest;
		}
	}

	/**
	 * Stores entry under keyExact, replacing an entry with the same key in place; a null entry
	 * means removal. A new key goes into the lowest free slot, or the array doubles when no slot
	 * is free.
	 */
	final void put(final String keyExact, final int hashcode, final Entry<?> entry) {

		if (entry == null) {
			this.remove(keyExact, hashcode);
			return;
		}
		synchronized (this) {
			final Cache1<?> cache = this.cache;
			++cache.lPuts;
			final Entry<?>[] data = this.data;
			int offset = 0;
			if (this.dataSize > 0) {
				// The downward scan leaves offset at the lowest hole below dataLength, where the
				// free-slot search starts; with no hole it stays 0.
				for (int i = this.dataLength - 1; i >= 0; --i) {
					final Entry<?> current = data[i];
					if (current == null) {
						offset = i;
						continue;
					}
					final String currentId = current.getKey();
					if (currentId == keyExact || currentId.hashCode() == hashcode && currentId.equals(keyExact)) {
						data[i] = entry;
						--this.dataAdds;
						++cache.lRepl;
						return;
					}
				}
			}
			final int length = this.dataCapacity;
			// With dataSize below capacity some slot is null, either a hole or at or above
			// dataLength.
			if (this.dataSize < length) {
				for (int i = offset; i < length; ++i) {
					if (data[i] == null) {
						data[i] = entry;
						++this.dataSize;
						if (this.dataLength <= i) {
							this.dataLength = i + 1;
						}
						--this.dataAdds;
						++cache.size;
						return;
					}
				}
				assert false : "Oops, there must be a vacant slot, this=" + this.toString();
			}
			// No slot is free, so the array doubles and the entry is appended at the old length;
			// e.g. 16 slots become 32, the entry lands in slot 16 and cache.dataCapacity grows by
			// 16.
			final Entry<?>[] dataNew = new Entry[length << 1];
			System.arraycopy(data, 0, dataNew, 0, length);
			dataNew[length] = entry;
			this.data = dataNew;
			this.dataLength = length + 1;
			this.dataCapacity = dataNew.length;
			++this.dataSize;
			--this.dataAdds;
			++cache.size;
			cache.dataCapacity += length;
			++cache.lExpd;
		}
	}

	/**
	 * Removes the highest-indexed entry with this key, trimming dataLength when it was the top
	 * slot, and returns whether anything was removed; dataAdds is not changed.
	 */
	final boolean remove(final String key, final int hashcode) {

		synchronized (this) {
			final Cache1<?> cache = this.cache;
			final Entry<?>[] data = this.data;
			for (int index = this.dataLength - 1; index >= 0; --index) {
				final Entry<?> current = data[index];
				if (current == null) {
					continue;
				}
				final String currentId = current.getKey();
				if (currentId == key || currentId.hashCode() == hashcode && currentId.equals(key)) {
					data[index] = null;
					--this.dataSize;
					if (index == this.dataLength - 1) {
						int j = index;
						while (j >= 0 && data[j] == null) {
							--this.dataLength;
							--j;
						}
					}
					--cache.size;
					++cache.lRmvs;
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * used is dataSize and allocated is dataLength.
	 */
	@Override
	public final String toString() {

		return this.getClass().getSimpleName() + "(" + //
				"desc=" + Format.Ecma.string(this.description) + //
				", cache=" + this.cache //
				+ ", used=" + this.dataSize //
				+ ", allocated=" + this.dataLength //
				+ ", capacity=" + this.dataCapacity //
				+ ")";
	}
}
