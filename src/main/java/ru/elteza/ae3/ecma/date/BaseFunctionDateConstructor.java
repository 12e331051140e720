/*
 * Builds BaseDate values for the Date constructor and chooses how to read the arguments by their
 * count. With none, it makes a BaseDate from its no-argument constructor, and one numeric or NULL
 * argument is taken as milliseconds. One CharSequence argument is parsed by Base.toDateMillis, and
 * two or more go through BaseFunctionDateUTC.UTC. The per-arity overloads and the array overload
 * repeat these rules, so a change to one must be copied to the others.
 */
package ru.elteza.ae3.ecma.date;

import java.text.ParseException;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseDate;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecArgumentsList2;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/**
 * @category Date Built-ins
 */
public final class BaseFunctionDateConstructor 
extends BaseFunctionAbstract
implements ExecCallableBoth.ExecStore {
	@Override
	public BaseObject baseConstructPrototype() {
		return BaseDate.PROTOTYPE;
	}

	@Override
	public int execArgumentsAcceptable() {
		return 7;
	}

	@Override
	public final int execArgumentsDeclared() {
		return 7;
	}

	@Override
	public int execArgumentsMinimal() {
		return 0;
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline) {
		return store.execReturn(ctx, new BaseDate());
	}

	@Override
	public ExecStateCode execCallPrepare(
			final ExecProcess ctx,
			final BaseObject instance,
			final ResultHandler store,
			final boolean inline,
			final BaseArray arguments) {
		
		switch (arguments.length()) {
			case 0 : {
				return store.execReturn(ctx, new BaseDate());
			}
			case 1 : {
				final BaseObject argument = arguments.baseGetFirst(null);
				// NULL is converted with baseToJavaLong like a number, so it becomes whatever
				// millisecond value that conversion yields rather than being rejected.
				if (argument.baseIsPrimitiveNumber() || argument == BaseObject.NULL) {
					return store.execReturn(ctx, new BaseDate(argument.baseToJavaLong()));
				}
				if (argument instanceof CharSequence) {
					try {
						// A ParseException from Base.toDateMillis is raised into the script
						// through ctx instead of escaping as a Java exception.
						return store.execReturn(ctx, new BaseDate(Base.toDateMillis(argument.baseToJavaString())));
					} catch (final ParseException e) {
						return ctx.vmRaise(e);
					}
				}
				// Any value that is neither a number, NULL nor a CharSequence ends here, and the
				// message names its Java class.
				return ctx.vmRaise("Invalid Date (class: " + argument.getClass().getSimpleName() + ")");
			}
			default : {
				// Two or more arguments are handed as a list to BaseFunctionDateUTC.UTC, whose
				// result becomes the BaseDate's millisecond value.
				return store.execReturn(ctx, new BaseDate(BaseFunctionDateUTC.UTC(arguments)));
			}
		}
	}

	@Override
	public ExecStateCode execCallPrepare(
			final ExecProcess ctx,
			final BaseObject instance,
			final ResultHandler store,
			final boolean inline,
			final BaseObject argument) {
		
		if (argument.baseIsPrimitiveNumber() || argument == BaseObject.NULL) {
			return store.execReturn(ctx, new BaseDate(argument.baseToJavaLong()));
		}
		if (argument instanceof CharSequence) {
			try {
				return store.execReturn(ctx, new BaseDate(Base.toDateMillis(argument.baseToJavaString())));
			} catch (final ParseException e) {
				return ctx.vmRaise(e);
			}
		}
		return ctx.vmRaise("Invalid Date (class: " + argument.getClass().getSimpleName() + ")");
	}

	@Override
	public ExecStateCode execCallPrepare(
			final ExecProcess ctx,
			final BaseObject instance,
			final ResultHandler store,
			final boolean inline,
			final BaseObject argument1,
			final BaseObject argument2) {
		
		// The two-argument form wraps its values in an ExecArgumentsList2, so it shares
		// BaseFunctionDateUTC.UTC with the array form and gives the same result.
		return store.execReturn(ctx, new BaseDate(BaseFunctionDateUTC.UTC(new ExecArgumentsList2(argument1, argument2))));
	}

	@Override
	public boolean execIsConstant() {
		return false;
	}

	@Override
	public Class<? extends BaseDate> execResultClassJava() {
		return BaseDate.class;
	}

	@Override
	public String toString() {
		return "[Function built-in Date constructor]";
	}
	
}
