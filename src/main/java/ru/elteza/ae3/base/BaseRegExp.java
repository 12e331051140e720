package ru.elteza.ae3.base;

import java.util.Iterator;

import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.reflect.ReflectionManual;

/** RegExp value backed by a compiled java.util.regex.Pattern. */
@ReflectionManual
public class BaseRegExp extends BaseEditableAbstract implements BaseNative, Value<java.util.regex.Pattern> {
	
	/** Own native prototype shared for this class. */
	public final static BaseObject PROTOTYPE = BaseObject.createObject(BaseObject.PROTOTYPE);
	
	private final java.util.regex.Pattern pattern;
	private final boolean global;
	
	private java.util.regex.Matcher matcher;
	
	private CharSequence sequence;
	
	/** @param pattern compiled pattern
	 * @param global global (g) flag */
	public BaseRegExp(
			final java.util.regex.Pattern pattern,
			final boolean global) {
		this.pattern = pattern;
		this.global = global;
		this.matcher = null;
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
	
	/** Returns the value of the global flag (g) indicating whether or not a regular expression tests against all
	 * possible matches in a string, or only tests against the first.
	 *
	 * @return boolean */
	public boolean baseGlobalFlag() {
		return this.global;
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
	
	/** @param sequence
	 * @return Matcher obtained by current Pattern object and given CharSequence, reused while the sequence is the
	 *         same. */
	public java.util.regex.Matcher baseMatcher(final CharSequence sequence) {
		java.util.regex.Matcher matcher;
		if (this.matcher == null || this.sequence != sequence) {
			matcher = this.pattern.matcher(this.sequence = sequence);
			this.matcher = matcher;
			this.sequence = sequence;
		} else {
			matcher = this.matcher;
		}
		return matcher;
	}
	
	/** Compiled regular expression pattern to be used by Matcher(s).
	 *
	 * @return Pattern used */
	public java.util.regex.Pattern basePattern() {
		return this.pattern;
	}

	@Override
	public final BaseObject basePrototype() {
		return PROTOTYPE;
	}

	@Override
	public java.util.regex.Pattern baseValue() {
		return this.pattern;
	}
	
	@Override
	public boolean equals(final Object o) {
		if (o instanceof BaseRegExp && this.pattern.equals(((BaseRegExp) o).pattern)) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.pattern.hashCode();
	}

	@Override
	public String toString() {
		return "[object RegExp(" + Format.Ecma.string( new StringBuilder(), this.pattern.pattern() ) + ")]";
	}
}
