/*
 * Serves a fixed, already native BaseObject as a property value. Every read path, whether direct,
 * through the process or by reflection, returns the same stored object with no conversion. The
 * context string is used only in toString.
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

final class HandlerConstantValue extends BaseAbstract implements ReflectReference<HandlerConstantValue> {
	private final String context;
	
	private final BaseObject value;
	
	HandlerConstantValue(final String context, final BaseObject value) {
		
		this.context = context;
		this.value = value;
	}
	
	@Override
	public BaseObject basePrototype() {
		
		return BaseObject.PROTOTYPE;
	}
	
	@Override
	public short propertyAttributes(final CharSequence name) {
		
		// Zero attribute bits for every name; the name is ignored.
		return 0;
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
		
		// The incoming value is not stored, so after this call the property still yields the held
		// constant, which is also the return value.
		return this.value;
	}
	
	@Override
	public ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject object, final BasePrimitive<?> name, final ResultHandler store) {
		
		return store.execReturn(ctx, this.value);
	}
	
	@Override
	public BaseObject reflectReadNative(final ExecProcess context, final BaseObject object, final String name) {
		
		return this.value;
	}
	
	@Override
	public String toString() {
		
		// A null value is reported as class=null rather than causing a NullPointerException on
		// getClass.
		return this.context + ": class=" + (this.value == null
			? null
			: this.value.getClass().getName()) + ", value=" + Ecma.toEcmaSourceCompact(this.value);
	}
}
