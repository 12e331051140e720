/*
 * Base class for the console output built-ins. It builds one output line from the call arguments
 * and puts in front of it the indent kept in a context binding, which the group functions push and
 * pop. The line is either a String.format of the first argument with the rest, or a plain
 * concatenation of every argument. A call with no arguments yields null, and each subclass decides
 * what to do with that.
 */
package ru.elteza.ae3.ecma.global.extra.console;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.ToPrimitiveHint;
import ru.elteza.ae3.exec.ExecCallableFull;
import ru.elteza.ae3.exec.ExecProcess;

import java.util.IllegalFormatException;

abstract class BaseFunctionConsoleAbstractOut extends BaseFunctionAbstract implements ExecCallableFull {

	/**
	 * This is the context binding name that group and groupEnd use to store the current group
	 * state; its "prefix" property holds the indent.
	 */
	public static final BasePrimitiveString CONSOLE_PROPERTY_JAVA_NAME = Base.forString( "___console_data___" );

	/** Builds the output line from the call arguments, prefixed by the current group indent. */
	protected static final String message(final ExecProcess ctx) {

		assert ctx != null : "NULL arguments";
		// A null return means there were no arguments, and callers check for it before writing
		// anything.
		final int length = ctx.length();
		if (length == 0) {
			return null;
		}
		{
			final BaseObject data = ctx.baseGet( CONSOLE_PROPERTY_JAVA_NAME, null );
			// With no group binding in scope, the line has no indent.
			final String prefix = data == null
				? ""
				: Base.getString( data, "prefix", "" );
			final BaseObject x = ctx.baseGetFirst( BaseObject.UNDEFINED );
			assert x != null : "NULL java value!";
			if (length == 1) {
				return prefix + x.baseToJavaString();
			}
			// The format path is tried only when the first argument is a CharSequence containing
			// '%' and there are further arguments; those arguments are turned into primitives with
			// a string hint and then unwrapped to Java values.
			if (x instanceof CharSequence && x.toString().indexOf( '%' ) != -1) {
				/** format with arguments 1 .. */
				final Object[] arguments = new Object[length - 1];
				for (int i = 1; i < length; ++i) {
					arguments[i - 1] = ctx.baseGet( i, BaseObject.UNDEFINED ).baseToPrimitive(
							ToPrimitiveHint.STRING ).baseValue();
				}
				// A pattern that String.format rejects with IllegalFormatException, such as a
				// trailing "100%", leaves this block and falls through to plain concatenation.
				try {
					return prefix + String.format( x.baseToJavaString(), arguments );
				} catch (final IllegalFormatException e) {
					/** not a valid format pattern, concatenate arguments as is */
				}
			}
			{
				final StringBuilder result = new StringBuilder();
				// The arguments are appended with no separator, starting from the first one, so
				// ("a", "b") gives "ab".
				for (int i = 0; i < length; ++i) {
					result.append( ctx.baseGet( i, BaseObject.UNDEFINED ).baseToPrimitive( ToPrimitiveHint.STRING ) );
				}
				return prefix + result.toString();
			}
		}
	}

	@Override
	public final int execArgumentsAcceptable() {

		// The function accepts any number of arguments.
		return Integer.MAX_VALUE;
	}

	@Override
	public final int execArgumentsDeclared() {

		return 1;
	}

	@Override
	public int execArgumentsMinimal() {

		return 1;
	}

	@Override
	public final boolean execIsConstant() {

		// Output is a side effect, so calls are never treated as constant.
		return false;
	}

	@Override
	public final Class<? extends Object> execResultClassJava() {

		return Void.class;
	}
}
