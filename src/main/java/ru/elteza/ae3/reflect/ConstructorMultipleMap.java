package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.TreeMap;

/** The constructors of a class, by the number of script arguments they take. */
final class ConstructorMultipleMap {
	private final TreeMap<Integer, ConstructorMultiple> map = new TreeMap<>();

	/** @param constructor one more constructor */
	void addConstructor(final Constructor<?> constructor) {
		final int count = MethodReflected.getArgumentsFirst(constructor.getParameterTypes()) == 1
			? constructor.getParameterCount() - 1
			: constructor.getParameterCount();
		this.map.computeIfAbsent(Integer.valueOf(count), k -> new ConstructorMultiple()).add(constructor);
	}

	/** @param list more constructors */
	void addMultipleListConstructor(final ConstructorMultiple list) {
		for (final Constructor<?> constructor : list) {
			this.addConstructor(constructor);
		}
	}

	/** Makes one function of the constructors: it chooses by the number of arguments when they take
	 * different numbers.
	 *
	 * @param reflection the prototype of the class
	 * @return the function */
	ReflectFunction makeConstructor(final ValueReflectionImpl<?> reflection) {
		final int minimal = this.map.firstKey().intValue();
		final int maximal = this.map.lastKey().intValue();
		final ReflectFunction[] functions = new ReflectFunction[maximal - minimal + 1];
		for (final Map.Entry<Integer, ConstructorMultiple> entry : this.map.entrySet()) {
			functions[entry.getKey().intValue() - minimal] = entry.getValue().makeConstructor(reflection);
		}
		return functions.length == 1
			? functions[0]
			: new CACount(minimal, maximal, functions);
	}

	/** @return how many numbers of arguments the constructors take */
	int size() {
		return this.map.size();
	}
}
