package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseObject;

/** Callables that implement one entry point for calls from Java, beside their own 'prepare' form
 * ({@link ExecCallable.ForStore}): the call forms from Java come to that entry point. */
public interface ExecCallableJava {
	/** implements {@link #callIJ0(BaseObject)} */
	interface JavaIntJ0 extends ExecCallable {
		@Override
		int callIJ0(BaseObject instance);
	}

	/** implements {@link #callLJ0(BaseObject)} */
	interface JavaLongJ0 extends ExecCallable {
		@Override
		long callLJ0(BaseObject instance);
	}

	/** implements {@link #callSJ0(BaseObject)} */
	interface JavaStringJ0 extends ExecCallable {
		@Override
		String callSJ0(BaseObject instance);
	}

	/** implements {@link #callNE0(ExecProcess, BaseObject)} */
	interface NativeE0 extends ExecCallable {
		@Override
		BaseObject callNE0(ExecProcess ctx, BaseObject instance);
	}

	/** implements {@link #callNE1(ExecProcess, BaseObject, BaseObject)} */
	interface NativeE1 extends ExecCallable {
		@Override
		BaseObject callNE1(ExecProcess ctx, BaseObject instance, BaseObject argument);
	}

	/** implements {@link #callNE2(ExecProcess, BaseObject, BaseObject, BaseObject)} */
	interface NativeE2 extends ExecCallable {
		@Override
		BaseObject callNE2(ExecProcess ctx, BaseObject instance, BaseObject argument1, BaseObject argument2);
	}

	/** implements {@link #callNEA(ExecProcess, BaseObject, BaseObject...)} */
	interface NativeEA extends ExecCallable {
		@Override
		BaseObject callNEA(ExecProcess ctx, BaseObject instance, BaseObject... arguments);
	}

	/** implements {@link #callNJ0(BaseObject)} */
	interface NativeJ0 extends ExecCallable {
		@Override
		BaseObject callNJ0(BaseObject instance);
	}

	/** implements {@link #callNJ1(BaseObject, BaseObject)} */
	interface NativeJ1 extends ExecCallable {
		@Override
		BaseObject callNJ1(BaseObject instance, BaseObject argument);
	}

	/** implements {@link #callNJ2(BaseObject, BaseObject, BaseObject)} */
	interface NativeJ2 extends ExecCallable {
		@Override
		BaseObject callNJ2(BaseObject instance, BaseObject argument1, BaseObject argument2);
	}

	/** implements {@link #callNJA(BaseObject, BaseObject...)} */
	interface NativeJA extends ExecCallable {
		@Override
		BaseObject callNJA(BaseObject instance, BaseObject... arguments);
	}
}
