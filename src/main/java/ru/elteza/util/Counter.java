package ru.elteza.util;

/** Counts values and sums them up. */
public final class Counter {
	private int count = 0;

	private double total = 0.0;

	/** A counter with nothing counted. */
	public Counter() {
		// empty
	}

	/** @param value the first value counted */
	public Counter(final double value) {
		this.register(value);
	}

	/** @return the number of values counted */
	public int getCount() {
		return this.count;
	}

	/** @return the sum of the values counted */
	public long longValue() {
		return (long) this.total;
	}

	/** @param value one more value counted */
	public void register(final double value) {
		++this.count;
		this.total += value;
	}
}
