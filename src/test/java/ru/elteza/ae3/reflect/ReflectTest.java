/*
 * Checks how Reflect shows a Java class to scripts. Counter's public constructors, overloaded
 * methods, fields, getter and static constant turn into a prototype, and any wrapped Counter
 * instance gets that same prototype. Further tests cover choosing an overload by argument count
 * and type, refusing bad arguments, undefined arguments, and Java arrays, lists and maps seen as
 * script objects. The method helper looks a name up and fails the test unless it resolves to a
 * function.
 */
package ru.elteza.ae3.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;

public class ReflectTest {
	/** A Java class as scripts see it. */
	public static class Counter {
		public static final String KIND = "counter";

		public String label = "plain";

		/**
		 * Private. The first test still reads it from scripts as "value", through getValue.
		 */
		private int value;

		public Counter() {
			// zero
		}

		public Counter(final int start) {
			this.value = start;
		}

		public Counter(final String label) {
			this.label = label;
		}

		/**
		 * The String overload joins the current value and the suffix without changing the value: 1
		 * and "px" give "1px".
		 */
		public String add(final String suffix) {
			return this.value + suffix;
		}

		public int add(final int n) {
			// The int overload adds to the value and returns the new total.
			return this.value += n;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * The annotation keeps this method off the prototype. The first test expects UNDEFINED for
		 * its name.
		 */
		@ReflectionHidden
		public void secret() {
			// not for scripts
		}

		public void setValue(final int value) {
			this.value = value;
		}

		public static int sum(final int a, final int b) {
			return a + b;
		}

		public static int sum(final int a, final int b, final int c) {
			return a + b + c;
		}
	}

	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
	}

	private static BaseFunction method(final BaseObject object, final String name) {
		// assertNotNull fails the test, naming the member, when the lookup gives no function.
		final BaseFunction function = object.baseGet(name, BaseObject.UNDEFINED).baseCall();
		assertNotNull(name, function);
		return function;
	}

	@Test
	public void classBecomesAPrototypeWithMethodsPropertiesAndConstructor() {
		final BaseObject prototype = Reflect.classToBasePrototype(Counter.class);
		// The wrapped object's prototype must be the identical object returned above.
		final BaseObject counter = Base.forUnknown(new Counter(5));
		assertSame(prototype, counter.basePrototype());
		// 5 + 2 = 7 through the int overload. The next line shows the change stays in the Java
		// object.
		assertEquals(7, method(counter, "add").callIJ1(counter, Base.forInteger(2)));
		assertEquals(7, counter.baseGet("value", BaseObject.UNDEFINED).baseToJavaInteger());
		assertEquals("counter", prototype.baseGet("KIND", BaseObject.UNDEFINED).baseToJavaString());
		assertSame(BaseObject.UNDEFINED, prototype.baseGet("secret", BaseObject.UNDEFINED));
		assertEquals("plain", counter.baseGet("label", BaseObject.UNDEFINED).baseToJavaString());
		// A write through the script property must reach the Java field itself.
		assertTrue(counter.baseFindProperty("label").propertySet(counter, "label", Base.forString("changed"), (short) 3));
		assertEquals("changed", ((Counter) counter.baseValue()).label);

		final BaseFunction constructor = method(prototype, "constructor");
		// An integer argument picks the int constructor, so 40 + 2 gives 42 on the next line.
		final BaseObject made = constructor.callNJ1(BaseObject.UNDEFINED, Base.forInteger(40));
		assertEquals(42, method(made, "add").callIJ1(made, Base.forInteger(2)));
		assertEquals(42, ((Counter) made.baseValue()).getValue());
	}

	@Test
	public void overloadsAreChosenByArgumentCountAndType() {
		final BaseObject prototype = Reflect.classToBasePrototype(Counter.class);
		final BaseFunction sum = method(prototype, "sum");
		// The static overload is picked by argument count: two arguments give 3, three give 6.
		assertEquals(3, sum.callIJA(BaseObject.UNDEFINED, Base.forInteger(1), Base.forInteger(2)));
		assertEquals(6, sum.callIJA(BaseObject.UNDEFINED, Base.forInteger(1), Base.forInteger(2), Base.forInteger(3)));
		final BaseObject counter = Base.forUnknown(new Counter(1));
		// A string argument picks the String overload, an integer the int one. Value 1 plus 3
		// gives 4.
		assertEquals("1px", method(counter, "add").callSJ1(counter, Base.forString("px")));
		assertEquals(4, method(counter, "add").callIJ1(counter, Base.forInteger(3)));
	}

	@Test
	public void badArgumentsRaiseErrors() {
		final BaseFunction sum = method(Reflect.classToBasePrototype(Counter.class), "sum");
		try {
			// "one" cannot become an int, so no overload fits.
			sum.callNJA(BaseObject.UNDEFINED, Base.forString("one"), Base.forString("two"));
			fail("a string that is no number must be refused");
		} catch (final RuntimeException e) {
			assertNotNull(e.getMessage());
		}
		try {
			sum.callNJA(BaseObject.UNDEFINED, Base.forInteger(1));
			fail("no overload takes one argument");
		} catch (final RuntimeException e) {
			assertNotNull(e.getMessage());
		}
	}

	@Test
	public void undefinedAndMissingNamesGiveDefaults() {
		// label comes back null, so the String constructor was chosen and given null. The int
		// constructor would have left "plain".
		final BaseObject made = method(Reflect.classToBasePrototype(Counter.class), "constructor").callNJ1(BaseObject.UNDEFINED, BaseObject.UNDEFINED);
		assertNull(((Counter) made.baseValue()).label);
		// An enum constant wraps like any object. An unknown name on it gives back the default
		// passed in.
		final BaseObject state = Reflect.classToBasePrototype(Thread.State.class).baseGet("NEW", BaseObject.UNDEFINED);
		assertSame(BaseObject.UNDEFINED, state.baseGet(Base.forString("missing"), BaseObject.UNDEFINED));
	}

	@Test
	public void javaArraysListsAndMapsAreScriptObjects() {
		// A primitive int array acts as a script array with a length and index access: index 1 is
		// 5.
		final BaseArray ints = Base.forUnknown(new int[]{
				4, 5, 6
		}).baseArray();
		assertEquals(3, ints.length());
		assertEquals(5, ints.baseGet(1, null).baseToJavaInteger());
		final BaseArray list = Base.forUnknown(Arrays.asList("a", "b")).baseArray();
		assertEquals(2, list.length());
		assertEquals("b", list.baseGetLast(null).baseToJavaString());
		final BaseObject map = Base.forUnknown(java.util.Map.of("k", 1));
		assertEquals(1, map.baseGet("k", null).baseToJavaInteger());
		// A key the map lacks has no own property, so the lookup gives null.
		assertNull(map.baseGetOwnProperty("missing"));
	}
}
