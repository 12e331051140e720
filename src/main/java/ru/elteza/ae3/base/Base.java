package ru.elteza.ae3.base;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.IntStream;

import ru.elteza.ae3.base.reflected.BaseReflectedArrayJavaByte;
import ru.elteza.ae3.base.reflected.BaseReflectedClass;
import ru.elteza.ae3.base.reflected.BaseReflectedList;
import ru.elteza.ae3.base.reflected.BaseReflectedObject;
import ru.elteza.ae3.reflect.ControlType;
import ru.elteza.ae3.reflect.Reflect;

/** Helpers of the object model: values from Java values, typed reads, keys. */
public final class Base {
	/** @param value any string
	 * @return a String object, as 'new String(value)' */
	public static BaseObject createStringObject(final String value) {
		return new BaseNativeString(value);
	}

	/** @param value a number
	 * @return the primitive number */
	public static BasePrimitiveNumber forDouble(final double value) {
		if (value == (int) value && (value != 0 || 1 / value > 0)) {
			return Base.forInteger((int) value);
		}
		if (value == (long) value && value != 0) {
			return Base.forLong((long) value);
		}
		if (Double.isNaN(value)) {
			return BasePrimitiveNumber.NAN;
		}
		return new PrimitiveNumberDouble(value);
	}

	/** @param value a number
	 * @return the primitive number, interned */
	public static BasePrimitiveNumber forInteger(final int value) {
		return ImplementBase.CACHE_INT.cacheGetCreateInternal(value).getPrimitive();
	}

	/** @param value a number
	 * @return the primitive number, interned */
	public static BasePrimitiveNumber forLong(final long value) {
		if (value == (int) value) {
			return Base.forInteger((int) value);
		}
		return ImplementBase.CACHE_LNG.cacheGetCreateInternal(value).getPrimitive();
	}

	/** @return null, as a value of any type
	 * @param <T> the type wanted */
	@SuppressWarnings("unchecked")
	public static <T> BasePrimitive<T> forNull() {
		return (BasePrimitive<T>) BaseObject.NULL;
	}

	/** @param value a number
	 * @return the number as a primitive string, as ECMAScript writes it */
	public static BasePrimitiveString forString(final double value) {
		return Base.forString(Base.toString(value));
	}

	/** @param value a string
	 * @return the primitive string, interned; null for null */
	public static BasePrimitiveString forString(final CharSequence value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BasePrimitiveString) {
			return (BasePrimitiveString) value;
		}
		if (value.length() == 0) {
			return BaseString.EMPTY;
		}
		return ImplementBase.CACHE_STR.cacheGetCreateInternal(value.toString()).getPrimitive();
	}

	/** @param throwable any throwable
	 * @return an error object that can be thrown */
	public static BaseAbstractException forThrowable(final Throwable throwable) {
		if (throwable instanceof BaseAbstractException) {
			return (BaseAbstractException) throwable;
		}
		if (throwable instanceof java.lang.reflect.InvocationTargetException && throwable.getCause() != null) {
			// a reflected Java method threw: its own exception is passed on
			return Base.forThrowable(throwable.getCause());
		}
		return new BaseNativeError(throwable.getMessage() == null
			? throwable.getClass().getName()
			: throwable.getMessage(), throwable);
	}

	/** @param object any Java value
	 * @return the script value for it */
	public static BaseObject forUnknown(final Object object) {
		if (object == null) {
			return BaseObject.NULL;
		}
		if (object instanceof BaseObject) {
			return (BaseObject) object;
		}
		if (object instanceof CharSequence) {
			return Base.forString((CharSequence) object);
		}
		if (object instanceof Boolean) {
			return ((Boolean) object).booleanValue()
				? BaseObject.TRUE
				: BaseObject.FALSE;
		}
		if (object instanceof Integer || object instanceof Short || object instanceof Byte) {
			return Base.forInteger(((Number) object).intValue());
		}
		if (object instanceof Long) {
			return Base.forLong(((Long) object).longValue());
		}
		if (object instanceof Number) {
			return Base.forDouble(((Number) object).doubleValue());
		}
		if (object instanceof Character) {
			return Base.forString(object.toString());
		}
		if (object instanceof Date) {
			return new BaseDate(((Date) object).getTime());
		}
		if (object instanceof Map<?, ?>) {
			return Base.fromMap((Map<?, ?>) object);
		}
		if (object instanceof Throwable) {
			return Base.forThrowable((Throwable) object);
		}
		final Class<?> cls = object.getClass();
		if (cls.isArray()) {
			if (object instanceof Object[]) {
				return new BaseReflectedList<>(Arrays.asList((Object[]) object));
			}
			if (object instanceof byte[]) {
				return new BaseReflectedArrayJavaByte((byte[]) object);
			}
			if (object instanceof int[] || object instanceof long[] || object instanceof boolean[] || object instanceof char[]) {
				return ((ControlType<Object, ?>) Reflect.getConverter(cls)).convertJavaToAnyNative(object);
			}
			// short[], float[], double[]: a copy that can't be changed
			return new BaseReflectedList<>(IntStream.range(0, Array.getLength(object)).mapToObj(i -> Array.get(object, i)).toList());
		}
		if (object instanceof List<?>) {
			return new BaseReflectedList<>((List<?>) object);
		}
		if (object instanceof Class<?>) {
			return new BaseReflectedClass((Class<?>) object);
		}
		return new BaseReflectedObject<>(object, Reflect.classToBasePrototype(cls));
	}

	/** @param map a Java map
	 * @return new object with the map's entries as properties */
	public static BaseMap fromMap(final Map<?, ?> map) {
		final BaseNativeObject result = new BaseNativeObject();
		for (final Map.Entry<?, ?> entry : map.entrySet()) {
			result.baseDefine(String.valueOf(entry.getKey()), Base.forUnknown(entry.getValue()));
		}
		return result;
	}

	/** @param object where from
	 * @param key property name
	 * @param defaultValue when there is no such property
	 * @return the value */
	public static BaseObject get(final BaseObject object, final String key, final BaseObject defaultValue) {
		return object == null
			? defaultValue
			: object.baseGet(key, defaultValue);
	}

	/** @param object where from
	 * @param key property name
	 * @param defaultValue when there is no such property, or it is undefined or null
	 * @return the value as a boolean */
	public static boolean getBoolean(final BaseObject object, final String key, final boolean defaultValue) {
		final BaseObject value = Base.getValue(object, key);
		return value == null
			? defaultValue
			: value.baseToJavaBoolean();
	}

	/** @param array where from
	 * @param index element index
	 * @param defaultValue when there is no such element, or it is undefined or null
	 * @return the value as an int */
	public static int getInt(final BaseArray array, final int index, final int defaultValue) {
		final BaseObject value = array.baseGet(index, null);
		return value == null || value == BaseObject.UNDEFINED || value == BaseObject.NULL
			? defaultValue
			: value.baseToJavaInteger();
	}

	/** @param object where from
	 * @param key property name
	 * @param defaultValue when there is no such property, or it is undefined or null
	 * @return the value as an int */
	public static int getInt(final BaseObject object, final String key, final int defaultValue) {
		final BaseObject value = Base.getValue(object, key);
		return value == null
			? defaultValue
			: value.baseToJavaInteger();
	}

	/** @param object where from
	 * @param key property name
	 * @param defaultValue when there is no such property, or it is undefined or null
	 * @return the Java value */
	public static Object getJava(final BaseObject object, final String key, final Object defaultValue) {
		final BaseObject value = Base.getValue(object, key);
		return value == null
			? defaultValue
			: value.baseValue();
	}

	/** @param object where from
	 * @param key property name
	 * @param defaultValue when there is no such property, or it is undefined or null
	 * @return the value as a long */
	public static long getLong(final BaseObject object, final String key, final long defaultValue) {
		final BaseObject value = Base.getValue(object, key);
		return value == null
			? defaultValue
			: value.baseToJavaLong();
	}

	/** @param array where from
	 * @param index element index
	 * @param defaultValue when there is no such element, or it is undefined or null
	 * @return the value as a string */
	public static String getString(final BaseArray array, final int index, final String defaultValue) {
		final BaseObject value = array.baseGet(index, null);
		return value == null || value == BaseObject.UNDEFINED || value == BaseObject.NULL
			? defaultValue
			: value.baseToJavaString();
	}

	/** @param object where from
	 * @param key property name
	 * @param defaultValue when there is no such property, or it is undefined or null
	 * @return the value as a string */
	public static String getString(final BaseObject object, final String key, final String defaultValue) {
		final BaseObject value = Base.getValue(object, key);
		return value == null
			? defaultValue
			: value.baseToJavaString();
	}

	private static BaseObject getValue(final BaseObject object, final String key) {
		if (object == null) {
			return null;
		}
		final BaseObject value = object.baseGet(key, null);
		return value == BaseObject.UNDEFINED || value == BaseObject.NULL
			? null
			: value;
	}

	/** @param object any object
	 * @return true when it or its prototypes have enumerable properties */
	public static boolean hasKeys(final BaseObject object) {
		for (BaseObject current = object; current != null; current = current.basePrototype()) {
			if (current.baseHasKeysOwn()) {
				return true;
			}
		}
		return false;
	}

	/** @param keys property names
	 * @return the same names as primitive strings */
	public static Iterator<? extends BasePrimitive<?>> iteratorPrimitiveSafe(final Iterator<String> keys) {
		return new Iterator<BasePrimitiveString>() {
			@Override
			public boolean hasNext() {
				return keys.hasNext();
			}

			@Override
			public BasePrimitiveString next() {
				return Base.forString(keys.next());
			}
		};
	}

	/** @param first names
	 * @param second more names
	 * @return the names of both, each once */
	public static Iterator<? extends CharSequence> joinIterators(final Iterator<? extends CharSequence> first, final Iterator<? extends CharSequence> second) {
		return Base.joinUnique(first, second, CharSequence::toString);
	}

	/** @param first names
	 * @param second more names
	 * @return the names of both, each once */
	public static Iterator<String> joinIteratorsAsString(final Iterator<String> first, final Iterator<String> second) {
		return Base.joinUnique(first, second, s -> s);
	}

	/** @param first names
	 * @param second more names
	 * @return the names of both, each once */
	public static Iterator<? extends BasePrimitive<?>> joinIteratorsPrimitive(final Iterator<? extends BasePrimitive<?>> first, final Iterator<? extends BasePrimitive<?>> second) {
		return Base.joinUnique(first, second, BaseObject::baseToJavaString);
	}

	private static <T> Iterator<T> joinUnique(final Iterator<? extends T> first, final Iterator<? extends T> second, final java.util.function.Function<T, String> key) {
		final Set<String> seen = new HashSet<>();
		return new Iterator<>() {
			private T next;

			@Override
			public boolean hasNext() {
				while (this.next == null) {
					final Iterator<? extends T> source = first.hasNext()
						? first
						: second;
					if (!source.hasNext()) {
						return false;
					}
					final T candidate = source.next();
					if (seen.add(key.apply(candidate))) {
						this.next = candidate;
					}
				}
				return true;
			}

			@Override
			public T next() {
				if (!this.hasNext()) {
					throw new NoSuchElementException();
				}
				final T result = this.next;
				this.next = null;
				return result;
			}
		};
	}

	/** @param object any object
	 * @return enumerable property names of it and its prototypes, each once */
	public static Iterator<String> keys(final BaseObject object) {
		return Base.keys(object, null);
	}

	/** @param object any object
	 * @param until the prototype where the walk stops, not looked into
	 * @return enumerable property names of it and its prototypes, each once */
	public static Iterator<String> keys(final BaseObject object, final BaseObject until) {
		final Set<String> keys = new java.util.LinkedHashSet<>();
		for (BaseObject current = object; current != null && current != until; current = current.basePrototype()) {
			for (final Iterator<String> i = current.baseKeysOwn(); i.hasNext();) {
				keys.add(i.next());
			}
		}
		return keys.iterator();
	}

	/** @param object any object
	 * @return Object.entries */
	public static BaseArrayDynamic<?> objectEntriesArray(final BaseObject object) {
		final BaseArrayDynamic<?> result = BaseObject.createArray();
		final BaseObject source = Base.ownIndexed(object);
		for (final Iterator<String> i = Base.keysOwnIndexed(source); i.hasNext();) {
			final String key = i.next();
			final BaseArrayDynamic<?> entry = BaseObject.createArray(2);
			entry.baseDefaultPush(Base.forString(key));
			entry.baseDefaultPush(source.baseGet(key, BaseObject.UNDEFINED));
			result.baseDefaultPush(entry);
		}
		return result;
	}

	/** @param object any object
	 * @return Object.keys */
	public static BaseArrayDynamic<?> objectKeysArray(final BaseObject object) {
		final BaseArrayDynamic<?> result = BaseObject.createArray();
		for (final Iterator<String> i = Base.keysOwnIndexed(Base.ownIndexed(object)); i.hasNext();) {
			result.baseDefaultPush(Base.forString(i.next()));
		}
		return result;
	}

	/** @param object any object
	 * @return Object.values */
	public static BaseArrayDynamic<?> objectValuesArray(final BaseObject object) {
		final BaseArrayDynamic<?> result = BaseObject.createArray();
		final BaseObject source = Base.ownIndexed(object);
		for (final Iterator<String> i = Base.keysOwnIndexed(source); i.hasNext();) {
			result.baseDefaultPush(source.baseGet(i.next(), BaseObject.UNDEFINED));
		}
		return result;
	}

	/** @param object any object
	 * @return a string as the array of its characters, any other object as it is */
	private static BaseObject ownIndexed(final BaseObject object) {
		if (!object.baseIsPrimitiveString()) {
			return object;
		}
		final String string = object.baseToJavaString();
		final BaseArrayDynamic<?> characters = BaseObject.createArray(string.length());
		for (int i = 0; i < string.length(); ++i) {
			characters.baseDefaultPush(Base.forString(string.substring(i, i + 1)));
		}
		return characters;
	}

	/** @param object any object
	 * @return the indices of an array, then the own enumerable property names */
	private static Iterator<String> keysOwnIndexed(final BaseObject object) {
		final BaseArray array = object.baseArray();
		if (array == null) {
			return object.baseKeysOwn();
		}
		final List<String> keys = new java.util.ArrayList<>();
		for (int i = 0; i < array.length(); ++i) {
			keys.add(Integer.toString(i));
		}
		object.baseKeysOwn().forEachRemaining(keys::add);
		return keys.iterator();
	}

	/** Makes the object not extensible and its properties not configurable.
	 *
	 * @param object the object
	 * @return the object */
	public static BaseObject seal(final BaseObject object) {
		if (object instanceof BaseEditableAbstract) {
			((BaseEditableAbstract) object).baseSeal();
		}
		return object;
	}

	/** @param string a date: ISO-8601, or as HTTP and Date.prototype.toUTCString write it
	 * @return milliseconds since the epoch
	 * @throws ParseException when it is none of these */
	public static long toDateMillis(final String string) throws ParseException {
		final String text = string.trim();
		try {
			return OffsetDateTime.parse(text).toInstant().toEpochMilli();
		} catch (final DateTimeParseException e) {
			// try the next form
		}
		try {
			return java.time.LocalDate.parse(text).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
		} catch (final DateTimeParseException e) {
			// try the next form
		}
		try {
			return java.time.LocalDateTime.parse(text).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (final DateTimeParseException e) {
			// try the next form
		}
		try {
			return ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (final DateTimeParseException e) {
			throw new ParseException("Invalid Date: " + text, 0);
		}
	}

	/** @param name a property name
	 * @return the array index it names, -1 when it names none */
	static int toIndex(final String name) {
		final int length = name.length();
		if (length == 0 || length > 10 || length > 1 && name.charAt(0) == '0') {
			return -1;
		}
		long index = 0;
		for (int i = 0; i < length; ++i) {
			final char c = name.charAt(i);
			if (c < '0' || c > '9') {
				return -1;
			}
			index = index * 10 + c - '0';
		}
		return index > Integer.MAX_VALUE
			? -1
			: (int) index;
	}

	/** @param value a number
	 * @return the number as ECMAScript writes it */
	public static String toString(final double value) {
		if (Double.isNaN(value)) {
			return "NaN";
		}
		if (Double.isInfinite(value)) {
			return value > 0
				? "Infinity"
				: "-Infinity";
		}
		if (value == 0) {
			return "0";
		}
		if (value == (long) value && Math.abs(value) < 1e21) {
			return Long.toString((long) value);
		}
		final BigDecimal decimal = new BigDecimal(Double.toString(value)).stripTrailingZeros();
		final String digits = decimal.unscaledValue().abs().toString();
		final int k = digits.length();
		final int n = k - decimal.scale();
		final String sign = value < 0
			? "-"
			: "";
		if (k <= n && n <= 21) {
			return sign + digits + "0".repeat(n - k);
		}
		if (0 < n && n <= 21) {
			return sign + digits.substring(0, n) + '.' + digits.substring(n);
		}
		if (-6 < n && n <= 0) {
			return sign + "0." + "0".repeat(-n) + digits;
		}
		final int exponent = n - 1;
		return sign + digits.charAt(0) + (k > 1
			? "." + digits.substring(1)
			: "") + 'e' + (exponent < 0
				? "-"
				: "+") + Math.abs(exponent);
	}

	private Base() {
		// static
	}
}
