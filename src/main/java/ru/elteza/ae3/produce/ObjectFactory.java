package ru.elteza.ae3.produce;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;

/** Makes objects of its target classes from objects of its source classes.
 * @param <S> the source type
 * @param <T> the target type */
public interface ObjectFactory<S, T> {
	/** @param variant the variety asked for
	 * @param attributes the settings of the object to make
	 * @param source the class of the source
	 * @return true when it can make the object */
	boolean accepts(String variant, BaseObject attributes, Class<?> source);

	/** @param variant the variety asked for
	 * @param attributes the settings of the object to make
	 * @param source the source
	 * @return the object made, null when it can't be made */
	T produce(String variant, BaseObject attributes, S source);

	/** @return the source classes it takes */
	Class<?>[] sources();

	/** @return the target classes it makes */
	Class<?>[] targets();

	/** @return the names of the varieties it makes */
	String[] variety();

	/** @param variant the variety asked for
	 * @param attributes the settings of the objects to make
	 * @param source the source
	 * @return a source of the objects made: here the one object {@link #produce} makes, null when
	 *         it can't be made */
	default ObjectSource<T> wrapSource(final String variant, final BaseObject attributes, final S source) {
		final T object = this.produce(variant, attributes, source);
		if (object == null) {
			return null;
		}
		return new ObjectSource<>() {
			private T left = object;

			@Override
			public T next() {
				final T next = this.left;
				this.left = null;
				return next;
			}
		};
	}

	/** @param variant the variety asked for
	 * @param attributes the settings of the objects to make
	 * @param source the class of the sources
	 * @param target where the objects made go
	 * @return a target that takes sources and gives target what it makes of them: here each
	 *         object {@link #produce} makes */
	default ObjectTarget<S> wrapTarget(final String variant, final BaseObject attributes, final Class<?> source, final ObjectTarget<T> target) {
		return new ObjectTarget<>() {
			@Override
			public boolean absorb(final S object) {
				return target.absorb(ObjectFactory.this.produce(variant, attributes, object));
			}

			@Override
			public Class<? extends S> accepts() {
				return null;
			}
		};
	}
}
