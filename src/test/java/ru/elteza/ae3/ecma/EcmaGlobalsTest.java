/*
 * Evaluates script expressions through the global eval function inside one process made at class
 * setup, then compares the Java string form of each result. Tests cover the built-in globals, the
 * rules of several built-ins, operator precedence and error raising for bad input. All tests share
 * the one process. A name defined with baseDefine therefore stays visible to every later
 * expression evaluated in it.
 */
package ru.elteza.ae3.ecma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.ecma.global.BaseFunctionGlobalEval;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecProcess;

public class EcmaGlobalsTest {
	private static ExecProcess ctx;

	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
		// A child of the root process, made once and used by every test.
		EcmaGlobalsTest.ctx = Exec.createProcess(Exec.getRootProcess(), "test");
	}

	/**
	 * Results are compared as Java strings. For example, Math.sqrt(16) must give "4", not "4.0".
	 */
	private static String eval(final String expression) {
		final BaseObject result = BaseFunctionGlobalEval.evaluate(EcmaGlobalsTest.ctx, expression);
		return result.baseToJavaString();
	}

	@Test
	public void everyGlobalWorksFromAnExpression() {
		assertEquals("4", eval("Math.sqrt(16)"));
		assertEquals("{\"a\":[1,\"x\"]}", eval("JSON.stringify({a: [1, \"x\"]})"));
		assertEquals("2", eval("JSON.parse('{\"b\": [1, 2]}').b[1]"));
		assertEquals("bc", eval("\"abcdef\".slice(1, 3)"));
		assertEquals("1970", eval("new Date(0).getUTCFullYear()"));
		assertEquals("255", eval("parseInt(\"ff\", 16)"));
		assertEquals("a%20b%26", eval("encodeURIComponent(\"a b&\")"));
		assertEquals("true", eval("isNaN(\"x\")"));
		assertEquals("y", eval("\"xaay\".split(new RegExp(\"a+\"))[1]"));
		assertEquals("boom", eval("new TypeError(\"boom\").message"));
		assertEquals("object", eval("typeof Object.create(null)"));
		assertEquals("3", eval("[1, 2, 3].length"));
		assertEquals("example.org", eval("new URL(\"http://example.org/a\").getHostname()"));
		assertEquals("function", eval("typeof console.log"));
		assertEquals("function", eval("typeof setTimeout"));
		assertEquals("object", eval("typeof Binary(\"abc\")"));
	}

	@Test
	public void builtInsKeepToTheirRules() {
		// Defines numbers in the process, so later expressions change the same array. splice(1) on
		// [1,2,3] removes from index 1 to the end: it returns [2,3] and leaves [1].
		EcmaGlobalsTest.ctx.baseDefine("numbers", BaseFunctionGlobalEval.evaluate(EcmaGlobalsTest.ctx, "[1, 2, 3]"));
		assertEquals("[2,3]", eval("JSON.stringify(numbers.splice(1))"));
		assertEquals("[1]", eval("JSON.stringify(numbers)"));
		// A negative start counts from the end: -1 on length 3 is index 2, and removing one
		// element returns [3].
		assertEquals("[3]", eval("JSON.stringify([1, 2, 3].splice(-1, 1))"));
		assertEquals("[\"a\",\"b\",\"c\"]", eval("JSON.stringify(\"abc\".split(\"\"))"));
		assertEquals("", eval("\"hello\".slice(0, 0)"));
		assertEquals("ello", eval("\"hello\".slice(1, undefined)"));
		// 0.5 written in base 2 is 0.1.
		assertEquals("0.1", eval("(0.5).toString(2)"));
		assertEquals("NaN", eval("(0 / 0).toString(16)"));
		// The surrogate pair is one code point, encoded as four UTF-8 bytes, each percent-escaped.
		assertEquals("%F0%9D%A0%80", eval("encodeURIComponent(\"\uD836\uDC00\")"));
		EcmaGlobalsTest.ctx.baseDefine("re", BaseFunctionGlobalEval.evaluate(EcmaGlobalsTest.ctx, "new RegExp(\"a+\", \"i\")"));
		// new RegExp(re) keeps the pattern and the "i" flag, so "AA" also splits the text. The
		// next line shows the result is a new object.
		assertEquals("y", eval("\"xAAy\".split(new RegExp(re))[1]"));
		assertEquals("false", eval("new RegExp(re) === re"));
		for (final String type : new String[]{
				"EvalError", "RangeError", "ReferenceError", "SyntaxError", "URIError"
		}) {
			// The type name is the assertion message, so a failure shows which constructor broke.
			assertEquals(type, "true", eval("new " + type + "(\"r\") instanceof " + type));
		}
		assertEquals("[\"0\",\"1\"]", eval("JSON.stringify(Object.keys([5, 6]))"));
		assertEquals("[\"a\",\"b\"]", eval("JSON.stringify(Object.values(\"ab\"))"));
		// host includes the non-default port 81.
		assertEquals("example.test:81", eval("new URL(\"http://example.test:81/p?q=1\").host"));
		try {
			// Math.sin with no argument must fail with a message containing "argument expected".
			eval("Math.sin()");
			fail("must be refused");
		} catch (final RuntimeException e) {
			assertTrue(e.toString(), e.toString().contains("argument expected"));
		}
	}

	@Test
	public void operatorsFollowThePrecedenceRules() {
		assertEquals("7", eval("1 + 2 * 3"));
		assertEquals("9", eval("(1 + 2) * 3"));
		// Subtraction groups from the left: (2 - 3) - 4 gives -5.
		assertEquals("-5", eval("2 - 3 - 4"));
		// If either operand is a string, + joins the operands as text.
		assertEquals("12", eval("1 + \"2\""));
		assertEquals("true", eval("1 < 2 && 2 < 3 || false"));
		assertEquals("b", eval("0 ? \"a\" : \"b\""));
		assertEquals("false", eval("\"1\" === 1"));
		assertEquals("true", eval("\"1\" == 1"));
		assertEquals("-1", eval("~0"));
	}

	@Test
	public void badInputRaisesErrors() {
		for (final String bad : new String[]{
				"1 +", "noSuchName", "JSON.parse('{bad')", "(1", "null.x"
		}) {
			try {
				eval(bad);
				fail("must be refused: " + bad);
			} catch (final RuntimeException e) {
				// Each refusal must be a RuntimeException that is also a BaseObject.
				assertTrue(bad, e instanceof BaseObject);
			}
		}
	}
}
