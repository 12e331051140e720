package ru.elteza.ae3.stat;

import java.util.HashMap;
import java.util.Map;

/** Tells the identities, as peer addresses, that come more often than is fair: more than limit
 * times within a period.
 * @param <K> the type of the identities */
public final class UnfairIdentityDetector<K> {
	private final int limit;

	private final long period;

	/** by identity: the start of its period and the count within it */
	private final Map<K, long[]> seen = new HashMap<>();

	private long pruned = 0L;

	/** @param limit how many times an identity may come within a period
	 * @param period milliseconds */
	public UnfairIdentityDetector(final int limit, final long period) {
		this.limit = limit;
		this.period = period;
	}

	/** @param identity who comes
	 * @param time when, milliseconds
	 * @return true when it came more than limit times within the period: it is unfair */
	public synchronized boolean register(final K identity, final long time) {
		if (time - this.pruned > this.period) {
			this.seen.values().removeIf(record -> time - record[0] > this.period);
			this.pruned = time;
		}
		long[] record = this.seen.get(identity);
		if (record == null || time - record[0] > this.period) {
			record = new long[]{
					time, 0L
			};
			this.seen.put(identity, record);
		}
		return ++record[1] > this.limit;
	}
}
