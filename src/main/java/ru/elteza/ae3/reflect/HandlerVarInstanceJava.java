package ru.elteza.ae3.reflect;

import java.lang.reflect.Field;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** A property backed by a field that holds Java values: they are converted on every read and
 * write, in the Java object of the instance. */
final class HandlerVarInstanceJava extends BaseAbstract implements ReflectReference<HandlerVarInstanceJava> {
	private final String context;

	private final Field field;

	@SuppressWarnings("rawtypes")
	private final ControlType converter;

	/** @param context the property name
	 * @param field the field
	 * @param converter converts its values */
	HandlerVarInstanceJava(final String context, final Field field, final ControlType<?, ?> converter) {
		this.context = context;
		this.field = field;
		this.converter = converter;
	}

	@Override
	public short propertyAttributes(final CharSequence name) {
		return 3;
	}

	@Override
	public ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject instance, final BasePrimitive<?> name, final ResultHandler store) {
		return store.execReturn(ctx, this.reflectReadNative(ctx, instance, name.baseToJavaString()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public BaseObject reflectReadNative(final ExecProcess ctx, final BaseObject instance, final String name) {
		final Object object = ReflectReference.getInstanceForNative(instance, this.field);
		if (object == null) {
			return BaseObject.UNDEFINED;
		}
		try {
			return this.converter.convertJavaToAnyNative(this.field.get(object));
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean reflectWriteNative(final ExecProcess ctx, final BaseObject instance, final CharSequence name, final BaseObject value) {
		final Object object = ReflectReference.getInstanceForNative(instance, this.field);
		if (object == null) {
			return false;
		}
		try {
			this.field.set(object, this.converter.convertAnyNativeToJava(value));
			return true;
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return this.context + ": " + Reflect.describeField(this.field);
	}
}
