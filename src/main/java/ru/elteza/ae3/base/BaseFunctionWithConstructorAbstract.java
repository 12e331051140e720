package ru.elteza.ae3.base;

/** Base class of functions that 'new' with another function: a constructor's own call form. */
public abstract class BaseFunctionWithConstructorAbstract extends BaseFunctionAbstract {
	private final BaseFunction constructor;

	/** @param constructor the function 'new' calls */
	protected BaseFunctionWithConstructorAbstract(final BaseFunction constructor) {
		this.constructor = constructor;
	}

	@Override
	public BaseFunction baseConstruct() {
		return this.constructor;
	}
}
