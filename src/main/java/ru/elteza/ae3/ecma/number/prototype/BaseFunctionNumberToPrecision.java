/*
 * Implements toPrecision for number receivers, with the same receiver check as toFixed. Without an
 * argument, or with undefined, no precision is applied and the number is just converted to a
 * string. callNJ0 returns it as a native string value, while callSJ0 and the undefined branch
 * return a Java string. An explicit argument is converted by baseToInt32, rejected when identical
 * to NAN, limited to 0..100 inclusive, and then passed to baseToPrecision.
 */
package ru.elteza.ae3.ecma.number.prototype;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.exec.ExecCallableBoth;

public final class BaseFunctionNumberToPrecision extends BaseFunctionAbstract implements ExecCallableBoth.JavaStringJ1 {

    @Override
    public BasePrimitiveString callNJ0(final BaseObject instance) {

        if (!instance.baseIsPrimitiveNumber()) {
            throw new IllegalArgumentException("TypeError");
        }

        // Returns the native string form so callers that want a BaseObject result skip the Java
        // string step.
        return instance.baseToNumber().baseToString();
    }

    @Override
    public String callSJ0(final BaseObject instance) {

        if (!instance.baseIsPrimitiveNumber()) {
            throw new IllegalArgumentException("TypeError");
        }

        return instance.baseToNumber().baseToJavaString();
    }

    @Override
    public String callSJ1(final BaseObject instance, final BaseObject argument) {

        if (!instance.baseIsPrimitiveNumber()) {
            throw new IllegalArgumentException("TypeError");
        }

        // Undefined yields the same text as the no-argument Java string form, not a
        // precision-formatted one.
        if (argument == BaseObject.UNDEFINED) {
            return instance.baseToNumber().baseToJavaString();
        }

        final BasePrimitiveNumber baseDigits = argument.baseToInt32();

        if (baseDigits == BasePrimitiveNumber.NAN) {
            throw new IllegalArgumentException("TypeError: precision is not an integer number");
        }

        final int digits = baseDigits.intValue();
        // The range is inclusive, e.g. an argument of 5 formats with 5 digits while 101 throws
        // with the value in the message.
        if (digits < 0 || digits > 100) {
            throw new IllegalArgumentException("TypeError: 'digits' argument is out of bounds, digits=" + digits);
        }

        return instance.baseToNumber().baseToPrecision(digits);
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

        return "[Function built-in Number.prototype.toPrecision]";
    }
}
