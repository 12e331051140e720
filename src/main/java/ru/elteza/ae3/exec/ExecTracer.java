package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;

/** Watches what a process does: the calls it makes and the debug points it passes. */
public interface ExecTracer {
	/** @param ctx the process
	 * @param function what is called
	 * @param thisObject 'this' of the call
	 * @param args the arguments
	 * @return true to go on tracing */
	boolean traceCall(ExecProcess ctx, ExecCallable function, BaseObject thisObject, BaseArray args);

	/** @param ctx the process
	 * @param what the debug information passed
	 * @return true to go on tracing */
	boolean traceDebug(ExecProcess ctx, Object what);
}
