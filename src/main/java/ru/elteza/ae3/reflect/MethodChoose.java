package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** The overloaded Java methods of one name, given to scripts as one function. A call goes to the
 * first method, in the order of {@link MethodReflectedComparator}, that takes as many arguments as
 * given and takes each of them as it is; failing that, to the first one that can convert them;
 * failing that, to the first one that takes as many. */
final class MethodChoose extends MethodReflected implements ExecCallable.ForStore.UseStoreX {
	/** @param holder the holder the methods come from
	 * @param methods the methods of the name so far
	 * @param method one more method of the name
	 * @param parameters its parameter types
	 * @return the holder of them all: the holder given when the method is a bridge to one of them */
	static MethodHolder merge(final MethodHolder holder, final MethodReflected[] methods, final Method method, final Class<?>[] parameters) {
		final MethodReflected added = ImplementReflect.makeFunction(method, parameters);
		final String key = added.getArgumentsKey();
		final List<MethodReflected> list = new ArrayList<>(methods.length + 1);
		for (final MethodReflected existing : methods) {
			if (!existing.getArgumentsKey().equals(key)) {
				list.add(existing);
			} else if (method.isBridge()) {
				return holder;
			}
		}
		list.add(added);
		return list.size() == 1
			? added
			: new MethodChoose(list.toArray(new MethodReflected[list.size()]));
	}

	private static MethodReflected[] sort(final MethodReflected[] methods) {
		Arrays.sort(methods, MethodReflectedComparator.INSTANCE);
		return methods;
	}

	private final ControlType<?, ?>[][] converters;

	private final MethodReflected[] methods;

	/** @param methods two or more methods of one name */
	MethodChoose(final MethodReflected[] methods) {
		super(MethodChoose.sort(methods)[0].method, methods[0].converterResult);
		this.methods = methods;
		this.converters = new ControlType[methods.length][];
		for (int i = methods.length - 1; i >= 0; --i) {
			this.converters[i] = methods[i].getArgumentConverters();
		}
	}

	@Override
	public int execArgumentsAcceptable() {
		int result = 0;
		for (int i = this.methods.length - 1; i >= 0; --i) {
			result = Math.max(result, this.methods[i] instanceof MethodReflectedVarargs
				? Integer.MAX_VALUE
				: this.converters[i].length);
		}
		return result;
	}

	@Override
	public int execArgumentsDeclared() {
		int result = 0;
		for (int i = this.methods.length - 1; i >= 0; --i) {
			result = Math.max(result, this.converters[i].length);
		}
		return result;
	}

	@Override
	public int execArgumentsMinimal() {
		int result = Integer.MAX_VALUE;
		for (int i = this.methods.length - 1; i >= 0; --i) {
			result = Math.min(result, this.methods[i] instanceof MethodReflectedVarargs
				? this.converters[i].length - 1
				: this.converters[i].length);
		}
		return result;
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
		final MethodReflected method = this.choose(arguments);
		return method == null
			? ctx.vmRaise("No method for " + arguments.length() + " argument(s): " + this)
			: method.execCallPrepare(ctx, instance, store, inline, arguments);
	}

	/** @return this when one of the methods takes no arguments */
	@Override
	public ReflectFunction functionFor0() {
		return this.execArgumentsMinimal() == 0
			? this
			: null;
	}

	/** @return this when one of the methods takes one argument */
	@Override
	public ReflectFunction functionFor1() {
		for (int i = this.methods.length - 1; i >= 0; --i) {
			if (this.fits(i, 1)) {
				return this;
			}
		}
		return null;
	}

	/** @return the highest preference of the methods */
	@Override
	public int getPreference() {
		int result = Integer.MIN_VALUE;
		for (final MethodReflected method : this.methods) {
			result = Math.max(result, method.getPreference());
		}
		return result;
	}

	@Override
	public MethodHolder mergeWith(final Class<?> cls, final Method method, final Class<?>[] parameters) {
		return MethodChoose.merge(this, this.methods, method, parameters);
	}

	@Override
	public String toString() {
		return Arrays.toString(this.methods);
	}

	private MethodReflected choose(final BaseArray arguments) {
		final int count = arguments.length();
		MethodReflected possible = null;
		MethodReflected counted = null;
		for (int i = 0; i < this.methods.length; ++i) {
			if (!this.fits(i, count)) {
				continue;
			}
			final ControlType<?, ?>[] converters = this.converters[i];
			final int fixed = this.methods[i] instanceof MethodReflectedVarargs
				? converters.length - 1
				: converters.length;
			boolean perfect = true;
			boolean convertible = true;
			for (int j = fixed - 1; j >= 0; --j) {
				final BaseObject argument = arguments.baseGet(j, BaseObject.UNDEFINED);
				if (!converters[j].isAnyNativeToJavaPerfect(argument)) {
					perfect = false;
					convertible &= converters[j].isAnyNativeToJavaPossible(argument);
				}
			}
			if (perfect) {
				return this.methods[i];
			}
			if (convertible && possible == null) {
				possible = this.methods[i];
			}
			if (counted == null) {
				counted = this.methods[i];
			}
		}
		return possible != null
			? possible
			: counted;
	}

	private boolean fits(final int index, final int count) {
		final int length = this.converters[index].length;
		return this.methods[index] instanceof MethodReflectedVarargs
			? count >= length - 1
			: count == length;
	}
}
