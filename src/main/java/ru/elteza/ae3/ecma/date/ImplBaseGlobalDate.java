/*
 * Installs the built-in Date function on a global object, with Date.UTC on the function itself and
 * the instance methods on the prototype that every date shares. The function and the prototype are
 * linked both ways before Date becomes visible on the global object. BaseDate.PROTOTYPE is a
 * static field, so running this for a second global object redefines the methods on the same
 * prototype.
 */
package ru.elteza.ae3.ecma.date;

import ru.elteza.ae3.base.BaseDate;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.ecma.date.prototype.BaseFunctionGetDay;
import ru.elteza.ae3.ecma.date.prototype.BaseFunctionGetFullYear;
import ru.elteza.ae3.ecma.date.prototype.BaseFunctionGetTime;
import ru.elteza.ae3.ecma.date.prototype.BaseFunctionGetUTCDay;
import ru.elteza.ae3.ecma.date.prototype.BaseFunctionGetUTCFullYear;
import ru.elteza.ae3.ecma.date.prototype.BaseFunctionSetDate;
import ru.elteza.ae3.ecma.date.prototype.BaseFunctionSetHours;
import ru.elteza.ae3.ecma.date.prototype.BaseFunctionSetMilliseconds;
import ru.elteza.ae3.ecma.date.prototype.BaseFunctionSetMinutes;
import ru.elteza.ae3.ecma.date.prototype.BaseFunctionSetSeconds;

/** Installs Date: the constructor with Date.UTC, and Date.prototype with its methods. */
public final class ImplBaseGlobalDate {
	/** Installs Date on the global object given; once, Date must be undefined there.
	 *
	 * @param global the global object */
	public static void initialize(final BaseObject global) {
		// The constructor object is made first because both the prototype link and the global
		// entry point to this one object.
		final BaseObject constructor = new BaseFunctionDateConstructor();
		constructor.baseDefine("prototype", BaseDate.PROTOTYPE, (short) 0);
		// Date.UTC belongs to the function rather than the prototype, so it is called as
		// Date.UTC(...) and not on a date.
		constructor.baseDefine("UTC", new BaseFunctionDateUTC(), (short) 0);
		// Links back from the prototype, so a date's constructor property leads to this same
		// function.
		BaseDate.PROTOTYPE.baseDefine("constructor", constructor, (short) 0);
		BaseDate.PROTOTYPE.baseDefine("getDay", new BaseFunctionGetDay(), (short) 0);
		BaseDate.PROTOTYPE.baseDefine("getFullYear", new BaseFunctionGetFullYear(), (short) 0);
		BaseDate.PROTOTYPE.baseDefine("getTime", new BaseFunctionGetTime(), (short) 0);
		BaseDate.PROTOTYPE.baseDefine("getUTCDay", new BaseFunctionGetUTCDay(), (short) 0);
		BaseDate.PROTOTYPE.baseDefine("getUTCFullYear", new BaseFunctionGetUTCFullYear(), (short) 0);
		BaseDate.PROTOTYPE.baseDefine("setDate", new BaseFunctionSetDate(), (short) 0);
		BaseDate.PROTOTYPE.baseDefine("setHours", new BaseFunctionSetHours(), (short) 0);
		BaseDate.PROTOTYPE.baseDefine("setMilliseconds", new BaseFunctionSetMilliseconds(), (short) 0);
		BaseDate.PROTOTYPE.baseDefine("setMinutes", new BaseFunctionSetMinutes(), (short) 0);
		BaseDate.PROTOTYPE.baseDefine("setSeconds", new BaseFunctionSetSeconds(), (short) 0);
		// This check runs only when Java assertions are enabled.
		assert global.baseGet("Date", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		// Defined last, so by the time scripts can find Date on the global object, its prototype
		// and methods are already in place.
		global.baseDefine("Date", constructor, (short) 0);
	}

	private ImplBaseGlobalDate() {
		// static
	}
}
