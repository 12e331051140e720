/*
 * Interns CEIntegerWeakLinked entries by int key across a fixed array of buckets chosen by the
 * key's low bits. Each bucket owns a chained hash table indexed by the key's high bits. Lookups
 * read without locks, then lock the bucket's current table to link a new entry. Before writing,
 * they recheck that a resize has not replaced that table, and retry on the new one if it has.
 * Chains are doubly linked, so a removal can lock just the predecessor.
 */
package ru.elteza.ae3.base;

import ru.elteza.ae3.Engine;

final class CIIntegerHugeHash implements CacheIntegerImplEx {

	private final static int				BUCKET_SIZE	= Engine.MODE_SIZE
			? 0x8000
			: 0x10000;
	
	private final static int				BUCKET_MASK	= CIIntegerHugeHash.BUCKET_SIZE - 1;
	
	/**
	 * Each per-bucket table starts at 32 slots and doubles up to 0x10000; bucketSize holds the
	 * entry count for the bucket at the same index.
	 */
	private final CEIntegerWeakLinked		bucket[][]	= new CEIntegerWeakLinked[CIIntegerHugeHash.BUCKET_SIZE][];
	private final int bucketSize[]	= new int[CIIntegerHugeHash.BUCKET_SIZE];
	
	static {
		// Together the next two asserts require BUCKET_SIZE & BUCKET_MASK to be zero, that is a
		// power of two, so masking a key works as a modulo.
		assert CIIntegerHugeHash.BUCKET_SIZE > 0;
		assert (CIIntegerHugeHash.BUCKET_SIZE & CIIntegerHugeHash.BUCKET_MASK) >= 0;
		assert (CIIntegerHugeHash.BUCKET_SIZE & CIIntegerHugeHash.BUCKET_MASK) <= 0;
	}
	
	/**
	 * Uses bits 16 and up because the low bits already chose the bucket: with 0x10000 buckets, key
	 * 0x12345678 goes to bucket 0x5678 and hashes to 0x1234 ^ 0x12 = 0x1226, slot 6 of a 32-slot
	 * table. The result never exceeds 0xFFFF.
	 */
	private static final int hashNumber(final int value) {
		return (value >>> 16) ^ (value >>> 24);
	}

	/**
	 * Rehashes every chain into newTable by head insertion, so order within a slot is reversed and
	 * each moved entry's prev is reset; old slots are cleared as they empty, and newTable's length
	 * must be a power of two.
	 */
	private static void transfer(final CEIntegerWeakLinked[] oldTable, final CEIntegerWeakLinked[] newTable) {
		final int newCapacity = newTable.length;
		for (int j = oldTable.length - 1; j >= 0; j--) {
			CEIntegerWeakLinked e = oldTable[j];
			if (e != null) {
				oldTable[j] = null;
				do {
					final int i = CIIntegerHugeHash.hashNumber( e.value ) & newCapacity - 1;
					final CEIntegerWeakLinked was = newTable[i];
					final CEIntegerWeakLinked next = e.next;
					e.next = was;
					if (was != null) {
						was.prev = e;
					}
					e.prev = null;
					newTable[i] = e;
					e = next;
				} while (e != null);
			}
		}
	}

	CIIntegerHugeHash() {
		for (int i = CIIntegerHugeHash.BUCKET_MASK; i >= 0; i--) {
			this.bucket[i] = new CEIntegerWeakLinked[32];
		}
	}
	
	@Override
	public final CEIntegerWeakLinked cacheGetCreateInternal(final int key) {
		final int bucketIndex = key & CIIntegerHugeHash.BUCKET_MASK;
		final CEIntegerWeakLinked[] table = this.bucket[bucketIndex];
		final int tableIndex = CIIntegerHugeHash.hashNumber( key ) & table.length - 1;
		
		CEIntegerWeakLinked e = table[tableIndex];
		// Built at most once and reused across retries, so a lost race costs no further
		// allocation.
		CEIntegerWeakLinked value = null;
		next : for (;;) {
			if (e == null) {
				if (value == null) {
					value = new CEIntegerWeakLinked( key );
				}
				synchronized (table) {
					// A resize may have swapped in a new table since it was read; writing the
					// stale one would lose the entry, so the call restarts on the current table.
					if (this.bucket[bucketIndex] != table) {
						return this.cacheGetCreateInternal( key );
					}
					if (table[tableIndex] == null) {
						table[tableIndex] = value;
						this.bucketSize[bucketIndex]++;
						return value;
					}
					// Another thread filled the slot first; rescan from its new head, which may
					// already hold this key.
					e = table[tableIndex];
					continue next;
				}
			}
			do {
				if (e.value == key) {
					return e;
				}
				final CEIntegerWeakLinked next = e.next;
				if (next == null) {
					break;
				}
				e = next;
			} while (true);
			if (value == null) {
				value = new CEIntegerWeakLinked( key );
			}
			synchronized (table) {
				if (this.bucket[bucketIndex] != table) {
					return this.cacheGetCreateInternal( key );
				}
				synchronized (e) {
					// The tail grew meanwhile; continue the scan from the new successor.
					if (e.next != null) {
						e = e.next;
						continue next;
					}
					(e.next = value).prev = e;
					// Grows when entries reach twice the table length, e.g. the 64th entry in a
					// 32-slot table doubles it to 64 slots.
					if (++this.bucketSize[bucketIndex] >= table.length << 1) {
						this.resize( bucketIndex, table, table.length << 1 );
					}
				}
			}
			return value;
		}
	}
	
	@Override
	public final void cacheRemove(final int key, final CEInteger val) {
		final CEIntegerWeakLinked value = (CEIntegerWeakLinked) val;
		final int bucket = key & CIIntegerHugeHash.BUCKET_MASK;
		// A null prev marks a slot head, so the slot is guarded by the table lock rather than by a
		// predecessor.
		if (value.prev == null) {
			final CEIntegerWeakLinked table[] = this.bucket[bucket];
			final int i = CIIntegerHugeHash.hashNumber( key ) & table.length - 1;
			synchronized (table) {
				final CEIntegerWeakLinked check = table[i];
				if (check == null) {
					return;
				}
				if (check != value && check.value != value.value) {
					// Still without prev and not the head: another call has already unlinked it.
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
			return;
		}
		// Mid-chain: locking the predecessor orders this against appends and removals at that
		// link; a null prev.next means the entry was already detached.
		final CEIntegerWeakLinked prev = value.prev;
		synchronized (prev) {
			final CEIntegerWeakLinked check = prev.next;
			if (check == null) {
				return;
			}
			if (check != value && check.value != value.value) {
				assert false : "prev.next:" + check + ", value:" + value;
			}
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
	}

	private final void resize(
			final int bucket,
			final CEIntegerWeakLinked oldTable[],
			final int newCapacity) {
		final int oldCapacity = oldTable.length;
		// 0x10000 slots already cover every hashNumber result, so a larger table could not spread
		// entries further.
		if (oldCapacity == 0x10000) {
			return;
		}
		final CEIntegerWeakLinked newTable[] = new CEIntegerWeakLinked[newCapacity];
		CIIntegerHugeHash.transfer( oldTable, newTable );
		this.bucket[bucket] = newTable;
	}

}
