package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseNativeError;
import ru.elteza.ae3.base.BaseObject;

/** Something that can be called. A call comes in one of two ways:
 * <ul>
 * <li>'prepare' in a running process: the result goes to a {@link ResultHandler} and a state code
 * comes back;</li>
 * <li>a direct call from Java: call{R}{E|J}{n} - R is the result type (D double, I int, L long, N
 * object, S string, V nothing), E takes the process and J uses the current one, n is the number of
 * arguments (A an array, X a {@link BaseArray}).</li>
 * </ul>
 * Every direct call comes down to {@link #execCallPrepare(ExecProcess, BaseObject, ResultHandler, boolean, BaseArray)}
 * unless the callable gives a faster way: the nested interfaces of {@link ExecCallableBoth},
 * {@link ExecCallableJava} and {@link ForStore} say which entry point a callable implements. */
public interface ExecCallable {
	/** Which 'prepare' form a callable implements: the others come to it. */
	interface ForStore {
		/** implements the form without arguments */
		interface UseStore0 extends ExecCallable {
			@Override
			default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
				return this.execCallPrepare(ctx, instance, store, inline);
			}
		}

		/** implements the form with one argument */
		interface UseStore1 extends ExecCallable {
			@Override
			default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
				return this.execCallPrepare(ctx, instance, store, inline, arguments.baseGet(0, BaseObject.UNDEFINED));
			}
		}

		/** implements the form with two arguments */
		interface UseStore2 extends ExecCallable {
			@Override
			default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
				return this.execCallPrepare(ctx, instance, store, inline, arguments.baseGet(0, BaseObject.UNDEFINED), arguments.baseGet(1, BaseObject.UNDEFINED));
			}
		}

		/** implements the form with an argument list */
		interface UseStoreX extends ExecCallable {
			// the other forms come to it by default
		}
	}

	/** the call with its result as a Java double */
	default double callDE0(final ExecProcess ctx, final BaseObject instance) {
		return this.callNE0(ctx, instance).baseToNumber().doubleValue();
	}
	/** the call with its result as a Java double */
	default double callDJ0(final BaseObject instance) {
		return this.callNJ0(instance).baseToNumber().doubleValue();
	}
	/** the call with its result as a Java double */
	default double callDE1(final ExecProcess ctx, final BaseObject instance, final BaseObject argument) {
		return this.callNE1(ctx, instance, argument).baseToNumber().doubleValue();
	}
	/** the call with its result as a Java double */
	default double callDJ1(final BaseObject instance, final BaseObject argument) {
		return this.callNJ1(instance, argument).baseToNumber().doubleValue();
	}
	/** the call with its result as a Java double */
	default double callDE2(final ExecProcess ctx, final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.callNE2(ctx, instance, argument1, argument2).baseToNumber().doubleValue();
	}
	/** the call with its result as a Java double */
	default double callDJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.callNJ2(instance, argument1, argument2).baseToNumber().doubleValue();
	}
	/** the call with its result as a Java double */
	default double callDEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {
		return this.callNEA(ctx, instance, arguments).baseToNumber().doubleValue();
	}
	/** the call with its result as a Java double */
	default double callDJA(final BaseObject instance, final BaseObject... arguments) {
		return this.callNJA(instance, arguments).baseToNumber().doubleValue();
	}
	/** the call with its result as a Java double */
	default double callDEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		return this.callNEX(ctx, instance, arguments).baseToNumber().doubleValue();
	}
	/** the call with its result as a Java int */
	default int callIE0(final ExecProcess ctx, final BaseObject instance) {
		return this.callNE0(ctx, instance).baseToJavaInteger();
	}
	/** the call with its result as a Java int */
	default int callIJ0(final BaseObject instance) {
		return this.callNJ0(instance).baseToJavaInteger();
	}
	/** the call with its result as a Java int */
	default int callIE1(final ExecProcess ctx, final BaseObject instance, final BaseObject argument) {
		return this.callNE1(ctx, instance, argument).baseToJavaInteger();
	}
	/** the call with its result as a Java int */
	default int callIJ1(final BaseObject instance, final BaseObject argument) {
		return this.callNJ1(instance, argument).baseToJavaInteger();
	}
	/** the call with its result as a Java int */
	default int callIE2(final ExecProcess ctx, final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.callNE2(ctx, instance, argument1, argument2).baseToJavaInteger();
	}
	/** the call with its result as a Java int */
	default int callIJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.callNJ2(instance, argument1, argument2).baseToJavaInteger();
	}
	/** the call with its result as a Java int */
	default int callIEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {
		return this.callNEA(ctx, instance, arguments).baseToJavaInteger();
	}
	/** the call with its result as a Java int */
	default int callIJA(final BaseObject instance, final BaseObject... arguments) {
		return this.callNJA(instance, arguments).baseToJavaInteger();
	}
	/** the call with its result as a Java int */
	default int callIEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		return this.callNEX(ctx, instance, arguments).baseToJavaInteger();
	}
	/** the call with its result as a Java long */
	default long callLE0(final ExecProcess ctx, final BaseObject instance) {
		return this.callNE0(ctx, instance).baseToJavaLong();
	}
	/** the call with its result as a Java long */
	default long callLJ0(final BaseObject instance) {
		return this.callNJ0(instance).baseToJavaLong();
	}
	/** the call with its result as a Java long */
	default long callLE1(final ExecProcess ctx, final BaseObject instance, final BaseObject argument) {
		return this.callNE1(ctx, instance, argument).baseToJavaLong();
	}
	/** the call with its result as a Java long */
	default long callLJ1(final BaseObject instance, final BaseObject argument) {
		return this.callNJ1(instance, argument).baseToJavaLong();
	}
	/** the call with its result as a Java long */
	default long callLE2(final ExecProcess ctx, final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.callNE2(ctx, instance, argument1, argument2).baseToJavaLong();
	}
	/** the call with its result as a Java long */
	default long callLJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.callNJ2(instance, argument1, argument2).baseToJavaLong();
	}
	/** the call with its result as a Java long */
	default long callLEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {
		return this.callNEA(ctx, instance, arguments).baseToJavaLong();
	}
	/** the call with its result as a Java long */
	default long callLJA(final BaseObject instance, final BaseObject... arguments) {
		return this.callNJA(instance, arguments).baseToJavaLong();
	}
	/** the call with its result as a Java long */
	default long callLEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		return this.callNEX(ctx, instance, arguments).baseToJavaLong();
	}
	/** the call with its result as a Java String */
	default String callSE0(final ExecProcess ctx, final BaseObject instance) {
		return this.callNE0(ctx, instance).baseToJavaString();
	}
	/** the call with its result as a Java String */
	default String callSJ0(final BaseObject instance) {
		return this.callNJ0(instance).baseToJavaString();
	}
	/** the call with its result as a Java String */
	default String callSE1(final ExecProcess ctx, final BaseObject instance, final BaseObject argument) {
		return this.callNE1(ctx, instance, argument).baseToJavaString();
	}
	/** the call with its result as a Java String */
	default String callSJ1(final BaseObject instance, final BaseObject argument) {
		return this.callNJ1(instance, argument).baseToJavaString();
	}
	/** the call with its result as a Java String */
	default String callSE2(final ExecProcess ctx, final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.callNE2(ctx, instance, argument1, argument2).baseToJavaString();
	}
	/** the call with its result as a Java String */
	default String callSJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.callNJ2(instance, argument1, argument2).baseToJavaString();
	}
	/** the call with its result as a Java String */
	default String callSEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {
		return this.callNEA(ctx, instance, arguments).baseToJavaString();
	}
	/** the call with its result as a Java String */
	default String callSJA(final BaseObject instance, final BaseObject... arguments) {
		return this.callNJA(instance, arguments).baseToJavaString();
	}
	/** the call with its result as a Java String */
	default String callSEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		return this.callNEX(ctx, instance, arguments).baseToJavaString();
	}
	/** the call with its result as a Java void */
	default void callVE0(final ExecProcess ctx, final BaseObject instance) {
		this.callNE0(ctx, instance);
	}
	/** the call with its result as a Java void */
	default void callVJ0(final BaseObject instance) {
		this.callNJ0(instance);
	}
	/** the call with its result as a Java void */
	default void callVE1(final ExecProcess ctx, final BaseObject instance, final BaseObject argument) {
		this.callNE1(ctx, instance, argument);
	}
	/** the call with its result as a Java void */
	default void callVJ1(final BaseObject instance, final BaseObject argument) {
		this.callNJ1(instance, argument);
	}
	/** the call with its result as a Java void */
	default void callVE2(final ExecProcess ctx, final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		this.callNE2(ctx, instance, argument1, argument2);
	}
	/** the call with its result as a Java void */
	default void callVJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		this.callNJ2(instance, argument1, argument2);
	}
	/** the call with its result as a Java void */
	default void callVEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {
		this.callNEA(ctx, instance, arguments);
	}
	/** the call with its result as a Java void */
	default void callVJA(final BaseObject instance, final BaseObject... arguments) {
		this.callNJA(instance, arguments);
	}
	/** the call with its result as a Java void */
	default void callVEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		this.callNEX(ctx, instance, arguments);
	}
	/** a call with no arguments */
	default BaseObject callNE0(final ExecProcess ctx, final BaseObject instance) {
		return this.callNEX(ctx, instance, new ExecArgumentsListX(new BaseObject[0]));
	}
	/** a call with one argument */
	default BaseObject callNE1(final ExecProcess ctx, final BaseObject instance, final BaseObject argument) {
		return this.callNEX(ctx, instance, new ExecArgumentsListX(new BaseObject[]{
				argument
		}));
	}
	/** a call with two arguments */
	default BaseObject callNE2(final ExecProcess ctx, final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.callNEX(ctx, instance, new ExecArgumentsList2(argument1, argument2));
	}
	/** a call with the arguments given */
	default BaseObject callNEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {
		return this.callNEX(ctx, instance, new ExecArgumentsListX(arguments));
	}
	/** a call in the process given: everything above comes here */
	default BaseObject callNEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		final BaseObject previous = ctx.ra0RB;
		try {
			final ExecStateCode code = this.execCallPrepare(ctx, instance, ResultHandler.FA_BNN_NXT, false, arguments);
			final BaseObject result = ctx.ra0RB;
			if (code == ExecStateCode.ERROR) {
				throw result instanceof RuntimeException
					? (RuntimeException) result
					: new BaseNativeError(result.baseToJavaString());
			}
			return result;
		} finally {
			ctx.ra0RB = previous;
		}
	}
	/** a call in the current process */
	default BaseObject callNJ0(final BaseObject instance) {
		return this.callNE0(Exec.currentProcess(), instance);
	}
	/** a call in the current process */
	default BaseObject callNJ1(final BaseObject instance, final BaseObject argument) {
		return this.callNE1(Exec.currentProcess(), instance, argument);
	}
	/** a call in the current process */
	default BaseObject callNJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {
		return this.callNE2(Exec.currentProcess(), instance, argument1, argument2);
	}
	/** a call in the current process */
	default BaseObject callNJA(final BaseObject instance, final BaseObject... arguments) {
		return this.callNEA(Exec.currentProcess(), instance, arguments);
	}

	/** @return how many arguments it takes at most */
	default int execArgumentsAcceptable() {
		return Integer.MAX_VALUE;
	}

	/** @return how many arguments it declares: Function.prototype.length */
	default int execArgumentsDeclared() {
		return 0;
	}

	/** @return how many arguments it needs at least */
	default int execArgumentsMinimal() {
		return 0;
	}

	/** Calls with no arguments.
	 *
	 * @param ctx the process
	 * @param instance 'this'
	 * @param store where the result goes
	 * @param inline true when the call may be done in place
	 * @return the state code */
	default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline) {
		return this.execCallPrepare(ctx, instance, store, inline, new ExecArgumentsListX(new BaseObject[0]));
	}

	/** Calls with the arguments given.
	 *
	 * @param ctx the process
	 * @param instance 'this'
	 * @param store where the result goes
	 * @param inline true when the call may be done in place
	 * @param arguments the arguments
	 * @return the state code */
	ExecStateCode execCallPrepare(ExecProcess ctx, BaseObject instance, ResultHandler store, boolean inline, BaseArray arguments);

	/** Calls with one argument.
	 *
	 * @param ctx the process
	 * @param instance 'this'
	 * @param store where the result goes
	 * @param inline true when the call may be done in place
	 * @param argument the argument
	 * @return the state code */
	default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject argument) {
		return this.execCallPrepare(ctx, instance, store, inline, new ExecArgumentsListX(new BaseObject[]{
				argument
		}));
	}

	/** Calls with two arguments.
	 *
	 * @param ctx the process
	 * @param instance 'this'
	 * @param store where the result goes
	 * @param inline true when the call may be done in place
	 * @param argument1 the first argument
	 * @param argument2 the second argument
	 * @return the state code */
	default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject argument1, final BaseObject argument2) {
		return this.execCallPrepare(ctx, instance, store, inline, new ExecArgumentsList2(argument1, argument2));
	}

	/** @return the names of the arguments, null when not known */
	default String[] execFormalParameters() {
		return null;
	}

	/** @return true when it reads its arguments by name */
	default boolean execHasNamedArguments() {
		return false;
	}

	/** @return true when the same arguments always give the same result */
	default boolean execIsConstant() {
		return false;
	}

	/** @return the Java class of its results */
	default Class<? extends Object> execResultClassJava() {
		return Object.class;
	}

	/** @return the scope it runs in */
	default BaseObject execScope() {
		return ExecProcess.GLOBAL;
	}
}
