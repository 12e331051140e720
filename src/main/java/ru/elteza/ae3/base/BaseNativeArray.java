package ru.elteza.ae3.base;

import java.util.ArrayList;
import java.util.List;

/** A plain script array: 'new Array()' or '[]'.
 * @param <T> the element type of Java list views */
public class BaseNativeArray<T> extends BaseEditableAbstract implements BaseArrayAdvanced<T> {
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
	public void baseClear() {
		this.elements.clear();
		super.baseClear();
	}

	@Override
	public BaseObject baseGet(final int index, final BaseObject defaultValue) {
		if (index < 0 || index >= this.elements.size()) {
			return defaultValue;
		}
		final BaseObject value = this.elements.get(index);
		return value == null
			? defaultValue
			: value;
	}

	@Override
	public int baseInsert(final int index, final BaseObject value) {
		while (this.elements.size() < index) {
			this.elements.add(BaseObject.UNDEFINED);
		}
		this.elements.add(index, value);
		return this.elements.size();
	}

	@Override
	public java.util.Iterator<String> baseKeysOwn() {
		final List<String> keys = new ArrayList<>(this.elements.size());
		for (int i = 0; i < this.elements.size(); ++i) {
			keys.add(String.valueOf(i));
		}
		for (final java.util.Iterator<String> i = super.baseKeysOwn(); i.hasNext();) {
			keys.add(i.next());
		}
		return keys.iterator();
	}

	@Override
	public BaseObject baseRemove(final int index) {
		return index < 0 || index >= this.elements.size()
			? BaseObject.UNDEFINED
			: this.elements.remove(index);
	}

	@Override
	public boolean baseSet(final int index, final BaseObject value) {
		while (this.elements.size() <= index) {
			this.elements.add(BaseObject.UNDEFINED);
		}
		this.elements.set(index, value);
		return true;
	}

	@Override
	public int length() {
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
			if (element != BaseObject.UNDEFINED && element != BaseObject.NULL) {
				builder.append(element.baseToJavaString());
			}
		}
		return builder.toString();
	}
}
