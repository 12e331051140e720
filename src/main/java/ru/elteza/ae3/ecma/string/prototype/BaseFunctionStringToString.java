/*
 * Returns the string value of a string receiver and rejects any other receiver. callSJ0 rejects it
 * with an IllegalArgumentException. execCallPrepare raises a script type error through the
 * process. A single shared INSTANCE is exposed, and the constructor is private.
 */
package ru.elteza.ae3.ecma.string.prototype;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.exec.ExecCallableBase;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;
import ru.elteza.ae3.reflect.ReflectionHidden;

/**
 * Function String.prototype.toString()
 */
public final class BaseFunctionStringToString extends BaseFunctionAbstract
		implements
			ExecCallableBase.ExecStore0,
			ExecCallableJava.JavaStringJ0 {

	public static final BaseFunctionStringToString INSTANCE = new BaseFunctionStringToString();

	private BaseFunctionStringToString() {

	}

	/**
	 * The exception message names the receiver's Java class.
	 */
	@Override
	@ReflectionHidden
	public String callSJ0(final BaseObject instance) {

		if (instance instanceof CharSequence) {
			return instance.baseToJavaString();
		}
		throw new IllegalArgumentException("instanceClass: " + instance.getClass().getName());
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline) {

		assert instance != null : "NULL java value (as this)";
		// Acceptance rests on the Java CharSequence interface, so any base object implementing it
		// counts as a string here. The value returned is the receiver's baseToString result.
		if (instance instanceof CharSequence) {
			return store.execReturn(ctx, instance.baseToString());
		}
		return ctx.vmRaiseType("instanceClass: " + instance.getClass().getName());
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

		return "[Function built-in String.prototype.toString()]";
	}
}
