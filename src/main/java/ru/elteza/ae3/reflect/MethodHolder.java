package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;

/** The methods of one name of a reflected class, while the class is reflected. */
interface MethodHolder {
	/** @param cls the class reflected
	 * @param method one more method of the name
	 * @param parameters its parameter types
	 * @return the holder with the method: a new one, or this one when the method adds nothing */
	MethodHolder mergeWith(Class<?> cls, Method method, Class<?>[] parameters);

	/** @param reflection the prototype of the class reflected
	 * @param accessors true to define the getter and setter properties the methods make
	 * @return the function to put under the name */
	ReflectReference<?> makeFunction(ValueReflectionImpl<?> reflection, boolean accessors);
}
