/*
 * Holds one BaseObject as a property reference. Every read (both propertyGet overloads,
 * propertyGetCtxResult and reflectReadNative) returns the stored value, and every write
 * (propertySet, reflectWriteNative and propertyGetAndSet) replaces it; the instance and name
 * arguments are ignored throughout. Anyone holding the same reference sees the latest write.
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
	
	/**
	 * Fixed at construction and reported for every name; the attributes passed to propertySet are
	 * not stored.
	 */
	private final short attributes;

	private BaseObject value;

	ReflectReferenceValue(final BaseObject value, final short attributes) {

		this.value = value;
		this.attributes = attributes;
	}
	
	@Override
	public final BaseObject basePrototype() {
		
		return BaseObject.PROTOTYPE;
	}
	
	@Override
	public final short propertyAttributes(final CharSequence name) {
		
		return this.attributes;
	}
	
	@Override
	public final BaseObject propertyGet(final BaseObject instance, final BasePrimitiveString name) {
		
		return this.value;
	}
	
	@Override
	public final BaseObject propertyGet(final BaseObject instance, final String name) {
		
		return this.value;
	}
	
	@Override
	public final BaseObject propertyGetAndSet(final BaseObject instance, final String name, final BaseObject value) {
		
		// The return value is captured before the finally block runs, so the caller gets the old
		// value while the field already holds the new one. For example, holding A and called with
		// B, it returns A and afterwards holds B.
		try {
			return this.value;
		} finally {
			this.value = value;
		}
	}
	
	@Override
	public final ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject object, final BasePrimitive<?> name, final ResultHandler store) {

		return store.execReturn(ctx, this.value);
	}
	
	@Override
	public final boolean propertySet(final BaseObject instance, final CharSequence name, final BaseObject value, final short attributes) {

		this.value = value;
		return true;
	}
	
	@Override
	public final BaseObject reflectReadNative(final ExecProcess context, final BaseObject object, final String name) {

		return this.value;
	}
	
	@Override
	public final boolean reflectWriteNative(final ExecProcess context, final BaseObject object, final CharSequence name, final BaseObject value) {

		this.value = value;
		return true;
	}
	
	@Override
	public final String toString() {
		
		// A null value prints as class=null; the value itself is passed to
		// Ecma.toEcmaSourceCompact as it stands.
		return "class=" + (this.value == null
				? null
				: this.value.getClass().getName()) + ", value=" + Ecma.toEcmaSourceCompact(this.value);
	}
	
	@Override
	public Object baseDescribe() {
		
		// use the reference's own description rather than the inherited one
		return ReflectReference.super.baseDescribe();
	}
}
