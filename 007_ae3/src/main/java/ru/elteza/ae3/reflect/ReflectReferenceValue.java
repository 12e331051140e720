/*
 * Holds one mutable native value and serves it as a property whose attributes are fixed when it is
 * built. Every read path returns the held value and every write path replaces it. Instance, name
 * and context arguments are accepted but never consulted, so one holder acts the same under any
 * name or owner.
 */
package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.ecma.Ecma;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class ReflectReferenceValue extends BaseAbstract implements ReflectReference<ReflectReferenceValue> {
	private final short attributes;

	/**
	 * Not final, because every write path replaces it.
	 */
	private BaseObject value;

	ReflectReferenceValue(final BaseObject value, final short attributes) {
		this.value = value;
		this.attributes = attributes;
	}

	@Override
	public BaseObject basePrototype() {

		return BaseObject.PROTOTYPE;
	}

	@Override
	public short propertyAttributes(final CharSequence name) {

		return this.attributes;
	}

	@Override
	public BaseObject propertyGet(final BaseObject instance, final BasePrimitiveString name) {

		return this.value;
	}

	@Override
	public BaseObject propertyGet(final BaseObject instance, final String name) {

		return this.value;
	}

	@Override
	public BaseObject propertyGetAndSet(final BaseObject instance, final String name, final BaseObject value) {

		// Returns the old value, then stores the new one: holding A, a call with B returns A and
		// leaves B held.
		try {
			return this.value;
		} finally {
			this.value = value;
		}
	}

	@Override
	public ExecStateCode propertyGetCtxResult(
			final ExecProcess ctx,
			final BaseObject object,
			final BasePrimitive<?> name,
			final ResultHandler store) {

		return store.execReturn(ctx, this.value);
	}

	@Override
	public boolean propertySet(
			final BaseObject instance,
			final CharSequence name,
			final BaseObject value,
			final short attributes) {

		// The passed attributes are dropped; the attributes fixed at construction stay in force.
		this.value = value;
		return true;
	}

	@Override
	public BaseObject reflectReadNative(final ExecProcess context, final BaseObject object, final String name) {

		return this.value;
	}

	@Override
	public boolean reflectWriteNative(
			final ExecProcess context,
			final BaseObject object,
			final CharSequence name,
			final BaseObject value) {

		this.value = value;
		return true;
	}

	@Override
	public String toString() {

		// An empty holder shows "class=null" before the compact source form of the value.
		return "class=" + (this.value == null
				? null
				: this.value.getClass().getName()) + ", value=" + Ecma.toEcmaSourceCompact(this.value);
	}
}
