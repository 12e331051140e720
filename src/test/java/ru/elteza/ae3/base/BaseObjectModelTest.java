/*
 * Tests the script object model: conversions between primitives and Java values by the ECMAScript
 * rules, interning of strings and numbers, property attributes, defineProperty, lookup along the
 * prototype chain and dynamic arrays. FunctionConstant supplies a callable that returns a fixed
 * value wherever a test needs valueOf, toString or a getter.
 */
package ru.elteza.ae3.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BaseObjectModelTest {
	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		ru.elteza.ae3.Engine.createGuid();
	}

	@Test
	public void conversionsFollowTheScriptRules() {
		// Spaces around the text are trimmed, the empty string is 0, trailing text as in '12px'
		// gives the shared NAN instance, and a 0x prefix reads hex, so '0xff' is 255.
		assertEquals(42, Base.forString(" 42 ").baseToNumber().intValue());
		assertEquals(0, Base.forString("").baseToNumber().intValue());
		assertSame(BasePrimitiveNumber.NAN, Base.forString("12px").baseToNumber());
		assertEquals(255, Base.forString("0xff").baseToNumber().intValue());
		assertEquals(Double.NEGATIVE_INFINITY, Base.forString("-Infinity").baseToNumber().doubleValue(), 0);
		assertSame(BasePrimitiveNumber.NAN, BaseObject.UNDEFINED.baseToNumber());
		assertEquals(0, BaseObject.NULL.baseToNumber().intValue());
		assertEquals(1, BaseObject.TRUE.baseToNumber().intValue());

		// Whole values print without '.0'; 1e21 is the first power of ten written with an
		// exponent, and 1e-6 still prints as a decimal while 1.5e-7 does not.
		assertEquals("1.5", Base.forDouble(1.5).baseToJavaString());
		assertEquals("100", Base.forDouble(100.0).baseToJavaString());
		assertEquals("1e+21", Base.forDouble(1e21).baseToJavaString());
		assertEquals("1.5e-7", Base.forDouble(1.5e-7).baseToJavaString());
		assertEquals("0.000001", Base.forDouble(1e-6).baseToJavaString());
		assertEquals("-Infinity", Base.forDouble(Double.NEGATIVE_INFINITY).baseToJavaString());
		assertEquals("undefined", BaseObject.UNDEFINED.baseToJavaString());

		// Among strings only the empty one is false, so '0' is true; NaN and 0 are false, and a
		// plain object is true.
		assertFalse(Base.forString("").baseToJavaBoolean());
		assertTrue(Base.forString("0").baseToJavaBoolean());
		assertFalse(BasePrimitiveNumber.NAN.baseToJavaBoolean());
		assertFalse(Base.forInteger(0).baseToJavaBoolean());
		assertTrue(BaseObject.createObject().baseToJavaBoolean());

		// 4294967295 is 2^32 - 1, which wraps to -1 as a signed 32-bit value.
		assertEquals(-1, Base.forDouble(4294967295.0).baseToJavaInteger());
		// baseToInteger truncates toward zero, so -3.7 becomes -3 and not -4.
		assertEquals(-3, Base.forDouble(-3.7).baseToInteger().intValue());
		assertEquals("1.23", Base.forDouble(1.2345).baseToFixed(2));
		// 1234 cannot be shown in two digits as a whole number, so precision 2 gives 1.2e+3.
		assertEquals("1.2e+3", Base.forInteger(1234).baseToPrecision(2));
	}

	@Test
	public void primitivesAreInternedSoTheyCompareByIdentity() {
		// The StringBuilder is a different object with the same characters, so assertSame shows
		// that lookup goes by content; an int and an equal double also map to one instance.
		assertSame(Base.forString("interned key"), Base.forString(new StringBuilder("interned ").append("key")));
		assertSame(Base.forInteger(123456), Base.forDouble(123456.0));
		assertSame(Base.forLong(1L << 40), Base.forLong(1L << 40));
		assertSame(BaseString.EMPTY, Base.forString(""));
	}

	@Test
	public void integersAddedAtOnceToOneBucketWhileItGrowsStayInterned() throws Exception {
		// keys with the same low 16 bits share a bucket, whose table grows while the threads add
		final BasePrimitiveNumber[][] got = new BasePrimitiveNumber[8][4096];
		final Thread[] threads = new Thread[got.length];
		for (int t = 0; t < threads.length; ++t) {
			final BasePrimitiveNumber[] mine = got[t];
			threads[t] = new Thread(() -> {
				for (int i = 0; i < mine.length; ++i) {
					// Every key has the low 16 bits 0x1234 and differs above them, e.g. i = 3
					// gives 0x31234, so all eight threads add the same 4096 keys to one bucket.
					mine[i] = Base.forInteger(i << 16 | 0x1234);
				}
			});
			threads[t].start();
		}
		for (final Thread thread : threads) {
			thread.join();
		}
		for (int i = 0; i < 4096; ++i) {
			for (final BasePrimitiveNumber[] mine : got) {
				// A fresh lookup must return the very object each thread got, so no two threads
				// created separate instances of a key while the table grew.
				assertSame("key " + i, mine[i], Base.forInteger(i << 16 | 0x1234));
			}
		}
	}

	@Test
	public void objectToPrimitiveCallsValueOfAndToString() {
		final BaseNativeObject object = BaseObject.createObject();
		// A plain object prints as '[object Object]'; after valueOf and toString are defined,
		// number conversion uses valueOf (7) and string conversion uses toString ('seven').
		assertEquals("[object Object]", object.baseToJavaString());
		object.baseDefine("valueOf", new FunctionConstant(Base.forInteger(7)));
		object.baseDefine("toString", new FunctionConstant(Base.forString("seven")));
		assertEquals(7, object.baseToNumber().intValue());
		assertEquals("seven", object.baseToJavaString());
	}

	@Test
	public void propertiesHonourTheirAttributes() {
		final BaseNativeObject object = BaseObject.createObject();
		assertTrue(object.baseDefine("fixed", Base.forInteger(1), (short) 0));
		// A property defined with attributes 0 refuses redefinition: its value stays 1 and
		// deleting it fails.
		assertFalse("read-only and not configurable", object.baseDefine("fixed", Base.forInteger(2), (short) 7));
		assertEquals(1, object.baseGet("fixed", BaseObject.UNDEFINED).baseToJavaInteger());
		assertFalse(object.baseDelete("fixed"));

		object.baseDefine("visible", "yes");
		object.baseDefine("hidden", Base.forInteger(3), (short) 1);
		// baseKeysOwnAll lists every own key in insertion order, while baseKeysOwn leaves out
		// 'fixed' and 'hidden', defined with attributes 0 and 1.
		assertEquals("[fixed, visible, hidden]", java.util.List.of(toArray(object.baseKeysOwnAll())).toString());
		assertEquals("[visible]", java.util.List.of(toArray(object.baseKeysOwn())).toString());
		assertTrue(object.baseDelete("visible"));
		assertSame(BaseObject.UNDEFINED, object.baseGet("visible", BaseObject.UNDEFINED));

		// After sealing, no property can be added and 'hidden' cannot be deleted, though it still
		// takes a new value.
		Base.seal(object);
		assertFalse(object.baseDefine("added", "no"));
		assertTrue("writable stays writable", object.baseDefine("hidden", Base.forInteger(4), (short) 1));
		assertFalse(object.baseDelete("hidden"));
	}

	@Test
	public void definePropertyMakesDataAndAccessorProperties() {
		final BaseNativeObject object = BaseObject.createObject();
		final BaseNativeObject descriptor = BaseObject.createObject();
		descriptor.baseDefine("value", Base.forInteger(5));
		descriptor.baseDefine("enumerable", BaseObject.TRUE);
		BaseNative.defineProperty(object, Base.forString("five"), descriptor);
		assertEquals(5, object.baseGet("five", BaseObject.UNDEFINED).baseToJavaInteger());
		assertEquals(2, object.baseGetOwnProperty("five").propertyAttributes("five"));

		final BaseNativeObject accessor = BaseObject.createObject();
		accessor.baseDefine("get", new FunctionConstant(Base.forString("got")));
		BaseNative.defineProperty(object, Base.forString("computed"), accessor);
		assertEquals("got", object.baseGet("computed", BaseObject.UNDEFINED).baseToJavaString());

		try {
			// A number as descriptor is refused with a TypeError; reaching the next line fails the
			// test.
			BaseNative.defineProperty(object, Base.forString("bad"), Base.forInteger(1));
			throw new AssertionError("a primitive descriptor must be refused");
		} catch (final BaseNativeErrorTypeError e) {
			assertTrue(e.getMessage().contains("must be an object"));
		}
	}

	@Test
	public void lookupWalksThePrototypeChain() {
		final BaseNativeObject parent = BaseObject.createObject();
		parent.baseDefine("inherited", "from parent");
		final BaseNativeObject child = BaseObject.createObject(parent);
		child.baseDefine("own", "from child");
		assertEquals("from parent", Base.getString(child, "inherited", null));
		assertNull(child.baseGetOwnProperty("inherited"));
		// The second argument is where the search stops, so a property that exists only on parent
		// is not found.
		assertNull(child.baseFindProperty("inherited", parent));
		assertEquals("[own, inherited]", java.util.List.of(toArray(Base.keys(child))).toString());
		// Base.keys lists own keys before inherited ones; with parent as the stop, only 'own'
		// remains.
		assertEquals("[own]", java.util.List.of(toArray(Base.keys(child, parent))).toString());
		assertSame(BaseObject.PROTOTYPE, parent.basePrototype());
		// Without a prototype argument the object gets BaseObject.PROTOTYPE, while an explicit
		// null gives none.
		assertNull(BaseObject.createObject(null).basePrototype());
	}

	@Test
	public void arraysKeepLengthAndElements() {
		final BaseArrayDynamic<Object> array = BaseObject.createArray();
		array.baseDefaultPush(Base.forString("a"));
		array.baseDefaultPush(Base.forString("b"));
		// Setting index 4 on a two-element array raises length to 5 and leaves indexes 2 and 3 as
		// holes that read as UNDEFINED.
		assertTrue(array.baseSet(4, Base.forString("e")));
		assertEquals(5, array.length());
		assertSame(BaseObject.UNDEFINED, array.baseGet(2, null));
		assertEquals(5, array.baseGet("length", null).baseToJavaInteger());
		assertEquals("b", array.baseGet("1", null).baseToJavaString());
		// Traced: [a,b,_,_,e] pops e, shifts a to [b,_,_], unshift gives [x,b,_,_] of length 4,
		// and splice(1,2,y) removes b and a hole, leaving [x,y,_].
		assertEquals("e", array.baseDefaultPop().baseToJavaString());
		assertEquals("a", array.baseDefaultShift().baseToJavaString());
		assertEquals(3, array.length());
		assertEquals(4, array.baseDefaultUnshift(new BaseObject[]{
				Base.forString("x")
		}));
		final BaseArray removed = array.baseDefaultSplice(1, 2, new BaseObject[]{
				Base.forString("y")
		});
		assertEquals(2, removed.length());
		// A hole prints as nothing after its comma, hence 'x,y,'.
		assertEquals("x,y,", array.toString());
		assertEquals("y", array.baseArraySlice(1, 2).baseGetFirst(null).baseToJavaString());
		// reverse works in place and returns the same array, turning [x,y,_] into [_,y,x].
		assertSame(array, array.baseDefaultReverse());
		assertEquals(",y,x", array.toString());
	}

	/**
	 * Turns the iterator's elements into strings, in iteration order, for List.of to print.
	 */
	private static Object[] toArray(final java.util.Iterator<?> iterator) {
		final java.util.List<String> list = new java.util.ArrayList<>();
		iterator.forEachRemaining(o -> list.add(o.toString()));
		return list.toArray();
	}

	/** A function that gives the same value every call. */
	static final class FunctionConstant extends BaseFunctionAbstract implements ru.elteza.ae3.exec.ExecCallableBoth.NativeJ0 {
		private final BaseObject value;

		FunctionConstant(final BaseObject value) {
			this.value = value;
		}

		@Override
		public BaseObject callNJ0(final BaseObject instance) {
			// The instance is ignored: every call returns the value given at construction.
			return this.value;
		}
	}
}
