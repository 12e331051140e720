package ru.elteza.ae3.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A member given to scripts by a class marked {@link ReflectionManual}, whatever its access. */
@Retention(RetentionPolicy.RUNTIME)
@Target({
		ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR
})
public @interface ReflectionExplicit {
	// marker
}
