package ru.elteza.ae3.reflect;

import java.lang.reflect.Field;

/** A property backed by a static field that holds script values: they are read and written as
 * they are. */
final class HandlerVarStaticBase extends HandlerVarAbstract<HandlerVarStaticBase> {
	/** @param context the property name
	 * @param field the field
	 * @param converter converts its values */
	HandlerVarStaticBase(final String context, final Field field, final ControlType<?, ?> converter) {
		super(context, field, converter, false, true);
	}
}
