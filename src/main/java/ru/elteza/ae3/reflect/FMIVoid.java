/*
 * Adapts a reflected Java instance method with no arguments, called on the receiver unwrapped from
 * the BaseObject; converterResult converts the return value. It implements NativeJ0, so its direct
 * entry callNJ0 receives no ExecProcess. In the other entry points the context only delivers the
 * result or raises an error and is never passed to the method. Reading through reflectGetCtxResult
 * or reflectGetNative on an object with no resolvable receiver yields undefined without a call.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecNonMaskedException;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;
import ru.elteza.ae3.help.Format;

/** Method For Instance - void. */
final class FMIVoid extends MethodReflectedMethod implements ExecCallableJava.NativeJ0, ExecCallable.ForStore.UseStore0 {

	FMIVoid(final Method method, final ControlType<?, ?> converterResult) {

		super(method, converterResult);
	}

	@Override
	public final BaseObject callNJ0(final BaseObject instanceBase) {

		// With assertions enabled, a null receiver passes only if
		// ReflectFunction.assertInstanceRequired returns true.
		final Object instance = ReflectReference.getInstanceForNative(instanceBase, this.method);
		assert instance != null || ReflectFunction.assertInstanceRequired(instanceBase, this.method);
		try {
			// The method is invoked with no arguments. Having no context to raise into, any
			// failure goes through rethrowSafeException.
			return ((ControlType) this.converterResult).convertJavaToAnyNative(this.method.invoke(instance));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}

	@Override
	public final ExecStateCode execCallPrepare(
			final ExecProcess ctx,
			final BaseObject instanceBase,
			final ResultHandler store,
			final boolean inline) {

		final Object instance = ReflectReference.getInstanceForNative(instanceBase, this.method);
		assert instance != null || ReflectFunction.assertInstanceRequired(instanceBase, this.method);
		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult(ctx, this.method.invoke(instance), store);
		} catch (final IllegalArgumentException e) {
			// The message shows the script object and, when it differs, the unwrapped Java
			// receiver, because a receiver of the wrong type is one cause of
			// IllegalArgumentException.
			return ctx.vmRaise(Format.Throwable.toText(
					"incorrect parameter list: fn=" + this + ", instance=" + instanceBase + (instance == instanceBase
							? ""
							: ", java=" + instance),
					e));
		} catch (final Throwable t) {
			// Every other failure, including InvocationTargetException, is raised as caught.
			return ctx.vmRaise(t);
		}
	}

	@Override
	public ExecStateCode reflectGetCtxResult(
			final ExecProcess ctx,
			final BaseObject object,
			final ResultHandler store) {

		final Object instance = ReflectReference.getInstanceForNative(object, this.method);
		// With no receiver the store gets undefined and the method is not invoked.
		if (instance == null) {
			return store.execReturnUndefined(ctx);
		}
		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult(ctx, this.method.invoke(instance), store);
		} catch (final IllegalArgumentException e) {
			return ctx.vmRaise(Format.Throwable.toText("incorrect parameter list: fn=" + this, e));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}

	@Override
	public BaseObject reflectGetNative(final ExecProcess ctx, final BaseObject object) {

		final Object instance = ReflectReference.getInstanceForNative(object, this.method);
		if (instance == null) {
			return BaseObject.UNDEFINED;
		}
		try {
			// ctx is not needed because the method takes no arguments.
			return ((ControlType) this.converterResult).convertJavaToAnyNative(this.method.invoke(instance));
		} catch (final IllegalAccessException e) {
			throw new RuntimeException("Error invoking: " + this, e);
		} catch (final InvocationTargetException e) {
			// The method's own exception is unwrapped: ExecNonMaskedException and Error propagate
			// unchanged, and anything else is wrapped with this function in the message.
			final Throwable t = e.getTargetException();
			if (t instanceof ExecNonMaskedException) {
				throw (ExecNonMaskedException)t;
			}
			if (t instanceof Error) {
				throw (Error)t;
			}
			throw new RuntimeException("Error while performing a call: " + this, t);
		} catch (final IllegalArgumentException e) {
			// instance is non-null here, since the null case returned earlier, so the message can
			// name its class next to the signature.
			throw new RuntimeException("incorrect parameter list: instanceClass=" + instance.getClass().getName()
					+ ", signature=" + this);
		}
	}
}
