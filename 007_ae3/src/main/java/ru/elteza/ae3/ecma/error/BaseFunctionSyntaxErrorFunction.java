/*
 * Rejects calling SyntaxError as a function: it links the SyntaxError constructor singleton
 * through its superclass, and a direct call raises an error in the running process instead of
 * producing a value.
 */
package ru.elteza.ae3.ecma.error;

import ru.elteza.ae3.base.BaseFunctionWithConstructorAbstract;
import ru.elteza.ae3.exec.ExecCallableFull;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

public final class BaseFunctionSyntaxErrorFunction extends BaseFunctionWithConstructorAbstract implements ExecCallableFull {
	public BaseFunctionSyntaxErrorFunction() {
		super( BaseFunctionSyntaxErrorConstructor.INSTANCE );
	}

	@Override
	public String toString() {
		return "[Function built-in SyntaxError function]";
	}

	@Override
	public int execArgumentsAcceptable() {
		return 0;
	}

	@Override
	public final int execArgumentsDeclared() {
		return 0;
	}

	@Override
	public int execArgumentsMinimal() {
		return 0;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) throws Exception {
		assert ctx != null : "NULL context";
		return ctx.vmRaise( "SyntaxError constructor called as a function!" );
	}

	@Override
	public boolean execIsConstant() {
		return false;
	}

	/**
	 * Object is given as the Java result class because this call path sets no result before
	 * raising.
	 */
	@Override
	public Class<? extends Object> execResultClassJava() {
		return Object.class;
	}
}
