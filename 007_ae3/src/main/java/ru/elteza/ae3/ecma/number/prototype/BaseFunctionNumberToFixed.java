/*
 * Implements Number.prototype.toFixed as a built-in that returns a Java string. The zero-argument
 * entry formats with no fraction digits. The one-argument entry checks the digit count and then
 * hands the formatting to the number's baseToFixed. Both entries reject a receiver that is not a
 * primitive number with IllegalArgumentException.
 */
package ru.elteza.ae3.ecma.number.prototype;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.exec.ExecCallableBoth;

/** @category Function facet
 *
 * @category DefaultPrototype: Function
 *
 */
public final class BaseFunctionNumberToFixed extends BaseFunctionAbstract implements ExecCallableBoth.JavaStringJ1 {

	@Override
	public String callSJ0(final BaseObject instance) {

		// Only a primitive number receiver is accepted; any other receiver fails here before any
		// conversion happens.
		if ( !instance.baseIsPrimitiveNumber()) {
			throw new IllegalArgumentException( "TypeError" );
		}
		return instance.baseToNumber().baseToFixed( 0 );
	}

	@Override
	public String callSJ1(final BaseObject instance, final BaseObject x) {

		if ( !instance.baseIsPrimitiveNumber()) {
			throw new IllegalArgumentException( "TypeError" );
		}
		// An undefined argument takes the same path as the zero-argument call, so toFixed() and
		// toFixed(undefined) give the same text.
		if (x == BaseObject.UNDEFINED) {
			return instance.baseToNumber().baseToFixed( 0 );
		}
		final BasePrimitiveNumber xi = x.baseToInt32();
		// The check compares by identity with the shared NAN constant, so it fires only when
		// baseToInt32 hands back that instance.
		if (xi == BasePrimitiveNumber.NAN) {
			throw new IllegalArgumentException( "TypeError: radix is not an integer number" );
		}
		final int digits = xi.intValue();
		// The accepted range is 0 to 100 inclusive: 2 gives two fraction digits, while -1 or 101
		// throws.
		if (digits < 0 || digits > 100) {
			throw new IllegalArgumentException( "TypeError: 'digits' argument is out of bounds, digits=" + digits );
		}
		return instance.baseToNumber().baseToFixed( digits );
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
