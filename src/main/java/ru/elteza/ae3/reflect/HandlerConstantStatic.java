/*
 * Exposes a static Java field as a script property. Every read path ignores the instance and the
 * name and calls `field.get(null)` again, so changes to the field are seen on the next read.
 * Results pass through `converterResult`, either returned directly or sent to a `ResultHandler`.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Field;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class HandlerConstantStatic extends BaseAbstract implements ReflectReference<HandlerConstantStatic> {
	
	private final String context;
	
	private final Field field;
	
	/**
	 * An unchecked cast that lets the `Object` from `field.get` reach the converter.
	 */
	private final ControlType<Object, ?> converterResult;
	
	HandlerConstantStatic(final String context, final Field field, final ControlType<?, ?> converterResult) {
		
		this.context = context;
		this.field = field;
		this.converterResult = (ControlType<Object, ?>)converterResult;
	}
	
	@Override
	public BaseObject basePrototype() {
		
		return BaseFunction.PROTOTYPE;
	}
	
	@Override
	public short propertyAttributes(final CharSequence name) {
		
		// Every property name reports attribute value 0.
		return 0;
	}
	
	/**
	 * This overload and the `String` overload below behave the same: neither reads `instance` or
	 * `name`.
	 */
	@Override
	public BaseObject propertyGet(final BaseObject instance, final BasePrimitiveString name) {
		
		try {
			// The null target is allowed because the field is static; reading an instance field
			// this way would fail in `field.get`.
			return this.converterResult.convertJavaToAnyNative(this.field.get(null));
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public BaseObject propertyGet(final BaseObject instance, final String name) {
		
		try {
			return this.converterResult.convertJavaToAnyNative(this.field.get(null));
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public ExecStateCode propertyGetCtxResult(final ExecProcess context,
											  final BaseObject test,
											  final BasePrimitive<?> name,
											  final ResultHandler result) {
		
		try {
			// This is the result-handler variant; the converted value goes into `result` instead
			// of being returned.
			return this.converterResult.convertJavaToCtxResult(context, this.field.get(null), result);
		} catch (final IllegalAccessException e) {
			// An `IllegalAccessException` is wrapped unchecked in every read path.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public BaseObject reflectReadNative(final ExecProcess context, final BaseObject test, final String name) {
		
		try {
			return this.converterResult.convertJavaToAnyNative(this.field.get(null));
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String toString() {
		
		// Prefixes the field description with the context string given at construction.
		return this.context + ": " + Reflect.describeField(this.field);
	}
	
	@Override
	public Object baseDescribe() {
		
		// Explicitly uses the `ReflectReference` default implementation.
		return ReflectReference.super.baseDescribe();
	}
}
