package ru.elteza.ae3.ecma.number.prototype;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.exec.ExecCallableBoth;

/**
 * @category Function facet
 * 
 * @category DefaultPrototype: Function
 * 
 */
public final class BaseFunctionNumberToString extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {

	@Override
	public BaseObject callNJ1(final BaseObject instance, final BaseObject x) {

		if ( !instance.baseIsPrimitiveNumber()) {
			throw new IllegalAccessError( "TypeError" );
		}
		if (x == BaseObject.UNDEFINED) {
			return instance.baseToString();
		}
		{
			final BasePrimitiveNumber xi = x.baseToInt32();
			if (xi == BasePrimitiveNumber.NAN) {
				throw new IllegalAccessError( "TypeError: radix is not an integer number" );
			}
			final int radix = xi.intValue();
			if (radix < 2 || radix > 36) {
				throw new IllegalAccessError( "TypeError: radix is out of bounds, radix=" + radix );
			}
			return Base.forString( Long.toString( instance.baseToJavaLong(), radix ) );
		}
	}

	@Override
	public String callSJ0(final BaseObject instance) {

		if ( !instance.baseIsPrimitiveNumber()) {
			throw new IllegalAccessError( "TypeError" );
		}
		return instance.baseToJavaString();
	}

	@Override
	public String callSJ1(final BaseObject instance, final BaseObject x) {

		if ( !instance.baseIsPrimitiveNumber()) {
			throw new IllegalAccessError( "TypeError" );
		}
		if (x == BaseObject.UNDEFINED) {
			return instance.baseToJavaString();
		}
		{
			final BasePrimitiveNumber xi = x.baseToInt32();
			if (xi == BasePrimitiveNumber.NAN) {
				throw new IllegalAccessError( "TypeError: radix is not an integer number" );
			}
			final int radix = xi.intValue();
			if (radix < 2 || radix > 36) {
				throw new IllegalAccessError( "TypeError: radix is out of bounds, radix=" + radix );
			}
			return Long.toString( instance.baseToJavaLong(), radix );
		}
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
