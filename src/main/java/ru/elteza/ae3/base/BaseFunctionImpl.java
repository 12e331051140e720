/*
 * Wraps an ExecCallable as a function value, forwarding the exec queries and hashCode to it, so
 * the wrapper hashes like the callable it holds. The callable must be non-null, or equals,
 * hashCode and the exec queries throw.
 */
package ru.elteza.ae3.base;

import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableWrapper;

/** interface Function */
public class BaseFunctionImpl extends BaseFunctionAbstract implements ExecCallableWrapper {

	protected ExecCallable			function;
	
	/** @param function callable to be wrapped */
	public BaseFunctionImpl(final ExecCallable function) {
		this.function = function;
	}
	
	@Override
	public String toString() {
		return "[Function wrapper for: " + this.function + "]";
	}
	
	@Override
	public boolean equals(final Object o) {
		// Equal to itself, to the wrapped callable, or to whatever the callable counts as equal.
		if ((o == this) || (o == this.function) || this.function.equals(o)) {
			return true;
		}
		if (o instanceof Value<?>) {
			final Object base = ((Value<?>) o).baseValue();
			// Unwraps a Value and compares its base; the base != o check stops endless recursion
			// when a value is its own base.
			return (base != o) && this.equals(base)
			? true
			: false;
		}
		return false;
	}
	
	@Override
	public boolean execHasNamedArguments() {
		return this.function.execHasNamedArguments();
	}
	
	@Override
	public boolean execIsConstant() {
		return this.function.execIsConstant();
	}
	
	@Override
	public Class<?> execResultClassJava() {
		return this.function.execResultClassJava();
	}
	
	/** @return the function */
	public ExecCallable function() {
		return this.function;
	}
	
	@Override
	public int hashCode() {
		return this.function.hashCode();
	}
}
