/*
 * Abstract base for script numbers: subclasses supply doubleValue and longValue, and most
 * conversions, formatting, equality and hashing here are derived from the double. It also holds
 * shared constants such as NaN, +Infinity, zero and the Math values.
 */
package ru.elteza.ae3.base;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/** A primitive number. */
public abstract class BasePrimitiveNumber extends Number implements BasePrimitive<Number>, BaseNumber<Number> {
	private static final long serialVersionUID = 1L;

	/** NaN */
	public static final BasePrimitiveNumber NAN = new PrimitiveNumberDouble(Double.NaN);

	/** +Infinity */
	public static final BasePrimitiveNumber PINF = new PrimitiveNumberDouble(Double.POSITIVE_INFINITY);

	/** 0 */
	public static final BasePrimitiveNumber ZERO = Base.forInteger(0);

	/** Math.E */
	public static final BasePrimitiveNumber E = new PrimitiveNumberDouble(Math.E);

	/** Math.LN10 */
	public static final BasePrimitiveNumber LN10 = new PrimitiveNumberDouble(Math.log(10));

	/** Math.LN2 */
	public static final BasePrimitiveNumber LN2 = new PrimitiveNumberDouble(Math.log(2));

	/** Math.LOG10E */
	public static final BasePrimitiveNumber LOG10E = new PrimitiveNumberDouble(1 / Math.log(10));

	/** Math.PI */
	public static final BasePrimitiveNumber PI = new PrimitiveNumberDouble(Math.PI);

	/** Math.SQRT1_2 */
	public static final BasePrimitiveNumber SQRT1_2 = new PrimitiveNumberDouble(Math.sqrt(0.5));

	/** Math.SQRT2 */
	public static final BasePrimitiveNumber SQRT2 = new PrimitiveNumberDouble(Math.sqrt(2));

	@Override
	public String baseClass() {
		return "Number";
	}

	@Override
	public boolean baseIsPrimitiveInteger() {
		final double value = this.doubleValue();
		// NaN fails the first test because NaN never equals itself, and infinities are ruled out
		// explicitly. For example, 3.0 counts as an integer and 2.5 does not.
		return value == Math.rint(value) && !Double.isInfinite(value);
	}

	@Override
	public boolean baseIsPrimitiveNumber() {
		return true;
	}

	@Override
	public BaseObject basePrototype() {
		return BaseNumber.PROTOTYPE;
	}

	@Override
	public BasePrimitiveBoolean baseToBoolean() {
		final double value = this.doubleValue();
		// Both 0 and -0 compare equal to 0, so they, along with NaN, become false.
		return value == 0 || Double.isNaN(value)
			? BaseObject.FALSE
			: BaseObject.TRUE;
	}

	/** @param digits digits after the point
	 * @return Number.prototype.toFixed */
	public String baseToFixed(final int digits) {
		final double value = this.doubleValue();
		// NaN, the infinities and magnitudes of 1e21 or more return the ordinary number string.
		if (Double.isNaN(value) || Double.isInfinite(value) || Math.abs(value) >= 1e21) {
			return Base.toString(value);
		}
		// BigDecimal(double) uses the exact binary value, so 1.005 with 2 digits gives "1.00",
		// because the stored double is slightly below 1.005.
		return new BigDecimal(value).setScale(digits, RoundingMode.HALF_UP).toPlainString();
	}

	@Override
	public BasePrimitiveNumber baseToInt32() {
		return Base.forInteger(this.baseToJavaInteger());
	}

	@Override
	public BasePrimitiveNumber baseToInteger() {
		final double value = this.doubleValue();
		if (Double.isNaN(value)) {
			return BasePrimitiveNumber.ZERO;
		}
		// Infinities are returned unchanged, and finite values are truncated toward zero, so -2.7
		// becomes -2 and 2.7 becomes 2.
		return Double.isInfinite(value)
			? this
			: Base.forDouble(value < 0
				? Math.ceil(value)
				: Math.floor(value));
	}

	@Override
	public int baseToJavaInteger() {
		final double value = this.doubleValue();
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return 0;
		}
		// The remainder keeps the sign and fraction, the long cast drops the fraction, and the int
		// cast keeps the low 32 bits. For example, 4294967297.0 gives 1, 2147483648.0 gives
		// -2147483648, and -1.5 gives -1.
		return (int) (long) (value % 4294967296.0);
	}

	@Override
	public long baseToJavaLong() {
		// This delegates to the subclass's longValue, not to the double.
		return this.longValue();
	}

	@Override
	public String baseToJavaString() {
		return Base.toString(this.doubleValue());
	}

	@Override
	public BasePrimitiveNumber baseToNumber() {
		return this;
	}

	/** @param precision significant digits
	 * @return Number.prototype.toPrecision */
	public String baseToPrecision(final int precision) {
		final double value = this.doubleValue();
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return Base.toString(value);
		}
		final BigDecimal rounded = new BigDecimal(value).round(new MathContext(precision, RoundingMode.HALF_UP));
		// This is the decimal exponent of the leading digit. For 123.456 at precision 2, the
		// rounded value 1.2E+2 has precision 2 and scale -1, which gives exponent 2.
		final int exponent = rounded.precision() - rounded.scale() - 1;
		// Zero always uses fixed notation. Otherwise, exponent 2 >= precision 2 selects "1.2e+2".
		if (value != 0 && (exponent < -6 || exponent >= precision)) {
			final String digits = rounded.unscaledValue().abs().toString();
			// A single digit gets no point, so 1e21 at precision 1 gives "1e+21".
			final String mantissa = digits.length() > 1
				? digits.charAt(0) + "." + digits.substring(1)
				: digits;
			return (value < 0
				? "-"
				: "") + mantissa + "e" + (exponent < 0
					? "-"
					: "+") + Math.abs(exponent);
		}
		// This pads or cuts to precision - exponent - 1 decimals. For example, 0.000123 at
		// precision 2 has exponent -4 and gives "0.00012".
		return rounded.setScale(Math.max(0, precision - exponent - 1), RoundingMode.HALF_UP).toPlainString();
	}

	@Override
	public BasePrimitiveString baseToString() {
		return Base.forString(Base.toString(this.doubleValue()));
	}

	@Override
	public Number baseValue() {
		return this;
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality is by double value, so 0 equals -0, while two distinct NaN instances are
		// unequal.
		return obj == this || obj instanceof BasePrimitiveNumber && ((BasePrimitiveNumber) obj).doubleValue() == this.doubleValue();
	}

	@Override
	public float floatValue() {
		return (float) this.doubleValue();
	}

	@Override
	public int hashCode() {
		final double value = this.doubleValue();
		// -0 is mapped to 0.0 so that values that are equal here also hash alike.
		return Double.hashCode(value == 0
			? 0.0
			: value);
	}

	@Override
	public String toString() {
		return Base.toString(this.doubleValue());
	}
}
