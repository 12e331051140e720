/*
 * Picks a reflective function by the number of call arguments and forwards the call to it
 * unchanged. functions holds one slot per count from minimal to maximal, indexed by count minus
 * minimal. The fixed-arity execCallPrepare overloads look up their slot through fnFor0, fnFor1 or
 * fnFor2, and the array overload uses fnForX. A missing slot or an out-of-range count is raised in
 * ctx instead of thrown. Prototype, instance test and preference come from slot 0 only, while
 * sourceObject merges the sources of every slot.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/**
 * Routes a call to functions[count - minimal] by argument count. Counts outside [minimal,
 * maximal], or null entries, are raised as errors in ctx.
 */
final class CACount extends BaseAbstract implements ReflectFunction, ExecCallableBoth.ExecStore {
    /**
     * Slot i serves a call with minimal+i arguments. A slot may be null when no function takes
     * that count, and every reader here checks for that, except the members that use slot 0.
     */
    private final ReflectFunction[] functions;

    /**
     * Inclusive upper bound on the argument count. execArgumentsAcceptable and
     * execArgumentsDeclared report it as the arity.
     */
    private final int maximal;

    /**
     * Inclusive lower bound on the argument count. Slot 0 belongs to this count, so a count of
     * minimal-1 or less never has a slot.
     */
    private final int minimal;

    CACount(final int minimal, final int maximal, final ReflectFunction[] functions) {

        // Needs at least maximal-minimal+1 entries, for example min=1 and max=3 need 3. This is
        // checked only when assertions are enabled.
        assert functions.length > maximal - minimal //
                : "Function count less than required, length=" //
                        + functions.length//
                        + ", min="
                        + minimal //
                        + ", max="
                        + maximal;

        this.minimal = minimal;
        this.maximal = maximal;
        // The array is stored as given, not copied, so it shares its slots with the caller.
        this.functions = functions;
    }

    @Override
    public BaseFunction baseConstruct() {

        return this;
    }

    @Override
    public BaseObject baseConstructPrototype() {

        // Delegates to functions[0], the entry for the minimal count, which must therefore be
        // non-null.
        return this.functions[0].baseConstructPrototype();
    }

    @Override
    public final boolean baseHasInstance(final BaseObject instance) {

        // Only slot 0 takes part, so the entries for other counts play no role in instance checks.
        return this.functions[0].baseHasInstance(instance);
    }

    @Override
    public int hashCode() {

        // Arrays.hashCode accepts null elements, which matches equals comparing null slots by
        // position.
        return Arrays.hashCode(this.functions);
    }

    @Override
    public boolean equals(final Object object) {

        if (object == this) {
            return true;
        }
        if (!(object instanceof CACount)) {
            return false;
        }
        final CACount other = (CACount)object;
        // The bounds and the array length must all match before the slots are compared in order. A
        // null slot equals only a null slot.
        if (this.minimal != other.minimal || this.maximal != other.maximal || this.functions.length != other.functions.length) {
            return false;
        }
        for (int i = this.functions.length - 1; i >= 0; --i) {
            if (this.functions[i] == null
                ? other.functions[i] != null
                : !this.functions[i].equals(other.functions[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int execArgumentsAcceptable() {
        // Both acceptable and declared give the widest count, and execArgumentsMinimal gives the
        // narrowest.
        return this.maximal;
    }

    @Override
    public final int execArgumentsDeclared() {
        return this.maximal;
    }

    @Override
    public final int execArgumentsMinimal() {
        return this.minimal;
    }

    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject selfObject, final ResultHandler store,
            final boolean inline) {

        // Zero arguments map to functions[-minimal], so a slot exists only when minimal is 0.
        final ExecCallable function = this.fnFor0();
        if (function == null) {
            return ctx.vmRaise(
                    "No function " + this.getName() + " for 0 method: " + this);
        }
        // The chosen entry gets the same selfObject, store and inline flag, and it decides how the
        // result reaches store.
        return function.execCallPrepare(ctx, selfObject, store, inline);
    }

    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject selfObject, final ResultHandler store,
            final boolean inline, final BaseArray parameters) {

        // For example, with minimal=1 and maximal=2, an array of length 3 gets null here and is
        // raised.
        final ExecCallable function = this.fnForX(parameters.length());
        if (function == null) {
            return ctx.vmRaise(
                    "No function " + this.getName() + " for 2 method: " + this);
        }
        return function.execCallPrepare(ctx, selfObject, store, inline, parameters);
    }

    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject selfObject, final ResultHandler store,
            final boolean inline, final BaseObject parameter1) {

        // One argument uses slot 1-minimal. With minimal=0 and maximal=1 that is functions[1].
        final ExecCallable function = this.fnFor1();
        if (function == null) {
            return ctx.vmRaise(
                    "No function " + this.getName() + " for 1 method: " + this);
        }
        return function.execCallPrepare(ctx, selfObject, store, inline, parameter1);
    }

    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject selfObject, final ResultHandler store,
            final boolean inline, final BaseObject parameter1, final BaseObject parameter2) {

        // Two arguments need minimal <= 2 <= maximal. With minimal=2 this is functions[0].
        final ExecCallable function = this.fnFor2();
        if (function == null) {
            return ctx.vmRaise(
                    "No function " + this.getName() + " for 2 method: " + this);
        }
        return function.execCallPrepare(ctx, selfObject, store, inline, parameter1, parameter2);
    }

    private final ExecCallable fnFor0() {
        // Returns null when the count is outside [minimal, maximal] or its entry is null. For
        // example, with min=1 and max=3, a count of 2 maps to functions[1].
        return this.maximal < 0 || 0 < this.minimal ? null : this.functions[0 - this.minimal];
    }

    private final ExecCallable fnFor1() {
        // With minimal=2, this returns null because 1 < minimal, and the index is never computed.
        return 1 > this.maximal || 1 < this.minimal ? null : this.functions[1 - this.minimal];
    }

    private final ExecCallable fnFor2() {
        return 2 > this.maximal || 2 < this.minimal ? null : this.functions[2 - this.minimal];
    }

    private final ExecCallable fnForX(final int count) {
        // Uses the real length of the argument array, so holes and trailing undefined values still
        // count.
        return count > this.maximal || count < this.minimal ? null : this.functions[count - this.minimal];
    }

    /**
     * Same range rule as fnFor0, typed as ReflectFunction for callers outside this class.
     */
    @Override
    public ReflectFunction functionFor0() {
        return this.maximal < 0 || 0 < this.minimal ? null : this.functions[0 - this.minimal];
    }

    @Override
    public ReflectFunction functionFor1() {
        // Same range rule as fnFor1, so it returns null for out-of-range counts and for empty
        // slots.
        return 1 > this.maximal || 1 < this.minimal ? null : this.functions[1 - this.minimal];
    }

    @Override
    public String getName() {

        return Reflected.KEY_CONSTRUCTOR_JAVA;
    }

    @Override
    public int getPreference() {

        // Takes the preference of the minimal-count entry only.
        return this.functions[0].getPreference();
    }

    @Override
    public final Object sourceObject() {

        // Merges the sources of all entries. ConstructorMultiple lists are merged whole and single
        // constructors are added one by one. Returns null when nothing was collected.
        final ConstructorMultipleMap result = new ConstructorMultipleMap();
        for (final ReflectFunction method : this.functions) {
            if (method != null) {
                final Object source = method.sourceObject();
                if (source != null) {
                    if (source instanceof ConstructorMultiple) {
                        result.addMultipleListConstructor((ConstructorMultiple)source);
                    } else {
                        // Any source that is not a ConstructorMultiple must be a Constructor. With
                        // assertions off, any other type fails at the cast below with
                        // ClassCastException.
                        assert source instanceof Constructor;
                        result.addConstructor((Constructor<?>)source);
                    }
                }
            }
        }
        // When every slot is null or has no source, the result is null rather than an empty map.
        if (result.size() == 0) {
            return null;
        }
        return result;
    }

    @Override
    public final String toString() {

        // This is only an initial capacity. For example, 4 slots give 4*3+20 = 32 characters.
        final StringBuilder builder = new StringBuilder(this.functions.length * 3 + 20);
        // Lists each non-null entry as "@ArgC=<count>:<function>" and ends with "#".
        for (int i = this.minimal; i <= this.maximal; ++i) {
            if (this.functions[i - this.minimal] != null) {
                builder.append("@ArgC=");
                builder.append(i);
                builder.append(':');
                builder.append(this.functions[i - this.minimal]);
                // A comma follows each listed slot except the one for maximal.
                if (i != this.maximal) {
                    builder.append(',');
                }
            }
        }
        builder.append('#');
        return builder.toString();
    }

    @Override
    public Object baseDescribe() {

        return this.baseDescribe_2();
    }
}
