package com.db4o;

import com.db4o.config.Configuration;
import com.db4o.query.Constraint;
import com.db4o.query.Query;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for db4o (com.db4o.ObjectContainer), which no registry serves: a store of objects. It
 * keeps the stored objects in memory, writes them all to its file on commit and close (Java
 * serialization; objects that are not Serializable are written field by field) and reads them back
 * on open. Queries match field values by equality or order (Comparable values by compareTo, others
 * field by field, byte arrays unsigned); equality on a field indexed in the configuration is looked
 * up in the index. Results come in their natural order when they are Comparable.
 */
public class ObjectContainer {

	/**
	 * An object that is not Serializable, as written to the file: its class and field values.
	 */
	private static final class Shape implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Class<?> type;

		private final Object[] values;

		Shape(final Object object) {

			this.type = object.getClass();
			final List<Field> fields = ObjectContainer.fields(this.type);
			this.values = new Object[fields.size()];
			for (int i = 0; i < this.values.length; ++i) {
				this.values[i] = ObjectContainer.get(fields.get(i), object);
			}
		}

		Object create() throws ReflectiveOperationException {

			final Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			unsafe.setAccessible(true);
			final Object object = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), this.type);
			final List<Field> fields = ObjectContainer.fields(this.type);
			for (int i = 0; i < this.values.length; ++i) {
				fields.get(i).set(object, this.values[i]);
			}
			return object;
		}
	}

	/**
	 * The stored instances of a class by the value of a field.
	 */
	private static final class Index {

		final Class<?> type;

		final Field field;

		final Map<Object, Set<Object>> buckets = new HashMap<>();

		final Map<Object, Object> values = new IdentityHashMap<>();

		Index(final Class<?> type, final Field field) {

			this.type = type;
			this.field = field;
		}

		void add(final Object object) {

			this.remove(object);
			final Object value = ObjectContainer.get(this.field, object);
			this.values.put(object, value);
			this.buckets.computeIfAbsent(value, k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(object);
		}

		void remove(final Object object) {

			if (this.values.containsKey(object)) {
				this.buckets.get(this.values.remove(object)).remove(object);
			}
		}
	}

	private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

	/**
	 * @return the field of the class or its superclasses, NULL when none
	 */
	static Field field(final Class<?> type, final String name) {

		for (final Field field : ObjectContainer.fields(type)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * @return the stored fields of the class and its superclasses
	 */
	static List<Field> fields(final Class<?> type) {

		return ObjectContainer.FIELDS.computeIfAbsent(type, k -> {
			final List<Field> result = new ArrayList<>();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (final Field field : c.getDeclaredFields()) {
					if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
						field.setAccessible(true);
						result.add(field);
					}
				}
			}
			return result;
		});
	}

	static Object get(final Field field, final Object object) {

		try {
			return field.get(object);
		} catch (final IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private final Configuration configuration;

	private final File file;

	private final Set<Object> objects = Collections.newSetFromMap(new IdentityHashMap<>());

	private final Map<List<Object>, Index> indexes = new HashMap<>();

	ObjectContainer(final Configuration configuration, final File file) {

		this.configuration = configuration;
		this.file = file;
		if (!file.exists()) {
			return;
		}
		try (final ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))) {

			{
				this.enableResolveObject(true);
			}

			@Override
			protected Object resolveObject(final Object object) throws IOException {

				try {
					return object instanceof Shape
							? ((Shape) object).create()
							: object;
				} catch (final ReflectiveOperationException e) {
					throw new IOException(e);
				}
			}
		}) {
			@SuppressWarnings("unchecked")
			final List<Object> stored = (List<Object>) in.readObject();
			this.objects.addAll(stored);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		} catch (final ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Commits and closes.
	 */
	public void close() {

		this.commit();
	}

	/**
	 * Writes all stored objects to the file.
	 */
	public void commit() {

		final File temp = new File(this.file.getPath() + ".tmp");
		try {
			try (final ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp))) {

				{
					this.enableReplaceObject(true);
				}

				@Override
				protected Object replaceObject(final Object object) {

					return object instanceof Serializable
							? object
							: new Shape(object);
				}
			}) {
				out.writeObject(new ArrayList<>(this.objects));
			}
			Files.move(temp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @param object
	 *            a stored object, forgotten
	 */
	public void delete(final Object object) {

		if (this.objects.remove(object)) {
			for (final Index index : this.indexes.values()) {
				index.remove(object);
			}
		}
	}

	/**
	 * @return the objects that match the query
	 */
	private ObjectSet<Object> execute(final Query query) {

		Collection<Object> candidates = this.objects;
		for (final Query child : query.children()) {
			for (final Constraint constraint : child.constraints()) {
				final Index index = constraint.isEquality()
						? this.index(query.type(), child.field())
						: null;
				final Collection<Object> bucket = index == null
						? candidates
						: index.buckets.getOrDefault(constraint.value(), Collections.emptySet());
				if (bucket.size() < candidates.size()) {
					candidates = bucket;
				}
			}
		}
		final List<Object> result = new ArrayList<>();
		next : for (final Object object : candidates) {
			if (query.type() != null && !query.type().isInstance(object)) {
				continue;
			}
			for (final Query child : query.children()) {
				final Field field = ObjectContainer.field(object.getClass(), child.field());
				if (field == null) {
					continue next;
				}
				for (final Constraint constraint : child.constraints()) {
					if (!constraint.matches(ObjectContainer.get(field, object))) {
						continue next;
					}
				}
			}
			result.add(object);
		}
		for (final Query child : query.children()) {
			if (child.order() != 0) {
				result.sort((a, b) -> child.order() * Constraint.compare(
						ObjectContainer.get(ObjectContainer.field(a.getClass(), child.field()), a),
						ObjectContainer.get(ObjectContainer.field(b.getClass(), child.field()), b)));
			}
		}
		return new ObjectSet<>(result);
	}

	/**
	 * @return the index of the field for the class or a superclass when the configuration asks
	 *         for one, NULL otherwise
	 */
	private Index index(final Class<?> type, final String name) {

		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			if (this.configuration.isIndexed(c, name)) {
				final Class<?> indexed = c;
				return this.indexes.computeIfAbsent(List.of(c, name), k -> {
					final Index index = new Index(indexed, ObjectContainer.field(indexed, name));
					this.objects.stream().filter(indexed::isInstance).forEach(index::add);
					return index;
				});
			}
		}
		return null;
	}

	/**
	 * @return a new query over the stored objects
	 */
	public Query query() {

		return new Query(this::execute, null);
	}

	/**
	 * @param example
	 *            fields that are not NULL, zero or false must match
	 * @return the stored objects of the example's class that match
	 */
	public <T> ObjectSet<T> queryByExample(final Object example) {

		final Query query = this.query();
		query.constrain(example.getClass());
		for (final Field field : ObjectContainer.fields(example.getClass())) {
			final Object value = ObjectContainer.get(field, example);
			if (value != null && !value.equals(Boolean.FALSE) && !(value instanceof Number && ((Number) value).doubleValue() == 0)) {
				query.descend(field.getName()).constrain(value);
			}
		}
		@SuppressWarnings("unchecked")
		final ObjectSet<T> result = (ObjectSet<T>) query.execute();
		return result;
	}

	/**
	 * @param object
	 *            stored, or updated when stored already
	 */
	public void store(final Object object) {

		this.objects.add(object);
		for (final Index index : this.indexes.values()) {
			if (index.type.isInstance(object)) {
				index.add(object);
			}
		}
	}
}
