package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;

/** A Java constructor that takes the process as its first parameter, given to scripts as the
 * constructor of its class. */
abstract class ConstructorReflected extends BaseAbstract implements ReflectFunction {
	/** the constructor */
	final Constructor<?> method;

	/** converts the object made */
	@SuppressWarnings("rawtypes")
	final ControlType converterResult;

	/** @param method the constructor
	 * @param converterResult converts the object made */
	ConstructorReflected(final Constructor<?> method, final ControlType<?, ?> converterResult) {
		this.method = method;
		this.converterResult = converterResult;
	}

	@Override
	public BaseFunction baseConstruct() {
		return this;
	}

	@Override
	public BaseObject baseConstructPrototype() {
		return ImplementReflect.basePrototypeForJavaClass(this.method.getDeclaringClass(), false);
	}

	@Override
	public BaseObject basePrototype() {
		return BaseFunction.PROTOTYPE;
	}

	@Override
	public String getName() {
		return Reflected.KEY_CONSTRUCTOR_JAVA;
	}

	/** @return the constructor */
	@Override
	public Object sourceObject() {
		return this.method;
	}

	@Override
	public String toString() {
		return Reflect.describeConstructor(this.method);
	}
}
