/*
 * Concurrent int-keyed cache with a fixed array of buckets chosen by the key's low bits. Each
 * bucket owns a chained hash table that doubles as it fills. Lookups scan without locks and lock
 * only to insert: an empty slot under the table's monitor, a chain tail under the table's and the
 * tail's monitors. A resize swaps in a new table under the old table's monitor, so writers recheck
 * that their table is still current and restart if it is not.
 */
package ru.elteza.ae3.base;

import ru.elteza.ae3.Engine;

final class CIIntegerHugeHash implements CacheIntegerImplEx {
	/**
	 * Number of buckets. The low bits of a key pick one, so the count must be a power of two.
	 */
	private static final int BUCKET_SIZE = Engine.MODE_SIZE
			? 0x8000
			: 0x10000;

	private static final int BUCKET_MASK = BUCKET_SIZE - 1;
	
	/** Buckets, selected by the low bits of the key.
	 */
	private final CEIntegerWeakLinked[][] bucket;

	/** Entries' counts for each bucket.
	 */
	private final int[] bucketSize;

	static {
		// Together the last two assertions require BUCKET_SIZE & BUCKET_MASK == 0, which for a
		// positive size holds only for a power of two.
		assert CIIntegerHugeHash.BUCKET_SIZE > 0;
		assert (CIIntegerHugeHash.BUCKET_SIZE & CIIntegerHugeHash.BUCKET_MASK) >= 0;
		assert (CIIntegerHugeHash.BUCKET_SIZE & CIIntegerHugeHash.BUCKET_MASK) <= 0;
	}
	
	/**
	 * The slot hash is built from the high bits, because the low ones already chose the bucket.
	 * Key 0x12345678 gives 0x1234 ^ 0x12 = 0x1226, which is slot 6 in a 32-slot table, while its
	 * bucket is 0x5678.
	 */
	private static final int hashNumber(final int value) {
		return value >>> 16 ^ value >>> 24;
	}
	
	private static void transfer(final CEIntegerWeakLinked[] oldTable, final CEIntegerWeakLinked[] newTable) {
		final int newCapacity = newTable.length;
		// Each node is pushed onto the head of its new slot, so chain order reverses. Prev links
		// are rebuilt and the old slots are cleared.
		for (int j = oldTable.length - 1; j >= 0; j--) {
			CEIntegerWeakLinked e = oldTable[j];
			if (e != null) {
				oldTable[j] = null;
				
				do {
					final int i = CIIntegerHugeHash.hashNumber( e.value ) & newCapacity - 1;
					final CEIntegerWeakLinked prev = newTable[i];
					final CEIntegerWeakLinked next = e.next;
					e.next = prev;
					if (prev != null) {
						prev.prev = e;
					}
					e.prev = null;
					newTable[i] = e;
					e = next;
				} while (e != null);
			}
		}
	}
	
	CIIntegerHugeHash() {
		this.bucket = new CEIntegerWeakLinked[CIIntegerHugeHash.BUCKET_SIZE][];
		this.bucketSize = new int[CIIntegerHugeHash.BUCKET_SIZE];
		
		for (int i = CIIntegerHugeHash.BUCKET_MASK; i >= 0; --i) {
			this.bucket[i] = new CEIntegerWeakLinked[32];
		}
	}
	
	@Override
	public final CEIntegerWeakLinked cacheGetCreateInternal(final int key) {
		final int bucketIndex = key & CIIntegerHugeHash.BUCKET_MASK;
		final CEIntegerWeakLinked[] table = this.bucket[bucketIndex];
		final int tableIndex = CIIntegerHugeHash.hashNumber( key ) & table.length - 1;
		// Allocated at most once and reused across the retries of the loop below.
		CEIntegerWeakLinked value = null;
		{
			CEIntegerWeakLinked e = table[tableIndex];
			for (;;) {
				if (e == null) {
					if (value == null) {
						value = new CEIntegerWeakLinked( key );
					}
					synchronized (table) {
						if (this.bucket[bucketIndex] == table) {
							// Another thread filled the slot first, so the scan continues from
							// that head instead of overwriting it.
							if ((e = table[tableIndex]) != null) {
								continue;
							}
							table[tableIndex] = value;
							this.bucketSize[bucketIndex]++;
							break;
						}
					}
					// A resize replaced the table: retry on the new one, holding no lock.
					return this.cacheGetCreateInternal( key );
				}
				
				for (;;) {
					if (e.value == key) {
						return e;
					}
					if (e.next == null) {
						if (value == null) {
							value = new CEIntegerWeakLinked( key );
						}
						// Appends under the table lock, which a resize takes, and the tail's lock. If
						// another thread appended first, continue from its node.
						final boolean grow;
						synchronized (table) {
							if (this.bucket[bucketIndex] != table) {
								return this.cacheGetCreateInternal( key );
							}
							synchronized (e) {
								if (e.next != null) {
									e = e.next;
									break;
								}
								e.next = value;
								value.prev = e;
								// Growth triggers when the bucket holds twice as many entries as
								// its table has slots; for example, the 64th entry in a 32-slot
								// table doubles it to 64. Inserting into an empty slot never
								// triggers growth.
								grow = ++this.bucketSize[bucketIndex] >= table.length << 1;
							}
						}
						// Resized outside the tail's lock, as cacheRemove takes the table lock before
						// an entry's.
						if (grow) {
							this.resize( bucketIndex, table, table.length << 1 );
						}
						return value;
					}
					e = e.next;
				}
			}
		}
		return value;
	}
	
	@Override
	public final void cacheRemove(final int key, final CEInteger entry) {
		final CEIntegerWeakLinked value = (CEIntegerWeakLinked) entry;
		final int bucket = key & CIIntegerHugeHash.BUCKET_MASK;
		// An entry with a predecessor is unlinked under the predecessor's lock and then its own. A
		// null prev.next means it was already unlinked.
		if (value.prev != null) {
			final CEIntegerWeakLinked prev = value.prev;
			synchronized (prev) {
				final CEIntegerWeakLinked check = prev.next;
				if (check == null) {
					return;
				}
				assert check == value || check.value == value.value : "prev.next:" + check + ", value:" + value;
				synchronized (value) {
					final CEIntegerWeakLinked next = value.next;
					prev.next = next;
					if (next != null) {
						next.prev = prev;
					}
					value.prev = null;
					value.next = null;
				}
				this.bucketSize[bucket]--;
			}
			return;
		}
		
		final CEIntegerWeakLinked[] table = this.bucket[bucket];
		final int i = CIIntegerHugeHash.hashNumber( key ) & table.length - 1;
		
		synchronized (table) {
			final CEIntegerWeakLinked check = table[i];
			
			if (check == null) {
				return;
			}
			// The slot head holds a different key and this entry still has no predecessor, so
			// nothing is unlinked.
			if (check != value && check.value != value.value)
			{
				if (value.prev == null) {
					return;
				}
				assert false : "table[" + i + "]:" + check + ", value:" + value;
			}
			synchronized (value) {
				final CEIntegerWeakLinked next = value.next;
				table[i] = next;
				if (next != null) {
					next.prev = null;
				}
				value.next = null;
			}
			this.bucketSize[bucket]--;
		}
	}
	
	private final void resize(final int bucket, final CEIntegerWeakLinked[] oldTable, final int newCapacity) {
		final int oldCapacity = oldTable.length;
		// tables stop growing at 65536 entries
		if (oldCapacity == 65536) {
			return;
		}
		
		synchronized (oldTable) {
			if (this.bucket[bucket] != oldTable) {
				return;
			}
			final CEIntegerWeakLinked newTable[] = new CEIntegerWeakLinked[newCapacity];
			CIIntegerHugeHash.transfer( oldTable, newTable );
			this.bucket[bucket] = newTable;
		}
	}
}
