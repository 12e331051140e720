package ru.elteza.ae3.base;

import java.util.Iterator;

/** An array-like object: elements by index and a length. */
public interface BaseArray extends BaseObject {
	/** Array.prototype */
	BaseObject PROTOTYPE = new BaseNativeObject(BaseObject.PROTOTYPE);

	@Override
	default BaseArray baseArray() {
		return this;
	}

	/** @return a dynamic view of this array, null when it can't be changed */
	default BaseArrayDynamic<?> baseArrayDynamic() {
		return null;
	}

	/** @param start first index
	 * @param end index after the last
	 * @return new array with the elements of the range */
	default BaseArrayAdvanced<?> baseArraySlice(final int start, final int end) {
		final BaseNativeArray<Object> result = new BaseNativeArray<>(Math.max(0, end - start));
		for (int i = start; i < end; ++i) {
			result.baseDefaultPush(this.baseGet(i, BaseObject.UNDEFINED));
		}
		return result;
	}

	@Override
	default String baseClass() {
		return "Array";
	}

	/** @param value the element
	 * @return true when some element equals it */
	default boolean baseContains(final BaseObject value) {
		for (int i = 0, length = this.length(); i < length; ++i) {
			if (value.equals(this.baseGet(i, null))) {
				return true;
			}
		}
		return false;
	}

	/** @param index element index
	 * @param defaultValue returned when there is no such element
	 * @return the element */
	BaseObject baseGet(int index, BaseObject defaultValue);

	/** @param index element index
	 * @return the Java value of the element */
	default Object get(final int index) {
		return this.baseGet(index, BaseObject.UNDEFINED).baseValue();
	}

	@Override
	default BaseObject baseGet(final String name, final BaseObject defaultValue) {
		if ("length".equals(name)) {
			return Base.forInteger(this.length());
		}
		final int index = Base.toIndex(name);
		if (index >= 0 && index < this.length()) {
			return this.baseGet(index, defaultValue);
		}
		return BaseObject.super.baseGet(name, defaultValue);
	}

	@Override
	default BaseObject baseGet(final BasePrimitiveString name, final BaseObject defaultValue) {
		return this.baseGet(name.toString(), defaultValue);
	}

	/** @param defaultValue returned when the array is empty
	 * @return the first element */
	default BaseObject baseGetFirst(final BaseObject defaultValue) {
		return this.length() == 0
			? defaultValue
			: this.baseGet(0, defaultValue);
	}

	/** @param defaultValue returned when the array is empty
	 * @return the last element */
	default BaseObject baseGetLast(final BaseObject defaultValue) {
		final int length = this.length();
		return length == 0
			? defaultValue
			: this.baseGet(length - 1, defaultValue);
	}

	/** @return the elements in order */
	default Iterator<BaseObject> baseIterator() {
		return new Iterator<>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				return this.index < BaseArray.this.length();
			}

			@Override
			public BaseObject next() {
				return BaseArray.this.baseGet(this.index++, BaseObject.UNDEFINED);
			}
		};
	}

	@Override
	default BaseObject basePrototype() {
		return BaseArray.PROTOTYPE;
	}

	/** @return the number of elements */
	int length();
}
