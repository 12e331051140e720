/*
 * Installs the String constructor on a given global object, links the constructor to the String
 * prototype in both directions, and defines the string methods on that prototype. The prototype is
 * a static field of BaseString, so the methods are set on a prototype that is not owned by the
 * global given. The global binding is defined last, after the prototype is filled.
 */
package ru.elteza.ae3.ecma.string;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.ecma.string.prototype.BaseFunctionStringSlice;
import ru.elteza.ae3.ecma.string.prototype.BaseFunctionStringSplit;
import ru.elteza.ae3.ecma.string.prototype.BaseFunctionStringSubstring;
import ru.elteza.ae3.ecma.string.prototype.BaseFunctionStringToString;
import ru.elteza.ae3.ecma.string.prototype.BaseFunctionStringTrimRight;
import ru.elteza.ae3.ecma.string.prototype.extra.BaseFunctionStringAnchor;
import ru.elteza.ae3.ecma.string.prototype.extra.BaseFunctionStringContains;
import ru.elteza.ae3.ecma.string.prototype.extra.BaseFunctionStringLink;
import ru.elteza.ae3.ecma.string.prototype.extra.BaseFunctionStringQuote;
import ru.elteza.ae3.ecma.string.prototype.extra.BaseFunctionStringReplaceAll;
import ru.elteza.ae3.ecma.string.prototype.extra.BaseFunctionStringToSource;

/** Installs String: the constructor, and String.prototype with its methods. */
public final class ImplBaseGlobalString {
	/** Installs String on the global object given; once, String must be undefined there.
	 *
	 * @param global the global object */
	public static void initialize(final BaseObject global) {
		// A new constructor object is made on each call, while the prototype it is linked to is
		// the same static object each time.
		final BaseObject constructor = new BaseFunctionStringConstructor();
		// Both links are set so that the constructor reaches the prototype and the prototype
		// reaches back to the constructor.
		constructor.baseDefine("prototype", BaseString.PROTOTYPE, (short) 0);
		BaseString.PROTOTYPE.baseDefine("constructor", constructor, (short) 0);
		BaseString.PROTOTYPE.baseDefine("slice", new BaseFunctionStringSlice(), (short) 0);
		BaseString.PROTOTYPE.baseDefine("split", new BaseFunctionStringSplit(), (short) 0);
		BaseString.PROTOTYPE.baseDefine("substring", new BaseFunctionStringSubstring(), (short) 0);
		// toString takes a single shared instance, while every other method gets a new function
		// object on each call of initialize.
		BaseString.PROTOTYPE.baseDefine("toString", BaseFunctionStringToString.INSTANCE, (short) 0);
		BaseString.PROTOTYPE.baseDefine("trimRight", new BaseFunctionStringTrimRight(), (short) 0);
		BaseString.PROTOTYPE.baseDefine("anchor", new BaseFunctionStringAnchor(), (short) 0);
		BaseString.PROTOTYPE.baseDefine("contains", new BaseFunctionStringContains(), (short) 0);
		BaseString.PROTOTYPE.baseDefine("link", new BaseFunctionStringLink(), (short) 0);
		BaseString.PROTOTYPE.baseDefine("quote", new BaseFunctionStringQuote(), (short) 0);
		BaseString.PROTOTYPE.baseDefine("replaceAll", new BaseFunctionStringReplaceAll(), (short) 0);
		BaseString.PROTOTYPE.baseDefine("toSource", new BaseFunctionStringToSource(), (short) 0);
		// The check runs only when Java assertions are enabled; without them, an existing String
		// binding on the global is passed to baseDefine unchecked.
		assert global.baseGet("String", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		// Defining String last means the constructor is bound on the global only after its
		// prototype already holds every method.
		global.baseDefine("String", constructor, (short) 0);
	}

	/**
	 * Private so that no instance is made; the class is used only through its static method.
	 */
	private ImplBaseGlobalString() {
		// static
	}
}
