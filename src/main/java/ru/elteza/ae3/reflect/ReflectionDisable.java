package ru.elteza.ae3.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A class that is not given to scripts: its prototype has no members, and an interface marked so adds none to the classes implementing it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReflectionDisable {
	// marker
}
