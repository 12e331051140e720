/*
 * Describes a reflected Java class J whose Class is its base value. It supports looking up members
 * by name across own and ancestor members, and merging with another reflection.
 */
package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseEditable;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;

public abstract interface ValueReflection<J> extends BaseEditable, ControlType<J, BaseObject>, Reflected, Value<Class<J>> {
	abstract Class<J> baseValue();
	
	abstract ReflectReference<?> getOwnOrAncestorMember(CharSequence sequence);
	
	abstract boolean hasOwnOrAncestorMembers();
	
	abstract ValueReflection<?> mergeWith(ValueReflection<?> that);
}
