package ru.elteza.ae3.produce;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.elteza.ae3.base.BaseObject;

/** The registry of object factories, by variety. */
public final class Produce {
	private static final Map<String, List<ObjectFactory<?, ?>>> FACTORIES = new ConcurrentHashMap<>();

	/** @param variety the name of the variety
	 * @param attributes the settings of the object to make
	 * @param source the class of the source, null for any
	 * @param target the class of the object to make, null for any
	 * @return the first factory registered for the variety that takes the source, makes the target
	 *         and accepts the settings; null when there is none */
	@SuppressWarnings("unchecked")
	public static <S, T> ObjectFactory<S, T> findFactory(final String variety, final BaseObject attributes, final Class<? extends S> source, final Class<T> target) {
		final List<ObjectFactory<?, ?>> factories = Produce.FACTORIES.get(variety);
		if (factories == null) {
			return null;
		}
		for (final ObjectFactory<?, ?> factory : factories) {
			if (Produce.takes(factory.sources(), source) && Produce.makes(factory.targets(), target) && factory.accepts(variety, attributes, source)) {
				return (ObjectFactory<S, T>) factory;
			}
		}
		return null;
	}

	/** @param variety the name of the variety
	 * @param attributes the settings of the object to make
	 * @param source the source, null for none
	 * @param target the class of the object to make, null for any
	 * @return the object made by the factory found, null when there is no factory or it made
	 *         nothing */
	public static <T> T produce(final String variety, final BaseObject attributes, final Object source, final Class<T> target) {
		final ObjectFactory<Object, T> factory = Produce.findFactory(variety, attributes, source == null
			? null
			: source.getClass(), target);
		return factory == null
			? null
			: factory.produce(variety, attributes, source);
	}

	/** @param factory a factory, found by each of its varieties */
	public static void registerFactory(final ObjectFactory<?, ?> factory) {
		for (final String variety : factory.variety()) {
			Produce.FACTORIES.computeIfAbsent(variety, k -> new CopyOnWriteArrayList<>()).add(factory);
		}
	}

	private static boolean makes(final Class<?>[] targets, final Class<?> target) {
		if (targets == null || target == null) {
			return true;
		}
		for (final Class<?> made : targets) {
			if (target.isAssignableFrom(made)) {
				return true;
			}
		}
		return false;
	}

	private static boolean takes(final Class<?>[] sources, final Class<?> source) {
		if (sources == null || source == null) {
			return true;
		}
		for (final Class<?> taken : sources) {
			if (taken.isAssignableFrom(source)) {
				return true;
			}
		}
		return false;
	}

	private Produce() {
		// static
	}
}
