package ru.elteza.ae3.base;

/** Base class of functions: they keep own properties and are called through the entry point
 * that their {@link ru.elteza.ae3.exec.ExecCallable} interfaces name. */
public abstract class BaseFunctionAbstract extends BaseEditableAbstract implements BaseFunction {
	private final BaseObject prototype;

	/** Creates a function with Function.prototype */
	protected BaseFunctionAbstract() {
		this.prototype = BaseFunction.PROTOTYPE;
	}

	/** @param prototype the prototype of the function itself */
	protected BaseFunctionAbstract(final BaseObject prototype) {
		this.prototype = prototype;
	}

	@Override
	public BaseObject basePrototype() {
		return this.prototype;
	}

	@Override
	public String toString() {
		return "[function " + this.getClass().getSimpleName() + "]";
	}
}
