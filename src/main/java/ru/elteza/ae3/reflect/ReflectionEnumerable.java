package ru.elteza.ae3.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A member given to scripts that is listed among the keys of its object. */
@Retention(RetentionPolicy.RUNTIME)
@Target({
		ElementType.METHOD, ElementType.FIELD
})
public @interface ReflectionEnumerable {
	// marker
}
