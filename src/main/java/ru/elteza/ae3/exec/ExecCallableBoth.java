package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;

/** Callables that implement one entry point, for calls from Java and in a process both: the
 * argument list form of 'prepare' comes to it. */
public interface ExecCallableBoth {
	/** implements every 'prepare' form */
	interface ExecStore extends ExecCallable {
		// nothing more
	}

	/** implements 'prepare' without arguments */
	interface ExecStore0 extends ExecCallable.ForStore.UseStore0 {
		// nothing more
	}

	/** implements 'prepare' with two arguments */
	interface ExecStore2 extends ExecCallable.ForStore.UseStore2 {
		// nothing more
	}

	/** implements 'prepare' with an argument list */
	interface ExecStoreX extends ExecCallable.ForStore.UseStoreX {
		// nothing more
	}

	/** implements {@link #callIJ0(BaseObject)} */
	interface JavaIntJ0 extends ExecCallable {
		@Override
		int callIJ0(BaseObject instance);

		@Override
		default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
			return store.execReturnNumeric(ctx, this.callIJ0(instance));
		}
	}

	/** implements {@link #callLJ1(BaseObject, BaseObject)} */
	interface JavaLongJ1 extends ExecCallable {
		@Override
		long callLJ1(BaseObject instance, BaseObject argument);

		@Override
		default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
			return store.execReturnNumeric(ctx, this.callLJ1(instance, arguments.baseGet(0, BaseObject.UNDEFINED)));
		}
	}

	/** implements {@link #callSJ0(BaseObject)} */
	interface JavaStringJ0 extends ExecCallable {
		@Override
		String callSJ0(BaseObject instance);

		@Override
		default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
			return store.execReturnString(ctx, this.callSJ0(instance));
		}
	}

	/** implements {@link #callSJ1(BaseObject, BaseObject)} */
	interface JavaStringJ1 extends ExecCallable {
		@Override
		String callSJ1(BaseObject instance, BaseObject argument);

		@Override
		default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
			return store.execReturnString(ctx, this.callSJ1(instance, arguments.baseGet(0, BaseObject.UNDEFINED)));
		}
	}

	/** implements the call forms with the process: callNE0, callNE1, callNE2, callNEA, callNEX */
	interface NativeE extends NativeEX {
		// nothing more
	}

	/** implements callNEA, callNEX and the 'prepare' with an argument list */
	interface NativeEA extends NativeEX {
		// nothing more
	}

	/** implements {@link #callNEX(ExecProcess, BaseObject, BaseArray)} */
	interface NativeEX extends ExecCallable {
		@Override
		BaseObject callNEX(ExecProcess ctx, BaseObject instance, BaseArray arguments);

		@Override
		default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
			return store.execReturn(ctx, this.callNEX(ctx, instance, arguments));
		}
	}

	/** implements {@link #callNJ0(BaseObject)} */
	interface NativeJ0 extends ExecCallable {
		@Override
		BaseObject callNJ0(BaseObject instance);

		@Override
		default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
			return store.execReturn(ctx, this.callNJ0(instance));
		}
	}

	/** implements {@link #callNJ1(BaseObject, BaseObject)} */
	interface NativeJ1 extends ExecCallable {
		@Override
		BaseObject callNJ1(BaseObject instance, BaseObject argument);

		@Override
		default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
			return store.execReturn(ctx, this.callNJ1(instance, arguments.baseGet(0, BaseObject.UNDEFINED)));
		}
	}
}
