/*
 * Adapts one Java constructor that takes the exec context followed by two converted script
 * arguments. Both converters are supplied by the caller and applied in argument order. callNE2
 * rethrows failures through rethrowSafeException. execCallPrepare raises them in the process
 * instead and stores the result through convertJavaToCtxResult. Both arguments are converted
 * before the try, so a conversion failure escapes either path unchanged.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class CFIAny2 extends ConstructorReflected implements ExecCallableJava.NativeE2, ExecCallable.ForStore.UseStore2 {

    private final ControlType<?, ?> converter1;

    private final ControlType<?, ?> converter2;

    CFIAny2(final Constructor<?> method, final ControlType<?, ?> converterResult, final ControlType<?, ?> converterParameter1, final ControlType<?, ?> converterParameter2) {
        super(method, converterResult);
        this.converter1 = converterParameter1;
        this.converter2 = converterParameter2;
    }

    @Override
    public final BaseObject callNE2(final ExecProcess context, final BaseObject selfObject, final BaseObject baseParam1, final BaseObject baseParam2) {

        // Converts the first argument before the second; if the first fails, the second converter
        // never runs.
        final Object obj1 = this.converter1.convertAnyNativeToJava(baseParam1);
        final Object obj2 = this.converter2.convertAnyNativeToJava(baseParam2);
        try {
            return this.converterResult.convertJavaToAnyNative(this.method.newInstance(context, obj1, obj2));
        } catch (final Throwable e) {
            throw ReflectFunction.rethrowSafeException(e);
        }
    }

    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject selfObject, final ResultHandler store, final boolean inline,
            final BaseObject baseParam1, final BaseObject baseParam2) {

        final Object obj1 = this.converter1.convertAnyNativeToJava(baseParam1);
        final Object obj2 = this.converter2.convertAnyNativeToJava(baseParam2);
        try {
            // The context is always passed as the first constructor argument, ahead of the two
            // converted values.
            return this.converterResult.convertJavaToCtxResult(ctx, this.method.newInstance(ctx, obj1, obj2), store);
        } catch (final IllegalArgumentException e) {
            // Reports the declared parameter classes next to the classes actually passed, the
            // context followed by the two converted values.
            return ctx.vmRaise("incorrect parameter list: method=" + this + ", parameter=" + ReflectFunction.classArrayParameters(this.method) + ", passed="
                    + ReflectFunction.objectClassArray(new Object[] {
                            ctx, obj1, obj2
                    }));
        } catch (final Throwable t) {
            return ctx.vmRaise(t);
        }
    }

    @Override
    public int getPreference() {

        // Base preference 10, plus 5 when the result class is a BaseObject type; for example such
        // a result class gives 15.
        return 10 + (BaseObject.class.isAssignableFrom(this.converterResult.getJavaClass()) ? 5 : 0);
    }
}
