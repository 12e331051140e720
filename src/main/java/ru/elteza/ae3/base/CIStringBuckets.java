/*
 * Concurrent string cache with a fixed table of 65536 chained buckets that never resizes. A
 * bucket's head changes under one of 32 shared root locks, picked by the low five bits of the
 * bucket index, while a link further down changes under the monitor of the node before it. Lookups
 * create weak entries and use clearRemoving to reuse or replace an entry that is being removed.
 * Removals unlink an entry only when its checkRemoving agrees. CACHE_SIZE goes up with each new
 * entry and down with each unlink.
 */
package ru.elteza.ae3.base;

final class CIStringBuckets implements CacheStringImplEx {
	private static final int CACHE_ITSELF_SIZE = 0x10000;

	private static final int CACHE_ITSELF_MASK = CIStringBuckets.CACHE_ITSELF_SIZE - 1;
	
	private final CEStringLinked[] CACHE_ITSELF;

	private static final int ROOT_LOCKS_SIZE = 32;
	
	private final Object[] ROOT_LOCKS;
	
	private static final int ROOT_LOCKS_MASK = CIStringBuckets.ROOT_LOCKS_SIZE - 1;
	
	private volatile int CACHE_SIZE;
	
	CIStringBuckets() {
		this.CACHE_ITSELF = new CEStringLinked[CIStringBuckets.CACHE_ITSELF_SIZE];
		this.ROOT_LOCKS = new Object[CIStringBuckets.ROOT_LOCKS_SIZE];
		this.CACHE_SIZE = 0;
		for (int i = CIStringBuckets.ROOT_LOCKS_MASK; i >= 0; --i) {
			this.ROOT_LOCKS[i] = new Object();
		}
	}
	
	@Override
	public final CEStringLinked cacheGetCreateInternal(final String key) {
		final int hash = key.hashCode();
		// The bucket index folds the hash's high half into the low one. "a" has hash 97, so it
		// goes to bucket 97 under root lock 1.
		final int bucket = (hash ^ hash >>> 16) & CIStringBuckets.CACHE_ITSELF_MASK;
		
		{
			CEStringLinked e = this.CACHE_ITSELF[bucket];
			// The labelled block lets a bucket filled in the meantime fall through to the normal
			// scan.
			emptyBucket: if (e == null) {
				synchronized (this.ROOT_LOCKS[bucket & CIStringBuckets.ROOT_LOCKS_MASK]) {
					if ((e = this.CACHE_ITSELF[bucket]) != null) {
						break emptyBucket;
					}
					++this.CACHE_SIZE;
					return this.CACHE_ITSELF[bucket] = new CEStringWeakLinked( key, hash );
				}
			}
			// A matching head is handled under the root lock. If the head changed, the loop
			// reloads it and tests again, and a head that does not match falls through to the
			// chain walk.
			while (e.hash == hash && (key == e.value || e.value.equals( key ))) {
				synchronized (this.ROOT_LOCKS[bucket & CIStringBuckets.ROOT_LOCKS_MASK]) {
					if (this.CACHE_ITSELF[bucket] == e) {
						// A head that answers false was already removed, so a fresh entry takes
						// its place and keeps its successors.
						if (e.clearRemoving()) {
							return e;
						}
						++this.CACHE_SIZE;
						final CEStringLinked created = new CEStringWeakLinked( key, hash );
						created.next = e.next;
						return this.CACHE_ITSELF[bucket] = created;
					}
					if ((e = this.CACHE_ITSELF[bucket]) != null) {
						continue;
					}
					++this.CACHE_SIZE;
					return this.CACHE_ITSELF[bucket] = new CEStringWeakLinked( key, hash );
				}
			}
			for (;;) {
				final CEStringLinked n = e.next;
				if (n == null) {
					// Appending locks the tail. If another thread appended first, the loop
					// re-reads the link.
					synchronized (e) {
						if (e.next != null) {
							continue;
						}
						++this.CACHE_SIZE;
						return e.next = new CEStringWeakLinked( key, hash );
					}
				}
				if (n.hash == hash && (key == n.value || n.value.equals( key ))) {
					// Locking the predecessor and rechecking its link makes sure n is still in the
					// chain before it is reused or replaced.
					synchronized (e) {
						if (e.next != n) {
							continue;
						}
						if (n.clearRemoving()) {
							return n;
						}
						++this.CACHE_SIZE;
						final CEStringLinked created = new CEStringWeakLinked( key, hash );
						created.next = n.next;
						return e.next = created;
					}
				}
				e = n;
			}
		}
	}
	
	/**
	 * Adds a static entry unless the key is already present. It takes no lock, and places the
	 * entry first in an empty bucket or right after the head otherwise.
	 */
	@Override
	public final void cachePutInternal(final BasePrimitiveString string) {
		final String key = string.baseValue();
		final CEStringStaticLinked value = new CEStringStaticLinked( key, string );
		final int hash = key.hashCode();
		final int bucket = (hash ^ hash >>> 16) & CIStringBuckets.CACHE_ITSELF_MASK;
		for (CEStringLinked e = this.CACHE_ITSELF[bucket]; e != null; e = e.next) {
			if (e.hash == hash && (e.value == key || e.value.equals( key ))) {
				return;
			}
		}
		final CEStringLinked e = this.CACHE_ITSELF[bucket];
		if (e == null) {
			this.CACHE_ITSELF[bucket] = value;
			++this.CACHE_SIZE;
			return;
		}
		value.next = e.next;
		e.next = value;
		++this.CACHE_SIZE;
	}
	
	/**
	 * Unlinks the entry whose string matches the key, but only when its checkRemoving answers
	 * true, so a static entry is never removed this way.
	 */
	public final void cacheRemove(final String key) {
		final int hash = key.hashCode();
		final int bucket = (hash ^ hash >>> 16) & CIStringBuckets.CACHE_ITSELF_MASK;
		{
			CEStringLinked e = this.CACHE_ITSELF[bucket];
			emptyBucket: if (e == null) {
				synchronized (this.ROOT_LOCKS[bucket & CIStringBuckets.ROOT_LOCKS_MASK]) {
					if ((e = this.CACHE_ITSELF[bucket]) != null) {
						break emptyBucket;
					}
				}
				return;
			}
			while (e.hash == hash && (key == e.value || e.value.equals( key ))) {
				synchronized (this.ROOT_LOCKS[bucket & CIStringBuckets.ROOT_LOCKS_MASK]) {
					if (this.CACHE_ITSELF[bucket] == e) {
						if (e.checkRemoving()) {
							--this.CACHE_SIZE;
							this.CACHE_ITSELF[bucket] = e.next;
						}
						return;
					}
					if ((e = this.CACHE_ITSELF[bucket]) != null) {
						continue;
					}
				}
				return;
			}
			for (;;) {
				final CEStringLinked n = e.next;
				if (n == null) {
					return;
				}
				
				if (key == n.value || n.hash == hash && n.value.equals( key )) {
					synchronized (e) {
						if (e.next != n) {
							continue;
						}
						if (n.checkRemoving()) {
							--this.CACHE_SIZE;
							e.next = n.next;
						}
					}
					return;
				}
				e = n;
			}
		}
	}
	
	/**
	 * Same walk as the key-based removal, but it matches the given entry by identity, so an entry
	 * that replaced it under the same key is left alone.
	 */
	@Override
	public final void cacheRemove(final String key, final CEString value) {
		final int hash = key.hashCode();
		final int bucket = (hash ^ hash >>> 16) & CIStringBuckets.CACHE_ITSELF_MASK;
		{
			CEStringLinked e = this.CACHE_ITSELF[bucket];
			emptyBucket: if (e == null) {
				synchronized (this.ROOT_LOCKS[bucket & CIStringBuckets.ROOT_LOCKS_MASK]) {
					if ((e = this.CACHE_ITSELF[bucket]) != null) {
						break emptyBucket;
					}
				}
				return;
			}
			while (e == value) {
				synchronized (this.ROOT_LOCKS[bucket & CIStringBuckets.ROOT_LOCKS_MASK]) {
					if (this.CACHE_ITSELF[bucket] == e) {
						if (value.checkRemoving()) {
							--this.CACHE_SIZE;
							this.CACHE_ITSELF[bucket] = e.next;
						}
						return;
					}
					if ((e = this.CACHE_ITSELF[bucket]) != null) {
						continue;
					}
				}
				return;
			}
			for (;;) {
				final CEStringLinked n = e.next;
				if (n == null) {
					return;
				}
				if (n == value) {
					synchronized (e) {
						if (e.next != n) {
							continue;
						}
						if (value.checkRemoving()) {
							--this.CACHE_SIZE;
							e.next = n.next;
						}
					}
					return;
				}
				e = n;
			}
		}
	}
	
	@Override
	public String toString() {
		return "CacheStringBuckets [CACHE_CAPACITY=" + this.CACHE_ITSELF.length + ", CACHE_SIZE=" + this.CACHE_SIZE
				+ ", ROOT_LOCKS=" + this.ROOT_LOCKS.length + "]";
	}
}
