/*
 * Implements console.debug. It takes the text from the shared message helper in
 * BaseFunctionConsoleAbstractOut, writes it through the calling process's console, and sets the
 * call result to undefined on every normal return.
 */
package ru.elteza.ae3.ecma.global.extra.console;

import java.io.IOException;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

public final class BaseFunctionConsoleDebug extends BaseFunctionConsoleAbstractOut {
    public final ExecStateCode execCallImpl(final ExecProcess process) throws IOException {
        
        final String message = BaseFunctionConsoleAbstractOut.message(process);
        // A null message skips the write but still reaches the undefined result below. An
        // IOException from console.debug propagates out of execCallImpl.
        if (message != null) {
            final Console console = process.getConsole();
            console.debug(message);
        }
        
        return process.vmSetCallResultUndefined();
    }
    
    @Override
    public String toString() {
        return "[Function built-in global extra console.debug() method]";
    }
}
