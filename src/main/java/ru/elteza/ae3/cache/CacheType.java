package ru.elteza.ae3.cache;

/** The kinds of caches: the size of the table, and whether the values are held softly (the
 * collector clears them when memory is short) or weakly (when nothing else holds them). */
public enum CacheType {
	/** small table, soft values */
	SMALL_JAVA_SOFT,
	/** normal table, soft values */
	NORMAL_JAVA_SOFT,
	/** large table, soft values */
	FAST_JAVA_SOFT,
	/** small table, weak values */
	SMALL_JAVA_WEAK,
	/** normal table, weak values */
	NORMAL_JAVA_WEAK,
	/** large table, weak values */
	FAST_JAVA_WEAK
}
