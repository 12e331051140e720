/*
 * Tests a function bound to a fixed 'this' and two leading arguments, using Join, which prints its
 * 'this' and then each argument after '|'.
 */
package ru.elteza.ae3.base;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;

public class FunctionBindTest {
	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		ru.elteza.ae3.Engine.createGuid();
	}

	/** Joins 'this' and its arguments. */
	static final class Join extends BaseFunctionAbstract implements ExecCallableBoth.NativeEX {
		@Override
		public BaseObject callNEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
			final StringBuilder builder = new StringBuilder(instance.baseToJavaString());
			for (int i = 0; i < arguments.length(); ++i) {
				builder.append('|').append(arguments.baseGet(i, null).baseToJavaString());
			}
			return Base.forString(builder);
		}

		@Override
		public String[] execFormalParameters() {
			return new String[]{
					"a", "b", "c"
			};
		}
	}

	@Test
	public void boundArgumentsComeFirstAndTheBoundThisStays() {
		final FunctionBindAnd2Arguments bound = new FunctionBindAnd2Arguments(new Join(), Base.forString("this"), Base.forInteger(1), Base.forInteger(2));
		// The bound 'this' wins over the 'ignored' instance, and the bound 1 and 2 come before the
		// arguments of each call.
		assertEquals("this|1|2", bound.callSJ0(Base.forString("ignored")));
		assertEquals("this|1|2|3", bound.callNJ1(BaseObject.UNDEFINED, Base.forInteger(3)).baseToJavaString());
		assertEquals("this|1|2|3|4|5", bound.callSJA(BaseObject.UNDEFINED, Base.forInteger(3), Base.forInteger(4), Base.forInteger(5)));
		// Join declares three formal parameters and two are bound, which leaves [c].
		assertEquals("[c]", java.util.Arrays.toString(bound.execFormalParameters()));
		// The object from baseConstruct keeps the bound arguments but takes the instance it is
		// called with.
		assertEquals("fresh|1|2|3", bound.baseConstruct().callNJ1(Base.forString("fresh"), Base.forInteger(3)).baseToJavaString());
	}
}
