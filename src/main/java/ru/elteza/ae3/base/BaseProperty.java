package ru.elteza.ae3.base;

import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** A property slot of an object: a plain value, or something that computes it. */
public interface BaseProperty {
	/** @param name property name
	 * @return attributes: 1 - writable, 2 - enumerable, 4 - configurable */
	short propertyAttributes(CharSequence name);

	/** @param instance the object the property is read on
	 * @param name property name
	 * @return the value */
	default BaseObject propertyGet(final BaseObject instance, final BasePrimitiveString name) {
		return this.propertyGet(instance, name.toString());
	}

	/** @param instance the object the property is read on
	 * @param name property name
	 * @return the value */
	BaseObject propertyGet(BaseObject instance, String name);

	/** @param instance the object the property is set on
	 * @param name property name
	 * @param value the new value
	 * @return the old value */
	BaseObject propertyGetAndSet(BaseObject instance, String name, BaseObject value);

	/** @param ctx the process
	 * @param instance the object the property is read on
	 * @param name property name
	 * @param store where the value goes
	 * @return the state code of the handler */
	default ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject instance, final BasePrimitive<?> name, final ResultHandler store) {
		return store.execReturn(ctx, this.propertyGet(instance, name.baseToJavaString()));
	}

	/** @param instance the object the property is set on
	 * @param name property name
	 * @param value the new value
	 * @param attributes the attributes wanted
	 * @return false when the value was not set */
	boolean propertySet(BaseObject instance, CharSequence name, BaseObject value, short attributes);
}
