/*
 * Lookups on the merged pair go through getOwnOrAncestorMember, which asks the first reflection
 * and falls back to the second only when the first has no member of that name. Reads, writes,
 * property gets and baseGetOwnProperty all use that lookup, so every access follows the same
 * order. Key listings join the first's keys with the second's. Merging again wraps this object as
 * the first side, so any number of reflections form a chain searched in the order they were
 * merged.
 */
package ru.elteza.ae3.reflect;

import java.util.Iterator;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.BaseProperty;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** The members of two reflections seen as one, the first one's first: the superclass and the
 * interfaces of a reflected class. It converts as the first one does. */
@SuppressWarnings({
		"rawtypes", "unchecked"
})
final class ValueReflectionMerged extends ValueReflectionPrimitiveAbstract<Object> {
	// Searched first for members, and the one that does every conversion.
	private final ValueReflection<?> first;

	// Searched only for names the first one lacks; never used for conversion.
	private final ValueReflection<?> second;

	/** @param first the reflection whose members come first
	 * @param second the other one */
	ValueReflectionMerged(final ValueReflection<?> first, final ValueReflection<?> second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public BaseProperty baseGetOwnProperty(final String name) {
		// Members found in either reflection, or in their ancestors, count as own properties here.
		return this.getOwnOrAncestorMember(name);
	}

	@Override
	public Iterator<String> baseKeysOwn() {
		return Base.joinIteratorsAsString(this.first.baseKeysOwn(), this.second.baseKeysOwn());
	}

	@Override
	public Iterator<? extends CharSequence> baseKeysOwnAll() {
		return Base.joinIterators(this.first.baseKeysOwnAll(), this.second.baseKeysOwnAll());
	}

	@Override
	public Object convertAnyNativeToJava(final BaseObject object) {
		return this.first.convertAnyNativeToJava(object);
	}

	@Override
	public BaseObject convertJavaToAnyNative(final Object object) {
		// The first reflection must also be a ControlType, or this cast throws ClassCastException.
		return ((ControlType) this.first).convertJavaToAnyNative(object);
	}

	@Override
	public Class<Object> getJavaClass() {
		return (Class) this.first.getJavaClass();
	}

	@Override
	public ReflectReference<?> getOwnOrAncestorMember(final CharSequence name) {
		// When both sides have a member named "size", the first one's is returned and the second
		// is not asked.
		final ReflectReference<?> member = this.first.getOwnOrAncestorMember(name);
		return member != null
			? member
			: this.second.getOwnOrAncestorMember(name);
	}

	@Override
	public boolean hasOwnOrAncestorMembers() {
		// True when either side has members, so a merge with one member-less side still reports
		// members.
		return this.first.hasOwnOrAncestorMembers() || this.second.hasOwnOrAncestorMembers();
	}

	@Override
	public boolean isAnyNativeToJavaPerfect(final BaseObject object) {
		return this.first.isAnyNativeToJavaPerfect(object);
	}

	@Override
	public boolean isAnyNativeToJavaPossible(final BaseObject object) {
		return this.first.isAnyNativeToJavaPossible(object);
	}

	@Override
	public ValueReflection<?> mergeWith(final ValueReflection<?> that) {
		// Merging A with B and then with C searches A, then B, then C.
		return new ValueReflectionMerged(this, that);
	}

	@Override
	public ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject instance, final BasePrimitive<?> name, final ResultHandler store) {
		// The name is turned into a Java string for the lookup; an unknown name gives undefined
		// instead of an error.
		final ReflectReference<?> member = this.getOwnOrAncestorMember(name.baseToJavaString());
		return member == null
			? store.execReturnUndefined(ctx)
			: member.propertyGetCtxResult(ctx, instance, name, store);
	}

	@Override
	public BaseObject reflectReadNative(final ExecProcess ctx, final BaseObject instance, final String name) {
		final ReflectReference<?> member = this.getOwnOrAncestorMember(name);
		return member == null
			? BaseObject.UNDEFINED
			: member.reflectReadNative(ctx, instance, name);
	}

	@Override
	public boolean reflectWriteNative(final ExecProcess ctx, final BaseObject instance, final CharSequence name, final BaseObject value) {
		final ReflectReference<?> member = this.getOwnOrAncestorMember(name);
		// False both when no member has the name and when the member found refuses the write.
		return member != null && member.reflectWriteNative(ctx, instance, name, value);
	}
}
