/*
 * Returns the millisecond time held by a Date, taken either from the instance itself or from the
 * Date its baseValue() yields. No Calendar or time zone is involved, because the raw millisecond
 * value is returned as is. callLJ0 throws IllegalArgumentException when neither is a Date, while
 * execCallPrepare raises a script error through ctx.
 */
package ru.elteza.ae3.ecma.date.prototype;

import java.util.Date;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/**
 * @category Date Built-ins
 */
public final class BaseFunctionGetTime extends BaseFunctionAbstract
implements ExecCallableJava.JavaLongJ0, ExecCallable.ForStore.UseStore0 {
	@Override
	public long callLJ0(final BaseObject instance) {
		if (!(instance instanceof Date)) {
			// The fallback to baseValue() lets an object that is not itself a Date still answer
			// when its base value is one.
			final Object value = instance.baseValue();
			if (value instanceof Date) {
				final Date date = (Date) value;
				return date.getTime();
			}
			throw new IllegalArgumentException("Not a date!");
		}
		final Date date = (Date) instance;
		return date.getTime();
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline) {
		if (!(instance instanceof Date)) {
			final Object value = instance.baseValue();
			if (value instanceof Date) {
				final Date date = (Date) value;
				return store.execReturnNumeric(ctx, date.getTime());
			}
			return ctx.vmRaise("Not a date!");
		}
		final Date date = (Date) instance;
		return store.execReturnNumeric(ctx, date.getTime());
	}

	@Override
	public boolean execIsConstant() {
		return false;
	}

	@Override
	public Class<? extends Object> execResultClassJava() {
		return Number.class;
	}

	@Override
	public String toString() {
		return "[Function built-in getTime() method]";
	}
}
