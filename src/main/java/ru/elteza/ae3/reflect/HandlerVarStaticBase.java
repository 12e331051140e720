package ru.elteza.ae3.reflect;

import java.lang.reflect.Field;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** A property backed by a static field that holds script values: they are read and written as
 * they are. */
final class HandlerVarStaticBase extends BaseAbstract implements ReflectReference<HandlerVarStaticBase> {
	private final String context;

	private final Field field;

	@SuppressWarnings("rawtypes")
	private final ControlType converter;

	/** @param context the property name
	 * @param field the field
	 * @param converter converts its values */
	HandlerVarStaticBase(final String context, final Field field, final ControlType<?, ?> converter) {
		this.context = context;
		this.field = field;
		this.converter = converter;
	}

	@Override
	public short propertyAttributes(final CharSequence name) {
		return 1;
	}

	@Override
	public ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject instance, final BasePrimitive<?> name, final ResultHandler store) {
		return store.execReturn(ctx, this.reflectReadNative(ctx, instance, name.baseToJavaString()));
	}

	@Override
	public BaseObject reflectReadNative(final ExecProcess ctx, final BaseObject instance, final String name) {
		try {
			final Object value = this.field.get(null);
			return value == null
				? BaseObject.NULL
				: (BaseObject) value;
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean reflectWriteNative(final ExecProcess ctx, final BaseObject instance, final CharSequence name, final BaseObject value) {
		try {
			this.field.set(null, this.field.getType().isInstance(value)
				? value
				: this.converter.convertAnyNativeToJava(value));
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
