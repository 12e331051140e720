/*
 * Builds the Math object for a given global: it creates a plain object, defines it on the global
 * as Math, then fills it with numeric constants, the native function instances from this package,
 * and the methods that reflection picks up from MathSAPI. When assertions are enabled, checks
 * confirm that Math was undefined beforehand and is readable afterwards, so a second call on the
 * same global fails those checks.
 */
package ru.elteza.ae3.ecma.math;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.base.ImplementBase;
import ru.elteza.ae3.sapi.MathSAPI;

public class ImplBaseGlobalMath {

	public static final void initialize(final BaseObject GLOBAL) {
		
		// An object made by createObject gets the standard object prototype, which the next assert
		// checks.
		final BaseObject MATH = BaseObject.createObject();
		
		assert (BaseObject.PROTOTYPE != null);
		assert (MATH.basePrototype() == BaseObject.PROTOTYPE);

		assert (GLOBAL.baseGet("Math", BaseObject.UNDEFINED) == BaseObject.UNDEFINED) : "Must be UNDEFINED!";

		GLOBAL.baseDefine("Math", MATH, (short) 0);

		assert (GLOBAL.baseGet("=-obJeCtt%%", BaseObject.UNDEFINED) == BaseObject.UNDEFINED) : "Must be UNDEFINED!";
		assert (GLOBAL.baseGet("Math", BaseObject.UNDEFINED) == MATH) : "Must be DEFINED!";
		
		MATH.baseDefine("E", BasePrimitiveNumber.E, (short) 0);
		MATH.baseDefine("LN10", BasePrimitiveNumber.LN10, (short) 0);
		MATH.baseDefine("LN2", BasePrimitiveNumber.LN2, (short) 0);
		MATH.baseDefine("LOG10E", BasePrimitiveNumber.LOG10E, (short) 0);
		MATH.baseDefine("PI", BasePrimitiveNumber.PI, (short) 0);
		MATH.baseDefine("SQRT1_2", BasePrimitiveNumber.SQRT1_2, (short) 0);
		MATH.baseDefine("SQRT2", BasePrimitiveNumber.SQRT2, (short) 0);
		
		MATH.baseDefine("abs", new BaseFunctionMathAbs(), (short) 0);
		MATH.baseDefine("ceil", new BaseFunctionMathCeil(), (short) 0);
		MATH.baseDefine("floor", new BaseFunctionMathFloor(), (short) 0);
		MATH.baseDefine("log", new BaseFunctionMathLog(), (short) 0);
		MATH.baseDefine("random", new BaseFunctionMathRandom(), (short) 0);
		MATH.baseDefine("round", new BaseFunctionMathRound(), (short) 0);
		MATH.baseDefine("sqrt", new BaseFunctionMathSqrt(), (short) 0);
		
		ImplementBase.setupReflectedMethods(MathSAPI.class, MATH);
	}

	/**
	 * The private constructor means the class only offers the static initializer.
	 */
	private ImplBaseGlobalMath() {

		// empty
	}
}
