package ru.elteza.ae3.base;

/** A cache entry that removes itself from its cache when the value it hands out is gone. */
interface CacheQueueOrigin {
	/** @param reference the reference that was cleared */
	void cleanup(CacheReference<?, ?> reference);
}
