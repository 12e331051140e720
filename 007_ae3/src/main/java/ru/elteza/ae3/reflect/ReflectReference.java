/*
 * A reflected property reference that is itself a native object and a property: its base value is
 * the reference itself, and property reads and writes from the object model are routed to
 * reflectReadNative and reflectWriteNative. The static helpers find the Java receiver for a
 * reflected member. They return null for static members, return the candidate when it already
 * belongs to the declaring class, and otherwise follow a chain of Value base values until one fits
 * or the chain ends.
 */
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

/** @param <T> */
interface ReflectReference<T> extends Value<T>,
		BaseObjectNoOwnProperties,
		BaseProperty,
		Reflected,
		Describable {
	/** it's safe to use static field here, it's immutable */
	Object[] NULL_ARRAY = new Object[0];

	/** @param candidate
	 * @param member
	 * @return value or null */
	static Object getInstanceForJava(final Object candidate, final Member member) {
		// Static members take no receiver, so null is the receiver to pass to the reflective call.
		if ((member.getModifiers() & Modifier.STATIC) != 0) {
			return null;
		}
		final Class<?> expected = member.getDeclaringClass();
		if (candidate != null) {
			if (expected.isInstance(candidate)) {
				return candidate;
			}
			// A wrapper that is not itself of the declaring class may still hold a fitting object
			// further down its base value chain.
			if (candidate instanceof Value) {
				return ReflectReference.getInstanceRecursion((Value<?>) candidate, expected);
			}
		}
		return null;
	}

	/** @param candidate
	 * @param member
	 * @return value or null */
	static Object getInstanceForNative(final BaseObject candidate, final Member member) {
		if ((member.getModifiers() & Modifier.STATIC) != 0) {
			return null;
		}
		final Class<?> expected = member.getDeclaringClass();
		if (candidate != null) {
			if (expected.isInstance(candidate)) {
				return candidate;
			}
			// The candidate's own base value is tried next; the check against the candidate itself
			// stops at objects whose base value is themselves.
			final Object baseValue = candidate.baseValue();
			if (baseValue != null && baseValue != candidate) {
				if (expected.isInstance(baseValue)) {
					return baseValue;
				}
				if (baseValue instanceof Value) {
					return ReflectReference.getInstanceRecursion((Value<?>) baseValue, expected);
				}
			}
		}
		return null;
	}

	/** @param candidate
	 * @param expected
	 * @return value or null */
	static Object getInstanceRecursion(final Value<?> candidate, final Class<?> expected) {
		final Object baseValue = candidate.baseValue();
		// A value whose base value is itself ends the chain; without this check such values would
		// recurse forever. For example, a wrapper whose base is another wrapper holding the
		// receiver returns that receiver on the second call.
		if (baseValue != null && baseValue != candidate) {
			if (expected.isInstance(baseValue)) {
				return baseValue;
			}
			if (baseValue instanceof Value) {
				return ReflectReference.getInstanceRecursion((Value<?>) baseValue, expected);
			}
		}
		return null;
	}

	@Override
	default String baseDescribe() {

		// Produces text such as "[reflect ReflectReferenceValue(class=..., value=...)]", using the
		// implementation's own toString inside the brackets.
		return "[reflect " + getClass().getSimpleName() + "(" + toString() + ")]";
	}

	@SuppressWarnings("unchecked")
	@Override
	default T baseValue() {

		return (T) this;
	}

	/** @return guid */
	default String getGuid() {

		return null;
	}

	@Override
	default BaseObject propertyGet(final BaseObject instance, final BasePrimitiveString name) {

		// No process is passed on this path, so reflectReadNative receives a null context.
		return this.reflectReadNative(null, instance, name.toString());
	}

	@Override
	default BaseObject propertyGet(final BaseObject instance, final String name) {

		return this.reflectReadNative(null, instance, name);
	}

	@Override
	default BaseObject propertyGetAndSet(final BaseObject instance, final String name, final BaseObject value) {

		// The same current process is used for both the read and the write.
		final ExecProcess process = Exec.currentProcess();

		// The value read before the write is returned, and the write in finally runs even when the
		// read throws.
		try {
			return this.reflectReadNative(process, instance, name);
		} finally {
			this.reflectWriteNative(process, instance, name, value);
		}
	}

	@Override
	ExecStateCode propertyGetCtxResult(ExecProcess ctx, BaseObject object, BasePrimitive<?> name, ResultHandler store);

	@Override
	default boolean propertySet(
			final BaseObject instance,
			final CharSequence name,
			final BaseObject value,
			final short attributes) {

		// The attributes argument is not passed on; the write uses only instance, name and value.
		return this.reflectWriteNative(null, instance, name, value);
	}

	/** Return the native value of the property.
	 *
	 * @param ctx
	 * @param instance
	 * @param name
	 * @return property value */
	BaseObject reflectReadNative(ExecProcess ctx, BaseObject instance, String name);

	/** @return object associated or null */
	default Object sourceObject() {

		return null;
	}
}
