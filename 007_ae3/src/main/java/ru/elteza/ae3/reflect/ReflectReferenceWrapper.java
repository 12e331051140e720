/*
 * Adapts any BaseProperty into a reflected reference that forwards reads, writes and context-based
 * reads to it. Its own attribute value is fixed at construction, and that value is what it
 * reports. The reflect-level read and write go through the plain property calls and drop the
 * process context, so the wrapped property never sees one.
 */
package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseProperty;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class ReflectReferenceWrapper extends BaseAbstract implements ReflectReference<ReflectReferenceWrapper> {
	private final short attributes;

	/**
	 * All reads and writes are forwarded here; this class keeps no value of its own.
	 */
	private final BaseProperty property;

	/** @param property
	 * @param attributes */
	public ReflectReferenceWrapper(final BaseProperty property, final short attributes) {
		this.property = property;
		this.attributes = attributes;
	}

	@Override
	public short propertyAttributes(final CharSequence name) {

		return this.attributes;
	}

	@Override
	public BaseObject propertyGet(final BaseObject instance, final BasePrimitiveString name) {

		return this.property.propertyGet(instance, name);
	}

	@Override
	public BaseObject propertyGet(final BaseObject instance, final String name) {

		return this.property.propertyGet(instance, name);
	}

	@Override
	public BaseObject propertyGetAndSet(final BaseObject instance, final String name, final BaseObject value) {

		return this.property.propertyGetAndSet(instance, name, value);
	}

	@Override
	public ExecStateCode propertyGetCtxResult(
			final ExecProcess context,
			final BaseObject instance,
			final BasePrimitive<?> name,
			final ResultHandler store) {

		// The context-based read keeps the caller's context, unlike reflectReadNative below.
		return this.property.propertyGetCtxResult(context, instance, name, store);
	}

	@Override
	public boolean propertySet(
			final BaseObject instance,
			final CharSequence name,
			final BaseObject value,
			final short attributes) {

		// Here the caller's attributes are forwarded as given.
		return this.property.propertySet(instance, name, value, attributes);
	}

	@Override
	public BaseObject reflectReadNative(final ExecProcess context, final BaseObject instance, final String name) {

		// Uses the String-name read of the wrapped property and drops the context.
		return this.property.propertyGet(instance, name);
	}

	@Override
	public boolean reflectWriteNative(
			final ExecProcess context,
			final BaseObject instance,
			final CharSequence name,
			final BaseObject value) {

		// Unlike propertySet, the attributes fixed in this wrapper are used, not any supplied by
		// the caller.
		return this.property.propertySet(instance, name, value, this.attributes);
	}
}
