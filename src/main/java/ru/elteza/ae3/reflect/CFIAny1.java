/*
 * Adapts one Java constructor that takes the exec context first and one converted script argument
 * second, so it can be called from script code. The converter is looked up once from
 * declaringParam. Both entry points convert the argument, pass the context and the value to
 * newInstance, and map the result through converterResult. Conversion runs before the try, so its
 * exceptions bypass the wrapping below.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class CFIAny1 extends ConstructorReflected implements ExecCallableJava.NativeE1, ExecCallable.ForStore.UseStore1 {

    private final ControlType<?, ?> converter;

    CFIAny1(final Constructor<?> method, final ControlType<?, ?> converterResult, final Class<?> declaringParam) {
        super(method, converterResult);
        this.converter = Reflect.getConverter(declaringParam);
    }

    @Override
    public BaseObject callNE1(final ExecProcess context, final BaseObject selfObject, final BaseObject baseParam) {

        // A conversion failure here propagates unchanged instead of going through
        // rethrowSafeException.
        final Object obj = this.converter.convertAnyNativeToJava(baseParam);
        try {
            return this.converterResult.convertJavaToAnyNative(this.method.newInstance(context, obj));
        } catch (final Throwable e) {
            throw ReflectFunction.rethrowSafeException(e);
        }
    }

    @Override
    public final ExecStateCode execCallPrepare(
            final ExecProcess ctx,
            final BaseObject selfObject,
            final ResultHandler store,
            final boolean inline,
            final BaseObject baseParam) {

        final Object obj = this.converter.convertAnyNativeToJava(baseParam);
        try {
            return this.converterResult.convertJavaToCtxResult(ctx, this.method.newInstance(ctx, obj), store);
        } catch (final IllegalArgumentException e) {
            // The report lists the constructor's declared parameter classes next to the classes
            // actually passed, the context followed by the converted argument.
            return ctx.vmRaise(
                    "incorrect parameter list: method=" + this + ", parameter=" + ReflectFunction.classArrayParameters(this.method) + ", passed="
                            + ReflectFunction.objectClassArray(new Object[] {
                            ctx, obj
                    }));
        } catch (final Throwable e) {
            return ctx.vmRaise(e);
        }
    }

    @Override
    public int getPreference() {

        // Base preference 10, above the overload choosers' 0, plus 5 when the result class is a
        // BaseObject type.
        return 10 + (BaseObject.class.isAssignableFrom(this.converterResult.getJavaClass()) ? 5 : 0);
    }
}
