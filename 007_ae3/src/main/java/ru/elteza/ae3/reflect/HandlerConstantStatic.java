/*
 * Exposes the value of one static Java field as a property, converting it to a native value on
 * every read. Each of the four read paths calls Field.get(null) and gives the result to
 * converterResult, so the receiver object and the property name never change the outcome. The
 * synchronous paths return the converted BaseObject. propertyGetCtxResult instead lets the
 * converter deliver the value through the ResultHandler of the running process. No value is
 * cached, so a changed static field shows up on the next read.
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

/** Static constant field getter, static field, java-to-js converter resolution required */
final class HandlerConstantStatic extends BaseAbstract implements ReflectReference<HandlerConstantStatic> {
	private final String context;
	
	private final Field field;
	
	/**
	 * Widened to ControlType<Object, ?> in the constructor, so the field value can be converted
	 * without a cast at each read.
	 */
	private final ControlType<Object, ?> converterResult;
	
	/** @param context
	 * @param field
	 * @param converterResult
	 *            what type of class should this converter return */
	HandlerConstantStatic(final String context, final Field field, final ControlType<?, ?> converterResult) {
		
		this.context = context;
		this.field = field;
		this.converterResult = (ControlType<Object, ?>) converterResult;
	}
	
	@Override
	public BaseObject basePrototype() {
		
		return BaseFunction.PROTOTYPE;
	}
	
	@Override
	public short propertyAttributes(final CharSequence name) {
		
		// Zero for every name, unlike the instance field handler, which returns 8.
		return 0;
	}
	
	@Override
	public BaseObject propertyGet(final BaseObject instance, final BasePrimitiveString name) {
		
		try {
			// Passing null as the receiver to Field.get works only because the field is static;
			// the instance argument is ignored.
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
	public ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject object, final BasePrimitive<?> name, final ResultHandler store) {
		
		try {
			return this.converterResult.convertJavaToCtxResult(ctx, this.field.get(null), store);
		} catch (final IllegalAccessException e) {
			// Access errors are thrown as unchecked exceptions rather than raised inside the
			// process, unlike the raise-based error handling of the method handlers.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public BaseObject reflectReadNative(final ExecProcess context, final BaseObject object, final String name) {
		
		try {
			return this.converterResult.convertJavaToAnyNative(this.field.get(null));
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String toString() {
		
		return this.context + ": " + Reflect.describeField(this.field);
	}
}
