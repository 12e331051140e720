package ru.elteza.ae3.help;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

/** New collections. */
public final class Create {
	/** Sizes of collections local to a method or a thread. */
	public static final class LOCAL {
		/** initial capacity of a large list, a power of two */
		public static final int LIST_LARGE = 64;

		private LOCAL() {
			// static
		}
	}

	/** @param <K> key type
	 * @param <V> value type
	 * @return a new empty map for short use */
	public static <K, V> Map<K, V> tempMap() {
		return new HashMap<>();
	}

	/** @param object a script object
	 * @return a new map of its enumerable properties to their Java values */
	public static Map<String, Object> tempMap(final BaseObject object) {
		final Map<String, Object> result = new HashMap<>();
		for (final Iterator<String> i = Base.keys(object); i.hasNext();) {
			final String key = i.next();
			result.put(key, object.baseGet(key, BaseObject.UNDEFINED).baseValue());
		}
		return result;
	}

	/** @param <K> key type
	 * @param <V> value type
	 * @return a new empty map sorted by key */
	public static <K, V> Map<K, V> treeMap() {
		return new TreeMap<>();
	}

	private Create() {
		// static
	}
}
