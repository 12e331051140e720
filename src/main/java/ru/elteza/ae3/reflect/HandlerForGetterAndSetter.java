/*
 * Builds one property from an optional getter, an optional setter and an optional fallback
 * handler, which is set once through setHandler. Reads use the getter if there is one, otherwise
 * the fallback, otherwise undefined. Writes use the setter if there is one, otherwise the
 * fallback, otherwise false. setGetter and setSetter can be called several times while methods are
 * gathered; each keeps the candidate with the highest preference, and the first one wins a tie.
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

final class HandlerForGetterAndSetter extends BaseAbstract implements ReflectReference<HandlerForGetterAndSetter>, ReflectSetter {
	
	private final String context;
	
	private ReflectFunction getter;
	
	private ReflectFunction setter;
	
	/**
	 * Used only for a direction, read or write, that has no function of its own; for example, a
	 * field handler covers reads when only a setter method exists.
	 */
	private ReflectReference<?> handler;
	
	HandlerForGetterAndSetter(final String context, final ReflectFunction getter, final ReflectFunction setter) {
		
		this.context = context;
		// A getter must be callable with no arguments; its acceptable maximum is not checked.
		assert getter == null || getter.execArgumentsMinimal() == 0: "Getter should have 0 arguments: getterClass=" + getter.getClass().getName() + ", getter=" + getter;
		this.getter = getter;
		assert setter == null || 1 >= setter.execArgumentsMinimal() && 1 <= setter.execArgumentsAcceptable(): "Setter should have 1 argument: setterClass=" + setter.getClass().getName() + ", setter=" + setter;
		this.setter = setter;
	}
	
	@Override
	public BaseObject basePrototype() {
		
		return BaseObject.PROTOTYPE;
	}
	
	/** Returns getter function
	 *
	 * @return ReflectFunction */
	public final ReflectFunction getGetter() {
		
		return this.getter;
	}
	
	@Override
	public final ReflectFunction getSetter() {
		
		return this.setter;
	}
	
	@Override
	public short propertyAttributes(final CharSequence name) {

		// writable (bit 1) when there is a setter or the fallback handler is writable
		return this.setter == null && (this.handler == null || (this.handler.propertyAttributes(name) & 1)
					== 0)
					? (short) 120
					: (short) 121;
	}
	
	@Override
	public ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject object, final BasePrimitive<?> name, final ResultHandler store) {
		
		if (this.getter == null) {
			return this.handler != null
					? this.handler.propertyGetCtxResult(ctx, object, name, store)
					: store.execReturnUndefined(ctx);
		}
		// The getter receives only the object and the store; the property name is not passed on.
		return this.getter.reflectGetCtxResult(ctx, object, store);
	}
 
	@Override
	public final BaseObject reflectReadNative(final ExecProcess ctx, final BaseObject object, final String name) {
		
		if (this.getter == null) {
			return this.handler != null
					? this.handler.reflectReadNative(ctx, object, name)
					: BaseObject.UNDEFINED;
		}
		return this.getter.reflectGetNative(ctx, object);
	}
	
	@Override
	public boolean reflectWriteNative(final ExecProcess ctx, final BaseObject object, final CharSequence name, final BaseObject value) {

		if (this.setter == null) {
			return this.handler != null
					? this.handler.reflectWriteNative(ctx, object, name, value)
					: false;
		}
		try {
			return this.setter.reflectSetNative(ctx, object, value);
		} catch (final InvocationTargetException e) {
			// Same unwrapping as the constant-and-setter handler: unchecked throwables and
			// non-masked exceptions are rethrown as they are, and checked ones are wrapped.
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
	
	final void setGetter(final ReflectFunction getter) {
		
		assert getter != null : "Getter is NULL";
		assert getter.execArgumentsMinimal() == 0: "Getter should have 0 arguments: getterClass=" + getter.getClass().getName() + ", getter=" + getter;
		// Strictly higher preference is needed to replace the getter, so among equal candidates
		// the first one registered stays.
		if (this.getter == null || this.getter.getPreference() < getter.getPreference()) {
			this.getter = getter;
		}
	}
	
	final void setHandler(final ReflectReference<?> handler) {
		
		// A second call is caught only when assertions are enabled; without them the later handler
		// silently replaces the earlier one.
		assert this.handler == null : "Handler is already defined!";
		this.handler = handler;
	}
	
	@Override
	public final void setSetter(final ReflectFunction setter) {
		
		assert setter != null : "Setter is NULL";
		assert 1 >= setter.execArgumentsMinimal() && 1 <= setter.execArgumentsAcceptable(): "Setter should have 1 argument: setterClass=" + setter.getClass().getName() + ", setter=" + setter;
		// keep the current setter unless the new one has a higher preference
		if (this.setter != null && this.setter.getPreference() >= setter.getPreference()) {
			return;
		}
		this.setter = setter;
	}
	
	@Override
	public String toString() {
		
		// The fallback is printed under the label field, which suggests it usually wraps a field
		// handler.
		return this.context + "{ get : " + this.getter + ", set : " + this.setter + ", field : " + this.handler + "}";
	}
}
