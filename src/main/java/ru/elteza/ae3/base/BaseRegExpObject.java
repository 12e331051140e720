/*
 * Holds a compiled pattern and one Matcher created for it at construction, which serves as this
 * value's base value. The object has no own properties, refuses deletes and is not extensible.
 * Callers drive that shared matcher, for example by resetting it on their input. baseMatch then
 * takes a detached snapshot of the matcher's current state.
 */
package ru.elteza.ae3.base;

import java.util.Iterator;

import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.help.Format;

public class BaseRegExpObject extends BaseEditableAbstract implements BaseNative, Value<java.util.regex.Matcher> {
	
	/** Own native prototype shared for this class. */
	public final static BaseObject		PROTOTYPE		= BaseObject.createObject(BaseObject.PROTOTYPE);

	private final java.util.regex.Pattern pattern;
	
	private final java.util.regex.Matcher matcher;
	
	/** @param pattern compiled pattern, matcher starts on an empty input */
	public BaseRegExpObject(final java.util.regex.Pattern pattern) {
		this.pattern = pattern;
		// Empty input gives a valid matcher before any reset on real input.
		this.matcher = pattern.matcher("");
	}

	@Override
	public final BaseObject basePrototype() {
		return PROTOTYPE;
	}
	
	@Override
	public String baseClass() {
		return "RegExp";
	}
	
	@Override
	public boolean baseDelete(final String name) {
		return false;
	}
	
	@Override
	public BaseProperty baseGetOwnProperty(final BasePrimitiveString name) {
		return null;
	}
	
	@Override
	public BaseProperty baseGetOwnProperty(final String name) {
		return null;
	}
	
	@Override
	public boolean baseHasKeysOwn() {
		return false;
	}
	
	@Override
	public boolean baseIsExtensible() {
		return false;
	}
	
	@Override
	public Iterator<String> baseKeysOwn() {
		return BaseObject.ITERATOR_EMPTY;
	}
	
	@Override
	public Iterator<? extends BasePrimitive<?>> baseKeysOwnPrimitive() {
		return BaseObject.ITERATOR_EMPTY_PRIMITIVE;
	}
	
	/** @return snapshot of the current match state of the matcher */
	public java.util.regex.MatchResult baseMatch() {
		// toMatchResult copies the state, so later find or reset calls leave the returned result
		// unchanged.
		return this.matcher.toMatchResult();
	}

	@Override
	public java.util.regex.Matcher baseValue() {
		return this.matcher;
	}
	
	@Override
	public boolean equals(final Object o) {
		// Matcher keeps Object identity equality and each instance builds its own, so in effect
		// only the same instance compares equal.
		if (o instanceof BaseRegExpObject && this.pattern.equals(((BaseRegExpObject) o).pattern) && this.matcher.equals(((BaseRegExpObject) o).matcher)) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.pattern.hashCode() ^ this.matcher.hashCode();
	}

	@Override
	public String toString() {
		return "[object RegExp(" + Format.Ecma.string( new StringBuilder(), this.pattern.pattern() ) + ")]";
	}
}
