/*
 * Runs the built-in some method: it calls a callback for each present element and returns true as
 * soon as one call gives a truthy value, or false if none does. Elements come from one of three
 * sources: a native BaseArray, then a Java Iterable, then an object with a length property. Each
 * call goes through IterationArguments.nextCall. A synchronous result is read from ctx.ra0RB. If
 * nextCall returns REPEAT, an iteration handler holding the current position takes over the call
 * result, and it later consults ArraySomeIterationArguments.nextResult to continue or stop.
 */
package ru.elteza.ae3.ecma.array.prototype;

import java.util.Iterator;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseNativeErrorTypeError;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

public final class BaseFunctionArraySome extends BaseFunctionAbstract implements ExecCallableBoth.ExecStore2 {

	/**
	 * Gives the resumed iteration its stop rule: the result starts FALSE and turns TRUE at the
	 * first truthy callback result.
	 */
	static class ArraySomeIterationArguments extends IterationArgumentsAbstract.Array3X {
		
		private BaseObject result = BaseObject.FALSE;

		ArraySomeIterationArguments(final BaseObject source, final BaseFunction callee, final BaseObject thisArg) {
			super(source, callee, thisArg);
		}

		@Override
		public BaseObject getFinalResult() {
			
			return this.result;
		}



		@Override
		public ExecStateCode nextResult(final ExecProcess ctx, final BaseObject callResult) {
			
			// Returning null lets the iteration continue; BREAK stops it with the stored TRUE.
			if (callResult.baseToJavaBoolean()) {
				this.result = BaseObject.TRUE;
				return ExecStateCode.BREAK;
			}
			return null;
		}
	}

	@SuppressWarnings("unused")
	@Override
	public final int execArgumentsDeclared() {
		
		// Only the callback is counted; thisArg is optional.
		return 1;
	}




	@Override
	public int execArgumentsMinimal() {
		
		return 1;
	}

	@Override
	public ExecStateCode execCallPrepare(
            final ExecProcess ctx,
            final BaseObject instance,
            final ResultHandler store,
            final boolean inline,
            final BaseObject argument1,
            final BaseObject argument2) {
		// A non-callable first argument raises a TypeError before any element is read.
		final BaseFunction callbackObject = argument1.baseCall();
		if (callbackObject == null) {
			return ctx.vmRaise(new BaseNativeErrorTypeError("CallBack is not a function!"));
		}
		final BaseObject thisArg = argument2;
		final BaseArray array = instance.baseArray();
		if (array == null) {
			// For a non-array instance, the Iterable view is tried before the length property.
			if (instance instanceof Iterable<?>) {
				final Iterator<?> iterator = ((Iterable<?>) instance).iterator();
				if (!iterator.hasNext()) {
					return store.execReturnFalse(ctx);
				}
				final IterationArguments arguments = new ArraySomeIterationArguments(instance, callbackObject, thisArg);
				// i counts every element, including skipped nulls, so indexes match positions; for
				// elements [x, null, y], y gets index 2.
				int i = -1;
				while (iterator.hasNext()) {
					final Object element = iterator.next();
					i++;
					if (element == null) {
						continue;
					}
					final BaseObject value = Base.forUnknown(element);
					if (value == null) {
						continue;
					}
					final BasePrimitiveNumber index = Base.forInteger(i);
					final ExecStateCode code = arguments.nextCall(ctx, ResultHandler.FS_BNN_NXT, value, index, inline);
					if (code == ExecStateCode.ERROR) {
						return code;
					}
					if (code == ExecStateCode.REPEAT) {
						// The handler gets the live iterator and current index, so resumption
						// continues after this element instead of restarting.
						ctx.vmReplaceCallResultHandler(new IterationHandlerIterator(iterator, i, store, arguments), ResultHandler.FS_BNN_NXT);
						return code;
					}
					// After a synchronous call the callback's result is in ctx.ra0RB; a truthy
					// value ends the search with true.
					if (ctx.ra0RB.baseToJavaBoolean()) {
						return store.execReturnTrue(ctx);
					}
				}
				return store.execReturnFalse(ctx);
			}
			final IterationArguments arguments = new ArraySomeIterationArguments(instance, callbackObject, thisArg);
			// A missing or non-positive length means there is nothing to test, so the result is
			// false without calling the callback.
			final int length = Base.getInt(instance, "length", 0);
			if (length <= 0) {
				return store.execReturnFalse(ctx);
			}
			for (int i = 0; i < length; i++) {
				final BasePrimitiveNumber index = Base.forInteger(i);
				// Keys are looked up as strings with a null default, so absent indexes (holes) are
				// skipped without a call.
				final BaseObject value = instance.baseGet(index.baseToString(), null);
				if (value != null) {
					final ExecStateCode code = arguments.nextCall(ctx, ResultHandler.FS_BNN_NXT, value, index, inline);
					if (code == ExecStateCode.ERROR) {
						return code;
					}
					if (code == ExecStateCode.REPEAT) {
						ctx.vmReplaceCallResultHandler(new IterationHandlerObjectIndex(instance, i, length, store, arguments), ResultHandler.FS_BNN_NXT);
						return code;
					}
					if (ctx.ra0RB.baseToJavaBoolean()) {
						return store.execReturnTrue(ctx);
					}
				}
			}
			return store.execReturnFalse(ctx);
		}
		final IterationArguments arguments = new ArraySomeIterationArguments((BaseObject) array, callbackObject, thisArg);
		final int length = array.length();
		for (int i = 0; i < length; i++) {
			// A null default skips holes in the native array, matching the object path.
			final BaseObject value = array.baseGet(i, null);
			if (value != null) {
				final BasePrimitiveNumber index = Base.forInteger(i);
				final ExecStateCode code = arguments.nextCall(ctx, ResultHandler.FS_BNN_NXT, value, index, inline);
				if (code == ExecStateCode.ERROR) {
					return code;
				}
				if (code == ExecStateCode.REPEAT) {
					ctx.vmReplaceCallResultHandler(new IterationHandlerArrayIndex(array, i, length, store, arguments), ResultHandler.FS_BNN_NXT);
					return code;
				}
				if (ctx.ra0RB.baseToJavaBoolean()) {
					return store.execReturnTrue(ctx);
				}
			}
		}
		return store.execReturnFalse(ctx);
	}

	/**
	 * Not constant, because the result depends on the callback and the elements.
	 */
	@Override
	public boolean execIsConstant() {
		
		return false;
	}

	@Override
	public Class<? extends Boolean> execResultClassJava() {
		
		return Boolean.class;
	}

	/** {@inheritDoc}
	 *
	 * Returns the description of the built-in Array.prototype.some function. */
	@Override
	public String toString() {
		
		return "[Function built-in: 15.4.4.17 Array.prototype.some ( callbackfn [ , thisArg ] )";
	}
}
