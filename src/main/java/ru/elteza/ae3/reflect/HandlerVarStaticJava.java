package ru.elteza.ae3.reflect;

import java.lang.reflect.Field;

/** A property backed by a static field that holds Java values: they are converted on every read
 * and write. */
final class HandlerVarStaticJava extends HandlerVarAbstract<HandlerVarStaticJava> {
	/** @param context the property name
	 * @param field the field
	 * @param converter converts its values */
	HandlerVarStaticJava(final String context, final Field field, final ControlType<?, ?> converter) {
		super(context, field, converter, false, false);
	}
}
