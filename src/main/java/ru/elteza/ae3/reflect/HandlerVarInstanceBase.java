package ru.elteza.ae3.reflect;

import java.lang.reflect.Field;

/** A property backed by a field that holds script values: they are read and written as they are,
 * in the Java object of the instance. */
final class HandlerVarInstanceBase extends HandlerVarAbstract<HandlerVarInstanceBase> {
	/** @param context the property name
	 * @param field the field
	 * @param converter converts its values */
	HandlerVarInstanceBase(final String context, final Field field, final ControlType<?, ?> converter) {
		super(context, field, converter, true, true);
	}
}
