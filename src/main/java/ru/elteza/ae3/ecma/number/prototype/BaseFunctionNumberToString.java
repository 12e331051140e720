/*
 * Converts a primitive number to text in a radix from 2 to 36, either as a native string (callNJ1)
 * or as a Java string (callSJ0, callSJ1). Both one-argument paths run the same sequence: receiver
 * check, fallback for an undefined radix, radix conversion and range test, then formatRadix on the
 * double value. formatRadix writes the integer part exactly and produces only as many fraction
 * digits as are needed to identify the double, rounding the last one.
 */
package ru.elteza.ae3.ecma.number.prototype;

import java.math.BigDecimal;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.exec.ExecCallableBoth;

/**
 * Number.prototype.toString(radix). The receiver must be a primitive number. Every failure is
 * thrown as IllegalAccessError with a TypeError message.
 */
public final class BaseFunctionNumberToString extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {

    @Override
    public BaseObject callNJ1(final BaseObject instance, final BaseObject argument) {

        if (!instance.baseIsPrimitiveNumber()) {
            throw new IllegalAccessError("TypeError");
        }

        // With no radix, the number's default string form is used rather than the radix path.
        if (argument == BaseObject.UNDEFINED) {
            return instance.baseToString();
        }

        // Only an identity match with the NAN constant is rejected here. Every other converted
        // value goes on to the range check.
        final BasePrimitiveNumber baseRadix = argument.baseToInt32();

        if (baseRadix == BasePrimitiveNumber.NAN) {
            throw new IllegalAccessError("TypeError: radix is not an integer number");
        }

        final int radix = baseRadix.intValue();
        // The digit writers below quietly fall back to radix 10 outside 2..36, so the range is
        // checked here. For example, 255 in radix 16 gives "ff".
        if (radix < 2 || radix > 36) {
            throw new IllegalAccessError("TypeError: radix is out of bounds, radix=" + radix);
        }

        // This formats the receiver's double value, including its fraction, NaN and Infinity.
        return Base.forString(BaseFunctionNumberToString.formatRadix(instance.baseToNumber().doubleValue(), radix));
    }

    /**
     * The zero-argument string call never reaches formatRadix. It gives the same default form as
     * an undefined radix.
     */
    @Override
    public String callSJ0(final BaseObject instance) {

        if (!instance.baseIsPrimitiveNumber()) {
            throw new IllegalAccessError("TypeError");
        }

        return instance.baseToJavaString();
    }

    /**
     * String-returning twin of callNJ1, with identical checks in the same order.
     */
    @Override
    public String callSJ1(final BaseObject instance, final BaseObject argument) {

        if (!instance.baseIsPrimitiveNumber()) {
            throw new IllegalAccessError("TypeError");
        }

        if (argument == BaseObject.UNDEFINED) {
            return instance.baseToJavaString();
        }

        final BasePrimitiveNumber baseRadix = argument.baseToInt32();

        if (baseRadix == BasePrimitiveNumber.NAN) {
            throw new IllegalAccessError("TypeError: radix is not an integer number");
        }

        final int radix = baseRadix.intValue();
        if (radix < 2 || radix > 36) {
            throw new IllegalAccessError("TypeError: radix is out of bounds, radix=" + radix);
        }

        return BaseFunctionNumberToString.formatRadix(instance.baseToNumber().doubleValue(), radix);
    }

    /**
     * Works on the absolute value and adds the sign only at the end, so -2.5 in radix 2 gives
     * "-10.1".
     */
    private static String formatRadix(final double value, final int radix) {

        // These cases print exactly as the default string form does.
        if (radix == 10 || Double.isNaN(value) || Double.isInfinite(value)) {
            return Base.toString(value);
        }
        final double abs = Math.abs(value);
        double integer = Math.floor(abs);
        double fraction = abs - integer;
        // delta is half the gap from abs to the next larger double, and never below
        // Double.MIN_VALUE. Digits stop once the remaining fraction is smaller than delta, because
        // further digits could not tell abs apart from its neighbours.
        double delta = Math.max(0.5 * (Math.nextUp(abs) - abs), Double.MIN_VALUE);
        final StringBuilder digits = new StringBuilder();
        // A whole value skips the loop entirely, so 8 in radix 2 yields just "1000".
        if (fraction >= delta) {
            do {
                // Scaling both values by radix moves the next digit in front of the point and
                // keeps delta at the same relative size. For 0.5 in radix 2, fraction becomes 1.0,
                // the digit is 1 and the remainder is 0, so the loop ends with "0.1".
                fraction *= radix;
                delta *= radix;
                final int digit = (int) fraction;
                digits.append(Character.forDigit(digit, radix));
                fraction -= digit;
                // Rounds up when the rest is above one half, or exactly one half after an odd
                // digit (ties go to even). This only happens while the rounded value still lies
                // within delta of the exact one, and no digits follow the rounding.
                if ((fraction > 0.5 || fraction == 0.5 && (digit & 1) != 0) && fraction + delta > 1) {
                    for (;;) {
                        final int last = digits.length() - 1;
                        // Every fraction digit overflowed and was dropped, so the carry moves into
                        // the integer part.
                        if (last < 0) {
                            integer += 1;
                            break;
                        }
                        final int next = Character.digit(digits.charAt(last), radix) + 1;
                        if (next < radix) {
                            digits.setCharAt(last, Character.forDigit(next, radix));
                            break;
                        }
                        // A digit that would reach radix is removed rather than written as zero,
                        // so no trailing zeros remain and the carry moves one place left.
                        digits.setLength(last);
                    }
                    break;
                }
            } while (fraction >= delta);
        }
        // Going through BigDecimal and BigInteger writes the integer part exactly, even for
        // doubles beyond the long range.
        final String text = new BigDecimal(integer).toBigInteger().toString(radix);
        // The sign test is value < 0, so negative zero prints with no minus sign.
        return (value < 0
            ? "-"
            : "") + text + (digits.length() > 0
                ? "." + digits
                : "");
    }

    @Override
    public int execArgumentsMinimal() {
        return 0;
    }

    @Override
    public boolean execIsConstant() {
        return true;
    }

    @Override
    public Class<? extends BasePrimitiveString> execResultClassJava() {
        return BasePrimitiveString.class;
    }

    @Override
    public String toString() {
        return "[Function built-in Number.prototype.toString(radix)]";
    }
}
