/*
 * Implements console.groupEnd, which closes the innermost group opened by console.group. It pops
 * one level by rebinding the context state to the prototype of the current state object, or by
 * deleting the binding when no outer level is left. After that it writes any closing message
 * followed by " <<< ", at the restored indent.
 */
package ru.elteza.ae3.ecma.global.extra.console;

import java.io.IOException;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

/** @category Function facet
 *
 * @category DefaultPrototype: Function
 *
 */
public final class BaseFunctionConsoleGroupEnd extends BaseFunctionConsoleAbstractOut {

	@Override
	public int execArgumentsMinimal() {
		// Unlike the other console functions, groupEnd may be called with no arguments.
		return 0;
	}

	/** @param ctx
	 * @return control code
	 * @throws IOException */
	public final ExecStateCode execCallImpl(final ExecProcess ctx) throws IOException {
		{
			final BaseObject data = ctx.baseGet( BaseFunctionConsoleAbstractOut.CONSOLE_PROPERTY_JAVA_NAME, null );
			// A call with no open group raises an error, and nothing is written.
			if (data == null) {
				return ctx.vmRaise( "no group to close!" );
			}
			final BaseObject newData = data.basePrototype();
			// A missing prototype means this was the outermost group, so the binding is removed
			// and later lines have no indent.
			if (newData == null) {
				ctx.contextDeleteBinding( BaseFunctionConsoleAbstractOut.CONSOLE_PROPERTY_JAVA_NAME.baseToJavaString() );
			} else {
				ctx.contextCreateMutableBinding( BaseFunctionConsoleAbstractOut.CONSOLE_PROPERTY_JAVA_NAME, newData, true );
			}
		}
		{
			// The message is built after the pop, so the closing line uses the outer group's
			// indent.
			final String message = BaseFunctionConsoleAbstractOut.message( ctx );
			final Console console = ctx.getConsole();
			// A call with no arguments only closes the group and writes nothing.
			if (message != null) {
				console.sendMessage( message + " <<< " );
			}
		}
		return ctx.vmSetCallResultUndefined();
	}

	@Override
	public String toString() {

		return "[Function built-in global extra console.groupEnd() method]";
	}
}
