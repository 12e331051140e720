package ru.elteza.ae3.base;

/** An array that grows and shrinks.
 * @param <T> the element type of Java list views */
public interface BaseArrayDynamic<T> extends BaseArray {
	@Override
	default BaseArrayDynamic<T> baseArrayDynamic() {
		return this;
	}

	@Override
	void baseClear();

	/** @return the last element, removed; undefined when empty */
	default BaseObject baseDefaultPop() {
		final int length = this.length();
		return length == 0
			? BaseObject.UNDEFINED
			: this.baseRemove(length - 1);
	}

	/** @param value the element to add at the end
	 * @return the new length */
	default int baseDefaultPush(final BaseObject value) {
		this.baseInsert(this.length(), value);
		return this.length();
	}

	/** @return this array, reversed in place */
	default BaseArrayDynamic<T> baseDefaultReverse() {
		for (int i = 0, j = this.length() - 1; i < j; ++i, --j) {
			final BaseObject left = this.baseGet(i, BaseObject.UNDEFINED);
			this.baseSet(i, this.baseGet(j, BaseObject.UNDEFINED));
			this.baseSet(j, left);
		}
		return this;
	}

	/** @return the first element, removed; undefined when empty */
	default BaseObject baseDefaultShift() {
		return this.length() == 0
			? BaseObject.UNDEFINED
			: this.baseRemove(0);
	}

	/** @param start first index to remove, counted from the end when negative
	 * @param count number of elements to remove, at most those from start to the end
	 * @param add the elements to put in their place
	 * @return the removed elements */
	default BaseArray baseDefaultSplice(final int start, final int count, final BaseObject[] add) {
		final int length = this.length();
		final int from = start < 0
			? Math.max(length + start, 0)
			: Math.min(start, length);
		final int removing = Math.max(0, Math.min(count, length - from));
		final BaseNativeArray<Object> removed = new BaseNativeArray<>(removing);
		for (int i = 0; i < removing; ++i) {
			removed.baseDefaultPush(this.baseRemove(from));
		}
		if (add != null) {
			for (int i = 0; i < add.length; ++i) {
				this.baseInsert(from + i, add[i]);
			}
		}
		return removed;
	}

	/** @param value the element to add at the start
	 * @return the new length */
	default int baseDefaultUnshift(final BaseObject value) {
		this.baseInsert(0, value);
		return this.length();
	}

	/** @param values the elements to add at the start, in order
	 * @return the new length */
	default int baseDefaultUnshift(final BaseObject[] values) {
		for (int i = values.length - 1; i >= 0; --i) {
			this.baseInsert(0, values[i]);
		}
		return this.length();
	}

	/** @param index where
	 * @param value the element
	 * @return the new length */
	int baseInsert(int index, BaseObject value);

	/** @param index where
	 * @return the removed element */
	BaseObject baseRemove(int index);

	/** @param index where, the array grows with undefined elements when needed
	 * @param value the element
	 * @return true */
	boolean baseSet(int index, BaseObject value);
}
