/*
 * Joins a read handler with an optional setter function into one property. Reads, whether through
 * the process or native, go straight to the constant handler. Writes call the setter's
 * reflectSetNative. When the target method throws, the original exception is unwrapped from
 * InvocationTargetException before it is rethrown. Several setters can be offered in turn;
 * setSetter keeps the one with the highest preference, and on a tie the first one offered stays.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.InvocationTargetException;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.exec.ExecNonMaskedException;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class HandlerForConstantAndSetter extends BaseAbstract implements ReflectReference<HandlerForConstantAndSetter>, ReflectSetter {
	private final ReflectReference<?> constant;
	
	private final String context;
	
	/**
	 * Not final because setSetter can replace it after construction; it may be null when the
	 * handler is built.
	 */
	private ReflectFunction setter;
	
	HandlerForConstantAndSetter(final String context, final ReflectReference<?> constant, final ReflectFunction setter) {
		
		this.context = context;
		assert constant != null;
		this.constant = constant;
		// A setter must accept exactly one argument, which means a minimum of at most one and an
		// acceptable count of at least one; a setter with a minimum of 0 and a maximum of 2
		// passes. Null is allowed here but not in setSetter.
		assert setter == null || 1 >= setter.execArgumentsMinimal() && 1 <= setter.execArgumentsAcceptable()
				: "Setter should have 1 argument: setterClass=" + setter.getClass().getName() + ", setter=" + setter;
		this.setter = setter;
	}
	
	@Override
	public BaseObject basePrototype() {
		
		return BaseObject.PROTOTYPE;
	}
	
	/** Returns the handler that supplies the property value
	 *
	 * @return ReflectReference */
	public ReflectReference<?> getConstant() {
		
		return this.constant;
	}
	
	@Override
	public final ReflectFunction getSetter() {
		
		return this.setter;
	}
	
	@Override
	public short propertyAttributes(final CharSequence name) {
		
		// Fixed attribute mask, the same for every name.
		return 57;
	}
	
	@Override
	public ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject object, final BasePrimitive<?> name, final ResultHandler store) {
		
		return this.constant.propertyGetCtxResult(ctx, object, name, store);
	}
	
	@Override
	public final BaseObject reflectReadNative(final ExecProcess ctx, final BaseObject object, final String name) {
		
		return this.constant.reflectReadNative(ctx, object, name);
	}
	
	@Override
	public boolean reflectWriteNative(final ExecProcess ctx, final BaseObject object, final CharSequence name, final BaseObject value) {
		
		try {
			// The boolean result comes from the setter itself; the constant handler is not
			// consulted on writes.
			return this.setter.reflectSetNative(ctx, object, value);
		} catch (final InvocationTargetException e) {
			// Unwraps the reflective wrapper so callers see the method's own exception. Non-masked
			// process exceptions, Errors and RuntimeExceptions pass through unchanged, and only
			// checked exceptions are wrapped.
			final Throwable t = e.getTargetException();
			if (t instanceof ExecNonMaskedException) {
				throw (ExecNonMaskedException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			throw new RuntimeException(t);
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public final void setSetter(final ReflectFunction setter) {
		
		assert setter != null : "Setter is NULL";
		assert 1 >= setter.execArgumentsMinimal() && 1 <= setter.execArgumentsAcceptable()
				: "Setter should have 1 argument: setterClass=" + setter.getClass().getName() + ", setter=" + setter;
		// keep the current setter unless the new one has a higher preference
		if (this.setter != null && this.setter.getPreference() >= setter.getPreference()) {
			// With equal preferences, for example 2 already held and 2 offered, the held setter
			// stays; an offer of 3 would replace it.
			return;
		}
		this.setter = setter;
	}
	
	@Override
	public String toString() {
		
		return this.context + "{ constant : " + this.constant + ", set : " + this.setter + "}";
	}
}
