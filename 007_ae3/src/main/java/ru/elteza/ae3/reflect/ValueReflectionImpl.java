/*
 * Exposes a Java class to the script engine as a property map of its constructors, enum constants,
 * public nested classes, methods and fields, built once by initialize(). Most member-access
 * methods first block until initialize() has set the initialized flag, so no thread reads a
 * half-filled map; initialize() sets the flag and calls notifyAll under this object's monitor.
 * Lookups check own members, then a super reflection built from the Java superclass and the
 * interfaces that have members, and the find methods finally fall back to the prototype. The
 * conversion methods unwrap chains of Value wrappers until they reach an instance of the reflected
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

	static final DelayedInitialiser DELAY_INITIALISE = new DelayedInitialiser();

	/**
	 * The reflected Java class. equals and hashCode depend only on it, so two reflections of the
	 * same class compare equal and hash alike.
	 */
	protected final Class<J> cls;

	/**
	 * Null until initialize() runs, which picks an identity-keyed or string-keyed map depending on
	 * ImplementEngine.MODE_SIZE. It holds own members and the constructor, so any method that
	 * reads it must wait for initialized first.
	 */
	PropertyMap fields;

	/**
	 * Names of reflected non-static, non-transient fields, used for own-key enumeration.
	 * initialize() sets it to an empty list for classes it skips, and it stays null before that.
	 */
	private Collection<String> keys;

	/**
	 * Combined reflection of the Java superclass (other than Object) and of the interfaces that
	 * have members, used as the fallback in lookups. It is null when there is neither.
	 */
	private ValueReflection<?> superClass;

	/**
	 * Read outside the lock as a fast path and rechecked inside the wait loops. It only becomes
	 * true inside a synchronized block that also calls notifyAll.
	 */
	private boolean initialized = false;

	/**
	 * Leaves fields null; each waiting method blocks until initialize() completes for this
	 * instance.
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

		// The loop rechecks the flag after every 5-second timed wait, so a missed notify only
		// delays the caller. An interrupt ends the wait and returns null.
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		// The constructor comes from initialize(). When there is none, or it is not a function,
		// CONSTRUCTOR_UNDEFINED is returned.
		final BaseObject result = this.fields.getConstructor();
		return result != null && result instanceof BaseFunction
				? (BaseFunction) result
				: Reflected.CONSTRUCTOR_UNDEFINED;
	}

	@Override
	public final boolean baseDefine(final BasePrimitiveString name, final BaseObject value, final short attributes) {

		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		// Only own members are checked. An existing one receives the value through its own write
		// with null context and instance, and the attributes are ignored. A new name with
		// attributes 0 becomes a constant handler; any other value keeps the attributes in a
		// ReflectReferenceValue.
		final ReflectReference<?> m = this.fields.getMember(name);
		if (m != null) {
			return m.reflectWriteNative(null, null, name, value);
		}
		this.fields.putMember(
				name,
				attributes == 0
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
						this.wait(5000L);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		// Same rules as the BasePrimitiveString overload, keyed by a plain String.
		final ReflectReference<?> m = this.fields.getMember(name);
		if (m != null) {
			return m.reflectWriteNative(null, null, name, value);
		}
		this.fields.putMember(
				name,
				attributes == 0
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
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return false;
					}
				}
			}
		}
		// Removes only from this class's own map, so deleting a name that exists only on an
		// ancestor returns false and leaves it visible.
		final Object m = this.fields.removeMember(name);
		if (m != null) {
			return true;
		}
		return false;
	}

	@Override
	public Object baseDescribe() {

		// Gives, for a reflection of java.lang.String, "[object
		// ValueReflectionImpl(java.lang.String)]".
		return this.toString();
	}

	@Override
	public BaseProperty baseFindProperty(final BasePrimitiveString name) {

		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		// Lookup order is own member, then the superClass chain, then basePrototype(). The first
		// non-null result wins.
		final ReflectReference<?> m = this.fields.getMember(name);
		if (m != null) {
			return m;
		}
		if (this.superClass != null) {
			final BaseProperty result = this.superClass.baseFindProperty(name);
			if (result != null) {
				return result;
			}
		}
		return this.basePrototype().baseFindProperty(name);
	}

	@Override
	public BaseProperty baseFindProperty(final CharSequence name) {

		// A BasePrimitiveString is sent to its typed overload. Any other sequence is looked up
		// through toString().
		if (name instanceof BasePrimitiveString) {
			return this.baseFindProperty((BasePrimitiveString) name);
		}
		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		final ReflectReference<?> m = this.fields.getMember(name.toString());
		if (m != null) {
			return m;
		}
		if (this.superClass != null) {
			final BaseProperty result = this.superClass.baseFindProperty(name);
			if (result != null) {
				return result;
			}
		}
		return this.basePrototype().baseFindProperty(name);
	}

	@Override
	public BaseProperty baseFindProperty(final String name) {

		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		final ReflectReference<?> m = this.fields.getMember(name);
		if (m != null) {
			return m;
		}
		if (this.superClass != null) {
			final BaseProperty result = this.superClass.baseFindProperty(name);
			if (result != null) {
				return result;
			}
		}
		return this.basePrototype().baseFindProperty(name);
	}

	@Override
	public BaseProperty baseGetOwnProperty(final BasePrimitiveString name) {

		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		// Own-property lookup walks the superClass chain but never the prototype, so members
		// inherited from Java supertypes count as own.
		final ReflectReference<?> m = this.fields.getMember(name);
		if (m != null) {
			return m;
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
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		final ReflectReference<?> m = this.fields.getMember(name);
		if (m != null) {
			return m;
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
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		final ReflectReference<?> m = this.fields.getMember(name);
		if (m != null) {
			return m;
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
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return false;
					}
				}
			}
		}
		// Only reflected data fields are counted here. Methods, constructors and enum constants do
		// not make this true.
		if (this.keys == null || this.keys.isEmpty()) {
			return false;
		}
		return true;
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
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return BaseObject.ITERATOR_EMPTY;
					}
				}
			}
		}
		// Own keys come before the ancestors' keys. For example, own [a] and super [b] give a, b.
		// A super iterator that is the shared empty iterator is dropped.
		if (this.superClass != null) {
			final Iterator<String> superClassIterator = this.superClass.baseKeysOwn();
			// Emptiness is tested by identity with ITERATOR_EMPTY, so ancestors must return that
			// constant rather than null or a new empty iterator.
			assert superClassIterator != null : "NULL iterator, use BaseObject.ITERATOR_EMPTY";
			if (superClassIterator != BaseObject.ITERATOR_EMPTY) {
				return this.keys == null || this.keys.isEmpty()
						? superClassIterator
						: Base.joinIteratorsAsString(this.keys.iterator(), superClassIterator);
			}
		}
		return this.keys == null || this.keys.isEmpty()
				? BaseObject.ITERATOR_EMPTY
				: this.keys.iterator();
	}

	@Override
	public Iterator<? extends CharSequence> baseKeysOwnAll() {

		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return BaseObject.ITERATOR_EMPTY;
					}
				}
			}
		}
		// Unlike baseKeysOwn, this enumerates every entry in the member map, not just data field
		// names.
		if (this.superClass != null) {
			final Iterator<? extends CharSequence> superClassIterator = this.superClass.baseKeysOwnAll();
			assert superClassIterator != null : "NULL iterator, use BaseObject.ITERATOR_EMPTY";
			if (superClassIterator != BaseObject.ITERATOR_EMPTY) {
				return this.fields == null || this.fields.isEmpty()
						? superClassIterator
						: Base.joinIterators(this.fields.baseKeysOwnAll(), superClassIterator);
			}
		}
		return this.fields == null || this.fields.isEmpty()
				? BaseObject.ITERATOR_EMPTY
				: this.fields.baseKeysOwnAll();
	}

	@Override
	public Iterator<? extends BasePrimitive<?>> baseKeysOwnPrimitive() {

		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return BaseObject.ITERATOR_EMPTY_PRIMITIVE;
					}
				}
			}
		}
		if (this.superClass != null) {
			final Iterator<? extends BasePrimitive<?>> superClassIterator = this.superClass.baseKeysOwnPrimitive();
			assert superClassIterator != null : "NULL iterator, use BaseObject.ITERATOR_EMPTY_PRIMITIVE";
			if (superClassIterator != BaseObject.ITERATOR_EMPTY_PRIMITIVE) {
				// The string keys are wrapped by iteratorPrimitiveSafe so that both joined
				// iterators yield primitives.
				return this.keys == null || this.keys.isEmpty()
						? superClassIterator
						: Base.joinIteratorsPrimitive(
								Base.iteratorPrimitiveSafe(this.keys.iterator()),
								superClassIterator);
			}
		}
		return this.keys == null || this.keys.isEmpty()
				? BaseObject.ITERATOR_EMPTY_PRIMITIVE
				: Base.iteratorPrimitiveSafe(this.keys.iterator());
	}

	@Override
	public Class<J> baseValue() {

		return this.cls;
	}

	/**
	 * For a function named get plus at least one character, installs or updates a combined handler
	 * under the name with its fourth character lower-cased. For example, getName gives name and
	 * getURL gives uRL. The charAt check is a cheap filter before startsWith.
	 */
	void checkDefineGetter(final ReflectFunction functionReal) {

		final String name = functionReal.getName();
		if (name.length() >= 4 && name.charAt(0) == 'g' && name.startsWith("get")) {
			final String field = Character.toLowerCase(name.charAt(3)) + name.substring(4);
			final ReflectReference<?> current = this.fields.getMember(field);
			// No own member yet: an ancestor's setter is paired with this getter, so the property
			// stays writable. Otherwise a getter-only handler with a null setter is stored.
			if (current == null) {
				final ReflectReference<?> superCurrent;
				if (this.superClass != null) {
					superCurrent = this.superClass.getOwnOrAncestorMember(field);
					if (superCurrent instanceof ReflectSetter) {
						this.fields.putMember(
								field,
								new HandlerForGetterAndSetter(
										field,
										functionReal.functionFor0(),
										((ReflectSetter) superCurrent).getSetter()));
						return;
					}
				}
				this.fields.putMember(
						field,
						new HandlerForGetterAndSetter(field, functionReal.functionFor0(), null));
				return;
			}
			// An existing combined handler keeps its setter and only has its getter replaced.
			if (current instanceof HandlerForGetterAndSetter) {
				((HandlerForGetterAndSetter) current).setGetter(functionReal.functionFor0());
				return;
			}
			// An own member that only offers a setter is wrapped together with this getter in a
			// new combined handler.
			if (current instanceof ReflectSetter) {
				this.fields.putMember(
						field,
						new HandlerForGetterAndSetter(
								field,
								functionReal.functionFor0(),
								((ReflectSetter) current).getSetter()));
				return;
			}
			if (current instanceof MethodReflected) {
				/**
				 * A method with the same name is already reflected, keep it.
				 */
				return;
			}
			// Any other kind of own member trips the assertion. With assertions off, it is left
			// unchanged.
			assert false : "reflect: " + this.cls.getName() + ", name: " + field + ", class: "
					+ current.getClass().getSimpleName()
					+ ", value: "
					+ current;
			return;
		}
	}

	/**
	 * Mirrors checkDefineGetter for set-prefixed functions, using the one-argument form of the
	 * function as the setter.
	 */
	void checkDefineSetter(final ReflectFunction functionReal) {

		final String name = functionReal.getName();
		if (name.length() >= 4 && name.charAt(0) == 's' && name.startsWith("set")) {
			final String field = Character.toLowerCase(name.charAt(3)) + name.substring(4);
			final ReflectReference<?> current = this.fields.getMember(field);
			if (current == null) {
				final ReflectReference<?> superCurrent;
				// For an inherited member, a combined handler keeps its getter and a
				// constant-and-setter handler keeps its constant. Any other member becomes the
				// constant side of a new constant-and-setter handler.
				if (this.superClass != null && ((superCurrent = this.superClass.getOwnOrAncestorMember(field)) != null)) {
					if (superCurrent instanceof HandlerForGetterAndSetter) {
						this.fields.putMember(
								field,
								new HandlerForGetterAndSetter(
										field,
										((HandlerForGetterAndSetter) superCurrent).getGetter(),
										functionReal.functionFor1()));
						return;
					}
					if (superCurrent instanceof HandlerForConstantAndSetter) {
						this.fields.putMember(
								field,
								new HandlerForConstantAndSetter(
										field,
										((HandlerForConstantAndSetter) superCurrent).getConstant(),
										functionReal.functionFor1()));
						return;
					}
					if (superCurrent != null) {
						this.fields.putMember(
								field,
								new HandlerForConstantAndSetter(
										field,
										superCurrent,
										functionReal.functionFor1()));
						return;
					}
				}
				// A name with no member anywhere gets a write-only handler whose getter is null.
				this.fields.putMember(
						field,
						new HandlerForGetterAndSetter(field, null, functionReal.functionFor1()));
				return;
			}
			// An own member with a setter slot has its setter replaced in place. Any other own
			// member becomes the constant of a constant-and-setter handler.
			if (current instanceof ReflectSetter) {
				((ReflectSetter) current).setSetter(functionReal.functionFor1());
				return;
			}
			this.fields.putMember(
					field,
					new HandlerForConstantAndSetter(field, current, functionReal.functionFor1()));
			return;
		}
	}

	@Override
	public J convertAnyJavaToJava(final Object object) {

		// Unwraps Value chains recursively until a value is an instance of cls. For example, a
		// Value wrapping a Value wrapping a String returns the String when cls is String. A
		// wrapped null gives null, and anything else throws IllegalArgumentException.
		if (object == null) {
			return null;
		}
		if (this.cls.isInstance(object)) {
			return (J) object;
		}
		if (object instanceof Value) {
			final Object baseValue = ((Value) object).baseValue();
			// The identity check stops endless recursion on values whose baseValue returns
			// themselves.
			if (baseValue != null && baseValue != object) {
				if (this.cls.isInstance(baseValue)) {
					return (J) baseValue;
				}
				if (baseValue instanceof Value) {
					return this.convertAnyJavaToJava(baseValue);
				}
			}
			if (baseValue == null) {
				return null;
			}
		}
		throw new IllegalArgumentException("cannot convert from: " + object.getClass().getName()
				+ " to "
				+ this.cls.getName());
	}

	@Override
	public J convertAnyNativeToJava(final BaseObject object) {

		// A native object that already is a cls instance is returned as is. Otherwise its wrapped
		// value goes through the Java conversion, and a self-wrapping object fails the assertion
		// or yields null when assertions are off.
		assert object != null : "NULL java value!";
		if (this.cls.isInstance(object)) {
			return (J) object;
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
		if (baseValue != object) {
			// A wrapped null becomes UNDEFINED only when the object is UNDEFINED itself, and NULL
			// otherwise, so undefined and null stay distinct. A non-null value is converted and
			// then rewrapped by Base.forUnknown.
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

		// A null Java result is reported through execReturnNull rather than being passed as an
		// object.
		return object != null
				? store.execReturnObject(ctx, object)
				: store.execReturnNull(ctx);
	}

	@Override
	public boolean equals(final Object other) {

		// Equality is by reflected class alone, also against a ValueReflectionDisable of the same
		// class, which matches hashCode.
		if (other instanceof ValueReflectionDisable) {
			if (this.cls.equals(((ValueReflectionDisable) other).cls)) {
				return true;
			}
		}
		if (other instanceof ValueReflectionImpl) {
			if (this.cls.equals(((ValueReflectionImpl<?>) other).cls)) {
				return true;
			}
		}
		return false;
	}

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
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return null;
					}
				}
			}
		}
		// Walks own members, then the superClass chain, skipping the prototype. The checkDefine
		// methods and initialize() use it to find inherited members.
		final ReflectReference<?> m = this.fields.getMember(name);
		if (m != null) {
			return m;
		}
		return this.superClass == null
				? null
				: this.superClass.getOwnOrAncestorMember(name);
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

		// initialize() assigns superClass before setting the flag. Once that has happened, an
		// ancestor that reports members lets this return true without waiting for own members.
		if (!this.initialized) {
			if (this.superClass != null && this.superClass.hasOwnOrAncestorMembers()) {
				return true;
			}
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						return false;
					}
				}
			}
		}
		if (!this.fields.isEmpty() || this.superClass != null && this.superClass.hasOwnOrAncestorMembers()) {
			return true;
		}
		return false;
	}

	/**
	 * Must run once per instance, which the assertion checks. It builds the super reflection and
	 * the member map, then fills constructors, enum constants, nested classes, methods and fields
	 * in that order, and finally sets the flag and wakes the waiters. Fields come after methods so
	 * that a field whose name already has a member is handled against it.
	 */
	final void initialize() {

		assert !this.initialized : "already initialized!";
		ValueReflection<?> superClass = null;
		{
			final Class<?> superClassJava = this.cls.getSuperclass();
			if (superClassJava != null && superClassJava != Object.class) {
				superClass = ImplementReflect.basePrototypeForJavaClass(superClassJava, true);
			}
		}
		{
			final Class<?>[] interfaces = this.cls.getInterfaces();
			if (interfaces.length > 0) {
				// Interfaces are visited from last to first, and each one with members is merged
				// onto the chain. For example, with superclass S and interfaces [A, B], the result
				// is S.mergeWith(B).mergeWith(A); with no superclass it is B.mergeWith(A).
				final int size = interfaces.length - 1;
				for (int i = size; i >= 0; i--) {
					final Class<?> iface = interfaces[i];
					// Interfaces annotated ReflectionDisable are skipped. Interfaces without
					// members are also skipped, so they add no merge layer.
					if (iface.isAnnotationPresent(ReflectionDisable.class)) {
						continue;
					}
					final ValueReflection<?> reflected = ImplementReflect.basePrototypeForJavaClass(iface, true);
					if (reflected.hasOwnOrAncestorMembers()) {
						superClass = superClass == null
								? reflected
								: superClass.mergeWith(reflected);
					}
				}
			}
		}
		this.superClass = superClass;
		this.fields = !ImplementEngine.MODE_SIZE
				? new PropertyMap.FieldMapBaseIdentity()
				: new PropertyMap.FieldMapJavaString();
		
		final boolean manual;
		// A non-public class is reflected only when annotated ReflectionManual, and a public one
		// is skipped when annotated ReflectionIgnore. Each early return still sets the flag and
		// notifies, without which waiting callers would loop forever.
		if ((this.cls.getModifiers() & Modifier.PUBLIC) == 0) {
			manual = this.cls.isAnnotationPresent(ReflectionManual.class);
			if (!manual) {
				this.keys = Collections.emptyList();
				synchronized (this) {
					this.initialized = true;
					this.notifyAll();
				}
				return;
			}
		} else {
			if (this.cls.isAnnotationPresent(ReflectionIgnore.class)) {
				this.keys = Collections.emptyList();
				synchronized (this) {
					this.initialized = true;
					this.notifyAll();
				}
				return;
			}
			manual = this.cls.isAnnotationPresent(ReflectionManual.class);
		}
		// In manual mode, members are chosen by the ReflectionExplicit annotation whatever their
		// visibility. Otherwise public members are taken unless annotated ReflectionHidden.
		this.keys = new ArrayList<>();
		// Interfaces and abstract classes get no constructor.
		if (!this.cls.isInterface()) {
			if ((this.cls.getModifiers() & Modifier.ABSTRACT) == 0) {
				Object constructorObject = null;
				for (final Constructor<?> constructor : this.cls.getDeclaredConstructors()) {
					if (manual
							? constructor.isAnnotationPresent(ReflectionExplicit.class)
							: (constructor.getModifiers() & Modifier.PUBLIC) != 0
									&& !constructor.isAnnotationPresent(ReflectionHidden.class)) {
						// Holds a single Constructor until a second one qualifies, then switches
						// to a ConstructorMultipleMap that collects the rest. For example, three
						// qualifying constructors give a map holding three.
						if (constructorObject == null) {
							constructorObject = constructor;
						} else {
							if (constructorObject instanceof ConstructorMultipleMap) {
								((ConstructorMultipleMap) constructorObject).addConstructor(constructor);
							} else {
								final ConstructorMultipleMap map = new ConstructorMultipleMap();
								map.addConstructor((Constructor<?>) constructorObject);
								map.addConstructor(constructor);
								constructorObject = map;
							}
						}
					}
				}
				if (constructorObject != null) {
					final ReflectFunction construct;
					if (constructorObject instanceof Constructor<?>) {
						final Constructor<?> method = (Constructor<?>) constructorObject;
						construct = ImplementReflect.makeConstructor(method, this);
					} else {
						final ConstructorMultipleMap map = (ConstructorMultipleMap) constructorObject;
						construct = map.makeConstructor(this);
					}
					this.fields.putConstructor(construct);
					ImplementReflect.CONSTRUCTORS_REFLECTED++;
				}
			}

			// getEnumConstants returns null for non-enum classes. Each constant is added only if
			// no member already has its name.
			final Enum[] classEnums = (Enum[]) this.cls.getEnumConstants();
			if (classEnums != null) {
				int enumCounter = 0;
				for (final Enum<?> enm : classEnums) {
					final String name = enm.name();
					if (this.fields.getMember(name) == null) {
						this.fields.putMember(name, new HandlerEnumValue(name, enm, this));
						enumCounter++;
					}
				}
				ImplementReflect.ENUMS_REFLECTED += enumCounter;
			}
		}
		{
			int classCounter = 0;
			// Only public nested classes are added, each as a constant holding its own reflection
			// and only when its simple name is free.
			for (final Class<?> cls : this.cls.getDeclaredClasses()) {
				if ((cls.getModifiers() & Modifier.PUBLIC) == 0) {
					continue;
				}
				final String name = cls.getSimpleName();
				if (this.fields.getMember(name) == null) {
					this.fields.putMember(
							name,
							new HandlerConstantValue(
									name,
									ImplementReflect.basePrototypeForJavaClass(cls, false)));
					classCounter++;
				}
			}
			ImplementReflect.CLASSES_REFLECTED += classCounter;
		}
		{
			// The TreeMap is created on the first qualifying method and keeps names sorted, so
			// members are put into the map in name order.
			Map<String, MethodHolder> map = null;
			for (final Method method : this.cls.getDeclaredMethods()) {
				if (manual
						? method.isAnnotationPresent(ReflectionExplicit.class)
						: (method.getModifiers() & Modifier.PUBLIC) != 0
								&& !method.isAnnotationPresent(ReflectionHidden.class)) {
					final String name = method.getName();
					final Class<?>[] methodParameters = method.getParameterTypes();
					Object prev;
					if (map == null) {
						map = new TreeMap<>();
						prev = null;
					} else {
						prev = map.get(name);
					}
					// For the first method of a name, an ancestor member's source object becomes
					// the starting point for merging. Without one, a fresh function is made for
					// the name.
					if (prev == null) {
						final ReflectReference<?> parent = this.superClass == null
								? null
								: this.superClass.getOwnOrAncestorMember(name);
						if (parent == null || (prev = parent.sourceObject()) == null) {
							map.put(name, ImplementReflect.makeFunction(method, methodParameters));
							continue;
						}
					}
					// mergeWith may hand back the same holder, and only a different one is stored.
					// An inherited source that is not a MethodHolder is replaced outright.
					if (prev instanceof MethodHolder) {
						final MethodHolder replacement = ((MethodHolder) prev).mergeWith(
								this.cls,
								method,
								methodParameters);
						if (replacement != prev) {
							map.put(name, replacement);
						}
					} else {
						map.put(name, ImplementReflect.makeFunction(method, methodParameters));
					}
				}
			}
			if (map != null) {
				int methodCounter = 0;
				for (final Map.Entry<String, MethodHolder> current : map.entrySet()) {
					// Each collected holder is turned into a single member function bound to this
					// reflection.
					this.fields.putMember(current.getKey(), current.getValue().makeFunction(this, true));
					methodCounter++;
				}
				ImplementReflect.METHODS_REFLECTED += methodCounter;
			}
		}
		{
			int fieldCounter = 0;
			for (final Field field : this.cls.getDeclaredFields()) {
				final int modifiers = field.getModifiers();
				if (manual
						? field.isAnnotationPresent(ReflectionExplicit.class)
						: (modifiers & Modifier.PUBLIC) != 0
								&& !field.isAnnotationPresent(ReflectionHidden.class)) {
					final String name = field.getName();
					// When a member already has the field's name, anything but a combined handler
					// wins and the field is skipped. For an instance field that is not transient,
					// a combined handler only adds the name to keys. A static or transient field
					// gets a handler passed to the combined handler through setHandler.
					ReflectReference<?> current = this.fields.getMember(name);
					if (current != null) {
						if (!(current instanceof HandlerForGetterAndSetter)) {
							continue;
						}
						if ((modifiers & (Modifier.TRANSIENT | Modifier.STATIC)) == 0) {
							this.keys.add(name);
							continue;
						}
					}
					// Needed so that non-public fields picked in manual mode can be read and
					// written.
					field.setAccessible(true);
					final Class<?> fldType = field.getType();
					// A field of the reflected class's own type uses this reflection as its
					// converter instead of looking one up through Reflect.getConverter.
					final ControlType<? extends Object, ? extends BaseObject> converter = fldType == this.cls
							? this
							: Reflect.getConverter(fldType);
					fieldCounter++;
					if ((modifiers & (Modifier.TRANSIENT | Modifier.STATIC)) == 0) {
						this.keys.add(name);
					}
					// Final fields become constant handlers, static or per instance. Non-final
					// fields become variable handlers, with the Base variant when the type is
					// assignable to BaseObject. For example, a public static int field gives
					// HandlerVarStaticJava.
					final ReflectReference<?> handler = (modifiers & Modifier.FINAL) != 0
							? (modifiers & Modifier.STATIC) != 0
									? new HandlerConstantStatic(name, field, converter)
									: new HandlerConstantInstance(name, field, converter)
							: (modifiers & Modifier.STATIC) != 0
									? BaseObject.class.isAssignableFrom(fldType)
											? new HandlerVarStaticBase(name, field, converter)
											: new HandlerVarStaticJava(name, field, converter)
									: BaseObject.class.isAssignableFrom(fldType)
											? new HandlerVarInstanceBase(name, field, converter)
											: new HandlerVarInstanceJava(name, field, converter);
					if (current == null) {
						this.fields.putMember(name, handler);
						continue;
					}
					((HandlerForGetterAndSetter) current).setHandler(handler);
				}
			}
			ImplementReflect.FIELDS_REFLECTED += fieldCounter;
		}
		if (ImplementEngine.MODE_SIZE) {
			this.keys.size();
			this.fields.size();
		}
		// Setting the flag and calling notifyAll under the monitor releases every thread waiting
		// in the access methods.
		synchronized (this) {
			this.initialized = true;
			this.notifyAll();
		}
	}

	/**
	 * A null fits any non-primitive class; otherwise the object must already be a cls instance.
	 */
	public final boolean isAnyJavaToJavaPerfect(final Object object) {

		if (object == null) {
			return !this.cls.isPrimitive();
		}
		return this.cls.isInstance(object);
	}

	/**
	 * True only through a Value chain that ends at null or at a cls instance. A plain non-Value
	 * object gives false even if it is a cls instance.
	 */
	public final boolean isAnyJavaToJavaPossible(final Object object) {

		if (object == null) {
			return false;
		}
		if (!(object instanceof Value)) {
			return false;
		}
		final Object base = ((Value) object).baseValue();
		if (base == object) {
			return false;
		}
		if (base == null || //
				this.cls.isInstance(base)) {
			return true;
		}
		return this.isAnyJavaToJavaPossible(base);
	}

	@Override
	public final boolean isAnyNativeToJavaPerfect(final BaseObject object) {

		assert object != null : "NULL java value!";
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
		// The object is unwrapped once, and deeper levels follow the Java-side rules. An object
		// that wraps itself cannot be converted.
		final Object base = object.baseValue();
		if (base == object) {
			return false;
		}
		if (base == null || //
				this.cls.isInstance(base)) {
			return true;
		}
		return this.isAnyJavaToJavaPossible(base);
	}

	@Override
	public ValueReflection<?> mergeWith(final ValueReflection<?> reflected) {

		// Merging with a ValueReflectionDisable leaves this reflection unchanged. Otherwise a
		// merged view is built with this reflection first.
		if (reflected.getClass() == ValueReflectionDisable.class) {
			return this;
		}
		return new ValueReflectionMerged(this, reflected);
	}

	@Override
	public ExecStateCode propertyGetCtxResult(
			final ExecProcess ctx,
			final BaseObject instance,
			final BasePrimitive<?> name,
			final ResultHandler store) {

		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		// Reads check own members, then the superClass chain, and return undefined when the name
		// is absent. The prototype is not consulted.
		final ReflectReference<?> m = this.fields.getMember(name);
		return m == null
				? this.superClass == null
						? store.execReturnUndefined(ctx)
						: this.superClass.propertyGetCtxResult(ctx, instance, name, store)
				: m.propertyGetCtxResult(ctx, instance, name, store);
	}

	@Override
	public BaseObject reflectReadNative(final ExecProcess ctx, final BaseObject instance, final String name) {

		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		// Same order as propertyGetCtxResult, returning BaseObject.UNDEFINED when no member has
		// the name.
		final ReflectReference<?> m = this.fields.getMember(name);
		return m == null
				? this.superClass == null
						? BaseObject.UNDEFINED
						: this.superClass.reflectReadNative(ctx, instance, name)
				: m.reflectReadNative(ctx, instance, name);
	}

	@Override
	public boolean reflectWriteNative(
			final ExecProcess ctx,
			final BaseObject instance,
			final CharSequence name,
			final BaseObject value) {

		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		// Writes go only to own members, so a name that exists only on an ancestor, or a write the
		// member rejects, returns false.
		final ReflectReference<?> m = this.fields.getMember(name);
		if (m != null) {
			if (m.reflectWriteNative(ctx, instance, name, value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean setOwnProperty(
			final BasePrimitiveString nameInstance,
			final BaseProperty property,
			final short attributes) {

		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		// The debug call sits inside the assert, so it only runs when assertions are enabled.
		assert AbstractSAPI.logDebug(
				"SOPI(cls=" + this.cls.getSimpleName() + ", key=" + nameInstance + ", propClass=" + property
						.getClass()
						.getSimpleName()
						+ ")");
		// Stores the wrapped property without checking for an existing member of that name.
		this.fields.putMember(nameInstance, new ReflectReferenceWrapper(property, attributes));
		return true;
	}

	@Override
	public boolean setOwnProperty(final String nameString, final BaseProperty property, final short attributes) {

		if (!this.initialized) {
			synchronized (this) {
				while (!this.initialized) {
					try {
						this.wait(5000L);
					} catch (final InterruptedException e) {
						throw new RuntimeException("interrupted");
					}
				}
			}
		}
		assert AbstractSAPI.logDebug(
				"SOPS(cls=" + this.cls.getSimpleName() + ", key=" + nameString + ", propClass=" + property
						.getClass()
						.getSimpleName()
						+ ")");
		this.fields.putMember(nameString, new ReflectReferenceWrapper(property, attributes));
		return true;
	}

	@Override
	public final String toString() {

		// Used by baseDescribe, so descriptions show the reflection type and the reflected class
		// name.
		return "[object " + this.getClass().getSimpleName() + '(' + this.cls.getName() + ")]";
	}
}
