package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecProcess;

/** Reflection of Java classes: the prototypes of classes, and the functions made of their methods
 * and constructors. */
public final class ImplementReflect {
	private static final Map<Class<?>, ValueReflection<?>> CACHE = new ConcurrentHashMap<>();

	/** classes reflected as members of other classes */
	static int CLASSES_REFLECTED = 0;

	/** constructors reflected */
	static int CONSTRUCTORS_REFLECTED = 0;

	/** enum constants reflected */
	static int ENUMS_REFLECTED = 0;

	/** fields reflected */
	static int FIELDS_REFLECTED = 0;

	/** method names reflected */
	static int METHODS_REFLECTED = 0;

	static {
		ImplementReflect.register(new ValueReflectionVoid(void.class));
		ImplementReflect.register(new ValueReflectionVoid(Void.class));
		ImplementReflect.register(new ValueReflectionBoolean(boolean.class));
		ImplementReflect.register(new ValueReflectionBoolean(Boolean.class));
		ImplementReflect.register(new ValueReflectionCharacter(char.class));
		ImplementReflect.register(new ValueReflectionCharacter(Character.class));
		ImplementReflect.register(new ValueReflectionNumber<>(byte.class, Number::byteValue));
		ImplementReflect.register(new ValueReflectionNumber<>(Byte.class, Number::byteValue));
		ImplementReflect.register(new ValueReflectionNumber<>(short.class, Number::shortValue));
		ImplementReflect.register(new ValueReflectionNumber<>(Short.class, Number::shortValue));
		ImplementReflect.register(new ValueReflectionNumber<>(int.class, Number::intValue));
		ImplementReflect.register(new ValueReflectionNumber<>(Integer.class, Number::intValue));
		ImplementReflect.register(new ValueReflectionNumber<>(long.class, Number::longValue));
		ImplementReflect.register(new ValueReflectionNumber<>(Long.class, Number::longValue));
		ImplementReflect.register(new ValueReflectionNumber<>(float.class, Number::floatValue));
		ImplementReflect.register(new ValueReflectionNumber<>(Float.class, Number::floatValue));
		ImplementReflect.register(new ValueReflectionNumber<>(double.class, Number::doubleValue));
		ImplementReflect.register(new ValueReflectionNumber<>(Double.class, Number::doubleValue));
		ImplementReflect.register(new ValueReflectionString<>(String.class));
		ImplementReflect.register(new ValueReflectionString<>(CharSequence.class));
		ImplementReflect.register(new ValueReflectionObject());
		ImplementReflect.register(new ValueReflectionArrayBoolean());
		ImplementReflect.register(new ValueReflectionArrayChar());
		ImplementReflect.register(new ValueReflectionArrayInt());
		ImplementReflect.register(new ValueReflectionArrayLong());
	}

	/** Gives the prototype of a class, made once. With 'create' the class is reflected before it is
	 * given, unless that is under way already; otherwise it is reflected in the thread of
	 * {@link ValueReflectionImpl#DELAY_INITIALISE}: what only converts values does not wait for it.
	 *
	 * @param cls any Java class
	 * @param create true to reflect it now, when it has not been yet
	 * @return the prototype, which converts values of the class as well */
	public static ValueReflection<?> basePrototypeForJavaClass(final Class<?> cls, final boolean create) {
		final ValueReflection<?> known = ImplementReflect.CACHE.get(cls);
		if (known != null) {
			if (create && known instanceof ValueReflectionImpl<?> && ValueReflectionImpl.DELAY_INITIALISE.remove((ValueReflectionImpl<?>) known)) {
				((ValueReflectionImpl<?>) known).initialize();
			}
			return known;
		}
		final ValueReflection<?> created = cls.isArray()
			? new ValueReflectionArray<>(cls)
			: cls.isAnnotationPresent(ReflectionDisable.class)
				? new ValueReflectionDisable<>(cls)
				: new ValueReflectionImpl<>(cls);
		final ValueReflection<?> previous = ImplementReflect.CACHE.putIfAbsent(cls, created);
		if (previous != null) {
			return ImplementReflect.basePrototypeForJavaClass(cls, create);
		}
		if (created instanceof ValueReflectionImpl<?>) {
			if (create) {
				((ValueReflectionImpl<?>) created).initialize();
			} else {
				ValueReflectionImpl.DELAY_INITIALISE.add((ValueReflectionImpl<?>) created);
			}
		}
		return created;
	}

	/** Makes the function of a constructor.
	 *
	 * @param constructor the constructor
	 * @param reflection the prototype of its class
	 * @return the function */
	static ReflectFunction makeConstructor(final Constructor<?> constructor, final ValueReflectionImpl<?> reflection) {
		final Class<?>[] parameters = constructor.getParameterTypes();
		if (MethodReflected.getArgumentsFirst(parameters) == 0) {
			return parameters.length == 1
				? new CAChoose1(new Constructor<?>[]{
						constructor
				}, reflection)
				: new CAChooseX(new Constructor<?>[]{
						constructor
				}, reflection, parameters.length);
		}
		switch (parameters.length) {
			case 2 :
				return parameters[1] == BaseObject.class
					? new CFIBase(constructor, reflection)
					: new CFIAny1(constructor, reflection, parameters[1]);
			case 3 :
				return new CFIAny2(constructor, reflection, Reflect.getConverter(parameters[1]), Reflect.getConverter(parameters[2]));
			case 4 :
				return new CFIAny3(constructor, reflection, Reflect.getConverter(parameters[1]), Reflect.getConverter(parameters[2]), Reflect.getConverter(parameters[3]));
			default :
				return new CFIAnyX(constructor, reflection, parameters);
		}
	}

	/** Makes the function of a method, choosing the adapter by its shape: whether it is static,
	 * whether it takes the process first, whether a static one takes the instance next (its first
	 * parameter, after the process, is a script object type that the declaring class is of), the
	 * number of script arguments, and whether it takes script objects or maps as they are.
	 *
	 * @param method the method
	 * @param parameters its parameter types
	 * @return the function, which is the holder of its name as well */
	static MethodReflected makeFunction(final Method method, final Class<?>[] parameters) {
		final ControlType<?, ?> result = Reflect.getConverter(method.getReturnType());
		final int first = MethodReflected.getArgumentsFirst(parameters);
		final boolean process = first == 1;
		if (!Modifier.isStatic(method.getModifiers())) {
			return process
				? ImplementReflect.makeFunctionInstanceProcess(method, parameters, result)
				: ImplementReflect.makeFunctionInstance(method, parameters, result);
		}
		if (parameters.length > first && BaseObject.class.isAssignableFrom(parameters[first]) && parameters[first].isAssignableFrom(method.getDeclaringClass())) {
			return process
				? ImplementReflect.makeFunctionTargetProcess(method, parameters, result)
				: ImplementReflect.makeFunctionTarget(method, parameters, result);
		}
		if (process) {
			if (parameters.length == 1) {
				return new FFSVoid(method, result);
			}
			if (parameters.length == 2 && parameters[1] == BaseObject.class) {
				return new FFIBase(method, result);
			}
			if (parameters.length == 2 && parameters[1] == Map.class) {
				return new FFIMap(method, result);
			}
			return new FFSAnyX(method, parameters, result);
		}
		if (method.isVarArgs()) {
			return new FMIVarX(method, parameters, result);
		}
		switch (parameters.length) {
			case 1 :
				return new FMSAny1(method, Reflect.getConverter(parameters[0]), result);
			case 2 :
				return new FMSAny2(method, Reflect.getConverter(parameters[0]), Reflect.getConverter(parameters[1]), result);
			case 3 :
				return new FMSAny3(method, Reflect.getConverter(parameters[0]), Reflect.getConverter(parameters[1]), Reflect.getConverter(parameters[2]), result);
			default :
				return new FMSAnyX(method, parameters, result);
		}
	}

	private static MethodReflected makeFunctionInstance(final Method method, final Class<?>[] parameters, final ControlType<?, ?> result) {
		if (method.isVarArgs()) {
			return new FMIVarX(method, parameters, result);
		}
		switch (parameters.length) {
			case 0 :
				return new FMIVoid(method, result);
			case 1 :
				if (parameters[0] == BaseObject.class) {
					return new FMIBase(method, result);
				}
				if (parameters[0] == Map.class) {
					return new FMIMap(method, result);
				}
				return new FMIAny1(method, Reflect.getConverter(parameters[0]), result);
			case 2 :
				return new FMIAny2(method, Reflect.getConverter(parameters[0]), Reflect.getConverter(parameters[1]), result);
			case 3 :
				return new FMIAny3(method, Reflect.getConverter(parameters[0]), Reflect.getConverter(parameters[1]), Reflect.getConverter(parameters[2]), result);
			default :
				return new FMIAnyX(method, parameters, result);
		}
	}

	private static MethodReflected makeFunctionInstanceProcess(final Method method, final Class<?>[] parameters, final ControlType<?, ?> result) {
		if (method.isVarArgs()) {
			return new FFIVarX(method, parameters, result);
		}
		switch (parameters.length) {
			case 1 :
				return new FFIVoid(method, result);
			case 2 :
				if (parameters[1] == BaseObject.class) {
					return new FFIBase(method, result);
				}
				if (parameters[1] == Map.class) {
					return new FFIMap(method, result);
				}
				return new FFIAny1(method, Reflect.getConverter(parameters[1]), result);
			case 3 :
				return new FFIAny2(method, Reflect.getConverter(parameters[1]), Reflect.getConverter(parameters[2]), result);
			case 4 :
				return new FFIAny3(method, Reflect.getConverter(parameters[1]), Reflect.getConverter(parameters[2]), Reflect.getConverter(parameters[3]), result);
			default :
				return new FFIAnyX(method, parameters, result);
		}
	}

	private static MethodReflected makeFunctionTarget(final Method method, final Class<?>[] parameters, final ControlType<?, ?> result) {
		if (method.isVarArgs()) {
			return new FMTVarX(method, parameters, result);
		}
		switch (parameters.length) {
			case 1 :
				return new FMTVoid(method, result);
			case 2 :
				return parameters[1] == BaseObject.class
					? new FMTBase1(method, result)
					: new FMTAny1(method, Reflect.getConverter(parameters[1]), result);
			case 3 :
				return parameters[1] == BaseObject.class && parameters[2] == BaseObject.class
					? new FMTBase2(method, result)
					: new FMTAny2(method, Reflect.getConverter(parameters[1]), Reflect.getConverter(parameters[2]), result);
			default :
				return new FMTAnyX(method, parameters, result);
		}
	}

	private static MethodReflected makeFunctionTargetProcess(final Method method, final Class<?>[] parameters, final ControlType<?, ?> result) {
		switch (parameters.length) {
			case 2 :
				return new FFTVoid(method, result);
			case 4 :
				return new FFTAny2(method, Reflect.getConverter(parameters[2]), Reflect.getConverter(parameters[3]), result);
			default :
				return new FFTAnyX(method, parameters, result);
		}
	}

	private static void register(final ValueReflection<?> reflection) {
		ImplementReflect.CACHE.put(reflection.getJavaClass(), reflection);
	}

	private ImplementReflect() {
		// static
	}
}
