/*
 * Builds SyntaxError objects from one shared instance, choosing the message from the argument
 * count of the call. For example, a call with no arguments sets an error reading "no message", a
 * call with one argument uses that argument's string form, and a call with two or more raises
 * instead.
 */
package ru.elteza.ae3.ecma.error;

import ru.elteza.ae3.base.BaseAbstractException;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseNativeSyntaxError;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableFull;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

public final class BaseFunctionSyntaxErrorConstructor extends BaseFunctionAbstract implements ExecCallableFull {
	/**
	 * The private constructor keeps this the sole instance, which the SyntaxError function hands
	 * to its superclass.
	 */
	public static final BaseFunction INSTANCE = new BaseFunctionSyntaxErrorConstructor();

	private BaseFunctionSyntaxErrorConstructor() {
		// empty
	}

	@Override
	public String toString() {
		return "[Function built-in SyntaxError constructor]";
	}

	@Override
	public int execArgumentsAcceptable() {
		return 1;
	}

	@Override
	public final int execArgumentsDeclared() {
		return 1;
	}

	@Override
	public int execArgumentsMinimal() {
		return 0;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) throws Exception {
		// Here the process itself is the argument list, so its length counts the call's arguments.
		final BaseArray list = ctx;
		assert list != null : "NULL arguments on function call";
		if (list.length() == 0) {
			return ctx.vmSetCallResult( new BaseNativeSyntaxError( "no message" ) );
		}
		if (list.length() == 1) {
			final BaseObject argument = list.baseGetFirst( null );
			return ctx.vmSetCallResult( new BaseNativeSyntaxError( argument.baseToString() ) );
		}
		return ctx.vmRaise( "Not supported yet!" );
	}

	@Override
	public boolean execIsConstant() {
		return false;
	}

	@Override
	public Class<? extends BaseAbstractException> execResultClassJava() {
		return BaseAbstractException.class;
	}
}
