package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseEditableAbstract;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseNativeError;
import ru.elteza.ae3.base.BaseNativeErrorTypeError;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseNativeSyntaxError;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseProperty;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.console.ConsoleStdio;
import ru.elteza.ae3.vfs.EntryContainer;
import ru.elteza.ae3.vfs.EntryVfsRoot;

/** A process: the registers of the call running in it, its own variables, whose prototype is the
 * parent process (the root process has the global object), and the arguments of the current call,
 * which it is as a {@link BaseArray}. */
public class ExecProcess extends BaseEditableAbstract implements BaseArray {
	/** The global object */
	public static final BaseObject GLOBAL = new BaseNativeObject(BaseObject.PROTOTYPE);

	private static final BaseArray NO_ARGUMENTS = new ExecArgumentsListX(new BaseObject[0]);

	private static volatile ExecTracer tracerStatic;

	/** @param tracer the tracer of every process, null for none
	 * @return the tracer it replaces */
	public static ExecTracer setTracerStatic(final ExecTracer tracer) {
		final ExecTracer old = ExecProcess.tracerStatic;
		ExecProcess.tracerStatic = tracer;
		return old;
	}

	/** @param value a value that may be a view of changing state, such as an argument list
	 * @return a value that stays as it is */
	public static BaseObject vmEnsureNative(final BaseObject value) {
		if (value instanceof ExecArguments) {
			return ((ExecArguments) value).toNative();
		}
		return value;
	}

	/** result register: object */
	public BaseObject ra0RB;

	/** result register: long */
	public long ra1RL;

	/** result register: double */
	public double ra2RD;

	/** result register: string */
	public CharSequence ra3RS;

	/** 'this' of the current call */
	public BaseObject rb4CT;

	/** the callee of the current call */
	public BaseFunction rb5CC;

	/** the arguments of the current call */
	public BaseArray rb6CA = ExecProcess.NO_ARGUMENTS;

	/** frame variables */
	public BaseObject rb7FV;

	/** instruction pointer */
	public int ri08IP;

	/** instruction level */
	public int ri09IL;

	/** stack pointer */
	public int ri0ASP;

	/** stack base */
	public int ri0BSB;

	/** catch block target */
	public int ri0CBT;

	/** continue target */
	public int ri0DCT;

	/** exit target */
	public int ri0EET;

	/** finally index */
	public int ri0FI0;

	/** global 'this' */
	public BaseObject ri10GV;

	/** iterator register */
	public IteratorImpl ri11II;

	/** iterator argument */
	public BaseObject ri12IA;

	/** iterator state */
	public Object ri13IV;

	/** debug information of the current frame */
	public Object riDebug;

	/** the result handler of the current call */
	public ResultHandler riCallResultHandler;

	/** the code running */
	public Instruction[] fldCode;

	/** the state of the code running */
	public ExecProcessState fldState;

	/** the value stack */
	public BaseObject[] fldStack;

	/** the root of the virtual file system */
	public EntryVfsRoot fldVfsRoot;

	/** the current folder */
	public EntryContainer fldVfsFocus;

	/** the folder that is '/' for the process */
	public EntryContainer fldVfsShare;

	private Console console;

	private BaseObject sandbox;

	private final ExecProcess parent;

	private final String title;

	private ExecTracer tracer;

	ExecProcess(final ExecProcess parent, final String title) {
		this.parent = parent;
		this.title = title;
		this.ri10GV = ExecProcess.GLOBAL;
		if (parent != null) {
			this.fldVfsRoot = parent.fldVfsRoot;
			this.fldVfsFocus = parent.fldVfsFocus;
			this.fldVfsShare = parent.fldVfsShare;
		}
	}

	@Override
	public BaseObject baseGet(final BasePrimitiveString name, final BaseObject defaultValue) {
		return this.baseGet(name.toString(), defaultValue);
	}

	@Override
	public BaseObject baseGet(final int index, final BaseObject defaultValue) {
		return this.rb6CA.baseGet(index, defaultValue);
	}

	/** Reads a variable visible in this process. */
	@Override
	public BaseObject baseGet(final String name, final BaseObject defaultValue) {
		final BaseProperty property = this.baseFindProperty(name);
		return property == null
			? defaultValue
			: property.propertyGet(this, name);
	}

	@Override
	public BaseObject basePrototype() {
		if (this.sandbox != null) {
			return this.sandbox;
		}
		return this.parent == null
			? ExecProcess.GLOBAL
			: this.parent;
	}

	/** Creates a variable of this process.
	 *
	 * @param name the name
	 * @param value the value
	 * @param deletable true when it can be deleted
	 * @return true */
	public boolean contextCreateMutableBinding(final BasePrimitiveString name, final BaseObject value, final boolean deletable) {
		return this.baseDefine(name, value, deletable
			? (short) 7
			: (short) 3);
	}

	/** @param name the name of a variable of this process
	 * @return false when it can't be deleted */
	public boolean contextDeleteBinding(final String name) {
		return this.baseDelete(name);
	}

	/** @return the debug information of the current frame */
	public Object contextGetDebug() {
		return this.riDebug;
	}

	/** Writes the state of this process and the processes it was created in, for error reports.
	 *
	 * @param builder where to */
	public void dump(final StringBuilder builder) {
		for (ExecProcess process = this; process != null; process = process.parent) {
			builder.append("\tprocess: ").append(process.title).append(", this: ").append(process.rb4CT).append(", arguments: ").append(process.rb6CA.length()).append(", variables: ");
			for (final java.util.Iterator<? extends CharSequence> i = process.baseKeysOwnAll(); i.hasNext();) {
				builder.append(i.next()).append(i.hasNext()
					? ", "
					: "");
			}
			builder.append("\r\n");
		}
	}

	/** @return the console of this process: its own, else the one of the process it was created
	 *         in; standard input and output for the root */
	public Console getConsole() {
		for (ExecProcess process = this; process != null; process = process.parent) {
			if (process.console != null) {
				return process.console;
			}
		}
		return ConsoleStdio.INSTANCE;
	}

	/** @return the process this one was created in, null for the root */
	public ExecProcess getParentProcess() {
		return this.parent;
	}

	@Override
	public int length() {
		return this.rb6CA.length();
	}

	/** @param console the console of this process */
	public void setConsole(final Console console) {
		this.console = console;
	}

	/** @return the tracer of this process, else the tracer of every process; null for none */
	public ExecTracer getTracer() {
		return this.tracer != null
			? this.tracer
			: ExecProcess.tracerStatic;
	}

	/** @param tracer the tracer of this process, null for none
	 * @return the tracer it replaces */
	public ExecTracer setTracer(final ExecTracer tracer) {
		final ExecTracer old = this.tracer;
		this.tracer = tracer;
		return old;
	}

	@Override
	public String toString() {
		return "[process " + this.title + "]";
	}

	/** @return the result of the last call, as a value that stays as it is when the process goes
	 *         on */
	public BaseObject vmGetResultDetachable() {
		return ExecProcess.vmEnsureNative(this.ra0RB);
	}

	/** @return the result of the last call */
	public BaseObject vmGetResultImmediate() {
		return this.ra0RB;
	}

	/** @param message the error message
	 * @return ERROR */
	public ExecStateCode vmRaise(final String message) {
		return this.vmThrow(new BaseNativeError(message));
	}

	/** @param throwable the error
	 * @return ERROR */
	public ExecStateCode vmRaise(final Throwable throwable) {
		return this.vmThrow(Base.forThrowable(throwable));
	}

	/** @param message the error message
	 * @return ERROR */
	public ExecStateCode vmRaiseSyntax(final String message) {
		return this.vmThrow(new BaseNativeSyntaxError(message));
	}

	/** @param message the error message
	 * @return ERROR */
	public ExecStateCode vmRaiseType(final String message) {
		return this.vmThrow(new BaseNativeErrorTypeError(message));
	}

	/** @param replacement the handler to put in place
	 * @param expected the handler that must be in place now
	 * @return null when it was replaced, ERROR when another handler is in place */
	public ExecStateCode vmReplaceCallResultHandler(final ResultHandler replacement, final ResultHandler expected) {
		if (this.riCallResultHandler != expected) {
			return this.vmRaise("Unexpected call result handler: " + this.riCallResultHandler);
		}
		this.riCallResultHandler = replacement;
		return null;
	}

	/** Makes the variables of this process a sandbox over the scope given: names not its own are
	 * looked up there and not in the processes it was created in.
	 *
	 * @param scope the scope */
	public void vmScopeCreateSandbox(final BaseObject scope) {
		this.sandbox = scope;
	}

	/** @param value the result of the current call
	 * @return null */
	public ExecStateCode vmSetCallResult(final BaseObject value) {
		this.ra0RB = value;
		return null;
	}

	/** @param value the result of the current call
	 * @return null */
	public ExecStateCode vmSetCallResultBoolean(final boolean value) {
		return this.vmSetCallResult(value
			? BaseObject.TRUE
			: BaseObject.FALSE);
	}

	/** @return null */
	public ExecStateCode vmSetCallResultFalse() {
		return this.vmSetCallResult(BaseObject.FALSE);
	}

	/** @param value the result of the current call
	 * @return null */
	public ExecStateCode vmSetCallResultNumeric(final double value) {
		return this.vmSetCallResult(Base.forDouble(value));
	}

	/** @param value the result of the current call
	 * @return null */
	public ExecStateCode vmSetCallResultNumeric(final int value) {
		return this.vmSetCallResult(Base.forInteger(value));
	}

	/** @param value the result of the current call
	 * @return null */
	public ExecStateCode vmSetCallResultNumeric(final long value) {
		return this.vmSetCallResult(Base.forLong(value));
	}

	/** @param value the result of the current call
	 * @return null */
	public ExecStateCode vmSetCallResultString(final CharSequence value) {
		return this.vmSetCallResult(value == null
			? BaseObject.NULL
			: Base.forString(value));
	}

	/** @return null */
	public ExecStateCode vmSetCallResultTrue() {
		return this.vmSetCallResult(BaseObject.TRUE);
	}

	/** @return null */
	public ExecStateCode vmSetCallResultUndefined() {
		return this.vmSetCallResult(BaseObject.UNDEFINED);
	}

	/** @param error the value thrown
	 * @return ERROR, with the value in the result register */
	public ExecStateCode vmThrow(final BaseObject error) {
		this.ra0RB = error;
		return ExecStateCode.ERROR;
	}
}
