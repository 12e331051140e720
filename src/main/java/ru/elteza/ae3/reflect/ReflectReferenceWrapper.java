/*
 * Adapts a BaseProperty to the reference interface by forwarding each read and write to that
 * property with the caller's instance and name, so results depend on the property and the instance
 * given. The attribute bits fixed at construction are what it reports for any name.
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

	private final BaseProperty property;

	public ReflectReferenceWrapper(final BaseProperty property, final short attributes) {

		this.property = property;
		this.attributes = attributes;
	}
	
	@Override
	public final short propertyAttributes(final CharSequence name) {
		
		return this.attributes;
	}
	
	@Override
	public final BaseObject propertyGet(final BaseObject instance, final BasePrimitiveString name) {
		
		return this.property.propertyGet(instance, name);
	}
	
	@Override
	public final BaseObject propertyGet(final BaseObject instance, final String name) {
		
		return this.property.propertyGet(instance, name);
	}
	
	@Override
	public final BaseObject propertyGetAndSet(final BaseObject instance, final String name, final BaseObject value) {
		
		// The get-and-set behaviour, including which value is returned, belongs to the wrapped
		// property.
		return this.property.propertyGetAndSet(instance, name, value);
	}

	@Override
	public final ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject object, final BasePrimitive<?> name, final ResultHandler store) {

		return this.property.propertyGetCtxResult(ctx, object, name, store);
	}
	
	@Override
	public final boolean propertySet(final BaseObject instance, final CharSequence name, final BaseObject value, final short attributes) {

		// The caller's attributes are forwarded here, whereas reflectWriteNative passes the
		// attributes given at construction.
		return this.property.propertySet(instance, name, value, attributes);
	}

	@Override
	public final BaseObject reflectReadNative(final ExecProcess context, final BaseObject instance, final String name) {

		// The execution context is dropped; the read goes through the plain propertyGet overload
		// that takes a String name.
		return this.property.propertyGet(instance, name);
	}
	
	@Override
	public final boolean reflectWriteNative(final ExecProcess context, final BaseObject instance, final CharSequence name, final BaseObject value) {

		// Native writes always carry this reference's own attribute bits to the property.
		return this.property.propertySet(instance, name, value, this.attributes);
	}
	
	@Override
	public Object baseDescribe() {
		
		// use the reference's own description rather than the inherited one
		return ReflectReference.super.baseDescribe();
	}
}
