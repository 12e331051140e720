/*
 * Exposes a Java instance field as a script property whose value is read reflectively. Each read
 * first finds the Java object behind the script object, then converts the field value with
 * `converterResult`. If no such object exists, reads yield `undefined`.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Field;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class HandlerConstantInstance extends BaseAbstract implements ReflectReference<HandlerConstantInstance> {
	private final String context;

	private final Field field;

	/**
	 * The cast lets `field.get` results, typed `Object`, be passed to the converter; it is
	 * unchecked.
	 */
	private final ControlType<Object, ?> converterResult;

	HandlerConstantInstance(final String context, final Field field, final ControlType<?, ?> converterResult) {
		this.context = context;
		this.field = field;
		this.converterResult = (ControlType<Object, ?>) converterResult;
	}

	@Override
	public BaseObject basePrototype() {
		return BaseFunction.PROTOTYPE;
	}

	@Override
	public short propertyAttributes(final CharSequence name) {
		// Every property name reports the same attribute value, 8, whereas the static handler
		// reports 0.
		return 8;
	}

	@Override
	public ExecStateCode propertyGetCtxResult(
			final ExecProcess ctx,
			final BaseObject object,
			final BasePrimitive<?> name,
			final ResultHandler store) {
		// A null from `getInstanceForNative` means there is no Java object to read, so `undefined`
		// is returned instead of raising.
		final Object i = ReflectReference.getInstanceForNative(object, this.field);
		if (i == null) {
			return store.execReturnUndefined(ctx);
		}
		try {
			return this.converterResult.convertJavaToCtxResult(ctx, this.field.get(i), store);
		} catch (final IllegalAccessException e) {
			// An `IllegalAccessException` is wrapped unchecked, because this method's signature
			// declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	public BaseObject reflectReadNative(final ExecProcess context, final BaseObject test, final String name) {
		// This path follows the same null rule as `propertyGetCtxResult` but returns the value
		// directly.
		final Object i = ReflectReference.getInstanceForNative(test, this.field);
		if (i == null) {
			return BaseObject.UNDEFINED;
		}
		try {
			return this.converterResult.convertJavaToAnyNative(this.field.get(i));
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		// Prefixes the field description with the context string given at construction.
		return this.context + ": " + Reflect.describeField(this.field);
	}

	@Override
	public Object baseDescribe() {
		// Explicitly uses the `ReflectReference` default implementation.
		return ReflectReference.super.baseDescribe();
	}
}
