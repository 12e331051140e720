package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Used when a function is a getter. */
interface ReflectGetter {

	/** @param ctx
	 * @param instance
	 * @param store
	 * @return ExecStateCode */
	ExecStateCode reflectGetCtxResult(ExecProcess ctx, BaseObject instance, ResultHandler store);

	/** @param ctx
	 * @param instance
	 * @return BaseObject */
	BaseObject reflectGetNative(ExecProcess ctx, BaseObject instance);
}
