/*
 * Implements console.group. It writes a header line followed by " >>> " and opens a new
 * indentation level. The level is pushed by binding a new state object in the context whose
 * "prefix" is two spaces longer and which is built on the previous state object. groupEnd later
 * restores the earlier level through that object's prototype.
 */
package ru.elteza.ae3.ecma.global.extra.console;

import java.io.IOException;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

/**
 * @category Function facet
 * 
 * @category DefaultPrototype: Function
 * 
 */
public final class BaseFunctionConsoleGroup extends BaseFunctionConsoleAbstractOut {

	@Override
	public String toString() {

		return "[Function built-in global extra console.group(x[, x]) method]";
	}

	/**
	 * @param ctx
	 * @return control code
	 * @throws IOException
	 */
	public final ExecStateCode execCallImpl(final ExecProcess ctx) throws IOException {

		// The header is built before the new level is bound, so it keeps the outer indent.
		final String message = BaseFunctionConsoleAbstractOut.message( ctx );
		final BaseObject data = ctx.baseGet( BaseFunctionConsoleAbstractOut.CONSOLE_PROPERTY_JAVA_NAME, null );
		// Each level adds two spaces, so two nested groups give a four-space prefix.
		final String prefix = data == null
			? "  "
			: "  " + Base.getString( data, "prefix", "" );
		// The previous state, which is null at the outermost level, becomes the base of the new
		// object; this chain is what groupEnd walks back through basePrototype.
		final BaseMap newData = new BaseNativeObject( data ).putAppend( "prefix", prefix );
		ctx.contextCreateMutableBinding( BaseFunctionConsoleAbstractOut.CONSOLE_PROPERTY_JAVA_NAME, newData, true );
		{
			final Console console = ctx.getConsole();
			// A header is always sent, and with no arguments it is just " >>> ".
			console.sendMessage( (message != null
				? message
				: "") + " >>> " );
		}
		return ctx.vmSetCallResultUndefined();
	}
}
