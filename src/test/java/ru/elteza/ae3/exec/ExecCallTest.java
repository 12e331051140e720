/*
 * Checks two ways of writing a callable function and how the many call forms reach them. Concat
 * reads its arguments and the this value from the process frame. Twice has one typed Java entry
 * point and its own prepare method. The inherited call forms are expected to route to whichever of
 * these is implemented. Further tests check that an error raised inside a function reaches a Java
 * caller, and that BaseFunctionImpl forwards calls to the function it wraps.
 */
package ru.elteza.ae3.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseFunctionImpl;
import ru.elteza.ae3.base.BaseNativeError;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;

public class ExecCallTest {
	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		ru.elteza.ae3.Engine.createGuid();
	}

	/** Frame style: reads its arguments and 'this' from the process. */
	static final class Concat extends BaseFunctionAbstract implements ExecCallableFull {
		@Override
		public ExecStateCode execCallImpl(final ExecProcess ctx) {
			// With no arguments it raises instead of setting a result. The second test expects
			// this to arrive as a BaseNativeError carrying this message.
			if (ctx.length() == 0) {
				return ctx.vmRaise("nothing to join");
			}
			// The prefix comes from the this object and is empty when missing. With this being
			// self, the first test gets ">" + "a" + "1", that is ">a1".
			final StringBuilder builder = new StringBuilder(Base.getString(ctx.rb4CT, "prefix", ""));
			for (int i = 0; i < ctx.length(); ++i) {
				// A missing or unreadable argument shows as "?".
				builder.append(Base.getString(ctx, i, "?"));
			}
			return ctx.vmSetCallResultString(builder);
		}
	}

	/** Typed style: one Java entry point and its own 'prepare' form. */
	static final class Twice extends BaseFunctionAbstract implements ExecCallableJava.NativeJ1, ExecCallable.ForStore.UseStore1 {
		@Override
		public BaseObject callNJ1(final BaseObject instance, final BaseObject argument) {
			// The argument goes through number conversion before doubling. The string "1.5"
			// becomes 3, which the string call form returns as "3".
			return Base.forDouble(argument.baseToNumber().doubleValue() * 2);
		}

		@Override
		public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject argument) {
			// Hands the direct result to the given handler. The prepare path and the direct call
			// therefore give the same value.
			return store.execReturn(ctx, this.callNJ1(instance, argument));
		}
	}

	@Test
	public void frameStyleFunctionGetsArgumentsThisAndSetsItsResult() {
		final ExecProcess ctx = Exec.createProcess(Exec.getRootProcess(), "test");
		final BaseObject self = BaseObject.createObject().putAppend("prefix", ">");
		// A value set before the call, so the test can check that the call leaves the caller's
		// state and frame as they were.
		ctx.ra0RB = Base.forString("caller's result");
		final BaseObject result = new Concat().callNE2(ctx, self, Base.forString("a"), Base.forInteger(1));
		assertEquals(">a1", result.baseToJavaString());
		assertEquals("the caller's registers are kept", "caller's result", ctx.ra0RB.baseToJavaString());
		assertEquals(0, ctx.length());
		assertEquals(">xy", new Concat().callSJA(self, Base.forString("x"), Base.forString("y")));
	}

	@Test
	public void raisedErrorReachesTheJavaCaller() {
		try {
			new Concat().callNJ0(BaseObject.UNDEFINED);
			fail("the error must be thrown");
		} catch (final BaseNativeError e) {
			assertEquals("nothing to join", e.getMessage());
		}
		final ExecProcess ctx = Exec.createProcess(null, "test");
		// The prepare path does not throw. It returns ERROR and leaves the error object in
		// ctx.ra0RB.
		assertSame(ExecStateCode.ERROR, new Concat().execCallPrepare(ctx, BaseObject.UNDEFINED, ResultHandler.FA_BNN_NXT, false));
		assertTrue(ctx.ra0RB instanceof BaseNativeError);
	}

	@Test
	public void everyCallFormComesToTheImplementedEntryPoint() {
		final Twice twice = new Twice();
		final ExecProcess ctx = Exec.createProcess(null, "test");
		// 21 doubled gives 42.
		assertEquals(42, twice.callIJ1(BaseObject.UNDEFINED, Base.forInteger(21)));
		assertEquals("3", twice.callSE1(ctx, BaseObject.UNDEFINED, Base.forString("1.5")));
		// Only the first argument counts: 4 doubled gives 8, and 100 is ignored.
		assertEquals(8L, twice.callLEA(ctx, BaseObject.UNDEFINED, Base.forInteger(4), Base.forInteger(100)));
		// With no argument, the missing value converts to NaN, and doubling keeps NaN.
		assertEquals(Double.NaN, twice.callDJ0(BaseObject.UNDEFINED), 0);
		// This prepare form returns null here, while the result 10 (5 doubled, 6 ignored) lands in
		// ctx.ra0RB.
		assertNull(twice.execCallPrepare(ctx, BaseObject.UNDEFINED, ResultHandler.FA_BNN_NXT, false, Base.forInteger(5), Base.forInteger(6)));
		assertEquals(10, ctx.ra0RB.baseToJavaInteger());
		// Whatever the handler returns is passed straight back, here NEXT.
		assertSame(ExecStateCode.NEXT, twice.execCallPrepare(ctx, null, c -> ExecStateCode.NEXT, false, Base.forInteger(1)));
	}

	@Test
	public void wrapperCallsTheFunctionItWraps() {
		final BaseFunctionImpl wrapper = new BaseFunctionImpl(new Twice());
		assertEquals(14, wrapper.callIJ1(BaseObject.UNDEFINED, Base.forInteger(7)));
		final BasePrimitiveString text = Base.forString("abc");
		// With no prefix on UNDEFINED, Concat turns "abc" into "abc". The test demands the
		// identical string instance back.
		assertSame(text, new BaseFunctionImpl(new Concat()).callNJ1(BaseObject.UNDEFINED, text).baseToString());
	}
}
