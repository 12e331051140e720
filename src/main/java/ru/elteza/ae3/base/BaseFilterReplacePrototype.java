package ru.elteza.ae3.base;

import java.util.Iterator;

/** Shows the own properties of one object with another prototype: a reflected prototype put in
 * front of the prototype of a family of objects. */
public class BaseFilterReplacePrototype extends BaseAbstract {
	private final BaseObject reflected;

	private final BaseObject replacement;

	/** @param reflected the object whose own properties are shown
	 * @param replacement the prototype */
	public BaseFilterReplacePrototype(final BaseObject reflected, final BaseObject replacement) {
		this.reflected = reflected;
		this.replacement = replacement;
	}

	@Override
	public BaseProperty baseGetOwnProperty(final String name) {
		return this.reflected.baseGetOwnProperty(name);
	}

	@Override
	public Iterator<String> baseKeysOwn() {
		return this.reflected.baseKeysOwn();
	}

	@Override
	public BaseObject basePrototype() {
		return this.replacement;
	}
}
