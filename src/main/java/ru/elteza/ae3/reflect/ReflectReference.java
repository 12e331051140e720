package ru.elteza.ae3.reflect;

import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseObjectNoOwnProperties;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseProperty;
import ru.elteza.ae3.common.Describable;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Adapter that prohibits any own properties.
 * 
 * @param <T> */
interface ReflectReference<T> extends Value<T>, BaseObjectNoOwnProperties, BaseProperty, Reflected, Describable {

	/** Shared empty array. */
	static final Object[] NULL_ARRAY = new Object[0];

	/** @param candidate
	 * @param member
	 * @return Object */
	static Object getInstanceForJava(final Object candidate, final Member member) {

		// Static members need no instance, so null is returned whatever candidate is given.
		if ((member.getModifiers() & Modifier.STATIC) != 0) {
			return null;
		}
		final Class<?> expected = member.getDeclaringClass();
		if (candidate != null) {
			if (expected.isInstance( candidate )) {
				return candidate;
			}
			// A candidate of another class may still wrap a usable instance somewhere down its
			// chain of values.
			if (candidate instanceof Value) {
				return ReflectReference.getInstanceRecursion( (Value<?>) candidate, expected );
			}
		}
		return null;
	}

	/** @param candidate
	 * @param member
	 * @return Object */
	static Object getInstanceForNative(final BaseObject candidate, final Member member) {

		if ((member.getModifiers() & Modifier.STATIC) != 0) {
			return null;
		}
		final Class<?> expected = member.getDeclaringClass();
		if (candidate != null) {
			if (expected.isInstance( candidate )) {
				return candidate; // original is an instance of the declaringClass
			}
			final Object baseValue = candidate.baseValue();
			// A value that is null or that returns itself ends the search, which stops
			// self-referencing wrappers from looping.
			if (baseValue == null || baseValue == candidate) {
				return null;
			}
			if (expected.isInstance( baseValue )) {
				return baseValue; // base object has value which is instance of the declaringClass
			}
			if (baseValue instanceof Value) {
				return ReflectReference.getInstanceRecursion( (Value<?>) baseValue, expected );
			}
		}
		return null;
	}

	/** @param current
	 * @param expected
	 * @return Object */
	static Object getInstanceRecursion(final Value<?> current, final Class<?> expected) {

		final Object baseValue = current.baseValue();
		// Same stop rule as above: null or a self-returning value ends the recursion.
		if (baseValue == null || baseValue == current) {
			return null;
		}
		if (expected.isInstance( baseValue )) {
			return baseValue;
		}
		if (baseValue instanceof Value) {
			return ReflectReference.getInstanceRecursion( (Value<?>) baseValue, expected );
		}
		return null;
	}

	/** Returns the description made by {@link #baseDescribe_2()}.
	 * 
	 * @return Object */
	@Override
	default Object baseDescribe() {

		return this.baseDescribe_2();
	}

	/** @return String */
	default String baseDescribe_2() {

		return "[reflect " + this.getClass()
				.getSimpleName() + "(" + toString() + ")]";
	}

	@Override
	default public T baseValue() {

		// Unchecked cast; it holds only where T is a type this reference itself implements.
		return (T) this;
	}

	/** @return String */
	default String getGuid() {

		return null;
	}

	@Override
	default BaseObject propertyGet(final BaseObject instance, final BasePrimitiveString name) {

		return this.reflectReadNative( null, instance, name.toString() );
	}

	@Override
	default BaseObject propertyGet(final BaseObject instance, final String name) {

		return this.reflectReadNative( null, instance, name );
	}

	@Override
	default BaseObject propertyGetAndSet(final BaseObject instance, final String name, final BaseObject value) {

		// The write in finally runs even when the read throws. The value returned is the one read
		// before the write.
		final ExecProcess process = Exec.currentProcess();
		try {
			return this.reflectReadNative( process, instance, name );
		} finally {
			this.reflectWriteNative( process, instance, name, value );
		}
	}

	@Override
	ExecStateCode propertyGetCtxResult(ExecProcess ctx, BaseObject instance, BasePrimitive<?> name, ResultHandler store);

	@Override
	default boolean propertySet(final BaseObject instance, final CharSequence name, final BaseObject value, final short attributes) {

		// Attributes are ignored, and no execution context is passed.
		return this.reflectWriteNative( null, instance, name, value );
	}

	/** @param ctx
	 * @param instance
	 * @param name
	 * @return BaseObject */
	BaseObject reflectReadNative(ExecProcess ctx, BaseObject instance, String name);

	/** The object this reflection is made from, if any.
	 * 
	 * @return Object, null by default */
	default Object sourceObject() {

		return null;
	}

}
