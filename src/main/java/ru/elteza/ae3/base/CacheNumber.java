package ru.elteza.ae3.base;

/** A number cache entry: it hands out the one primitive of its value. */
abstract class CacheNumber extends Number implements Comparable<Number> {
	private static final long serialVersionUID = 1L;

	abstract BasePrimitiveNumber getPrimitive();
}
