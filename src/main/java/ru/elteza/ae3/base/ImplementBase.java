package ru.elteza.ae3.base;

import java.util.Iterator;

import ru.elteza.ae3.reflect.Reflect;
import ru.elteza.ae3.reflect.Reflected;

/** The interning caches of primitive values. */
public final class ImplementBase {
	static final CacheIntegerImplEx CACHE_INT = new CIIntegerHugeHash();

	static final CacheLongImplEx CACHE_LNG = new CILongHashMapNoHashField32(3000, 0.75f);

	static final CacheStringImplEx CACHE_STR = new CIStringBuckets();

	/** Defines the functions and the properties made of the public methods of a class on an object.
	 *
	 * @param cls the class
	 * @param target the object */
	public static void setupReflectedMethods(final Class<?> cls, final BaseObject target) {
		final BaseObject reflected = Reflect.classToBasePrototype(cls);
		for (final Iterator<? extends CharSequence> i = reflected.baseKeysOwnAll(); i.hasNext();) {
			final String name = i.next().toString();
			final BaseProperty property = reflected.baseGetOwnProperty(name);
			if (property == null || Reflected.KEY_CONSTRUCTOR_JAVA.equals(name)) {
				continue;
			}
			if (property instanceof BaseFunction) {
				target.baseDefine(name, (BaseFunction) property, (short) 0);
			} else {
				((BaseEditable) target).setOwnProperty(name, property, (short) 0);
			}
		}
	}

	private ImplementBase() {
		// static
	}
}
