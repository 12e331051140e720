package ru.elteza.ae3.base;

import java.util.regex.Pattern;

/** A primitive string. Instances are interned: {@link Base#forString(CharSequence)} gives the same
 * instance for equal strings while it is in use, so they can be compared by identity. */
public abstract class BasePrimitiveString implements BasePrimitive<String>, BaseString, CharSequence {
	private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	@Override
	public String baseClass() {
		return "String";
	}

	@Override
	public boolean baseIsPrimitiveString() {
		return true;
	}

	@Override
	public BaseObject basePrototype() {
		return BaseString.PROTOTYPE;
	}

	@Override
	public BasePrimitiveBoolean baseToBoolean() {
		return this.length() == 0
			? BaseObject.FALSE
			: BaseObject.TRUE;
	}

	@Override
	public CharSequence baseToJavaCharSequence() {
		return this.baseValue();
	}

	@Override
	public String baseToJavaString() {
		return this.baseValue();
	}

	@Override
	public BasePrimitiveNumber baseToNumber() {
		final String string = this.baseValue().trim();
		if (string.isEmpty()) {
			return BasePrimitiveNumber.ZERO;
		}
		if (BasePrimitiveString.DECIMAL.matcher(string).matches()) {
			return Base.forDouble(Double.parseDouble(string));
		}
		switch (string) {
			case "Infinity" :
			case "+Infinity" :
				return BasePrimitiveNumber.PINF;
			case "-Infinity" :
				return Base.forDouble(Double.NEGATIVE_INFINITY);
			default :
		}
		if (string.length() > 2 && string.charAt(0) == '0' && (string.charAt(1) == 'x' || string.charAt(1) == 'X')) {
			try {
				return Base.forDouble(new java.math.BigInteger(string.substring(2), 16).doubleValue());
			} catch (final NumberFormatException e) {
				return BasePrimitiveNumber.NAN;
			}
		}
		return BasePrimitiveNumber.NAN;
	}

	@Override
	public BasePrimitiveString baseToString() {
		return this;
	}

	@Override
	public char charAt(final int index) {
		return this.baseValue().charAt(index);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj == this || obj instanceof BasePrimitiveString && this.baseValue().equals(((BasePrimitiveString) obj).baseValue());
	}

	/** @param string what to find
	 * @param from where to start
	 * @return where it is, -1 when it is not */
	public int indexOf(final String string, final int from) {
		return this.baseValue().indexOf(string, from);
	}

	@Override
	public int hashCode() {
		return this.baseValue().hashCode();
	}

	@Override
	public int length() {
		return this.baseValue().length();
	}

	/** @param target what to replace
	 * @param replacement what with
	 * @return the string with every occurrence replaced */
	public BasePrimitiveString replace(final CharSequence target, final CharSequence replacement) {
		return Base.forString(this.baseValue().replace(target, replacement));
	}

	/** @return the Java string */
	public String stringValue() {
		return this.baseValue();
	}

	@Override
	public CharSequence subSequence(final int start, final int end) {
		return this.baseValue().subSequence(start, end);
	}

	/** @param start first index
	 * @param end index after the last
	 * @return the part */
	public BasePrimitiveString substring(final int start, final int end) {
		return Base.forString(this.baseValue().substring(start, end));
	}

	@Override
	public String toString() {
		return this.baseValue();
	}

	/** @return without white space at the ends */
	public BasePrimitiveString trim() {
		return Base.forString(this.baseValue().trim());
	}
}
