/*
 * Wraps a reflected Java method that takes the process context and a Map, feeding it script values
 * as maps. All call forms reduce to callNE0 or callNE1: extra arguments are dropped, an empty call
 * passes null, and an argument array with own keys is passed whole as the map source. The result
 * is converted back and failures are rethrown.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;
import java.util.Map;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.help.Create;

final class FFIMap extends MethodReflectedFunction implements ExecCallableBoth.NativeE {

	FFIMap(final Method method, final ControlType<?, ?> converterResult) {
		super(method, converterResult);
	}

	@Override
	public BaseObject callNE0(final ExecProcess context, final BaseObject instance) {
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		try {
			// With no argument the method receives null rather than an empty map.
			return ((ControlType) this.converterResult).convertJavaToAnyNative(this.method.invoke(javaInstance, context, null));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}

	@Override
	public BaseObject callNE1(final ExecProcess context, final BaseObject instance, final BaseObject p1) {
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		try {
			// A value already implementing Map is passed as is, a primitive value becomes null,
			// and any other object is wrapped by Create.tempMap.
			return ((ControlType) this.converterResult)
					.convertJavaToAnyNative(this.method
							.invoke(javaInstance,
									context,
									p1 instanceof Map
											? p1
											: p1.baseIsPrimitive()
													? null
													: Create.tempMap(p1)));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}

	@Override
	public BaseObject callNE2(final ExecProcess context, final BaseObject instance, final BaseObject p1, final BaseObject p2) {
		return this.callNE1(context, instance, p1);
	}

	@Override
	public BaseObject callNEA(final ExecProcess context, final BaseObject instance, final BaseObject... parameters) {
		// An empty parameter array takes the no-argument path; otherwise only the first parameter
		// is used.
		return parameters.length == 0
				? this.callNE0(context, instance)
				: this.callNE1(context, instance, parameters[0]);
	}

	@Override
	public BaseObject callNEX(final ExecProcess context, final BaseObject instance, final BaseArray arguments) {
		return this.callNE1(context,
				instance,
				arguments.baseHasKeysOwn()
						? (BaseObject) arguments
						: arguments.baseGetFirst(BaseObject.UNDEFINED));
	}

	@Override
	public final int execArgumentsAcceptable() {
		return 1;
	}

	@Override
	public final int execArgumentsDeclared() {
		return 1;
	}

	@Override
	public final int execArgumentsMinimal() {
		return 0;
	}

	@Override
	public final boolean execHasNamedArguments() {
		return true;
	}

	@Override
	public int getPreference() {
		// Subtracts 0x02 from the inherited preference, where FFIBase adds the same amount.
		return super.getPreference() - 0x02;
	}
}
