package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;

/** A callable that calls another one. */
public interface ExecCallableWrapper extends ExecCallable {
	@Override
	default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
		return this.function().execCallPrepare(ctx, instance, store, inline, arguments);
	}

	/** @return the callable called */
	ExecCallable function();
}
