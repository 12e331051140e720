package ru.elteza.ae3.base;

import java.util.Iterator;

import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Native script objects, and Object.defineProperty and Object.defineProperties for them. */
public interface BaseNative extends BaseObject {
	/** @param object the object
	 * @param properties property names and their descriptors
	 * @return the object */
	static BaseObject defineProperties(final BaseObject object, final BaseObject properties) {
		for (final Iterator<String> i = properties.baseKeysOwn(); i.hasNext();) {
			final String name = i.next();
			BaseNative.defineProperty(object, Base.forString(name), properties.baseGet(name, BaseObject.UNDEFINED));
		}
		return object;
	}

	/** Defines a property from a descriptor: value, writable, enumerable, configurable, or get and
	 * set.
	 *
	 * @param object the object
	 * @param name property name
	 * @param descriptor the descriptor
	 * @return the object */
	static BaseObject defineProperty(final BaseObject object, final BaseObject name, final BaseObject descriptor) {
		if (descriptor.baseIsPrimitive()) {
			throw new BaseNativeErrorTypeError("Property description must be an object: " + descriptor);
		}
		final short attributes = (short) ((Base.getBoolean(descriptor, "writable", false)
			? 1
			: 0) | (Base.getBoolean(descriptor, "enumerable", false)
				? 2
				: 0) | (Base.getBoolean(descriptor, "configurable", false)
					? 4
					: 0));
		final String key = name.baseToJavaString();
		final BaseFunction getter = descriptor.baseGet("get", BaseObject.UNDEFINED).baseCall();
		final BaseFunction setter = descriptor.baseGet("set", BaseObject.UNDEFINED).baseCall();
		if (getter == null && setter == null) {
			if (!object.baseDefine(key, descriptor.baseGet("value", BaseObject.UNDEFINED), attributes)) {
				throw new BaseNativeErrorTypeError("Cannot define property: " + key);
			}
			return object;
		}
		if (!(object instanceof BaseEditable) || !((BaseEditable) object).setOwnProperty(key, new PropertyAccessor(getter, setter, attributes), attributes)) {
			throw new BaseNativeErrorTypeError("Cannot define accessor property: " + key);
		}
		return object;
	}

	/** @param ctx the process
	 * @param store where the object goes
	 * @param object the object
	 * @param properties property names and their descriptors
	 * @return the state code */
	static ExecStateCode vmDefineProperties(final ExecProcess ctx, final ResultHandler store, final BaseObject object, final BaseObject properties) {
		try {
			return store.execReturn(ctx, BaseNative.defineProperties(object, properties));
		} catch (final BaseNativeError e) {
			return ctx.vmThrow(e);
		}
	}

	/** @param ctx the process
	 * @param store where the object goes
	 * @param object the object
	 * @param name property name
	 * @param descriptor the descriptor
	 * @return the state code */
	static ExecStateCode vmDefineProperty(final ExecProcess ctx, final ResultHandler store, final BaseObject object, final BaseObject name, final BaseObject descriptor) {
		try {
			return store.execReturn(ctx, BaseNative.defineProperty(object, name, descriptor));
		} catch (final BaseNativeError e) {
			return ctx.vmThrow(e);
		}
	}
}
