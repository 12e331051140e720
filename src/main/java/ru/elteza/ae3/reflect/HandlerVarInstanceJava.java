package ru.elteza.ae3.reflect;

import java.lang.reflect.Field;

/** A property backed by a field that holds Java values: they are converted on every read and
 * write, in the Java object of the instance. */
final class HandlerVarInstanceJava extends HandlerVarAbstract<HandlerVarInstanceJava> {
	/** @param context the property name
	 * @param field the field
	 * @param converter converts its values */
	HandlerVarInstanceJava(final String context, final Field field, final ControlType<?, ?> converter) {
		super(context, field, converter, true, false);
	}
}
