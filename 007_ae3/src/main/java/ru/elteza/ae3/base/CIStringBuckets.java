/*
 * Caches string entries keyed by content in 65536 buckets chosen from the spread String hash.
 * Readers walk chains without locks; the root lock used for a head is bucket & 31. Every locked
 * step rechecks the link it read before acting, and retries if that link moved. A matching entry
 * is reused only when clearRemoving() returns true, otherwise replaced in place. Removals unlink
 * only when checkRemoving() returns true.
 */
package ru.elteza.ae3.base;

/** String cache: a fixed array of hashed buckets, each holding a linked chain. Bucket heads are guarded by a set of
 * striped root locks, chain links by the preceding entry. */
final class CIStringBuckets implements CacheStringImplEx {

	private final static int			CACHE_ITSELF_SIZE	= 0x10000;
	
	private final static int			CACHE_ITSELF_MASK	= CIStringBuckets.CACHE_ITSELF_SIZE - 1;
	
	private final static int			ROOT_LOCKS_SIZE		= 0x20;
	
	private final static int			ROOT_LOCKS_MASK		= CIStringBuckets.ROOT_LOCKS_SIZE - 1;
	
	private final CEStringLinked		CACHE_ITSELF[]		= new CEStringLinked[CIStringBuckets.CACHE_ITSELF_SIZE];
	
	private final Object				ROOT_LOCKS[]		= new Object[CIStringBuckets.ROOT_LOCKS_SIZE];
	
	/**
	 * Incremented on each link and decremented on each unlink; read only by toString.
	 */
	private volatile int				CACHE_SIZE			= 0;
	
	CIStringBuckets() {
		for (int i = CIStringBuckets.ROOT_LOCKS_MASK; i >= 0; i--) {
			this.ROOT_LOCKS[i] = new Object();
		}
	}
	
	@Override
	public final CEStringLinked cacheGetCreateInternal(final String key) {
		final int hash = key.hashCode();
		// Folds the high half into the low 16 bits before masking: "a" has hash 97, so bucket 97
		// and root lock 97 & 31 = 1.
		final int bucket = (hash ^ (hash >>> 16)) & CIStringBuckets.CACHE_ITSELF_MASK;
		
		CEStringLinked e = this.CACHE_ITSELF[bucket];
		if (e == null) {
			// Double-checked: the head is read again under the root lock before a new entry is
			// created.
			synchronized (this.ROOT_LOCKS[bucket & (CIStringBuckets.ROOT_LOCKS_MASK)]) {
				e = this.CACHE_ITSELF[bucket];
				if (e == null) {
					this.CACHE_SIZE++;
					return this.CACHE_ITSELF[bucket] = new CEStringWeakLinked( key, hash );
				}
			}
		}
		/** the bucket head itself matches */
		while (e.hash == hash && (key == e.value || e.value.equals( key ))) {
			synchronized (this.ROOT_LOCKS[bucket & (CIStringBuckets.ROOT_LOCKS_MASK)]) {
				if (this.CACHE_ITSELF[bucket] == e) {
					// When clearRemoving() returns true the existing entry is kept; otherwise a
					// fresh entry takes its place and inherits its successors.
					if (e.clearRemoving()) {
						return e;
					}
					this.CACHE_SIZE++;
					final CEStringLinked created = new CEStringWeakLinked( key, hash );
					created.next = e.next;
					return this.CACHE_ITSELF[bucket] = created;
				}
				e = this.CACHE_ITSELF[bucket];
				if (e == null) {
					this.CACHE_SIZE++;
					return this.CACHE_ITSELF[bucket] = new CEStringWeakLinked( key, hash );
				}
			}
		}
		while (true) {
			final CEStringLinked next = e.next;
			if (next == null) {
				/**
				 * create
				 */
				synchronized (e) {
					// If another thread appended first, the loop re-reads e.next and examines the
					// new entry instead.
					if (e.next == null) {
						this.CACHE_SIZE++;
						return (CEStringWeakLinked) (e.next = new CEStringWeakLinked( key, hash ));
					}
				}
			} else {
				if (next.hash != hash || //
						key != next.value && //
						!next.value.equals( key ) // first test speeds up
				) {
					e = next;
					continue;
				}
				synchronized (e) {
					// The link moved while unlocked; re-read from the same predecessor.
					if (e.next != next) {
						continue;
					}
					if (next.clearRemoving()) {
						return next;
					}
					this.CACHE_SIZE += 1;
					final CEStringLinked created = new CEStringWeakLinked( key, hash );
					created.next = next.next;
					return e.next = created;
				}
			}
		}
	}
	
	@Override
	public final void cachePutInternal(final BasePrimitiveString string) {
		final String key = string.baseValue();
		final CEStringStaticLinked value = new CEStringStaticLinked( key, string );
		final int hash = key.hashCode();
		final int bucket = (hash ^ (hash >>> 16)) & CIStringBuckets.CACHE_ITSELF_MASK;
		{
			CEStringLinked e = this.CACHE_ITSELF[bucket];
			// Unlocked presence check: any existing entry with an equal key leaves the cache
			// unchanged.
			while (e != null) {
				if (e.hash == hash && (e.value == key || e.value.equals( key ))) {
					/**
					 * already cached
					 */
					return;
				}
				e = e.next;
			}
		}
		synchronized (this.ROOT_LOCKS[bucket & (CIStringBuckets.ROOT_LOCKS_MASK)]) {
			final CEStringLinked e = this.CACHE_ITSELF[bucket];
			if (e == null) {
				/** first slot is empty at all */
				this.CACHE_ITSELF[bucket] = value;
				this.CACHE_SIZE += 1;
				return;
			}
			/** append after the head */
			synchronized (e) {
				value.next = e.next;
				e.next = value;
				this.CACHE_SIZE += 1;
			}
		}
	}
	
	/**
	 * Content-based removal: the first entry with an equal key is unlinked only if its
	 * checkRemoving() returns true.
	 */
	public final void cacheRemove(final String key) {
		final int hash = key.hashCode();
		final int bucket = (hash ^ (hash >>> 16)) & CIStringBuckets.CACHE_ITSELF_MASK;
		
		CEStringLinked e = this.CACHE_ITSELF[bucket];
		if (e == null) {
			synchronized (this.ROOT_LOCKS[bucket & (CIStringBuckets.ROOT_LOCKS_MASK)]) {
				e = this.CACHE_ITSELF[bucket];
				if (e == null) {
					return;
				}
			}
		}
		/** the bucket head itself matches */
		while (e.hash == hash && (key == e.value || e.value.equals( key ))) {
			synchronized (this.ROOT_LOCKS[bucket & (CIStringBuckets.ROOT_LOCKS_MASK)]) {
				if (this.CACHE_ITSELF[bucket] == e) {
					if (e.checkRemoving()) {
						/** remove and clean previous */
						this.CACHE_SIZE -= 1;
						this.CACHE_ITSELF[bucket] = e.next;
					}
					return;
				}
				e = this.CACHE_ITSELF[bucket];
				if (e == null) {
					return;
				}
			}
		}
		while (true) {
			final CEStringLinked next = e.next;
			if (next == null) {
				return;
			}
			// Skips next unless it is the same String instance, or has an equal hash and equal
			// content.
			if (key != next.value && //
					(next.hash != hash || !next.value.equals( key ))) {
				e = next;
				continue;
			}
			synchronized (e) {
				if (e.next != next) {
					continue;
				}
				if (next.checkRemoving()) {
					/** remove and clean previous */
					this.CACHE_SIZE -= 1;
					e.next = next.next;
				}
			}
			return;
		}
	}
	
	@Override
	public final void cacheRemove(final String key, final CEString value) {
		final int hash = key.hashCode();
		final int bucket = (hash ^ (hash >>> 16)) & CIStringBuckets.CACHE_ITSELF_MASK;
		CEStringLinked e = this.CACHE_ITSELF[bucket];
		if (e == null) {
			synchronized (this.ROOT_LOCKS[bucket & (CIStringBuckets.ROOT_LOCKS_MASK)]) {
				e = this.CACHE_ITSELF[bucket];
				if (e == null) {
					return;
				}
			}
		}
		next : while (true) {
			if (e != value) {
				/** search cycle - not the first */
				while (true) {
					final CEStringLinked next = e.next;
					if (next == null) {
						return;
					}
					if (next == value) {
						synchronized (e) {
							if (e.next != next) {
								// The predecessor's link changed; restart the search from e.
								continue next;
							}
							if (value.checkRemoving()) {
								this.CACHE_SIZE -= 1;
								/** remove and clean previous */
								e.next = next.next;
							}
						}
						return;
					}
					e = next;
				}
			}
			synchronized (this.ROOT_LOCKS[bucket & (CIStringBuckets.ROOT_LOCKS_MASK)]) {
				// Reached when e is value; if the head has moved, re-read it and search again.
				if (this.CACHE_ITSELF[bucket] == e) {
					/** the bucket head is the one to remove */
					if (value.checkRemoving()) {
						this.CACHE_SIZE -= 1;
						/** remove and clean previous */
						this.CACHE_ITSELF[bucket] = e.next;
					}
					return;
				}
				e = this.CACHE_ITSELF[bucket];
				if (e == null) {
					return;
				}
			}
		}
	}
	
	@Override
	public String toString() {
		return "CacheStringBuckets [CACHE_CAPACITY=" + CIStringBuckets.this.CACHE_ITSELF.length + ", CACHE_SIZE=" + CIStringBuckets.this.CACHE_SIZE + ", ROOT_LOCKS=" + CIStringBuckets.this.ROOT_LOCKS.length + "]";
	}
}
