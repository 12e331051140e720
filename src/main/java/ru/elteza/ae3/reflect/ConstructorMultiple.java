package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import ru.elteza.ae3.exec.ExecProcess;

/** The constructors of a class that take the same number of script arguments. */
final class ConstructorMultiple extends ArrayList<Constructor<?>> {
	private static final long serialVersionUID = 1L;

	/** Makes one function of the constructors. When some of them take the process, only those are
	 * given.
	 *
	 * @param reflection the prototype of the class
	 * @return the function */
	ReflectFunction makeConstructor(final ValueReflectionImpl<?> reflection) {
		final List<Constructor<?>> list = new ArrayList<>(this.size());
		for (final Constructor<?> constructor : this) {
			if (constructor.getParameterCount() > 0 && constructor.getParameterTypes()[0] == ExecProcess.class) {
				list.add(constructor);
			}
		}
		final boolean process = !list.isEmpty();
		if (!process) {
			list.addAll(this);
		}
		if (list.size() == 1) {
			return ImplementReflect.makeConstructor(list.get(0), reflection);
		}
		final Constructor<?>[] constructors = list.toArray(new Constructor<?>[list.size()]);
		final int count = constructors[0].getParameterCount() - (process
			? 1
			: 0);
		if (process) {
			return count == 1
				? new CFIChoose1(constructors, reflection)
				: new CFIChooseX(constructors, reflection, count);
		}
		return count == 1
			? new CAChoose1(constructors, reflection)
			: new CAChooseX(constructors, reflection, count);
	}
}
