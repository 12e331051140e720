/*
 * Wraps a target function so that every call uses one fixed receiver and starts with two fixed
 * arguments, followed by whatever arguments the caller supplies. Each call variant ignores the
 * receiver it is given and forwards to the target with the stored receiver. Calls with no caller
 * arguments go to the target's matching two-argument variant. Calls with one or two caller
 * arguments build a three- or four-element array. Calls with an array or argument list go through
 * one of the two mkArgs helpers. Arity and formal-parameter queries shrink the target's answers by
 * two, and the remaining object-level queries pass straight through to the target.
 */
package ru.elteza.ae3.base;

import ru.elteza.ae3.exec.ExecArgumentsList2;
import ru.elteza.ae3.exec.ExecArgumentsList3;
import ru.elteza.ae3.exec.ExecArgumentsList4;
import ru.elteza.ae3.exec.ExecArgumentsListX;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/**
 * Immutable once built: all four fields are final and set only in the constructor, so an instance
 * can be reused for any number of calls.
 */
final class FunctionBindAnd2Arguments extends BaseFunctionAbstract {
	/**
	 * First bound argument; it always lands at position 0 of the argument list the target
	 * receives.
	 */
	private final BaseObject	argument1;

	/**
	 * Second bound argument; it always lands at position 1, after argument1.
	 */
	private final BaseObject	argument2;

	/**
	 * Target that every call, arity query and object-level query is forwarded to.
	 */
	private final BaseFunction	function;

	/**
	 * Receiver used for every forwarded call, replacing whatever receiver the caller passes in.
	 */
	private final BaseObject	instance;

	public FunctionBindAnd2Arguments(final BaseFunction function, final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		this.function = function;
		this.instance = instance;
		this.argument1 = argument1;
		this.argument2 = argument2;
	}

	/**
	 * Array, class, clear, prototype and primitive conversion all come from the target, so the
	 * wrapper reports the same object view as the function it wraps.
	 */
	@Override
	public BaseArray baseArray() {
		return this.function.baseArray();
	}

	@Override
	public String baseClass() {
		return this.function.baseClass();
	}

	@Override
	public void baseClear() {
		this.function.baseClear();
	}

	@Override
	public BaseFunction baseConstruct() {
		// Constructible only when the target is; 'new' passes the bound arguments first and the
		// new instance, not the bound receiver.
		final BaseFunction construct = this.function.baseConstruct();
		if (construct == null) {
			return null;
		}
		// The anonymous wrapper overrides only the list-based prepare, and its arguments go
		// through the same mkArgs(BaseArray) path used for ordinary calls.
		return new BaseFunctionAbstract() {
			@Override
			public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
				return construct.execCallPrepare(ctx, instance, store, inline, FunctionBindAnd2Arguments.this.mkArgs(arguments));
			}
		};
	}

	@Override
	public BaseObject baseConstructPrototype() {
		return this.function.baseConstructPrototype();
	}

	@Override
	public BasePrimitive<?> baseToPrimitive(final ToPrimitiveHint hint) {
		return this.function.baseToPrimitive(hint);
	}

	/**
	 * With no caller arguments, the result is exactly a two-argument call of the target. The
	 * instance parameter is unused here and in every other call variant.
	 */
	@Override
	public double callDE0(final ExecProcess ctx, final BaseObject instance) {
		return this.function.callDE2(ctx, this.instance, this.argument1, this.argument2);
	}

	/**
	 * One caller argument becomes the array {argument1, argument2, argument}, which is handed to
	 * the target's array variant.
	 */
	@Override
	public double callDE1(final ExecProcess ctx, final BaseObject instance, final BaseObject argument) {
		return this.function.callDEA(ctx, this.instance, new BaseObject[] { this.argument1, this.argument2, argument });
	}

	/**
	 * The caller's argument1 and argument2 shadow the fields, so this.argument1/this.argument2 are
	 * the bound values and the unqualified names are the caller's. The resulting order is bound,
	 * bound, caller, caller.
	 */
	@Override
	public double callDE2(final ExecProcess ctx, final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.function.callDEA(
				ctx,
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument1, argument2 });
	}

	/**
	 * For example, caller arguments {x, y, z} reach the target as {argument1, argument2, x, y, z}.
	 */
	@Override
	public double callDEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {
		return this.function.callDEA(ctx, this.instance, mkArgs(arguments));
	}

	/**
	 * Builds a new argument list on each call, so the caller's list is never modified.
	 */
	@Override
	public double callDEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		return this.function.callDEX(ctx, this.instance, mkArgs(arguments));
	}

	/**
	 * Same routing as the double variants above, without an ExecProcess: zero caller arguments map
	 * to the target's two-argument form.
	 */
	@Override
	public double callDJ0(final BaseObject instance) {
		return this.function.callDJ2(this.instance, this.argument1, this.argument2);
	}

	@Override
	public double callDJ1(final BaseObject instance, final BaseObject argument) {
		return this.function.callDJA(this.instance, new BaseObject[] { this.argument1, this.argument2, argument });
	}

	@Override
	public double callDJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.function.callDJA(
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument1, argument2 });
	}

	@Override
	public double callDJA(final BaseObject instance, final BaseObject... arguments) {
		return this.function.callDJA(this.instance, mkArgs(arguments));
	}

	/**
	 * The int-returning variants follow the same pattern: 0 → target's 2-argument form, 1 and 2 →
	 * a 3- or 4-element array, and varargs or list → mkArgs.
	 */
	@Override
	public int callIE0(final ExecProcess ctx, final BaseObject instance) {
		return this.function.callIE2(ctx, this.instance, this.argument1, this.argument2);
	}

	@Override
	public int callIE1(final ExecProcess ctx, final BaseObject instance, final BaseObject argument) {
		return this.function.callIEA(ctx, this.instance, new BaseObject[] { this.argument1, this.argument2, argument });
	}

	@Override
	public int callIE2(final ExecProcess ctx, final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.function.callIEA(
				ctx,
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument1, argument2 });
	}

	@Override
	public int callIEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {
		return this.function.callIEA(ctx, this.instance, mkArgs(arguments));
	}

	@Override
	public int callIEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		return this.function.callIEX(ctx, this.instance, mkArgs(arguments));
	}

	@Override
	public int callIJ0(final BaseObject instance) {
		return this.function.callIJ2(this.instance, this.argument1, this.argument2);
	}

	@Override
	public int callIJ1(final BaseObject instance, final BaseObject argument) {
		return this.function.callIJA(this.instance, new BaseObject[] { this.argument1, this.argument2, argument });
	}

	@Override
	public int callIJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.function.callIJA(
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument1, argument2 });
	}

	@Override
	public int callIJA(final BaseObject instance, final BaseObject... arguments) {
		return this.function.callIJA(this.instance, mkArgs(arguments));
	}

	/**
	 * The long-returning variants follow the same pattern.
	 */
	@Override
	public long callLE0(final ExecProcess ctx, final BaseObject instance) {
		return this.function.callLE2(ctx, this.instance, this.argument1, this.argument2);
	}

	@Override
	public long callLE1(final ExecProcess ctx, final BaseObject instance, final BaseObject argument) {
		return this.function.callLEA(ctx, this.instance, new BaseObject[] { this.argument1, this.argument2, argument });
	}

	@Override
	public long callLE2(final ExecProcess ctx, final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.function.callLEA(
				ctx,
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument1, argument2 });
	}

	@Override
	public long callLEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {
		return this.function.callLEA(ctx, this.instance, mkArgs(arguments));
	}

	@Override
	public long callLEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		return this.function.callLEX(ctx, this.instance, mkArgs(arguments));
	}

	@Override
	public long callLJ0(final BaseObject instance) {
		return this.function.callLJ2(this.instance, this.argument1, this.argument2);
	}

	@Override
	public long callLJ1(final BaseObject instance, final BaseObject argument) {
		return this.function.callLJA(this.instance, new BaseObject[] { this.argument1, this.argument2, argument });
	}

	@Override
	public long callLJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.function.callLJA(
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument1, argument2 });
	}

	@Override
	public long callLJA(final BaseObject instance, final BaseObject... arguments) {
		return this.function.callLJA(this.instance, mkArgs(arguments));
	}

	/**
	 * The object-returning variants follow the same pattern; the target's result is returned as
	 * is.
	 */
	@Override
	public BaseObject callNE0(final ExecProcess ctx, final BaseObject instance) {
		return this.function.callNE2(ctx, this.instance, this.argument1, this.argument2);
	}

	@Override
	public BaseObject callNE1(final ExecProcess ctx, final BaseObject instance, final BaseObject argument) {
		return this.function.callNEA(
				ctx,
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument });
	}

	@Override
	public BaseObject callNE2(final ExecProcess ctx, final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.function.callNEA(
				ctx,
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument1, argument2 });
	}

	@Override
	public BaseObject callNEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {
		return this.function.callNEA(ctx, this.instance, mkArgs(arguments));
	}

	@Override
	public BaseObject callNEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		return this.function.callNEX(ctx, this.instance, mkArgs(arguments));
	}

	@Override
	public BaseObject callNJ0(final BaseObject instance) {
		return this.function.callNJ2(this.instance, this.argument1, this.argument2);
	}

	@Override
	public BaseObject callNJ1(final BaseObject instance, final BaseObject argument) {
		return this.function.callNJA(
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument });
	}

	@Override
	public BaseObject callNJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.function.callNJA(
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument1, argument2 });
	}

	@Override
	public BaseObject callNJA(final BaseObject instance, final BaseObject... arguments) {
		return this.function.callNJA(this.instance, mkArgs(arguments));
	}

	/**
	 * The String-returning variants follow the same pattern.
	 */
	@Override
	public String callSE0(final ExecProcess ctx, final BaseObject instance) {
		return this.function.callSE2(ctx, this.instance, this.argument1, this.argument2);
	}

	@Override
	public String callSE1(final ExecProcess ctx, final BaseObject instance, final BaseObject argument) {
		return this.function.callSEA(ctx, this.instance, new BaseObject[] { this.argument1, this.argument2, argument });
	}

	@Override
	public String callSE2(final ExecProcess ctx, final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.function.callSEA(
				ctx,
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument1, argument2 });
	}

	@Override
	public String callSEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {
		return this.function.callSEA(ctx, this.instance, mkArgs(arguments));
	}

	@Override
	public String callSEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		return this.function.callSEX(ctx, this.instance, mkArgs(arguments));
	}

	@Override
	public String callSJ0(final BaseObject instance) {
		return this.function.callSJ2(this.instance, this.argument1, this.argument2);
	}

	@Override
	public String callSJ1(final BaseObject instance, final BaseObject argument) {
		return this.function.callSJA(this.instance, new BaseObject[] { this.argument1, this.argument2, argument });
	}

	@Override
	public String callSJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.function.callSJA(
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument1, argument2 });
	}

	@Override
	public String callSJA(final BaseObject instance, final BaseObject... arguments) {
		return this.function.callSJA(this.instance, mkArgs(arguments));
	}

	/**
	 * The void variants follow the same pattern; they only forward the call for its effects.
	 */
	@Override
	public void callVE0(final ExecProcess ctx, final BaseObject instance) {
		this.function.callVE2(ctx, this.instance, this.argument1, this.argument2);
	}

	@Override
	public void callVE1(final ExecProcess ctx, final BaseObject instance, final BaseObject argument) {
		this.function.callVEA(ctx, this.instance, new BaseObject[] { this.argument1, this.argument2, argument });
	}

	@Override
	public void callVE2(final ExecProcess ctx, final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		this.function.callVEA(
				ctx,
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument1, argument2 });
	}

	@Override
	public void callVEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {
		this.function.callVEA(ctx, this.instance, mkArgs(arguments));
	}

	@Override
	public void callVEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		this.function.callVEX(ctx, this.instance, mkArgs(arguments));
	}

	@Override
	public void callVJ0(final BaseObject instance) {
		this.function.callVJ2(this.instance, this.argument1, this.argument2);
	}

	@Override
	public void callVJ1(final BaseObject instance, final BaseObject argument) {
		this.function.callVJA(this.instance, new BaseObject[] { this.argument1, this.argument2, argument });
	}

	@Override
	public void callVJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		this.function.callVJA(
				this.instance,
				new BaseObject[] { this.argument1, this.argument2, argument1, argument2 });
	}

	@Override
	public void callVJA(final BaseObject instance, final BaseObject... arguments) {
		this.function.callVJA(this.instance, mkArgs(arguments));
	}

	/**
	 * The count is the target's value minus 2, with no lower bound applied. For example, a target
	 * that accepts 5 yields 3.
	 */
	@Override
	public int execArgumentsAcceptable() {
		return this.function.execArgumentsAcceptable() - 2;
	}

	/**
	 * Declared as final, so subclasses cannot change how the declared count is derived from the
	 * target.
	 */
	@Override
	public final int execArgumentsDeclared() {
		return this.function.execArgumentsDeclared() - 2;
	}

	@Override
	public int execArgumentsMinimal() {
		return this.function.execArgumentsMinimal() - 2;
	}

	/**
	 * With no caller arguments, this calls the target's two-argument prepare, so the target sees
	 * exactly the two bound values. The store and inline flag are passed through unchanged.
	 */
	@Override
	public ExecStateCode execCallPrepare(
			final ExecProcess ctx,
			final BaseObject instance,
			final ResultHandler store,
			final boolean inline) {

		return this.function.execCallPrepare(ctx, this.instance, store, inline, this.argument1, this.argument2);
	}

	@Override
	public ExecStateCode execCallPrepare(
			final ExecProcess ctx,
			final BaseObject instance,
			final ResultHandler store,
			final boolean inline,
			final BaseArray args) {

		// The caller's list is rebuilt with the bound values in front; see mkArgs(BaseArray) for
		// which list type results.
		return this.function.execCallPrepare(ctx, this.instance, store, inline, mkArgs(args));
	}

	@Override
	public ExecStateCode execCallPrepare(
			final ExecProcess ctx,
			final BaseObject instance,
			final ResultHandler store,
			final boolean inline,
			final BaseObject argument) {

		// One caller argument becomes a fixed three-element list instead of an array, in the order
		// bound, bound, caller.
		return this.function.execCallPrepare(
				ctx,
				this.instance,
				store,
				inline,
				new ExecArgumentsList3(this.argument1, this.argument2, argument));
	}

	@Override
	public ExecStateCode execCallPrepare(
			final ExecProcess ctx,
			final BaseObject instance,
			final ResultHandler store,
			final boolean inline,
			final BaseObject argument1,
			final BaseObject argument2) {

		// The field and parameter names shadow each other here as well. this.* are the bound
		// values, and the plain names are the caller's.
		return this.function.execCallPrepare(
				ctx,
				this.instance,
				store,
				inline,
				new ExecArgumentsList4(this.argument1, this.argument2, argument1, argument2));
	}

	/**
	 * Drops the first two names, since those parameters are already filled. A null result from the
	 * target stays null.
	 */
	@Override
	public String[] execFormalParameters() {
		final String[] parameters = this.function.execFormalParameters();
		if (parameters == null) {
			return null;
		}
		final int newLength = parameters.length - 2;
		// A target with two or fewer names yields an empty array rather than a negative-length
		// copy.
		if (newLength <= 0) {
			return new String[0];
		}
		final String[] newParameters = new String[newLength];
		// For example, {"a", "b", "c", "d"} becomes {"c", "d"}: copying starts at index 2 and
		// takes length - 2 names.
		System.arraycopy(parameters, 2, newParameters, 0, newLength);
		return newParameters;
	}

	/**
	 * Named-argument support, constancy, result class and scope are taken unchanged from the
	 * target. Binding arguments does not alter them.
	 */
	@Override
	public boolean execHasNamedArguments() {
		return this.function.execHasNamedArguments();
	}

	@Override
	public boolean execIsConstant() {
		return this.function.execIsConstant();
	}

	@Override
	public Class<? extends Object> execResultClassJava() {
		return this.function.execResultClassJava();
	}

	@Override
	public BaseObject execScope() {
		return this.function.execScope();
	}

	/** Prepends the two bound arguments to the given ones. */
	private final BaseArray mkArgs(final BaseArray arguments) {
		// The target list size is always length + 2. The switch picks a fixed-size list for 0 to 2
		// caller arguments and a general array-backed list otherwise.
		final int length = arguments.length();
		switch (length) {
			case 0 :
				return new ExecArgumentsList2(this.argument1, this.argument2);
			case 1 :
				return new ExecArgumentsList3(this.argument1, this.argument2, arguments.baseGet(0, null));
			case 2 :
				return new ExecArgumentsList4(
						this.argument1,
						this.argument2,
						arguments.baseGet(0, null),
						arguments.baseGet(1, null));
			// For example, with 3 caller arguments the result has 5 slots: bound values at 0 and
			// 1, and caller elements 0 to 2 copied to slots 2 to 4.
			default :
				final BaseObject[] result = new BaseObject[length + 2];
				result[0] = this.argument1;
				result[1] = this.argument2;
				for (int i = 0; i < length; ++i) {
					// Each element is read through baseGet(i, null), so the copied values are
					// whatever the source list returns for each index.
					result[i + 2] = arguments.baseGet(i, null);
				}
				return new ExecArgumentsListX(result);
		}
	}

	/** Prepends the two bound arguments to the given ones. */
	private final BaseObject[] mkArgs(final BaseObject... arguments) {
		// Always allocates a new array of length + 2, so the caller's array is never changed. A
		// null array throws NullPointerException when its length is read.
		final int length = arguments.length;
		final BaseObject[] result = new BaseObject[length + 2];
		result[0] = this.argument1;
		result[1] = this.argument2;
		// Copies the caller's elements after the two bound slots, keeping their order.
		System.arraycopy(arguments, 0, result, 2, length);
		return result;
	}

	@Override
	public String toString() {
		// Shows the wrapper's simple class name followed by the target's own string form in
		// parentheses.
		return "[function " + getClass().getSimpleName() + "(" + this.function + ")]";
	}
}
