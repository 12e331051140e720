/*
 * Exposes one Java class to the script engine as a "Class" object whose members are found by
 * reflection, with lookups falling back to the superclass and interface reflections. initialize()
 * builds everything once: it merges the superclass and member-bearing interfaces into superClass,
 * then fills the PropertyMap fields with the constructor, enum constants, public nested classes,
 * methods and fields, and records enumerable names in keys. It then sets initialized and calls
 * notifyAll. Most accessors first block on this object's monitor until initialized is true, so
 * some thread must call initialize exactly once. Conversion methods move values between plain Java
 * objects, Value wrappers and BaseObject for the class J.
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

/**
 * @param <J> java class being reflected
 */
@ReflectionDisable
public class ValueReflectionImpl<J> extends BaseAbstract implements ValueReflection<J>, Describable {

	/**
	 * Shared empty key list given to classes that expose no members; Collections.emptyList is
	 * immutable, so nothing may add to it.
	 */
	final static Collection<String> EMPTY_KEYS = Collections.emptyList();

	final static DelayedInitialiser DELAY_INITIALISE = new DelayedInitialiser();

	/**
	 * The reflected Java class; equals and hashCode depend on it alone.
	 */
	final protected Class<J> cls;

	/**
	 * Combined reflection of the Java superclass and interfaces that have members, or null when
	 * there are none; written only by initialize.
	 */
	private ValueReflection<?> superClass;

	/**
	 * Enumerable own names: reflected fields that are neither static nor transient. EMPTY_KEYS for
	 * ignored or unreflected classes.
	 */
	private Collection<String> keys;

	/**
	 * Member table, null until initialize assigns it; every read of it below happens after waiting
	 * for initialized, except in checkDefineGetter and checkDefineSetter.
	 */
	PropertyMap fields;

	/**
	 * Volatile so the unlocked fast-path check sees the value that initialize writes under the
	 * lock after filling fields and keys.
	 */
	private volatile boolean initialized = false;

	/**
	 * Leaves fields null, so the object is not usable until initialize has run on it.
	 */
	ValueReflectionImpl(final Class<J> cls) {
		this.cls = cls;
		this.fields = null;
	}

	@Override
	public String baseClass() {
		return "Class";
	}

	@Override
	public BaseFunction baseConstruct() {
		// Waits in 5-second slices and re-checks the flag each time, so a wakeup that arrives
		// before the flag is set only costs another slice. On interrupt the flag is restored and
		// the undefined constructor is returned.
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
						return Reflected.CONSTRUCTOR_UNDEFINED;
					}
				}
			}
		}
		// The constructor exists only if initialize found an eligible one; anything that is not a
		// BaseFunction is reported as undefined.
		final BaseObject result = this.fields.getConstructor();
		if (result != null) {
			final BaseObject object = result;
			if (object instanceof BaseFunction) {
				final BaseFunction function = (BaseFunction) object;
				return function;
			}
		}
		return Reflected.CONSTRUCTOR_UNDEFINED;
	}

	@Override
	public final boolean baseDefine(final BasePrimitiveString name, final BaseObject value, final short attributes) {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		// An existing own member takes the write itself, with no context or instance, and its
		// result is returned. Otherwise a new member is added: attributes 0 gives a constant
		// handler with an empty name, any other value gives a ReflectReferenceValue carrying those
		// attributes.
		final ReflectReference<?> reference = this.fields.getMember(name);
		if (reference != null) {
			return reference.reflectWriteNative(null, null, name, value);
		}
		this.fields.putMember(name, attributes == 0
				? new HandlerConstantValue("", value)
				: new ReflectReferenceValue(value, attributes));
		return true;
	}

	@Override
	public final boolean baseDefine(final String name, final BaseObject value, final short attributes) {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		// Same as the BasePrimitiveString overload, keyed by a plain String.
		final ReflectReference<?> reference = this.fields.getMember(name);
		if (reference != null) {
			return reference.reflectWriteNative(null, null, name, value);
		}
		this.fields.putMember(name, attributes == 0
				? new HandlerConstantValue("", value)
				: new ReflectReferenceValue(value, attributes));
		return true;
	}

	@Override
	public boolean baseDelete(final String name) {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						return false;
					}
				}
			}
		}
		// Removes only an own member; a member found through superClass is left alone and the
		// result is false.
		final Object reference = this.fields.removeMember(name);
		if (reference != null) {
			return true;
		}
		return false;
	}

	@Override
	public Object baseDescribe() {
		return this.toString();
	}

	@Override
	public BaseProperty baseFindProperty(final BasePrimitiveString name) {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		// Lookup order is own members, then the superClass chain, then the prototype. Returns null
		// if the wait is interrupted.
		final BaseProperty current = this.fields.getMember(name);
		if (current != null) {
			return current;
		}
		BaseProperty result;
		if (this.superClass != null && (result = this.superClass.baseFindProperty(name)) != null) {
			return result;
		}
		return this.basePrototype().baseFindProperty(name);
	}

	@Override
	public BaseProperty baseFindProperty(final CharSequence name) {
		// A BasePrimitiveString goes to its typed overload; any other CharSequence is looked up in
		// the own map by its toString value.
		if (name instanceof BasePrimitiveString) {
			final BasePrimitiveString string = (BasePrimitiveString) name;
			return this.baseFindProperty(string);
		}
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		final BaseProperty current = this.fields.getMember(name.toString());
		if (current != null) {
			return current;
		}
		BaseProperty result;
		if (this.superClass != null && (result = this.superClass.baseFindProperty(name)) != null) {
			return result;
		}
		return this.basePrototype().baseFindProperty(name);
	}

	@Override
	public BaseProperty baseFindProperty(final String name) {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		// String overload with the same own, superClass, prototype order.
		final BaseProperty current = this.fields.getMember(name);
		if (current != null) {
			return current;
		}
		BaseProperty result;
		if (this.superClass != null && (result = this.superClass.baseFindProperty(name)) != null) {
			return result;
		}
		return this.basePrototype().baseFindProperty(name);
	}

	@Override
	public BaseProperty baseGetOwnProperty(final BasePrimitiveString name) {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		// Members of the superclass and interfaces count as own here, but the prototype is not
		// consulted, unlike baseFindProperty.
		final BaseProperty current = this.fields.getMember(name);
		if (current != null) {
			return current;
		}
		return this.superClass == null
				? null
				: this.superClass.baseGetOwnProperty(name);
	}

	@Override
	public BaseProperty baseGetOwnProperty(final CharSequence name) {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		final BaseProperty current = this.fields.getMember(name);
		if (current != null) {
			return current;
		}
		return this.superClass == null
				? null
				: this.superClass.baseGetOwnProperty(name);
	}

	@Override
	public BaseProperty baseGetOwnProperty(final String name) {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		final BaseProperty current = this.fields.getMember(name);
		if (current != null) {
			return current;
		}
		return this.superClass == null
				? null
				: this.superClass.baseGetOwnProperty(name);
	}

	@Override
	public boolean baseHasKeysOwn() {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						return false;
					}
				}
			}
		}
		// Checks only this class's keys; keys reachable through superClass are not counted.
		return this.keys != null && !this.keys.isEmpty();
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
						this.wait(5000);
					} catch (final InterruptedException e) {
						return ITERATOR_EMPTY;
					}
				}
			}
		}
		// Ancestor keys are appended after own keys. ITERATOR_EMPTY is compared by identity, so
		// only that exact sentinel means "no ancestor keys".
		if (this.superClass != null) {
			final Iterator<String> iterator = this.superClass.baseKeysOwn();
			assert iterator != null : "NULL iterator, use BaseObject.ITERATOR_EMPTY";
			if (iterator != ITERATOR_EMPTY) {
				return this.keys != null && !this.keys.isEmpty()
						? Base.joinIteratorsAsString(this.keys.iterator(), iterator)
						: iterator;
			}
		}
		return this.keys != null && !this.keys.isEmpty()
				? this.keys.iterator()
				: ITERATOR_EMPTY;
	}

	@Override
	public Iterator<? extends CharSequence> baseKeysOwnAll() {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						return ITERATOR_EMPTY;
					}
				}
			}
		}
		// Unlike baseKeysOwn, this lists every name in the member map, including methods and
		// nested classes, not just the enumerable field names.
		if (this.superClass != null) {
			final Iterator<? extends CharSequence> iterator = this.superClass.baseKeysOwnAll();
			assert iterator != null : "NULL iterator, use BaseObject.ITERATOR_EMPTY";
			if (iterator != ITERATOR_EMPTY) {
				return this.fields != null && !this.fields.isEmpty()
						? Base.joinIterators(this.fields.baseKeysOwnAll(), iterator)
						: iterator;
			}
		}
		return this.fields != null && !this.fields.isEmpty()
				? this.fields.baseKeysOwnAll()
				: ITERATOR_EMPTY;
	}

	@Override
	public Iterator<? extends BasePrimitive<?>> baseKeysOwnPrimitive() {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						return ITERATOR_EMPTY_PRIMITIVE;
					}
				}
			}
		}
		// Same joining as baseKeysOwn, with own names wrapped as primitives through
		// iteratorPrimitiveSafe.
		if (this.superClass != null) {
			final Iterator<? extends BasePrimitive<?>> iterator = this.superClass.baseKeysOwnPrimitive();
			assert iterator != null : "NULL iterator, use BaseObject.ITERATOR_EMPTY_PRIMITIVE";
			if (iterator != ITERATOR_EMPTY_PRIMITIVE) {
				return this.keys != null && !this.keys.isEmpty()
						? Base.joinIteratorsPrimitive(Base.iteratorPrimitiveSafe(this.keys.iterator()), iterator)
						: iterator;
			}
		}
		return this.keys != null && !this.keys.isEmpty()
				? Base.iteratorPrimitiveSafe(this.keys.iterator())
				: ITERATOR_EMPTY_PRIMITIVE;
	}

	@Override
	public Class<J> baseValue() {
		return this.cls;
	}

	/**
	 * For a method named like "getName", derives "name" by lowercasing the fourth character. Names
	 * shorter than four characters or not starting with "get" are ignored. It reads fields without
	 * waiting, so it must run only after initialize has created the map.
	 */
	void checkDefineGetter(final ReflectFunction functionReal) {
		final String name = functionReal.getName();
		// The charAt check is a cheap filter before startsWith; the length check guarantees
		// charAt(3) exists.
		if (name.length() >= 4 && name.charAt(0) == 'g' && name.startsWith("get")) {
			final String field = Character.toLowerCase(name.charAt(3)) + name.substring(4);
			final ReflectReference<?> existing = this.fields.getMember(field);
			if (existing == null) {
				// With no own member, a setter inherited from an ancestor is paired with the new
				// getter; otherwise a getter-only handler is created.
				if (this.superClass != null) {
					final ReflectReference<?> derived = this.superClass.getOwnOrAncestorMember(field);
					if (derived instanceof ReflectSetter) {
						this.fields.putMember(field, new HandlerForGetterAndSetter(field, //
								functionReal.functionFor0(), //
								((ReflectSetter) derived).getSetter()));
						return;
					}
				}
				this.fields.putMember(field, new HandlerForGetterAndSetter(field, //
						functionReal.functionFor0(), //
						null));
			} else if (existing instanceof HandlerForGetterAndSetter) {
				// An existing accessor pair only gets its getter replaced, so an already recorded
				// setter survives.
				final HandlerForGetterAndSetter handler = (HandlerForGetterAndSetter) existing;
				handler.setGetter(functionReal.functionFor0());
			} else if (existing instanceof ReflectSetter) {
				// An own setter-only member is rebuilt as a pair holding both functions. A
				// reflected method of the same name wins, and any other kind fails the assertion
				// when assertions are enabled.
				this.fields.putMember(field, new HandlerForGetterAndSetter(field, //
						functionReal.functionFor0(), //
						((ReflectSetter) existing).getSetter()));
			} else if (existing instanceof MethodReflected) {
				/** ignore */
			} else {
				assert false : "reflect: "//
						+ this.cls.getName()//
						+ ", name: "
						+ field//
						+ ", class: "
						+ existing.getClass().getSimpleName()
						+ ", value: "
						+ existing;
			}
		}
	}

	/**
	 * Mirror of checkDefineGetter for "setX" names, e.g. "setValue" becomes "value". It also
	 * requires fields to exist before it is called.
	 */
	void checkDefineSetter(final ReflectFunction functionReal) {
		final String name = functionReal.getName();
		if (name.length() >= 4 && name.charAt(0) == 's' && name.startsWith("set")) {
			final String field = Character.toLowerCase(name.charAt(3)) + name.substring(4);
			final ReflectReference<?> existing = this.fields.getMember(field);
			if (existing == null) {
				// When the name exists only in an ancestor, the ancestor's getter or constant is
				// kept and only the setter is replaced. A plain ancestor member becomes the
				// constant half of a new HandlerForConstantAndSetter.
				if (this.superClass != null) {
					final ReflectReference<?> derived = this.superClass.getOwnOrAncestorMember(field);
					if (derived instanceof HandlerForGetterAndSetter) {
						this.fields.putMember(field, new HandlerForGetterAndSetter(field, //
								((HandlerForGetterAndSetter) derived).getGetter(), //
								functionReal.functionFor1()));
						return;
					}
					if (derived instanceof HandlerForConstantAndSetter) {
						this.fields.putMember(field, new HandlerForConstantAndSetter(field, //
								((HandlerForConstantAndSetter) derived).getConstant(), //
								functionReal.functionFor1()));
						return;
					}
					if (derived != null) {
						this.fields.putMember(field, new HandlerForConstantAndSetter(field, //
								derived, //
								functionReal.functionFor1()));
						return;
					}
				}
				this.fields.putMember(field, new HandlerForGetterAndSetter(field, //
						null, //
						functionReal.functionFor1()));
			} else if (existing instanceof ReflectSetter) {
				((ReflectSetter) existing).setSetter(functionReal.functionFor1());
			} else {
				this.fields.putMember(field, new HandlerForConstantAndSetter(field, //
						existing, //
						functionReal.functionFor1()));
			}
		}
	}

	@Override
	public J convertAnyJavaToJava(final Object object) {
		// Null maps to null and an instance of the class is cast directly. A Value wrapper is
		// unwrapped, repeating through nested wrappers: a Value whose baseValue is another Value
		// holding a J takes two steps. A null base value gives null. Everything else, including a
		// wrapper whose baseValue is itself, throws IllegalArgumentException.
		if (object == null) {
			return null;
		}
		if (this.cls.isInstance(object)) {
			return this.cls.cast(object);
		}
		if (object instanceof Value<?>) {
			final Value<?> valueObject = (Value<?>) object;
			final Object baseValue = valueObject.baseValue();
			if (baseValue != null && baseValue != object) {
				if (this.cls.isInstance(baseValue)) {
					return this.cls.cast(baseValue);
				}
				if (baseValue instanceof Value<?>) {
					return this.convertAnyJavaToJava(baseValue);
				}
			}
			if (baseValue == null) {
				return null;
			}
		}
		throw new IllegalArgumentException("cannot convert from: " + object.getClass().getName() + " to "
				+ this.cls.getName());
	}

	@Override
	public J convertAnyNativeToJava(final BaseObject object) {
		// An object that is already an instance of the class is returned as is; otherwise its
		// distinct base value is converted. A self-valued object that is not an instance fails the
		// assertion, or yields null when assertions are off.
		assert object != null : "NULL java value!";
		if (this.cls.isInstance(object)) {
			return this.cls.cast(object);
		}
		final Object baseValue = object.baseValue();
		if (baseValue != object) {
			return baseValue != null
					? this.convertAnyJavaToJava(baseValue)
					: null;
		}
		assert false : "cannot convert from: " + object.getClass().getName() + " to " + this.cls.getName();
		return null;
	}

	@Override
	public BaseObject convertAnyNativeToNative(final BaseObject object) {
		assert object != null : "NULL java value!";
		if (this.cls.isInstance(object)) {
			return object;
		}
		final Object baseValue = object.baseValue();
		// A converted value is wrapped back with Base.forUnknown. A null base value maps to
		// UNDEFINED when the input was UNDEFINED, and to NULL otherwise.
		if (baseValue != object) {
			return baseValue != null
					? Base.forUnknown(this.convertAnyJavaToJava(baseValue))
					: object == BaseObject.UNDEFINED
							? object
							: BaseObject.NULL;
		}
		assert false : "cannot convert from: " + object.getClass().getName() + " to " + this.cls.getName();
		return null;
	}

	@Override
	public BaseObject convertJavaToAnyNative(final J object) {
		return Base.forUnknown(object);
	}

	@Override
	public ExecStateCode convertJavaToCtxResult(final ExecProcess ctx, final J object, final ResultHandler store) {
		// Null is reported through execReturnNull instead of being passed as an object.
		return object != null
				? store.execReturnObject(ctx, object)
				: store.execReturnNull(ctx);
	}

	@Override
	public boolean equals(final Object other) {
		// Two reflections of the same Java class are equal whatever their initialization state.
		if (other instanceof ValueReflectionImpl<?>) {
			final ValueReflectionImpl<?> javaClass = (ValueReflectionImpl<?>) other;
			return this.cls.equals(javaClass.cls);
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

	@Override
	public final ReflectReference<?> getOwnOrAncestorMember(final CharSequence name) {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		final ReflectReference<?> current = this.fields.getMember(name);
		if (current != null) {
			return current;
		}
		return this.superClass == null
				? null
				: this.superClass.getOwnOrAncestorMember(name);
	}

	public final String getTypeName() {
		return this.cls.getClass().getName();
	}

	@Override
	public int hashCode() {
		return this.cls.hashCode();
	}

	@Override
	public boolean hasOwnOrAncestorMembers() {
		// Before blocking, ancestors are asked first, so a true answer can come back without
		// waiting. superClass is still null until initialize assigns it, so before that the method
		// always waits.
		if (!this.initialized) {
			if (this.superClass != null && this.superClass.hasOwnOrAncestorMembers()) {
				return true;
			}
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						return false;
					}
				}
			}
		}
		// After initialization: true if the own map is non-empty or any ancestor reports members.
		return !this.fields.isEmpty() || this.superClass != null && this.superClass.hasOwnOrAncestorMembers();
	}

	/**
	 * Must run exactly once per instance, as the assertion checks. Every early return still sets
	 * the flag and notifies, so waiting threads are never left blocked.
	 */
	final void initialize() {
		assert !this.initialized : "already initialized!";
		final ValueReflection<?> superClass;
		{
			// Interfaces, primitives and Object itself have a null or Object superclass and get no
			// superclass reflection.
			final Class<?> superClassJava = this.cls.getSuperclass();
			superClass = superClassJava == null || superClassJava == Object.class
					? null
					: ImplementReflect.basePrototypeForJavaClass(superClassJava, true);
		}

		{
			ValueReflection<?> result = superClass;
			{
				final Class<?>[] interfaces = this.cls.getInterfaces();
				// Interfaces are walked from last to first, skipping those marked
				// ReflectionDisable or without members. With superclass S and interfaces A, B, the
				// result is S merged with B, then with A. Without S, the first qualifying
				// interface becomes the base.
				for (int i = interfaces.length - 1; i >= 0; --i) {
					final Class<?> iface = interfaces[i];
					if (iface.isAnnotationPresent(ReflectionDisable.class)) {
						continue;
					}
					final ValueReflection<?> reflected = ImplementReflect.basePrototypeForJavaClass(iface, true);
					if (reflected.hasOwnOrAncestorMembers()) {
						result = result == null
								? reflected
								: result.mergeWith(reflected);
					}
				}
			}
			// superClass is assigned before any early return, so ignored or non-public classes
			// still resolve inherited members.
			this.superClass = result;
		}

		final boolean manual;
		// A public class is reflected unless marked ReflectionIgnore. A non-public class is
		// reflected only when marked ReflectionManual.
		if ((this.cls.getModifiers() & Modifier.PUBLIC) != 0) {
			if (this.cls.isAnnotationPresent(ReflectionIgnore.class)) {
				this.fields = PropertyMap.EmptyProperties.INSTANCE;
				this.keys = ValueReflectionImpl.EMPTY_KEYS;
				synchronized (this) {
					this.initialized = true;
					this.notifyAll();
				}
				return;
			}
			manual = this.cls.isAnnotationPresent(ReflectionManual.class);
		} else {
			manual = this.cls.isAnnotationPresent(ReflectionManual.class);
			if (!manual) {
				this.fields = PropertyMap.EmptyProperties.INSTANCE;
				this.keys = ValueReflectionImpl.EMPTY_KEYS;
				synchronized (this) {
					this.initialized = true;
					this.notifyAll();
				}
				return;
			}
		}

		// In manual mode only members marked ReflectionExplicit are taken, whatever their
		// visibility; otherwise public members not marked ReflectionHidden are taken.
		final boolean explicit = manual;

		final Collection<String> keys = new ArrayList<>();
		// The list is published now and filled below; readers cannot see it earlier because they
		// wait for the flag.
		this.keys = keys;

		// The map implementation is selected by ImplementEngine.MODE_SIZE.
		this.fields = ImplementEngine.MODE_SIZE
				? new PropertyMap.FieldMapJavaString()
				: new PropertyMap.FieldMapBaseIdentity();

		// Interfaces get neither constructors nor enum constants, and abstract classes get no
		// constructor.
		if (!this.cls.isInterface()) {
			if ((this.cls.getModifiers() & Modifier.ABSTRACT) == 0) {
				// Holds null, then a single Constructor, then a ConstructorMultipleMap once a
				// second is found. With three eligible constructors: the first is stored alone,
				// the second creates the map holding both, and the third is added to it.
				Object reflectedConstructor = null;
				for (final Constructor<?> constructor : this.cls.getDeclaredConstructors()) {
					if (explicit
							? !constructor.isAnnotationPresent(ReflectionExplicit.class)
							: (constructor.getModifiers() & Modifier.PUBLIC) == 0
									|| constructor.isAnnotationPresent(ReflectionHidden.class)) {
						continue;
					}
					// A constructor that cannot be made accessible is skipped without error.
					if (!constructor.trySetAccessible()) {
						continue;
					}
					if (reflectedConstructor == null) {
						reflectedConstructor = constructor;
						continue;
					}
					if (reflectedConstructor instanceof ConstructorMultipleMap) {
						((ConstructorMultipleMap) reflectedConstructor).addConstructor(constructor);
					} else {
						final ConstructorMultipleMap multiple = new ConstructorMultipleMap();
						multiple.addConstructor((Constructor<?>) reflectedConstructor);
						multiple.addConstructor(constructor);
						reflectedConstructor = multiple;
					}
				}
				if (reflectedConstructor != null) {
					final ReflectFunction constructor;
					if (reflectedConstructor instanceof Constructor<?>) {
						constructor = ImplementReflect.makeConstructor((Constructor<?>) reflectedConstructor, this);
					} else {
						constructor = ((ConstructorMultipleMap) reflectedConstructor).makeConstructor(this);
					}
					this.fields.putConstructor(constructor);
					ImplementReflect.CONSTRUCTORS_REFLECTED++;
				}
			}
			{
				int reflectedEnums = 0;
				final Enum<?>[] values;
				// getEnumConstants is null for non-enum classes. Names already present are not
				// replaced by enum constants.
				if ((values = (Enum<?>[]) this.cls.getEnumConstants()) != null) {
					for (final Enum<?> value : values) {
						final String name = value.name();
						final BaseProperty current = this.fields.getMember(name);
						if (current != null) {
							continue;
						}
						this.fields.putMember(name, new HandlerEnumValue(name, value, this));
						++reflectedEnums;
					}
					ImplementReflect.ENUMS_REFLECTED += reflectedEnums;
				}
			}
		}
		{
			int reflectedClasses = 0;
			// The loop variable shadows the field; this.cls is still the outer class. Public
			// nested classes become constant members holding their own reflection.
			for (final Class<?> cls : this.cls.getDeclaredClasses()) {
				if ((cls.getModifiers() & Modifier.PUBLIC) != 0) {
					final String name = cls.getSimpleName();
					final BaseProperty current = this.fields.getMember(name);
					if (current != null) {
						continue;
					}
					this.fields.putMember(name,
							new HandlerConstantValue(name, ImplementReflect.basePrototypeForJavaClass(cls, false)));
					++reflectedClasses;
				}
			}
			ImplementReflect.CLASSES_REFLECTED += reflectedClasses;
		}
		{
			// Methods are grouped by name in a TreeMap, so their members are added in sorted name
			// order after all methods are scanned.
			Map<String, MethodHolder> reflectedMethods = null;
			for (final Method method : this.cls.getDeclaredMethods()) {
				if (explicit
						? !method.isAnnotationPresent(ReflectionExplicit.class)
						: (method.getModifiers() & Modifier.PUBLIC) == 0
								|| method.isAnnotationPresent(ReflectionHidden.class)) {
					continue;
				}
				if (!method.trySetAccessible()) {
					continue;
				}

				final String name = method.getName();
				final Class<?>[] methodParameters = method.getParameterTypes();
				final Object prev;
				if (reflectedMethods == null) {
					reflectedMethods = new TreeMap<>();
					prev = null;
				} else {
					prev = reflectedMethods.get(name);
				}
				// On the first method with a given name, an ancestor member backed by a
				// MethodHolder has this method merged into it, so inherited overloads remain
				// callable under the same name. A null or non-holder source starts a fresh
				// function.
				if (prev == null) {
					final ReflectReference<?> parent = this.superClass == null
							? null
							: this.superClass.getOwnOrAncestorMember(name);
					if (parent == null) {
						reflectedMethods.put(name, ImplementReflect.makeFunction(method, methodParameters));
					} else {
						final Object previous = parent.sourceObject();
						if (previous == null) {
							reflectedMethods.put(name, ImplementReflect.makeFunction(method, methodParameters));
							continue;
						}
						if (previous instanceof MethodHolder) {
							final MethodHolder previousHolder = (MethodHolder) previous;
							final MethodHolder newHolder = previousHolder
									.mergeWith(this.cls, method, methodParameters);
							// mergeWith may return the same holder, in which case nothing new is
							// stored; when the parent's holder is returned unchanged the name gets
							// no own entry at all.
							if (newHolder != previous) {
								reflectedMethods.put(name, newHolder);
							}
						} else {
							reflectedMethods.put(name, ImplementReflect.makeFunction(method, methodParameters));
						}
					}
				} else if (prev instanceof MethodHolder) {
					// Later overloads with the same name are merged into the holder collected so
					// far.
					final MethodHolder newHolder = ((MethodHolder) prev)
							.mergeWith(this.cls, method, methodParameters);
					if (newHolder != prev) {
						reflectedMethods.put(name, newHolder);
					}
				} else {
					reflectedMethods.put(name, ImplementReflect.makeFunction(method, methodParameters));
				}
			}
			if (reflectedMethods != null) {
				int reflectedMethodsCount = 0;
				for (final Map.Entry<String, MethodHolder> current : reflectedMethods.entrySet()) {
					// Each collected name becomes one function member built by its holder.
					this.fields.putMember(current.getKey(), current.getValue().makeFunction(this, true));
					++reflectedMethodsCount;
				}
				ImplementReflect.METHODS_REFLECTED += reflectedMethodsCount;
			}
		}
		{
			int reflectedFields = 0;
			// Fields use the same eligibility filter as constructors and methods.
			for (final Field field : this.cls.getDeclaredFields()) {
				final int modifiers = field.getModifiers();
				if (explicit
						? !field.isAnnotationPresent(ReflectionExplicit.class)
						: (modifiers & Modifier.PUBLIC) == 0
								|| field.isAnnotationPresent(ReflectionHidden.class)) {
					continue;
				}
				final String name = field.getName();
				final BaseProperty current = this.fields.getMember(name);
				if (current != null) {
					// An existing member of the same name, such as a method, enum constant or
					// nested class, takes precedence over the field unless it is an accessor pair.
					if (!(current instanceof HandlerForGetterAndSetter)) {
						continue;
					}
					// 0x88 is Modifier.STATIC | Modifier.TRANSIENT. An instance, non-transient
					// field under an existing accessor pair only adds its key. Static or transient
					// ones go on to become the pair's inner handler.
					if ((modifiers & 0x88) == 0) {
						keys.add(name);
						continue;
					}
				}
				{
					if (!field.trySetAccessible()) {
						continue;
					}
				}
				{
					final Class<?> fldType = field.getType();
					// A field whose type is the reflected class itself uses this object as its
					// converter instead of one obtained from Reflect.getConverter.
					final ControlType<?, ?> converter = fldType == this.cls
							? (ControlType<?, ?>) this
							: Reflect.getConverter(fldType);
					++reflectedFields;
					// Only instance fields that are not transient are enumerable: "public int x"
					// adds a key, while "public static int Y" is still a member but has no key.
					if ((modifiers & 0x88) == 0) {
						keys.add(name);
					}
					final ReflectReference<?> internal;
					// Final fields become constants, static or per instance. Non-final ones become
					// variables, using the Base variant when the field type is a BaseObject
					// subtype and the Java variant otherwise.
					if ((modifiers & Modifier.FINAL) != 0) {
						if ((modifiers & Modifier.STATIC) != 0) {
							internal = new HandlerConstantStatic(name, field, converter);
						} else {
							internal = new HandlerConstantInstance(name, field, converter);
						}
					} else {
						if ((modifiers & Modifier.STATIC) != 0) {
							if (BaseObject.class.isAssignableFrom(fldType)) {
								internal = new HandlerVarStaticBase(name, field, converter);
							} else {
								internal = new HandlerVarStaticJava(name, field, converter);
							}
						} else {
							if (BaseObject.class.isAssignableFrom(fldType)) {
								internal = new HandlerVarInstanceBase(name, field, converter);
							} else {
								internal = new HandlerVarInstanceJava(name, field, converter);
							}
						}
					}
					if (current == null) {
						this.fields.putMember(name, internal);
					} else {
						((HandlerForGetterAndSetter) current).setHandler(internal);
					}
				}
			}
			ImplementReflect.FIELDS_REFLECTED += reflectedFields;
		}
		{
			if (ImplementEngine.MODE_SIZE) {
				keys.size();
				this.fields.size();
			}
			// The volatile write comes after all member writes, so a thread that sees the flag
			// also sees the complete map; notifyAll releases threads blocked in the wait loops.
			synchronized (this) {
				this.initialized = true;
				this.notifyAll();
			}
		}
	}

	/**
	 * @param object
	 * @return true if value can be treated as java class value, false otherwise
	 */
	public final boolean isAnyJavaToJavaPerfect(final Object object) {
		// Null is a perfect match only for reference types; int.class, for example, rejects null.
		if (object == null) {
			return !this.cls.isPrimitive();
		}
		return this.cls.isInstance(object);
	}

	/**
	 * @param object
	 * @return 'true' if value can be converted to java class value, false otherwise
	 */
	public final boolean isAnyJavaToJavaPossible(final Object object) {
		// Only Value wrappers with a distinct base value qualify. A null base counts as
		// convertible, and nested wrappers are followed recursively. A direct instance returns
		// false here; that case is answered by isAnyJavaToJavaPerfect.
		if (object == null) {
			return false;
		}
		if (!(object instanceof Value<?>)) {
			return false;
		}
		final Object base = ((Value<?>) object).baseValue();
		if (base == object) {
			return false;
		}
		if (base == null || this.cls.isInstance(base)) {
			return true;
		}
		return this.isAnyJavaToJavaPossible(base);
	}

	@Override
	public final boolean isAnyNativeToJavaPerfect(final BaseObject object) {
		assert object != null : "NULL java value!";
		// Perfect when the object itself is an instance, when its base value is an instance, or
		// when its base value is null and the class is not primitive.
		if (this.cls.isInstance(object)) {
			return true;
		}
		final Object value = object.baseValue();
		if (value == null) {
			return !this.cls.isPrimitive();
		}
		return this.cls.isInstance(value);
	}

	@Override
	public final boolean isAnyNativeToJavaPossible(final BaseObject object) {
		assert object != null : "NULL java value!";
		// Same test as isAnyJavaToJavaPossible, starting from the BaseObject's base value.
		final Object base = object.baseValue();
		if (base == object) {
			return false;
		}
		if (base == null || this.cls.isInstance(base)) {
			return true;
		}
		return this.isAnyJavaToJavaPossible(base);
	}

	@Override
	public ValueReflection<?> mergeWith(final ValueReflection<?> reflected) {
		// Only the exact ValueReflectionDisable class is ignored; anything else is combined with
		// this reflection placed first.
		if (reflected.getClass() == ValueReflectionDisable.class) {
			return this;
		}
		return new ValueReflectionMerged(this, reflected);
	}

	@Override
	public ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject instance, final BasePrimitive<?> name, final ResultHandler store) {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		// Own member first, then superClass; when neither has the name the result is undefined,
		// with no prototype fallback.
		final ReflectReference<?> reference = this.fields.getMember(name);
		return reference == null
				? this.superClass == null
						? store.execReturnUndefined(ctx)
						: this.superClass.propertyGetCtxResult(ctx, instance, name, store)
				: reference.propertyGetCtxResult(ctx, instance, name, store);
	}

	@Override
	public BaseObject reflectReadNative(final ExecProcess ctx, final BaseObject instance, final String name) {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		// Same order as propertyGetCtxResult, returning UNDEFINED when the name is missing.
		final ReflectReference<?> reference = this.fields.getMember(name);
		return reference == null
				? this.superClass == null
						? BaseObject.UNDEFINED
						: this.superClass.reflectReadNative(ctx, instance, name)
				: reference.reflectReadNative(ctx, instance, name);
	}

	@Override
	public boolean reflectWriteNative(final ExecProcess ctx, final BaseObject instance, final CharSequence name, final BaseObject value) {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		// Writes go only to own members; false means no such member or the member refused the
		// write, and superClass is never asked.
		final ReflectReference<?> reference = this.fields.getMember(name);
		if (reference != null) {
			if (reference.reflectWriteNative(ctx, instance, name, value)) {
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
						this.wait(5000);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		// The log call sits inside assert, so the message is built only when assertions are
		// enabled.
		assert AbstractSAPI.logDebug("SOPI(cls=" + this.cls.getSimpleName() + ", key=" + nameInstance + ", propClass="
				+ property.getClass().getSimpleName() + ")");
		// Any existing member of that name is looked up no further; the property is stored wrapped
		// with its attributes, and true is always returned.
		this.fields.putMember(nameInstance, new ReflectReferenceWrapper(property, attributes));
		return true;
	}

	@Override
	public boolean setOwnProperty(final String nameString, final BaseProperty property, final short attributes) {
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		assert AbstractSAPI.logDebug("SOPS(cls=" + this.cls.getSimpleName() + ", key=" + nameString + ", propClass="
				+ property.getClass().getSimpleName() + ")");
		// String-keyed twin of the BasePrimitiveString overload.
		this.fields.putMember(nameString, new ReflectReferenceWrapper(property, attributes));
		return true;
	}

	@Override
	public final String toString() {
		// Produces text such as "[object ValueReflectionImpl(java.lang.String)]", using the
		// runtime subclass's simple name.
		return "[object " + this.getClass().getSimpleName() + "(" + this.cls.getName() + ")" + "]";
	}
}
