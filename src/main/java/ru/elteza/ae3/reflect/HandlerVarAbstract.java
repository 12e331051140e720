/*
 * Exposes one Java field as a script property, reading and writing it through
 * java.lang.reflect.Field. Two flags set by the subclasses choose the path: whether the field
 * belongs to the Java object behind the script instance or is static, and whether it holds script
 * values or needs the converter on each access.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Field;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** A property backed by a field: of the Java object of the instance or static; holding script
 * values, read and written as they are, or Java values, converted on every read and write.
 * @param <T> the type of the subclass */
abstract class HandlerVarAbstract<T> extends BaseAbstract implements ReflectReference<T> {
	private final String context;

	private final Field field;

	@SuppressWarnings("rawtypes")
	private final ControlType converter;

	private final boolean ofInstance;

	private final boolean holdsScriptValues;

	HandlerVarAbstract(final String context, final Field field, final ControlType<?, ?> converter, final boolean ofInstance, final boolean holdsScriptValues) {
		this.context = context;
		this.field = field;
		this.converter = converter;
		this.ofInstance = ofInstance;
		this.holdsScriptValues = holdsScriptValues;
	}

	@Override
	public short propertyAttributes(final CharSequence name) {
		return this.ofInstance
			? (short) 3
			: (short) 1;
	}

	@Override
	public ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject instance, final BasePrimitive<?> name, final ResultHandler store) {
		// The name becomes a Java string and the value read is handed to the store, so the reading
		// logic lives only in reflectReadNative.
		return store.execReturn(ctx, this.reflectReadNative(ctx, instance, name.baseToJavaString()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public BaseObject reflectReadNative(final ExecProcess ctx, final BaseObject instance, final String name) {
		final Object object = this.ofInstance
			? ReflectReference.getInstanceForNative(instance, this.field)
			: null;
		// An instance with no Java object yields undefined instead of reaching Field.get, which
		// would throw on a null receiver for an instance field.
		if (this.ofInstance && object == null) {
			return BaseObject.UNDEFINED;
		}
		try {
			final Object value = this.field.get(object);
			if (!this.holdsScriptValues) {
				return this.converter.convertJavaToAnyNative(value);
			}
			// A script-valued field holding Java null reads as script null.
			return value == null
				? BaseObject.NULL
				: (BaseObject) value;
		} catch (final IllegalAccessException e) {
			// Rethrown unchecked because this method declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean reflectWriteNative(final ExecProcess ctx, final BaseObject instance, final CharSequence name, final BaseObject value) {
		final Object object = this.ofInstance
			? ReflectReference.getInstanceForNative(instance, this.field)
			: null;
		if (this.ofInstance && object == null) {
			// A missing Java object reports the write as not done.
			return false;
		}
		try {
			// A value goes in as it is only when the field type accepts it; otherwise it is
			// converted, even for a script-valued field.
			this.field.set(object, this.holdsScriptValues && this.field.getType().isInstance(value)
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
