/*
 * Wraps a set of one-argument Java constructors of one class as a single callable script function
 * and picks one constructor per call from the run-time argument. The constructor builds one
 * converter per constructor from its first parameter type and finds a reference-typed constructor
 * for the undefined shortcut. Both call paths, callNJ1 for direct native calls and execCallPrepare
 * for calls through an ExecProcess, try that shortcut first. They then scan for a perfect
 * converter match, then for a possible one. Each converts the argument, invokes the chosen
 * constructor and maps the new object back through converterResult.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class CAChoose1 extends BaseAbstract implements ReflectFunction, ExecCallableJava.NativeJ1, ExecCallable.ForStore.UseStore1 {

    /**
     * Maps the newly constructed Java object back to a script value; its Java class also decides
     * the extra preference points in getPreference.
     */
    private final ControlType<Object, ?> converterResult;

    /**
     * Parallel to methods: converters[i] converts a script value to the first parameter type of
     * methods[i], with primitive types already boxed.
     */
    private final ControlType<?, ?>[] converters;

    /**
     * Holds methods.length - 1, the index every downward scan starts from.
     */
    private final int mask;

    private final Constructor<?>[] methods;

    /**
     * A constructor whose first parameter is a reference type, used to pass null for an undefined
     * argument; stays null when every first parameter is primitive.
     */
    private final Constructor<?> nullConstructor;

    CAChoose1(final Constructor<?>[] methods, final ControlType<?, ?> converterResult) {

        this.mask = methods.length - 1;
        this.methods = methods;
        this.converters = new ControlType[methods.length];
        this.converterResult = (ControlType<Object, ?>)converterResult;

        Constructor<?> nullConstructor = null;

        // Scans from the last constructor down, and nullConstructor is set only once, so it ends
        // up as the highest-index constructor with a reference-typed first parameter.
        for (int i = methods.length - 1; i >= 0; --i) {

            final Class<?>[] clss = methods[i].getParameterTypes();
            // Only the first parameter type is read, so each constructor is expected to take at
            // least one parameter.
            Class<?> cls = clss[0];
            if (cls.isPrimitive()) {
                // Boxes a primitive type so the converter lookup works on wrapper classes, for
                // example int becomes Integer.class.
                cls = cls == Integer.TYPE ? Integer.class : //
                        cls == Long.TYPE ? Long.class : //
                                cls == Short.TYPE ? Short.class : //
                                        cls == Boolean.TYPE ? Boolean.class : //
                                                cls == Float.TYPE ? Float.class : //
                                                        cls == Double.TYPE ? Double.class : //
                                                                cls == Character.TYPE ? Character.class : //
                                                                        cls == Byte.TYPE ? Byte.class : //
                                                                                cls;
            } else {
                if (nullConstructor == null) {
                    nullConstructor = methods[i];
                }
            }
            this.converters[i] = Reflect.getConverter(cls);
        }
        this.nullConstructor = nullConstructor;
    }

    @Override
    public BaseFunction baseConstruct() {

        return this;
    }

    @Override
    public BaseObject baseConstructPrototype() {

        // The class declaring the first constructor serves as the class for both the prototype and
        // the instance check.
        return ImplementReflect.basePrototypeForJavaClass(this.methods[0].getDeclaringClass(), false);
    }

    @Override
    public final boolean baseHasInstance(final BaseObject instance) {

        // An undefined or null-valued instance has no base value and is never an instance.
        Object check = instance.baseValue();
        if (check == null) {
            return false;
        }
        for (;;) {
            if (this.methods[0].getDeclaringClass().isInstance(check)) {
                return true;
            }
            // Unwraps chained Value wrappers one level at a time, testing each level against the
            // declaring class.
            if (check instanceof Value) {
                final Object base = ((Value)check).baseValue();
                // Stops when a Value yields nothing or yields itself, which would otherwise loop
                // forever.
                if (base == null || base == check) {
                    return false;
                }
                check = base;
                continue;
            }
            break;
        }
        return false;
    }

    @Override
    public BaseObject callNJ1(final BaseObject selfObject, final BaseObject baseParam) {

        try {
            // Undefined goes straight to the reference-typed constructor with a null argument.
            // This bypasses the converters, so a primitive-parameter constructor is never picked
            // for undefined when a reference one exists.
            if (baseParam == BaseObject.UNDEFINED && this.nullConstructor != null) {
                return this.converterResult.convertJavaToAnyNative(this.nullConstructor.newInstance((Object) null));
            }

            /**
             * 1. Try for perfect match
             */
            {
                // The first pass accepts only perfect matches and picks the highest-index one, so
                // it is preferred over any match that needs conversion.
                for (int i = this.mask; i >= 0; --i) {
                    if (this.converters[i].isAnyNativeToJavaPerfect(baseParam)) {
                        final Object obj = this.converters[i].convertAnyNativeToJava(baseParam);
                        // Exceptions from conversion or from newInstance, including those thrown
                        // by the constructor itself, go to the catch below.
                        return this.converterResult.convertJavaToAnyNative(
                                this.methods[i]
                                        .newInstance(
                                                obj
                                        ));
                    }
                }
            }
            /**
             * 2. Try for perfect match or possible
             */
            {
                for (int i = this.mask; i >= 0; --i) {
                    // The second pass takes the highest-index constructor whose converter can
                    // accept the argument at all. If it also finds nothing, control leaves the try
                    // and the IllegalArgumentException below is thrown outside the catch, naming
                    // the argument's wrapper class.
                    if (this.converters[i].isAnyNativeToJavaPossible(baseParam)) {
                        final Object obj = this.converters[i].convertAnyNativeToJava(baseParam);
                        return this.converterResult.convertJavaToAnyNative(
                                this.methods[i]
                                        .newInstance(
                                                obj
                                        ));
                    }
                }
            }
        } catch (final Throwable e) {
            // Every failure inside the try is routed through rethrowSafeException before it leaves
            // this method.
            throw ReflectFunction.rethrowSafeException(e);
        }

        /**
         * NO FUNCTIONS SUITABLE
         */
        throw new IllegalArgumentException(
                "Error searching method: fn=" + this + ", paramType=" + baseParam.getClass().getName());
    }

    @Override
    public int hashCode() {

        // Depends only on the constructors and their order, matching equals.
        return Arrays.hashCode(this.methods);
    }

    @Override
    public boolean equals(final Object object) {

        if (object == this) {
            return true;
        }
        if (object instanceof CAChoose1) {
            final CAChoose1 other = (CAChoose1)object;
            // Two choosers are equal only when they hold the same constructors in the same order.
            if (this.mask != other.mask || this.methods.length != other.methods.length) {
                return false;
            }
            for (int i = this.methods.length - 1; i >= 0; --i) {
                if (!this.methods[i].equals(other.methods[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public ExecStateCode execCallPrepare(
            final ExecProcess ctx,
            final BaseObject selfObject,
            final ResultHandler store,
            final boolean inline,
            final BaseObject baseParam) {

        try {

            // Same undefined shortcut as callNJ1, but the result is handed to store through
            // convertJavaToCtxResult and an ExecStateCode is returned.
            if (baseParam == BaseObject.UNDEFINED && this.nullConstructor != null) {
                return this.converterResult.convertJavaToCtxResult(ctx, this.nullConstructor.newInstance((Object) null), store);
            }

            /**
             * 1. Try for perfect match
             */
            {
                // Same two passes and scan order as callNJ1, so both entry points pick the same
                // constructor for the same argument.
                for (int i = this.mask; i >= 0; --i) {
                    if (this.converters[i].isAnyNativeToJavaPerfect(baseParam)) {
                        final Object obj = this.converters[i].convertAnyNativeToJava(baseParam);

                        return this.converterResult.convertJavaToCtxResult(
                                ctx,
                                this.methods[i]
                                        .newInstance(
                                                obj
                                        ),
                                store);
                    }
                }
            }
            /**
             * 2. Try for perfect match or possible
             */
            {
                for (int i = this.mask; i >= 0; --i) {
                    if (this.converters[i].isAnyNativeToJavaPossible(baseParam)) {
                        final Object obj = this.converters[i].convertAnyNativeToJava(baseParam);

                        return this.converterResult.convertJavaToCtxResult(
                                ctx,
                                this.methods[i]
                                        .newInstance(
                                                obj
                                        ),
                                store);
                    }
                }
            }
            /**
             * NO FUNCTIONS SUITABLE
             */
            {
                // With no match the error is raised in the process and returned, not thrown; the
                // message names the class of the argument's base value, or "null" when it has
                // none.
                final Object obj = baseParam.baseValue();
                return ctx.vmRaise(
                        "Error searching method: fn=" + this + ", paramType=" + (obj == null ? "null" : obj.getClass().getName()));
            }
        } catch (final IllegalArgumentException e) {
            // Catches argument mismatches reported by a converter or by newInstance, and reports
            // them as a parameter list error naming this chooser.
            return ctx.vmRaise("incorrect parameter list: " + this);
        } catch (final Throwable t) {
            return ctx.vmRaise(t);
        }
    }

    @Override
    public String getName() {

        return Reflected.KEY_CONSTRUCTOR_JAVA;
    }

    @Override
    public int getPreference() {

        // Base preference 0, plus 5 when the result class is a BaseObject type; for example a
        // result class extending BaseObject gives 5.
        return 0 + (BaseObject.class.isAssignableFrom(this.converterResult.getJavaClass()) ? 5 : 0);
    }

    @Override
    public final String toString() {

        final StringBuilder builder = new StringBuilder(this.methods.length * 15 + 10);
        // Lists the constructors in scan order, highest index first, then a final "@fail#"; two
        // constructors A and B at indexes 0 and 1 give "@try:B,@try:A,@fail#".
        for (int i = this.mask; i >= 0; --i) {
            builder.append("@try:");
            builder.append(Reflect.describeConstructor(this.methods[i]));
            builder.append(',');
        }
        builder.append("@fail#");
        return builder.toString();
    }

    @Override
    public Object baseDescribe() {

        return this.baseDescribe_2();
    }
}
