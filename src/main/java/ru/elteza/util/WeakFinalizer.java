package ru.elteza.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Finalizes objects at the exit of the program: each object registered that is still alive then
 * is given to its finalizer. The objects are held weakly, so registering keeps none of them from
 * being collected. */
public final class WeakFinalizer {
	private static final class Entry<T> extends WeakReference<T> {
		private final Consumer<? super T> finalizer;

		Entry(final T object, final Consumer<? super T> finalizer) {
			super(object, WeakFinalizer.COLLECTED);
			this.finalizer = finalizer;
		}

		void finalizeObject() {
			final T object = this.get();
			if (object != null) {
				this.finalizer.accept(object);
			}
		}
	}

	private static final ReferenceQueue<Object> COLLECTED = new ReferenceQueue<>();

	private static final Set<Entry<?>> ENTRIES = ConcurrentHashMap.newKeySet();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(WeakFinalizer::finalizeAll, "WeakFinalizer"));
	}

	private static void finalizeAll() {
		for (final Entry<?> entry : WeakFinalizer.ENTRIES) {
			try {
				entry.finalizeObject();
			} catch (final Throwable t) {
				// one failing finalizer does not stop the others
			}
		}
	}

	/** @param object the object, held weakly
	 * @param finalizer called with the object at exit when the object is still alive then; it
	 *            should not refer to the object itself (a method reference to a static method does
	 *            not) */
	public static <T> void register(final T object, final Consumer<? super T> finalizer) {
		for (Object collected; (collected = WeakFinalizer.COLLECTED.poll()) != null;) {
			WeakFinalizer.ENTRIES.remove(collected);
		}
		WeakFinalizer.ENTRIES.add(new Entry<>(object, finalizer));
	}

	private WeakFinalizer() {
		// static
	}
}
