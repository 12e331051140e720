package ru.elteza.ae3.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** A Java method given to scripts as a function. It is also the holder of its name while its
 * class is reflected, and it serves as a getter and a setter for the property its name makes. */
abstract class MethodReflected extends BaseAbstract implements ReflectFunction, MethodHolder {
	/** the method */
	final Method method;

	/** converts its result */
	@SuppressWarnings("rawtypes")
	final ControlType converterResult;

	/** @param method the method
	 * @param converterResult converts its result */
	MethodReflected(final Method method, final ControlType<?, ?> converterResult) {
		this.method = method;
		this.converterResult = converterResult;
	}

	@Override
	public BaseObject basePrototype() {
		return BaseFunction.PROTOTYPE;
	}

	/** @return this when it takes no script arguments: it may be a getter */
	@Override
	public ReflectFunction functionFor0() {
		return this.getArgumentConverters().length == 0
			? this
			: null;
	}

	/** @return this when it takes one script argument: it may be a setter */
	@Override
	public ReflectFunction functionFor1() {
		return this.getArgumentConverters().length == 1
			? this
			: null;
	}

	/** @return the sum of the weights of its parameter types: the smaller, the sooner it is tried
	 *         among the methods of its name */
	int getArgumentCompareWeight() {
		final Class<?>[] parameters = this.method.getParameterTypes();
		final int first = MethodReflected.getArgumentsFirst(parameters);
		int weight = 0;
		for (int i = parameters.length - 1; i >= first; --i) {
			weight += MethodReflectedComparator.weight(parameters[i]);
		}
		return weight;
	}

	/** @return the converters of the script arguments: the parameters after the process */
	ControlType<?, ?>[] getArgumentConverters() {
		final Class<?>[] parameters = this.method.getParameterTypes();
		final int first = MethodReflected.getArgumentsFirst(parameters);
		final ControlType<?, ?>[] converters = new ControlType[parameters.length - first];
		for (int i = converters.length - 1; i >= 0; --i) {
			converters[i] = Reflect.getConverter(parameters[first + i]);
		}
		return converters;
	}

	/** @return the name and the parameter types: the same for a method and its override */
	String getArgumentsKey() {
		return Reflect.methodParametersKey(this.method, this.method.getParameterTypes());
	}

	@Override
	public String getName() {
		return this.method.getName();
	}

	/** @return 5 when it gives script values, 0 otherwise */
	@Override
	public int getPreference() {
		return BaseObject.class.isAssignableFrom(this.converterResult.getJavaClass())
			? 5
			: 0;
	}

	/** Defines the getter or the setter property its name makes on the prototype, when asked. */
	@Override
	public ReflectReference<?> makeFunction(final ValueReflectionImpl<?> reflection, final boolean accessors) {
		if (accessors) {
			if (this.functionFor0() != null) {
				reflection.checkDefineGetter(this);
			}
			if (this.functionFor1() != null) {
				reflection.checkDefineSetter(this);
			}
		}
		return this;
	}

	@Override
	public MethodHolder mergeWith(final Class<?> cls, final Method method, final Class<?>[] parameters) {
		return MethodChoose.merge(this, new MethodReflected[]{
				this
		}, method, parameters);
	}

	/** Calls it without arguments. */
	@Override
	public ExecStateCode reflectGetCtxResult(final ExecProcess ctx, final BaseObject instance, final ResultHandler store) {
		return this.execCallPrepare(ctx, instance, store, false);
	}

	/** Calls it without arguments. */
	@Override
	public BaseObject reflectGetNative(final ExecProcess ctx, final BaseObject instance) {
		return this.callNE0(ctx == null
			? Exec.currentProcess()
			: ctx, instance);
	}

	/** Calls it with the value. */
	@Override
	public boolean reflectSetNative(final ExecProcess ctx, final BaseObject instance, final BaseObject value) throws InvocationTargetException, IllegalAccessException {
		this.callNE1(ctx == null
			? Exec.currentProcess()
			: ctx, instance, value);
		return true;
	}

	/** @return this: the holder of its name */
	@Override
	public Object sourceObject() {
		return this;
	}

	@Override
	public String toString() {
		return this.method.toString();
	}

	/** @param parameters the parameter types of a method
	 * @return the index of the first script argument: 1 when the first parameter takes the process */
	static int getArgumentsFirst(final Class<?>[] parameters) {
		return parameters.length > 0 && parameters[0] == ExecProcess.class
			? 1
			: 0;
	}
}
