/*
 * Picks one of several Java constructors with the same fixed number of parameters for each call,
 * then invokes it with converted arguments. The constructor builds a converter for every parameter
 * of every constructor, boxing primitive types. Each entry point, callNEA, callNEX and
 * execCallPrepare, copies the script arguments into an array of exactly params slots and passes it
 * to execChoose. execChoose picks a constructor and overwrites the array in place with converted
 * Java values. The entry points then call newInstance with that array and map the result back
 * through converterResult.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class CAChooseX extends BaseAbstract implements ReflectFunction, ExecCallableBoth.NativeEA {

    private final ControlType<Object, ?> converterResult;

    /**
     * converters[i][j] converts a script value to the j-th parameter type of methods[i], with
     * primitive types boxed.
     */
    private final ControlType<?, ?>[][] converters;

    private final int mask;

    private final Constructor<?>[] methods;

    /**
     * The fixed argument count for every call; execChoose reads exactly this many converters per
     * constructor, so each constructor must declare at least this many parameters.
     */
    private final int params;

    CAChooseX(final Constructor<?>[] methods, final ControlType<?, ?> converterResult, final int methodParameters) {

        this.params = methodParameters;
        this.mask = methods.length - 1;
        this.methods = methods;
        this.converters = new ControlType[methods.length][];
        this.converterResult = (ControlType<Object, ?>)converterResult;
        // Scans from the highest index down, building one converter per declared parameter of each
        // constructor.
        for (int i = this.mask; i >= 0; --i) {
            final Class<?>[] clss = methods[i].getParameterTypes();
            this.converters[i] = new ControlType[clss.length];
            for (int j = clss.length - 1; j >= 0; --j) {
                Class<?> cls = clss[j];
                if (cls.isPrimitive()) {
                    // Boxes a primitive parameter type before the converter lookup, for example
                    // double becomes Double.class.
                    cls = cls == Integer.TYPE ? Integer.class : //
                            cls == Long.TYPE ? Long.class : //
                                    cls == Short.TYPE ? Short.class : //
                                            cls == Boolean.TYPE ? Boolean.class : //
                                                    cls == Float.TYPE ? Float.class : //
                                                            cls == Double.TYPE ? Double.class : //
                                                                    cls == Character.TYPE ? Character.class : //
                                                                            cls == Byte.TYPE ? Byte.class : //
                                                                                    cls;
                }
                this.converters[i][j] = Reflect.getConverter(cls);
            }
        }
    }

    @Override
    public BaseFunction baseConstruct() {

        return this;
    }

    @Override
    public BaseObject baseConstructPrototype() {

        return ImplementReflect.basePrototypeForJavaClass(this.methods[0].getDeclaringClass(), false);
    }

    @Override
    public final boolean baseHasInstance(final BaseObject instance) {

        // The instance test unwraps chained Value wrappers until one matches the declaring class
        // of the first constructor, a level yields null, or a level yields itself.
        Object check = instance.baseValue();
        if (check == null) {
            return false;
        }
        for (;;) {
            if (this.methods[0].getDeclaringClass().isInstance(check)) {
                return true;
            }
            if (check instanceof Value) {
                final Object base = ((Value)check).baseValue();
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
    public BaseObject callNEA(final ExecProcess ex, final BaseObject selfObject, final BaseObject... parameters) {

        // Missing arguments are filled with UNDEFINED and extra arguments beyond params are
        // dropped; with params 3 and two arguments, the third slot gets UNDEFINED.
        final Object[] callParams = new Object[this.params];
        {
            final int size = parameters.length;
            for (int i = this.params - 1; i >= 0; --i) {
                callParams[i] = i >= size ? BaseObject.UNDEFINED : parameters[i];
            }
        }
        try {
            // callParams holds script values before this call and converted Java values after a
            // successful choice.
            final int choosen = this.execChoose(callParams);
            if (choosen != -1) {
                return //
                        this.converterResult.convertJavaToAnyNative(this.methods[choosen].newInstance(callParams));
            }
        } catch (final Throwable e) {
            throw ReflectFunction.rethrowSafeException(e);
        }
        // Thrown outside the try when no constructor fits; the type list shows the unconverted
        // script values, since execChoose leaves the array untouched in that case.
        throw new IllegalArgumentException(
                "Error searching method: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(callParams));
    }

    @Override
    public BaseObject callNEX(final ExecProcess ex, final BaseObject selfObject, final BaseArray parameters) {

        final Object[] callParams = new Object[this.params];
        {
            final int size = parameters.length();
            for (int i = this.params - 1; i >= 0; --i) {
                // Holes inside the array length also read as UNDEFINED through the baseGet
                // default.
                callParams[i] = i >= size ? BaseObject.UNDEFINED : parameters.baseGet(i, BaseObject.UNDEFINED);
            }
        }
        try {
            final int choosen = this.execChoose(callParams);
            if (choosen != -1) {
                return //
                        this.converterResult.convertJavaToAnyNative(this.methods[choosen].newInstance(callParams));
            }
        } catch (final Throwable e) {
            throw ReflectFunction.rethrowSafeException(e);
        }
        throw new IllegalArgumentException(
                "Error searching method: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(callParams));
    }

    @Override
    public boolean equals(final Object object) {

        if (object == this) {
            return true;
        }
        if (object instanceof CAChooseX) {
            final CAChooseX other = (CAChooseX)object;
            // Equality requires the same arity and the same constructors in the same order,
            // matching hashCode.
            if (this.params != other.params || this.mask != other.mask || this.methods.length != other.methods.length) {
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
    public int hashCode() {

        return 31 * this.params + Arrays.hashCode(this.methods);
    }

    @Override
    public final int execArgumentsAcceptable() {

        // The accepted, declared and minimal argument counts all equal params, so the function
        // advertises a fixed arity.
        return this.params;
    }

    @Override
    public final int execArgumentsDeclared() {

        return this.params;
    }

    @Override
    public final int execArgumentsMinimal() {

        return this.params;
    }

    @Override
    public ExecStateCode execCallPrepare(
            final ExecProcess ctx,
            final BaseObject selfObject,
            final ResultHandler store,
            final boolean inline,
            final BaseArray parameters) {

        final Object[] callParams = new Object[this.params];
        {
            final int size = parameters.length();
            for (int i = this.params - 1; i >= 0; --i) {
                callParams[i] = i >= size ? BaseObject.UNDEFINED : parameters.baseGet(i, BaseObject.UNDEFINED);
            }
        }
        try {
            final int choosen = this.execChoose(callParams);
            if (choosen != -1) {
                // Unlike the call methods, this path writes the result into store through
                // convertJavaToCtxResult and returns a state code.
                return this.converterResult.convertJavaToCtxResult(ctx, this.methods[choosen].newInstance(callParams), store);
            }
        } catch (final IllegalArgumentException e) {
            // Conversion or invocation mismatches are raised in the process and returned. The
            // listed types may already be converted Java values, since execChoose rewrites the
            // array first.
            return ctx.vmRaise(
                    "Incorrect parameter list: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(callParams));
        } catch (final Throwable t) {
            return ctx.vmRaise(t);
        }
        // Reached only when execChoose returns -1; the error is raised in the process, not thrown.
        return ctx.vmRaise(
                "Error searching method: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(callParams));
    }

    private final int execChoose(final Object[] callParams) {

        /** 1. IS THERE A FUNCTION THAT WILL TAKE ALL TYPES BUT NOT REQUIRE CONVERSION */
        int choosen = -1;
        search : {
            // A constructor qualifies when every argument is at least possibly convertible; the
            // labeled continue skips to the next constructor at the first argument that is not.
            perfect : for (int i = this.mask; i >= 0; --i) {
                boolean convert = false;
                for (int j = this.params - 1; j >= 0; --j) {
                    final BaseObject param = (BaseObject)callParams[j];
                    if (this.converters[i][j].isAnyNativeToJavaPerfect(param)) {
                        continue;
                    }
                    if (this.converters[i][j].isAnyNativeToJavaPossible(param)) {
                        convert = true;
                        continue;
                    }
                    continue perfect;
                }
                // A fully perfect match ends the search at once. A match needing conversion is
                // only recorded and the scan goes on, so a later perfect match still wins. Without
                // one, the lowest acceptable index is kept. For example, if constructors 2 and 1
                // need conversion and 0 fits nothing, index 1 is chosen.
                choosen = i;
                if (!convert) {
                    break search;
                }
            }
        }
        if (choosen != -1) {
            // Converts in place with the chosen constructor's converters, so the caller can pass
            // callParams straight to newInstance.
            for (int j = this.params - 1; j >= 0; --j) {
                callParams[j] = //
                        this.converters[choosen][j].convertAnyNativeToJava((BaseObject)callParams[j]);
            }
            return choosen;
        }

        /**
         * NO FUNCTIONS SUITABLE
         */

        return choosen;
    }

    @Override
    public String getName() {

        return Reflected.KEY_CONSTRUCTOR_JAVA;
    }

    @Override
    public int getPreference() {

        // Base preference 0, plus 5 when the result class is a BaseObject type.
        return 0 + (BaseObject.class.isAssignableFrom(this.converterResult.getJavaClass()) ? 5 : 0);
    }

    @Override
    public final String toString() {

        final StringBuilder builder = new StringBuilder(this.methods.length * 15 + 10);
        // Lists the constructors in scan order, highest index first, ending with "@fail#".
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
