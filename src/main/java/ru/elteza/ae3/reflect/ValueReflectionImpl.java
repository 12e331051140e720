/*
 * Exposes a Java class to the scripting object model as a reflected "Class" object whose members
 * are built from the class's constructors, enum constants, public nested classes, methods and
 * fields. initialize() fills the member map fields, the instance key list keys and the superClass
 * chain, then sets initialized and wakes waiting threads; most lookups and mutations block on this
 * object's monitor until that flag is set. Name lookups try own members first, then the merged
 * superclass and interface reflection, and baseFindProperty finally falls back to the prototype.
 * The convert methods unwrap chains of Value objects until they reach an instance of the reflected
 * class.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import ru.elteza.ae3.AbstractSAPI;
import ru.elteza.ae3.ImplementEngine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseProperty;
import ru.elteza.ae3.common.Describable;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

@ReflectionDisable
public class ValueReflectionImpl<J> extends BaseAbstract implements ValueReflection<J>, Describable {
	/**
	 * Shared immutable list given to classes that expose no members; it is never added to, because
	 * keys.add only runs after keys is replaced by an ArrayList.
	 */
	static final Collection<String> EMPTY_KEYS = Collections.emptyList();
	
	static final DelayedInitialiser DELAY_INITIALISE = new DelayedInitialiser();
	
	/**
	 * The reflected Java class; equals and hashCode depend only on it.
	 */
	protected final Class<J> cls;
	
	/**
	 * Own members plus the constructor; null until initialize() assigns it, which is why every
	 * access waits for initialized first.
	 */
	PropertyMap fields;
	
	/**
	 * Volatile so the unsynchronized fast-path check sees the write made in initialize(), and with
	 * it the earlier writes to fields, keys and superClass.
	 */
	private volatile boolean initialized = false;
	
	/**
	 * Names of reflected non-static, non-transient fields, in the order getDeclaredFields returns
	 * them; only these appear in baseKeysOwn.
	 */
	private Collection<String> keys;
	
	/**
	 * Reflection of the Java superclass merged with each member-bearing interface; null when there
	 * is none.
	 */
	private ValueReflection<?> superClass;
	
	/**
	 * Leaves the object uninitialized: initialize() must run afterwards, or every waiting caller
	 * loops on 5-second waits indefinitely.
	 */
	ValueReflectionImpl(final Class<J> cls) {
		this.cls = cls;
		this.fields = null;
	}
	
	@Override
	public String baseClass() {
		
		return "Class";
	}
	
	@SuppressWarnings("boxing")
	@Override
	public BaseFunction baseConstruct() {
		
		// The volatile read skips locking once initialized; otherwise the thread waits in 5-second
		// slices, rechecking in a loop to survive timeouts and spurious wakeups, until
		// initialize() calls notifyAll. On interrupt the flag is restored and null is returned.
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}
		// Returns the function stored by putConstructor in initialize(); a class with no usable
		// constructor gets CONSTRUCTOR_UNDEFINED.
		final BaseObject result = this.fields.getConstructor();
		if (result != null) {
			if (result instanceof BaseFunction) {
				final BaseFunction baseFunction = (BaseFunction) result;
				if (baseFunction == result) {
					return baseFunction;
				}
			}
		}
		return Reflected.CONSTRUCTOR_UNDEFINED;
	}
	
	@SuppressWarnings("boxing")
	@Override
	public final boolean baseDefine(final BasePrimitiveString name, final BaseObject value, final short attributes) {
		
		// Unlike the lookup methods, an interrupt here becomes a RuntimeException and the thread's
		// interrupt flag is not restored.
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						throw new RuntimeException( "interrupted" );
					}
				}
			}
		}
		// An existing own member receives the value through its own write, with no process or
		// instance, and its result is returned. A new name with attributes 0 becomes a constant
		// handler with an empty name; any other attributes are kept in a ReflectReferenceValue.
		// Adding a new member always returns true.
		final ReflectReference<?> reference = this.fields.getMember( name );
		if (reference != null) {
			return reference.reflectWriteNative( null, null, name, value );
		}
		this.fields.putMember( name, attributes == 0
			? new HandlerConstantValue( "", value )
			: new ReflectReferenceValue( value, attributes ) );
		return true;
	}
	
	@SuppressWarnings("boxing")
	@Override
	public final boolean baseDefine(final String name, final BaseObject value, final short attributes) {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						throw new RuntimeException( "interrupted" );
					}
				}
			}
		}
		final ReflectReference<?> reference = this.fields.getMember( name );
		if (reference != null) {
			return reference.reflectWriteNative( null, null, name, value );
		}
		// Same rule as the BasePrimitiveString overload: attributes 0 gives a constant, any other
		// value keeps the attributes.
		this.fields.putMember( name, attributes == 0
			? new HandlerConstantValue( "", value )
			: new ReflectReferenceValue( value, attributes ) );
		return true;
	}
	
	@Override
	public boolean baseDelete(final String name) {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return false;
					}
				}
			}
		}
		// Only own members can be removed; a member of the same name in superClass stays visible
		// through the lookup fallbacks.
		final Object removed = this.fields.removeMember( name );
		if (removed != null) {
			return true;
		}
		return false;
	}
	
	@Override
	public Object baseDescribe() {
		
		// For this class itself the result looks like "[object
		// ValueReflectionImpl(java.lang.String)]".
		return toString();
	}
	
	@Override
	public BaseProperty baseFindProperty(final BasePrimitiveString name) {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}
		// Search order is own member, then the superClass chain, then the object returned by
		// basePrototype(); the first non-null hit wins.
		final ReflectReference<?> reference = this.fields.getMember( name );
		if (reference != null) {
			return reference;
		}
		if (this.superClass != null) {
			final BaseProperty property = this.superClass.baseFindProperty( name );
			if (property != null) {
				return property;
			}
		}
		return basePrototype().baseFindProperty( name );
	}
	
	@Override
	public BaseProperty baseFindProperty(final CharSequence name) {
		
		final CharSequence sequence = name;
		// A BasePrimitiveString is routed to the typed overload so the map lookup uses that key;
		// any other sequence is looked up by its toString form.
		if (sequence instanceof BasePrimitiveString) {
			final BasePrimitiveString basePrimitiveString = (BasePrimitiveString) sequence;
			if (basePrimitiveString == sequence) {
				return baseFindProperty( basePrimitiveString );
			}
		}
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}
		final ReflectReference<?> reference = this.fields.getMember( name.toString() );
		if (reference != null) {
			return reference;
		}
		if (this.superClass != null) {
			final BaseProperty property = this.superClass.baseFindProperty( name );
			if (property != null) {
				return property;
			}
		}
		return basePrototype().baseFindProperty( name );
	}
	
	@Override
	public BaseProperty baseFindProperty(final String name) {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}
		final ReflectReference<?> reference = this.fields.getMember( name );
		if (reference != null) {
			return reference;
		}
		if (this.superClass != null) {
			final BaseProperty property = this.superClass.baseFindProperty( name );
			if (property != null) {
				return property;
			}
		}
		return basePrototype().baseFindProperty( name );
	}
	
	@Override
	public BaseProperty baseGetOwnProperty(final BasePrimitiveString name) {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}
		final ReflectReference<?> reference = this.fields.getMember( name );
		if (reference != null) {
			return reference;
		}
		// The own-property view includes members inherited through superClass but never consults
		// the prototype, unlike baseFindProperty.
		return this.superClass == null
			? null
			: this.superClass.baseGetOwnProperty( name );
	}
	
	@Override
	public BaseProperty baseGetOwnProperty(final CharSequence name) {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}
		final ReflectReference<?> reference = this.fields.getMember( name );
		if (reference != null) {
			return reference;
		}
		return this.superClass == null
			? null
			: this.superClass.baseGetOwnProperty( name );
	}
	
	@Override
	public BaseProperty baseGetOwnProperty(final String name) {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}
		final ReflectReference<?> reference = this.fields.getMember( name );
		if (reference != null) {
			return reference;
		}
		return this.superClass == null
			? null
			: this.superClass.baseGetOwnProperty( name );
	}
	
	@Override
	public boolean baseHasKeysOwn() {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return false;
					}
				}
			}
		}
		// Counts only this class's keys, so it can return false while baseKeysOwn still yields
		// superclass keys.
		if (this.keys != null && !this.keys.isEmpty()) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean baseIsExtensible() {
		
		return false;
	}
	
	@Override
	public Iterator<String> baseKeysOwn() {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return BaseObject.ITERATOR_EMPTY;
					}
				}
			}
		}
		// Own keys come first, then superclass keys. ITERATOR_EMPTY is tested by identity, so an
		// implementation must return that exact constant to mean "no keys".
		if (this.superClass != null) {
			final Iterator<String> superClassIterator = this.superClass.baseKeysOwn();
			assert superClassIterator != null : "NULL iterator, use BaseObject.ITERATOR_EMPTY";
			if (superClassIterator != BaseObject.ITERATOR_EMPTY) {
				return this.keys != null && !this.keys.isEmpty()
					? Base.joinIteratorsAsString( this.keys.iterator(), superClassIterator )
					: superClassIterator;
			}
		}
		return this.keys != null && !this.keys.isEmpty()
			? this.keys.iterator()
			: BaseObject.ITERATOR_EMPTY;
	}
	
	@Override
	public Iterator<? extends CharSequence> baseKeysOwnAll() {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return BaseObject.ITERATOR_EMPTY;
					}
				}
			}
		}
		if (this.superClass != null) {
			final Iterator<? extends CharSequence> superClassIterator = this.superClass.baseKeysOwnAll();
			assert superClassIterator != null : "NULL iterator, use BaseObject.ITERATOR_EMPTY";
			if (superClassIterator != BaseObject.ITERATOR_EMPTY) {
				// Unlike baseKeysOwn, this enumerates every entry of the member map, including
				// methods, constants and nested classes, not only the instance field names.
				return this.fields != null && !this.fields.isEmpty()
					? Base.joinIterators( this.fields.baseKeysOwnAll(), superClassIterator )
					: superClassIterator;
			}
		}
		return this.fields != null && !this.fields.isEmpty()
			? this.fields.baseKeysOwnAll()
			: BaseObject.ITERATOR_EMPTY;
	}
	
	@Override
	public Iterator<? extends BasePrimitive<?>> baseKeysOwnPrimitive() {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return BaseObject.ITERATOR_EMPTY_PRIMITIVE;
					}
				}
			}
		}
		if (this.superClass != null) {
			final Iterator<? extends BasePrimitive<?>> superClassIterator = this.superClass.baseKeysOwnPrimitive();
			assert superClassIterator != null : "NULL iterator, use BaseObject.ITERATOR_EMPTY_PRIMITIVE";
			if (superClassIterator != BaseObject.ITERATOR_EMPTY_PRIMITIVE) {
				// Own field names are converted to primitive keys by iteratorPrimitiveSafe before
				// they are joined with the superclass iterator.
				return this.keys != null && !this.keys.isEmpty()
					? Base.joinIteratorsPrimitive( Base.iteratorPrimitiveSafe( this.keys.iterator() ), superClassIterator )
					: superClassIterator;
			}
		}
		return this.keys != null && !this.keys.isEmpty()
			? Base.iteratorPrimitiveSafe( this.keys.iterator() )
			: BaseObject.ITERATOR_EMPTY_PRIMITIVE;
	}
	
	@Override
	public Class<J> baseValue() {
		
		return this.cls;
	}
	
	/**
	 * Turns a getter method into a property named by dropping "get" and lowering the next letter:
	 * "getName" gives "name", "getURL" gives "uRL". A name of length 3 or less, such as "get", is
	 * ignored. It reads this.fields, so it can only run after initialize() has assigned the map.
	 */
	void checkDefineGetter(final ReflectFunction functionReal) {
		
		final String name = functionReal.getName();
		if (name.length() >= 4 && name.charAt( 0 ) == 'g' && name.startsWith( "get" )) {
			final String field = Character.toLowerCase( name.charAt( 3 ) )
				+ name.substring( 4 );
			final ReflectReference<?> existing = this.fields.getMember( field );
			if (existing == null) {
				// With no own member, an inherited setter is paired with the new getter so writes
				// keep going through the ancestor's setter; otherwise a getter-only pair with a
				// null setter is stored.
				if (this.superClass != null) {
					final ReflectReference<?> derived = this.superClass.getOwnOrAncestorMember( field );
					if (derived instanceof ReflectSetter) {
						final ReflectSetter reflectSetter = (ReflectSetter) derived;
						if (reflectSetter == derived) {
							this.fields.putMember( field, new HandlerForGetterAndSetter( field, functionReal.functionFor0(), reflectSetter.getSetter() ) );
							return;
						}
					}
				}
				this.fields.putMember( field, new HandlerForGetterAndSetter( field, functionReal.functionFor0(), null ) );
				return;
			}
			final ReflectReference<?> existingRef = existing;
			// An own getter/setter pair simply has its getter replaced, while an own setter is
			// wrapped into a new pair that keeps that setter.
			if (existingRef instanceof HandlerForGetterAndSetter) {
				final HandlerForGetterAndSetter handlerForGetterAndSetter = (HandlerForGetterAndSetter) existingRef;
				if (handlerForGetterAndSetter == existingRef) {
					handlerForGetterAndSetter.setGetter( functionReal.functionFor0() );
					return;
				}
			}
			if (existingRef instanceof ReflectSetter) {
				final ReflectSetter reflectSetter = (ReflectSetter) existingRef;
				if (reflectSetter == existingRef) {
					this.fields.putMember( field, new HandlerForGetterAndSetter( field, functionReal.functionFor0(), reflectSetter.getSetter() ) );
					return;
				}
			}
			// A method already registered under the property name is left in place; any other kind
			// of member fails the assertion when assertions are on and is otherwise left
			// unchanged.
			if (existing instanceof MethodReflected) {
				return;
			}
			assert false : "reflect: " + this.cls.getName() + ", name: " + field + ", class: " + existing.getClass().getSimpleName() + ", value: " + existing;
			return;
		}
	}
	
	/**
	 * Mirror of checkDefineGetter for "set" names, so "setName" gives "name". It stores the setter
	 * through functionFor1, while getters use functionFor0.
	 */
	void checkDefineSetter(final ReflectFunction functionReal) {
		
		final String name = functionReal.getName();
		if (name.length() >= 4 && name.charAt( 0 ) == 's' && name.startsWith( "set" )) {
			final String field = Character.toLowerCase( name.charAt( 3 ) )
				+ name.substring( 4 );
			final ReflectReference<?> existing = this.fields.getMember( field );
			if (existing == null) {
				if (this.superClass != null) {
					// Inherited members are reused by kind: a getter/setter pair lends its getter,
					// a constant/setter pair lends its constant, and any other inherited member
					// becomes the constant. With no ancestor member at all, a setter-only pair
					// with a null getter is stored.
					final ReflectReference<?> derived = this.superClass.getOwnOrAncestorMember( field );
					if (derived instanceof HandlerForGetterAndSetter) {
						final HandlerForGetterAndSetter handlerForGetterAndSetter = (HandlerForGetterAndSetter) derived;
						if (handlerForGetterAndSetter == derived) {
							this.fields.putMember( field, new HandlerForGetterAndSetter( field, handlerForGetterAndSetter.getGetter(), functionReal.functionFor1() ) );
							return;
						}
					}
					if (derived instanceof HandlerForConstantAndSetter) {
						final HandlerForConstantAndSetter handlerForConstantAndSetter = (HandlerForConstantAndSetter) derived;
						if (handlerForConstantAndSetter == derived) {
							this.fields.putMember( field, new HandlerForConstantAndSetter( field, handlerForConstantAndSetter.getConstant(), functionReal.functionFor1() ) );
							return;
						}
					}
					if (derived != null) {
						this.fields.putMember( field, new HandlerForConstantAndSetter( field, derived, functionReal.functionFor1() ) );
						return;
					}
				}
				this.fields.putMember( field, new HandlerForGetterAndSetter( field, null, functionReal.functionFor1() ) );
				return;
			}
			final ReflectReference<?> existingRef = existing;
			// An own setter-capable member just has its setter updated; any other own member is
			// kept as the constant of a new constant/setter pair.
			if (existingRef instanceof ReflectSetter) {
				final ReflectSetter reflectSetter = (ReflectSetter) existingRef;
				if (reflectSetter == existingRef) {
					reflectSetter.setSetter( functionReal.functionFor1() );
					return;
				}
			}
			this.fields.putMember( field, new HandlerForConstantAndSetter( field, existing, functionReal.functionFor1() ) );
			return;
		}
	}
	
	/**
	 * null maps to null and an instance of the class is returned as is; a Value is unwrapped step
	 * by step. Example: for String, a Value wrapping a Value wrapping "x" returns "x" after two
	 * unwraps.
	 */
	@Override
	public J convertAnyJavaToJava(final Object object) {
		
		if (object == null) {
			return null;
		}
		if (this.cls.isInstance( object )) {
			return (J) object;
		}
		final Object candidate = object;
		if (candidate instanceof Value) {
			final Value<?> valueObject = (Value<?>) candidate;
			if (valueObject == candidate) {
				final Object baseValue = valueObject.baseValue();
				// A Value whose baseValue is itself, or unwraps to a non-Value of another type,
				// falls through to the IllegalArgumentException; a null baseValue converts to
				// null.
				if (baseValue != null && baseValue != object) {
					if (this.cls.isInstance( baseValue )) {
						return (J) baseValue;
					}
					if (baseValue instanceof Value) {
						return convertAnyJavaToJava( baseValue );
					}
				}
				if (baseValue == null) {
					return null;
				}
			}
		}
		throw new IllegalArgumentException( "cannot convert from: " + object.getClass().getName() + " to " + this.cls.getName() );
	}
	
	@Override
	public J convertAnyNativeToJava(final BaseObject object) {
		
		assert object != null : "NULL java value!";
		if (this.cls.isInstance( object )) {
			return (J) object;
		}
		// A BaseObject whose baseValue is itself cannot be unwrapped further; it fails the
		// assertion when assertions are on and otherwise yields null.
		final Object baseValue = object.baseValue();
		if (baseValue != object) {
			return baseValue != null
				? convertAnyJavaToJava( baseValue )
				: null;
		}
		assert false : "cannot convert from: " + object.getClass().getName() + " to " + this.cls.getName();
		return null;
	}
	
	@Override
	public BaseObject convertAnyNativeToNative(final BaseObject object) {
		
		assert object != null : "NULL java value!";
		if (this.cls.isInstance( object )) {
			return object;
		}
		final Object baseValue = object.baseValue();
		// A converted Java value is wrapped again with Base.forUnknown; a null underlying value
		// keeps UNDEFINED as UNDEFINED and turns anything else into NULL.
		if (baseValue != object) {
			return baseValue != null
				? Base.forUnknown( convertAnyJavaToJava( baseValue ) )
				: object == BaseObject.UNDEFINED
					? object
					: BaseObject.NULL;
		}
		assert false : "cannot convert from: " + object.getClass().getName() + " to " + this.cls.getName();
		return null;
	}
	
	@Override
	public BaseObject convertJavaToAnyNative(final J object) {
		
		return Base.forUnknown( object );
	}
	
	@Override
	public ExecStateCode convertJavaToCtxResult(final ExecProcess ctx, final J object, final ResultHandler store) {
		
		// A null Java value is reported through execReturnNull rather than being handed to
		// execReturnObject.
		return object != null
			? store.execReturnObject( ctx, object )
			: store.execReturnNull( ctx );
	}
	
	@Override
	public boolean equals(final Object other) {
		
		// Any two ValueReflectionImpl instances, including subclasses, are equal when they reflect
		// the same class, matching hashCode.
		if (other instanceof ValueReflectionImpl<?>) {
			if (this.cls.equals( ((ValueReflectionImpl<?>) other).cls )) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final String getGuid() {
		
		return null;
	}
	
	@Override
	public Class<J> getJavaClass() {
		
		return this.cls;
	}
	
	/**
	 * Resolves through own members and then the superClass chain, never the prototype;
	 * initialize() and the checkDefine methods use it to find inherited members to merge with.
	 */
	@Override
	public final ReflectReference<?> getOwnOrAncestorMember(final CharSequence name) {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}
		final ReflectReference<?> reference = this.fields.getMember( name );
		if (reference != null) {
			return reference;
		}
		return this.superClass == null
			? null
			: this.superClass.getOwnOrAncestorMember( name );
	}
	
	public final String getTypeName() {
		
		return this.cls.getName();
	}
	
	@Override
	public int hashCode() {
		
		return this.cls.hashCode();
	}
	
	@Override
	public boolean hasOwnOrAncestorMembers() {
		
		// When a superclass reflection is already visible and has members, the answer is true
		// without waiting for this class to finish initializing.
		if (!this.initialized) {
			if (this.superClass != null && this.superClass.hasOwnOrAncestorMembers()) {
				return true;
			}
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return false;
					}
				}
			}
		}
		// Returns false only when the own map is empty and no ancestor has members.
		if (this.fields.isEmpty() && (this.superClass == null || !this.superClass.hasOwnOrAncestorMembers())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Must run exactly once; the assertion catches a second call. It builds the inheritance chain
	 * first, because method and property merging below look up ancestor members through
	 * superClass.
	 */
	final void initialize() {
		
		assert !this.initialized : "already initialized!";
		ValueReflection<?> superClass = null;
		// Object is skipped as a superclass, and interfaces and primitives return null here, so
		// they start with no superclass reflection.
		final Class<?> superClassJava = this.cls.getSuperclass();
		if (superClassJava != null && superClassJava != Object.class) {
			superClass = ImplementReflect.basePrototypeForJavaClass( superClassJava, true );
		}
		final Class[] interfaces = this.cls.getInterfaces();
		if (interfaces.length > 0) {
			// Interfaces are visited in reverse declaration order. Only those without
			// ReflectionDisable and with some members are merged, each through mergeWith on the
			// chain built so far.
			for (int i = interfaces.length - 1; i >= 0; --i) {
				final Class<?> iface = interfaces[i];
				if (!iface.isAnnotationPresent( ReflectionDisable.class )) {
					final ValueReflection<?> reflected = ImplementReflect.basePrototypeForJavaClass( iface, true );
					if (reflected.hasOwnOrAncestorMembers()) {
						superClass = superClass == null
							? reflected
							: superClass.mergeWith( reflected );
					}
				}
			}
		}
		this.superClass = superClass;
		final boolean isManualReflection;
		// A non-public class exposes nothing unless it carries ReflectionManual, and a public
		// class with ReflectionIgnore exposes nothing. Both keep the superClass chain already
		// assigned, so lookups still reach inherited members.
		if ((this.cls.getModifiers() & Modifier.PUBLIC) == 0) {
			isManualReflection = this.cls.isAnnotationPresent( ReflectionManual.class );
			if (!isManualReflection) {
				this.fields = PropertyMap.EmptyProperties.INSTANCE;
				this.keys = EMPTY_KEYS;
				// The flag is set and notifyAll called under the monitor so that threads blocked
				// in the wait loops are woken.
				synchronized (this) {
					this.initialized = true;
					this.notifyAll();
				}
				return;
			}
		} else {
			if (this.cls.isAnnotationPresent( ReflectionIgnore.class )) {
				this.fields = PropertyMap.EmptyProperties.INSTANCE;
				this.keys = EMPTY_KEYS;
				synchronized (this) {
					this.initialized = true;
					this.notifyAll();
				}
				return;
			}
			isManualReflection = this.cls.isAnnotationPresent( ReflectionManual.class );
		}
		this.keys = new ArrayList<>();
		// ImplementEngine.MODE_SIZE selects which of the two member map implementations is used.
		this.fields = !ImplementEngine.MODE_SIZE
			? new PropertyMap.FieldMapBaseIdentity()
			: new PropertyMap.FieldMapJavaString();
		// Only concrete classes get a constructor, so for interfaces and abstract classes
		// baseConstruct returns CONSTRUCTOR_UNDEFINED.
		if (!this.cls.isInterface()) {
			if ((this.cls.getModifiers() & Modifier.ABSTRACT) == 0) {
				Object constructorObject = null;
				for (final Constructor<?> constructor : this.cls.getDeclaredConstructors()) {
					// The selection rule, shared by constructors, methods and fields: in manual
					// mode only members marked ReflectionExplicit qualify, otherwise public
					// members without ReflectionHidden. A member that trySetAccessible cannot open
					// is skipped silently.
					if (isManualReflection
							? constructor.isAnnotationPresent( ReflectionExplicit.class )
							: (constructor.getModifiers() & Modifier.PUBLIC) != 0 && !constructor.isAnnotationPresent( ReflectionHidden.class )) {
						if (!constructor.trySetAccessible()) {
							continue;
						}
						// The first match is kept as a bare Constructor, and a second one turns it
						// into a ConstructorMultipleMap holding both. Example: three public
						// constructors end as one map holding three entries.
						if (constructorObject == null) {
							constructorObject = constructor;
						} else {
							final Object existingConstructor = constructorObject;
							if (existingConstructor instanceof ConstructorMultipleMap) {
								final ConstructorMultipleMap constructorMultipleMap = (ConstructorMultipleMap) existingConstructor;
								if (constructorMultipleMap == existingConstructor) {
									constructorMultipleMap.addConstructor( constructor );
								} else {
									final ConstructorMultipleMap multiple = new ConstructorMultipleMap();
									multiple.addConstructor( (Constructor<?>) constructorObject );
									multiple.addConstructor( constructor );
									constructorObject = multiple;
								}
							} else {
								final ConstructorMultipleMap multiple = new ConstructorMultipleMap();
								multiple.addConstructor( (Constructor<?>) constructorObject );
								multiple.addConstructor( constructor );
								constructorObject = multiple;
							}
						}
					}
				}
				if (constructorObject != null) {
					final ReflectFunction construct;
					final Object constructorValue = constructorObject;
					// A single constructor is turned into a function directly, while a
					// ConstructorMultipleMap builds one function covering every overload.
					if (constructorValue instanceof Constructor) {
						Constructor<?> singleConstructor = (Constructor<?>) constructorValue;
						if (singleConstructor == constructorValue) {
							construct = ImplementReflect.makeConstructor( singleConstructor, this );
						} else {
							construct = ((ConstructorMultipleMap) constructorObject).makeConstructor( this );
						}
					} else {
						construct = ((ConstructorMultipleMap) constructorObject).makeConstructor( this );
					}
					this.fields.putConstructor( construct );
					// CONSTRUCTORS_REFLECTED and the other counters below are static statistics in
					// ImplementReflect.
					ImplementReflect.CONSTRUCTORS_REFLECTED++;
				}
			}
			@SuppressWarnings("unchecked")
			final Enum<?>[] classEnums = (Enum<?>[]) this.cls.getEnumConstants();
			// getEnumConstants returns null for non-enum classes; each constant is exposed under
			// its name unless that name is already taken.
			if (classEnums != null) {
				int enumCounter = 0;
				for (final Enum<?> enm : classEnums) {
					final String name = enm.name();
					if (this.fields.getMember( name ) == null) {
						this.fields.putMember( name, new HandlerEnumValue( name, enm, this ) );
						enumCounter++;
					}
				}
				ImplementReflect.ENUMS_REFLECTED += enumCounter;
			}
		}
		int classCounter = 0;
		// The loop variable shadows the field, so this.cls is written explicitly. Each public
		// nested class is exposed as a constant holding its own reflection under its simple name.
		for (final Class<?> cls : this.cls.getDeclaredClasses()) {
			if ((cls.getModifiers() & Modifier.PUBLIC) != 0) {
				final String name = cls.getSimpleName();
				if (this.fields.getMember( name ) == null) {
					this.fields.putMember( name, new HandlerConstantValue( name, ImplementReflect.basePrototypeForJavaClass( cls, false ) ) );
					classCounter++;
				}
			}
		}
		ImplementReflect.CLASSES_REFLECTED += classCounter;
		// Methods are grouped by name in a TreeMap, so they are registered in sorted name order
		// and overloads collapse into one MethodHolder per name.
		Map<String, MethodHolder> map = null;
		for (final Method method : this.cls.getDeclaredMethods()) {
			if (isManualReflection
					? method.isAnnotationPresent( ReflectionExplicit.class )
					: (method.getModifiers() & Modifier.PUBLIC) != 0 && !method.isAnnotationPresent( ReflectionHidden.class )) {
				if (!method.trySetAccessible()) {
					continue;
				}
				final String name = method.getName();
				final Class[] methodParameters = method.getParameterTypes();
				
				Object prev;
				// The map is created lazily and stays null when no method qualifies.
				if (map == null) {
					map = new TreeMap<>();
					prev = null;
				} else {
					prev = map.get( name );
				}
				// On the first sighting of a name, an inherited member's sourceObject seeds the
				// group, so overloads from ancestors combine with this class's own.
				if (prev == null) {
					final ReflectReference<?> parent = this.superClass == null
						? null
						: this.superClass.getOwnOrAncestorMember( name );
					if (parent == null) {
						map.put( name, ImplementReflect.makeFunction( method, methodParameters ) );
						continue;
					}
					prev = parent.sourceObject();
					if (prev == null) {
						map.put( name, ImplementReflect.makeFunction( method, methodParameters ) );
						continue;
					}
				}
				final Object previous = prev;
				// A MethodHolder merges the new overload in; when the merge returns the same
				// holder nothing is stored, so a holder taken from an ancestor leaves the name to
				// be resolved through superClass. A non-MethodHolder source is replaced by a fresh
				// function.
				if (previous instanceof MethodHolder) {
					final MethodHolder existingHolder = (MethodHolder) previous;
					if (existingHolder == previous) {
						final MethodHolder replacement = existingHolder.mergeWith( this.cls, method, methodParameters );
						if (replacement != prev) {
							map.put( name, replacement );
						}
						continue;
					}
				}
				map.put( name, ImplementReflect.makeFunction( method, methodParameters ) );
			}
		}
		if (map != null) {
			int methodsReflected = 0;
			for (final Map.Entry<String, MethodHolder> current : map.entrySet()) {
				// Each group becomes a single function via makeFunction(this, true) and is stored
				// as an own member.
				this.fields.putMember( current.getKey(), current.getValue().makeFunction( this, true ) );
				methodsReflected++;
			}
			ImplementReflect.METHODS_REFLECTED += methodsReflected;
		}
		int fieldCounter = 0;
		for (final Field field : this.cls.getDeclaredFields()) {
			final int modifiers = field.getModifiers();
			if (isManualReflection
					? field.isAnnotationPresent( ReflectionExplicit.class )
					: (modifiers & Modifier.PUBLIC) != 0 && !field.isAnnotationPresent( ReflectionHidden.class )) {
				final String name = field.getName();
				// A field whose name is already taken by a method or nested class is skipped,
				// unless that member is a getter/setter pair.
				final ReflectReference<?> existing = this.fields.getMember( name );
				if (existing != null) {
					if (!(existing instanceof HandlerForGetterAndSetter)) {
						continue;
					}
					// With a pair present, an instance non-transient field only adds its key, so
					// setHandler below is reached only for static or transient fields.
					if ((modifiers & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
						this.keys.add( name );
						continue;
					}
				}
				if (!field.trySetAccessible()) {
					continue;
				}
				final Class<?> fldType = field.getType();
				// A field of the reflected class's own type uses this as its converter, instead of
				// looking one up through Reflect.getConverter while this class is still being
				// built.
				final ControlType<? extends Object, ? extends BaseObject> converter = fldType == this.cls
					? this
					: Reflect.getConverter( fldType );
				fieldCounter++;
				// Only non-static, non-transient fields become enumerable keys.
				if ((modifiers & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
					this.keys.add( name );
				}
				// final static gives HandlerConstantStatic and final instance gives
				// HandlerConstantInstance; mutable fields pick Static or Instance, then Base for
				// BaseObject types and Java otherwise. Example: a public static int field gets
				// HandlerVarStaticJava.
				final ReflectReference<?> handler = (modifiers & Modifier.FINAL) != 0
					? (modifiers & Modifier.STATIC) != 0
						? new HandlerConstantStatic( name, field, converter )
						: new HandlerConstantInstance( name, field, converter )
					: (modifiers & Modifier.STATIC) != 0
						? BaseObject.class.isAssignableFrom( fldType )
							? new HandlerVarStaticBase( name, field, converter )
							: new HandlerVarStaticJava( name, field, converter )
						: BaseObject.class.isAssignableFrom( fldType )
							? new HandlerVarInstanceBase( name, field, converter )
							: new HandlerVarInstanceJava( name, field, converter );
				if (existing == null) {
					this.fields.putMember( name, handler );
				} else {
					((HandlerForGetterAndSetter) existing).setHandler( handler );
				}
			}
		}
		ImplementReflect.FIELDS_REFLECTED += fieldCounter;
		if (ImplementEngine.MODE_SIZE) {
			this.keys.size();
			this.fields.size();
		}
		// The flag is published only after every member is stored, so waiting threads never see a
		// half-built map.
		synchronized (this) {
			this.initialized = true;
			this.notifyAll();
		}
	}
	
	public final boolean isAnyJavaToJavaPerfect(final Object object) {
		
		// null fits perfectly only for reference types; for int.class the result is false.
		if (object == null) {
			return !this.cls.isPrimitive();
		}
		return this.cls.isInstance( object );
	}
	
	/**
	 * Conversion is possible only through a Value chain. A Value whose baseValue is itself gives
	 * false, a null or matching baseValue gives true, and any other baseValue is tested
	 * recursively. A plain non-Value object, even one of the right class, gives false, a case
	 * isAnyJavaToJavaPerfect covers.
	 */
	public final boolean isAnyJavaToJavaPossible(final Object object) {
		
		if (object == null) {
			return false;
		}
		final Object v;
		if (object instanceof Value) {
			final Value<?> value = (Value<?>) object;
			v = value.baseValue();
			if (v == object) {
				return false;
			}
			if (v != null && !this.cls.isInstance( v )) {
				return isAnyJavaToJavaPossible( v );
			}
			return true;
		}
		return false;
	}
	
	@Override
	public final boolean isAnyNativeToJavaPerfect(final BaseObject object) {
		
		assert object != null : "NULL java value!";
		// The result is true when the object itself is an instance, when its baseValue is null and
		// the class is not primitive, or when the baseValue is an instance.
		if (this.cls.isInstance( object )) {
			return true;
		}
		final Object value = object.baseValue();
		if (value == null) {
			return !this.cls.isPrimitive();
		}
		return this.cls.isInstance( value );
	}
	
	@Override
	public final boolean isAnyNativeToJavaPossible(final BaseObject object) {
		
		assert object != null : "NULL java value!";
		// Only a self-referencing baseValue is ruled out at once; a foreign baseValue is checked
		// through isAnyJavaToJavaPossible.
		final Object v = object.baseValue();
		if (v == object) {
			return false;
		}
		if (v != null && !this.cls.isInstance( v )) {
			return isAnyJavaToJavaPossible( v );
		}
		return true;
	}
	
	@SuppressWarnings("boxing")
	@Override
	public ValueReflection<?> mergeWith(final ValueReflection<?> reflected) {
		
		// The exact class is compared, so merging with a ValueReflectionDisable leaves this
		// unchanged, while subclasses of it still produce a merged reflection.
		if (reflected.getClass() == ValueReflectionDisable.class) {
			return this;
		}
		return new ValueReflectionMerged( this, reflected );
	}
	
	@Override
	public ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject instance, final BasePrimitive<?> name, final ResultHandler store) {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						throw new RuntimeException( "interrupted" );
					}
				}
			}
		}
		// The lookup uses own members and then the superClass chain, and reports undefined when
		// neither has the name; the prototype is not consulted.
		final ReflectReference<?> reference = this.fields.getMember( name );
		return reference == null
			? this.superClass == null
				? store.execReturnUndefined( ctx )
				: this.superClass.propertyGetCtxResult( ctx, instance, name, store )
			: reference.propertyGetCtxResult( ctx, instance, name, store );
	}
	
	@Override
	public BaseObject reflectReadNative(final ExecProcess ctx, final BaseObject instance, final String name) {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						throw new RuntimeException( "interrupted" );
					}
				}
			}
		}
		final ReflectReference<?> reference = this.fields.getMember( name );
		return reference == null
			? this.superClass == null
				? BaseObject.UNDEFINED
				: this.superClass.reflectReadNative( ctx, instance, name )
			: reference.reflectReadNative( ctx, instance, name );
	}
	
	@Override
	public boolean reflectWriteNative(final ExecProcess ctx, final BaseObject instance, final CharSequence name, final BaseObject value) {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						throw new RuntimeException( "interrupted" );
					}
				}
			}
		}
		// Writes go only to own members, with no superClass fallback; false means there is no own
		// member or it refused the write.
		final ReflectReference<?> reference = this.fields.getMember( name );
		if (reference != null) {
			if (reference.reflectWriteNative( ctx, instance, name, value )) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean setOwnProperty(final BasePrimitiveString nameInstance, final BaseProperty property, final short attributes) {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						throw new RuntimeException( "interrupted" );
					}
				}
			}
		}
		// Because the call sits inside an assert, the debug line is built and logged only when
		// assertions are enabled.
		assert AbstractSAPI.logDebug( "SOPI(cls=" + this.cls.getSimpleName() + ", key=" + nameInstance + ", propClass=" + property.getClass().getSimpleName() + ")" );
		// Replaces any existing own member of that name with a wrapper around the property and
		// always reports success.
		this.fields.putMember( nameInstance, new ReflectReferenceWrapper( property, attributes ) );
		return true;
	}
	
	@Override
	public boolean setOwnProperty(final String nameString, final BaseProperty property, final short attributes) {
		
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait( 5000 );
					} catch (final InterruptedException e) {
						throw new RuntimeException( "interrupted" );
					}
				}
			}
		}
		assert AbstractSAPI.logDebug( "SOPS(cls=" + this.cls.getSimpleName() + ", key=" + nameString + ", propClass=" + property.getClass().getSimpleName() + ")" );
		this.fields.putMember( nameString, new ReflectReferenceWrapper( property, attributes ) );
		return true;
	}
	
	@Override
	public final String toString() {
		
		// Example: a subclass named X reflecting java.util.List prints "[object
		// X(java.util.List)]".
		return "[object " + getClass().getSimpleName() + "(" + this.cls.getName() + ")]";
	}
}
