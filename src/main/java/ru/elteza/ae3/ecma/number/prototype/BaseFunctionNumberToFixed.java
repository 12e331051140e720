/*
 * Implements toFixed for number receivers. Every call path first rejects a receiver that is not a
 * primitive number, then works out a digit count and passes it to baseToFixed on the receiver's
 * number value. With no argument, or an undefined one, zero digits are used. An explicit argument
 * goes through baseToInt32 and must fall within 0..100.
 */
package ru.elteza.ae3.ecma.number.prototype;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.exec.ExecCallableBoth;

public final class BaseFunctionNumberToFixed extends BaseFunctionAbstract implements ExecCallableBoth.JavaStringJ1 {

    @Override
    public String callSJ0(final BaseObject instance) {

        // The receiver check runs before any argument handling, so a non-number receiver fails
        // with TypeError even when the argument is also invalid.
        if (!instance.baseIsPrimitiveNumber()) {
            throw new IllegalArgumentException("TypeError");
        }

        return instance.baseToNumber().baseToFixed(0);
    }

    @Override
    public String callSJ1(final BaseObject instance, final BaseObject argument) {

        if (!instance.baseIsPrimitiveNumber()) {
            throw new IllegalArgumentException("TypeError");
        }

        // Identity comparison with the UNDEFINED singleton; this case is handled exactly like the
        // no-argument form.
        if (argument == BaseObject.UNDEFINED) {
            return instance.baseToNumber().baseToFixed(0);
        }

        final BasePrimitiveNumber baseDigits = argument.baseToInt32();

        // A converted value identical to the NAN constant is rejected before intValue is read.
        if (baseDigits == BasePrimitiveNumber.NAN) {
            throw new IllegalArgumentException("TypeError: digits is not an integer number");
        }

        final int digits = baseDigits.intValue();
        // Bounds are inclusive: 0 and 100 pass, while -1 or 101 throws with the value in the
        // message.
        if (digits < 0 || digits > 100) {
            throw new IllegalArgumentException("TypeError: 'digits' argument is out of bounds, digits=" + digits);
        }

        return instance.baseToNumber().baseToFixed(digits);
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
    public String toString() {

        return "[Function built-in Number.prototype.toFixed]";
    }
}
