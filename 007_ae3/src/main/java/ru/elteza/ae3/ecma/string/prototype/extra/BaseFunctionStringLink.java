/*
 * Implements the one-argument string method link. The string form of this and the first argument
 * go to FormatSAPI.xmlElement with tag "a" and attribute "href", and the returned text becomes the
 * call's string result.
 */
package ru.elteza.ae3.ecma.string.prototype.extra;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.exec.ExecCallableFull;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.sapi.FormatSAPI;

public final class BaseFunctionStringLink extends BaseFunctionAbstract implements ExecCallableFull {
	public BaseFunctionStringLink() {
		// empty
	}
	
	@Override
	public String toString() {
		
		return "[Function built-in extra String.prototype.link(href)]";
	}
	
	/**
	 * All three argument counts are 1; only the first argument is ever read.
	 */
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
		
		return 1;
	}
	
	/**
	 * Follows the same steps as the anchor built-in; only the attribute name passed to xmlElement
	 * differs.
	 */
	public ExecStateCode execCallImpl(final ExecProcess ctx) throws Exception {
		
		final BaseObject string = ctx.rb4CT.baseToString();
		assert string != null : "NULL java value (as this)";
		final BaseObject href = ctx.baseGetFirst(null);
		return ctx.vmSetCallResultString(//
				FormatSAPI.xmlElement( //
						"a", //
						"href", //
						href, //
						string //
				));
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
