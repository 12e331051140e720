package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseProperty;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** The reflection of a Java type whose values are converted as a whole, such as a primitive, a
 * string or an array of primitives: it has no members of its own, only the conversions.
 *
 * @param <J> the Java type */
abstract class ValueReflectionPrimitiveAbstract<J> extends BaseAbstract implements ValueReflection<J> {
	@Override
	public Class<J> baseValue() {
		return this.getJavaClass();
	}

	/** Converts through the script value of the Java one. */
	@Override
	public J convertAnyJavaToJava(final Object object) {
		return object == null
			? null
			: this.convertAnyNativeToJava(Base.forUnknown(object));
	}

	/** Converts there and back. */
	@Override
	public BaseObject convertAnyNativeToNative(final BaseObject object) {
		return this.convertJavaToAnyNative(this.convertAnyNativeToJava(object));
	}

	@Override
	public BaseObject convertJavaToAnyNative(final J object) {
		return Base.forUnknown(object);
	}

	@Override
	public ExecStateCode convertJavaToCtxResult(final ExecProcess ctx, final J object, final ResultHandler store) {
		return store.execReturn(ctx, this.convertJavaToAnyNative(object));
	}

	@Override
	public String getGuid() {
		return null;
	}

	@Override
	public ReflectReference<?> getOwnOrAncestorMember(final CharSequence name) {
		return null;
	}

	@Override
	public boolean hasOwnOrAncestorMembers() {
		return false;
	}

	/** Has no members to add: gives the other one. */
	@Override
	public ValueReflection<?> mergeWith(final ValueReflection<?> that) {
		return that;
	}

	@Override
	public ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject instance, final BasePrimitive<?> name, final ResultHandler store) {
		return store.execReturnUndefined(ctx);
	}

	@Override
	public BaseObject reflectReadNative(final ExecProcess ctx, final BaseObject instance, final String name) {
		return BaseObject.UNDEFINED;
	}

	@Override
	public boolean setOwnProperty(final BasePrimitiveString name, final BaseProperty property, final short attributes) {
		return false;
	}

	@Override
	public boolean setOwnProperty(final String name, final BaseProperty property, final short attributes) {
		return false;
	}
}
