/*
 * Implements toSource(), which takes no arguments. For a this that implements CharSequence it
 * returns FormatSAPI.jsString of its text; the call path matches the quote built-in step for step.
 */
package ru.elteza.ae3.ecma.string.prototype.extra;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.exec.ExecCallableFull;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.sapi.FormatSAPI;

public final class BaseFunctionStringToSource extends BaseFunctionAbstract implements ExecCallableFull {
	public BaseFunctionStringToSource() {
		// empty
	}
	
	@Override
	public String toString() {
		
		return "[Function built-in extra String.prototype.toSource()]";
	}
	
	/**
	 * The acceptable, declared and minimal counts are all 0.
	 */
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
	
	public ExecStateCode execCallImpl(final ExecProcess ctx) throws Exception {
		
		final BaseObject obj = ctx.rb4CT;
		assert obj != null : "NULL java value (as this)";
		// A this that is not a CharSequence is not converted and raises TypeError.
		if (obj instanceof CharSequence) {
			return ctx.vmSetCallResultString(FormatSAPI.jsString(obj.toString()));
		}
		return ctx.vmRaise("TypeError");
	}
	
	@Override
	public boolean execIsConstant() {
		
		return true;
	}
	
	@Override
	public Class<? extends BasePrimitiveString> execResultClassJava() {
		
		return BasePrimitiveString.class;
	}
}
