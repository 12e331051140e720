/*
 * Represents one Java value, such as an enum constant, as a native object whose properties come
 * from the shared native prototype valueNative. Property lookups go to valueNative's own
 * properties but hide any property that is itself a HandlerEnumValue, so sibling constants are not
 * reachable from a single constant. The object reports no plain own keys. Only baseKeysOwnAll
 * lists keys, and it filters them through IteratorIgnore. When a handler is used as a property, it
 * yields itself only when read through a BaseReflectedClass; any other holder gets undefined.
 */
package ru.elteza.ae3.reflect;

import java.util.Iterator;
import java.util.NoSuchElementException;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseProperty;
import ru.elteza.ae3.base.reflected.BaseReflectedClass;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class HandlerEnumValue<T> extends BaseAbstract implements ReflectReference<T> {
	/** Skips keys whose properties are enum values themselves */
	static final class IteratorIgnore<T extends CharSequence> implements Iterator<T> {
		/**
		 * Object whose properties decide which keys are skipped; here it is the same prototype
		 * that supplies the keys.
		 */
		private final BaseObject ignoreChecker;
		
		private final Iterator<T> wrapped;
		
		/**
		 * Key fetched ahead of time; null marks the end. A null key from the wrapped iterator
		 * would therefore end the iteration early.
		 */
		private T next;
		
		IteratorIgnore(final BaseObject ignoreChecker, final Iterator<T> wrapped) {
			
			this.ignoreChecker = ignoreChecker;
			this.wrapped = wrapped;
			// Fetching ahead in the constructor lets hasNext answer without moving the wrapped
			// iterator.
			this.next = this.searchNext();
		}
		
		@Override
		public boolean hasNext() {
			
			if (this.next != null) {
				return true;
			}
			return false;
		}
		
		@Override
		public T next() {
			
			if (this.next == null) {
				throw new NoSuchElementException();
			}
			try {
				return this.next;
			} finally {
				// Runs after the return value has been chosen, so the caller gets the key fetched
				// ahead while the following key is looked up.
				this.next = this.searchNext();
			}
		}
		
		@Override
		public void remove() {
			
			throw new UnsupportedOperationException();
		}
		
		private T searchNext() {
			
			for (;this.wrapped.hasNext();) {
				final T next = this.wrapped.next();
				// Skips keys that resolve through baseFindProperty to enum value handlers. For
				// example, with keys ONE, name and TWO, where ONE and TWO are constants, only name
				// is returned.
				if (!(this.ignoreChecker.baseFindProperty(next) instanceof HandlerEnumValue<?>)) {
					return next;
				}
			}
			return null;
		}
	}
	
	private final String context;
	
	private final T valueJava;
	
	private final ValueReflectionImpl<?> valueNative;
	
	HandlerEnumValue(final String context, final T value, final ValueReflectionImpl<?> prototype) {
		
		// Checked only when assertions are enabled; baseValue returns this object without any
		// further check.
		assert value != null : "NULL argument";
		this.context = context;
		this.valueJava = value;
		this.valueNative = prototype;
	}
	
	@Override
	public BaseObject baseGet(final BasePrimitiveString name, final BaseObject defaultValue) {
		
		final BaseProperty property = this.valueNative.baseGetOwnProperty(name);
		// A missing property and a hidden enum constant both yield defaultValue. Otherwise the
		// property is read with this wrapper as the receiver, so getters see the enum value and
		// not the prototype.
		return property == null || property instanceof HandlerEnumValue<?>
			? defaultValue
			: property.propertyGet(this, name);
	}
	
	@Override
	public BaseObject baseGet(final String name, final BaseObject defaultValue) {
		
		final BaseProperty property = this.valueNative.baseGetOwnProperty(name);
		return property == null || property instanceof HandlerEnumValue<?>
			? defaultValue
			: property.propertyGet(this, name);
	}
	
	@Override
	public BaseProperty baseGetOwnProperty(final BasePrimitiveString name) {
		
		final BaseProperty property = this.valueNative.baseGetOwnProperty(name);
		// A missing property gives null, because null fails instanceof, so both cases report that
		// no own property exists.
		return property instanceof HandlerEnumValue<?>
			? null
			: property;
	}
	
	@Override
	public BaseProperty baseGetOwnProperty(final String name) {
		
		final BaseProperty property = this.valueNative.baseGetOwnProperty(name);
		return property instanceof HandlerEnumValue<?>
			? null
			: property;
	}
	
	@Override
	public boolean baseHasKeysOwn() {
		
		// The own-key methods here report no keys; enumeration of the prototype's keys happens
		// only through baseKeysOwnAll.
		return false;
	}
	
	@Override
	public Iterator<String> baseKeysOwn() {
		
		return BaseObject.ITERATOR_EMPTY;
	}
	
	@Override
	public Iterator<? extends CharSequence> baseKeysOwnAll() {
		
		// The filter and the key source are the same prototype, so every listed key is checked
		// against the object that defines it.
		return new IteratorIgnore<>(this.valueNative, this.valueNative.baseKeysOwnAll());
	}
	
	@Override
	public Iterator<? extends BasePrimitive<?>> baseKeysOwnPrimitive() {
		
		return BaseObject.ITERATOR_EMPTY_PRIMITIVE;
	}
	
	@Override
	public BaseObject basePrototype() {
		
		// Inherits through the prototype's own prototype, so valueNative provides own properties
		// but is not itself on the chain.
		return this.valueNative.basePrototype();
	}
	
	@Override
	public T baseValue() {
		
		return this.valueJava;
	}
	
	@Override
	public short propertyAttributes(final CharSequence name) {
		
		return 0;
	}
	
	@Override
	public ExecStateCode propertyGetCtxResult(final ExecProcess ctx,
												final BaseObject object,
												final BasePrimitive<?> name,
												final ResultHandler store) {
		
		// Only a read through the reflected class exposes the constant; reading the same name from
		// an instance of the type yields undefined.
		return store.execReturn(ctx, object instanceof BaseReflectedClass ? this : BaseObject.UNDEFINED);
	}
	
	@Override
	public BaseObject reflectReadNative(final ExecProcess context, final BaseObject object, final String name) {
		
		return object instanceof BaseReflectedClass ? this : BaseObject.UNDEFINED;
	}
	
	@Override
	public String toString() {
		
		return this.context + ": class=" + (this.valueJava == null
			? null
			: this.valueJava.getClass().getName());
	}
	
	@Override
	public ExecStateCode vmPropertyRead(final ExecProcess ctx,
										final BasePrimitiveString name,
										final BaseObject defaultValue,
										final ResultHandler store) {
		
		// This overload gives the property a chance to deliver its value through the process, with
		// this wrapper as the receiver.
		final BaseProperty property = this.valueNative.baseGetOwnProperty(name);
		return property == null || property instanceof HandlerEnumValue<?>
			? store.execReturn(ctx, defaultValue)
			: property.propertyGetCtxResult(ctx, this, name, store);
	}
	
	@Override
	public ExecStateCode vmPropertyRead(final ExecProcess ctx, final String name, final BaseObject defaultValue, final ResultHandler store) {
		
		final BaseProperty property = this.valueNative.baseGetOwnProperty(name);
		// The String overload reads the property synchronously with propertyGet and returns the
		// result through the store in one step.
		return store.execReturn(ctx, property == null || property instanceof HandlerEnumValue<?>
			? defaultValue
			: property.propertyGet(this, name));
	}
}
