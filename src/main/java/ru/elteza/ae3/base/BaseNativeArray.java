/*
 * A script array backed by an ArrayList of BaseObject. The script methods and the Java List
 * methods both work on that one list. Writing or inserting past the end fills the gap with
 * undefined. Named properties are accepted only when the name is an index.
 */
package ru.elteza.ae3.base;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A plain script array: 'new Array()' or '[]'; also a Java list of its elements.
 * @param <T> the element type of the Java list view */
public class BaseNativeArray<T> extends AbstractList<T> implements BaseList<T> {
	/**
	 * Holds BaseObject values. The Java list view casts them to T without checking.
	 */
	private final List<BaseObject> elements;

	/** Creates an empty array */
	public BaseNativeArray() {
		this.elements = new ArrayList<>();
	}

	/** @param element the one element */
	public BaseNativeArray(final BaseObject element) {
		this.elements = new ArrayList<>();
		this.elements.add(element);
	}

	/** @param capacity expected length */
	public BaseNativeArray(final int capacity) {
		this.elements = new ArrayList<>(capacity);
	}

	@Override
	public void add(final int index, final T element) {
		this.baseInsert(index, (BaseObject) element);
	}

	@Override
	public void baseClear() {
		this.elements.clear();
	}

	@Override
	public boolean baseDefine(final String name, final BaseObject value, final short attributes) {
		// Refuses any name that Base.toIndex turns into a negative number. The attributes are
		// ignored.
		final int index = Base.toIndex(name);
		return index >= 0 && this.baseSet(index, value);
	}

	@Override
	public BaseObject baseGet(final int index, final BaseObject defaultValue) {
		if (index < 0 || index >= this.elements.size()) {
			return defaultValue;
		}
		final BaseObject value = this.elements.get(index);
		// A null slot reads as the default, the same as an index out of range.
		return value == null
			? defaultValue
			: value;
	}

	@Override
	public int baseInsert(final int index, final BaseObject value) {
		// Pads with undefined before inserting: inserting at 3 into an array of length 1 adds
		// undefined at 1 and 2, then the value, giving length 4.
		while (this.elements.size() < index) {
			this.elements.add(BaseObject.UNDEFINED);
		}
		this.elements.add(index, value);
		return this.elements.size();
	}

	@Override
	public boolean baseIsExtensible() {
		return true;
	}

	@Override
	public BaseObject baseRemove(final int index) {
		// An out-of-range index returns undefined and changes nothing, unlike List.remove.
		return index < 0 || index >= this.elements.size()
			? BaseObject.UNDEFINED
			: this.elements.remove(index);
	}

	@Override
	public boolean baseSet(final int index, final BaseObject value) {
		// Uses <= so that index == size also grows the list: setting index 2 in an empty array
		// gives [undefined, undefined, value].
		while (this.elements.size() <= index) {
			this.elements.add(BaseObject.UNDEFINED);
		}
		this.elements.set(index, value);
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T get(final int index) {
		// There is no bounds check here, so an out-of-range index throws from ArrayList.
		return (T) this.elements.get(index);
	}

	@Override
	public int length() {
		return this.elements.size();
	}

	@Override
	public T remove(final int index) {
		final T removed = this.get(index);
		this.elements.remove(index);
		return removed;
	}

	@Override
	public T set(final int index, final T element) {
		final T old = this.get(index);
		this.elements.set(index, (BaseObject) element);
		return old;
	}

	@Override
	public int size() {
		return this.elements.size();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < this.elements.size(); ++i) {
			if (i > 0) {
				builder.append(',');
			}
			final BaseObject element = this.elements.get(i);
			// Null slots, undefined and null print as empty text: the elements 1, undefined, 2
			// give "1,,2".
			if (element != null && element != BaseObject.UNDEFINED && element != BaseObject.NULL) {
				builder.append(element.baseToJavaString());
			}
		}
		return builder.toString();
	}
}
