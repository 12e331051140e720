package ru.elteza.ae3.help;

import ru.elteza.ae3.base.BaseObject;

/** Conversions of loosely typed values. */
public final class Convert {
	/** Any Java value, or a script value, which stands for its Java value. */
	public static final class Any {
		/** @param <T> the type wanted
		 * @param object any object
		 * @return the same object, cast without a check */
		@SuppressWarnings("unchecked")
		public static <T> T toAny(final Object object) {
			return (T) object;
		}

		/** @param object a character, a one-character string or a character code
		 * @param defaultValue when it is none of these
		 * @return the character */
		public static char toChar(final Object object, final char defaultValue) {
			final Object value = Any.javaValue(object);
			if (value instanceof Character) {
				return ((Character) value).charValue();
			}
			if (value instanceof Number) {
				return (char) ((Number) value).intValue();
			}
			if (value instanceof CharSequence && ((CharSequence) value).length() == 1) {
				return ((CharSequence) value).charAt(0);
			}
			return defaultValue;
		}

		/** @param object a number or its text
		 * @param defaultValue when it is null or not a number
		 * @return the number */
		public static double toDouble(final Object object, final double defaultValue) {
			final Object value = Any.javaValue(object);
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			}
			if (value == null) {
				return defaultValue;
			}
			try {
				return Double.parseDouble(value.toString().trim());
			} catch (final NumberFormatException e) {
				return defaultValue;
			}
		}

		/** @param object a number or its text
		 * @param defaultValue when it is null or not an integer
		 * @return the number, fractions cut off */
		public static int toInt(final Object object, final int defaultValue) {
			final Object value = Any.javaValue(object);
			if (value instanceof Number) {
				return ((Number) value).intValue();
			}
			if (value == null) {
				return defaultValue;
			}
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (final NumberFormatException e) {
				return defaultValue;
			}
		}

		/** @param object a number or its text
		 * @param defaultValue when it is null or not an integer
		 * @return the number, fractions cut off */
		public static long toLong(final Object object, final long defaultValue) {
			final Object value = Any.javaValue(object);
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			if (value == null) {
				return defaultValue;
			}
			try {
				return Long.parseLong(value.toString().trim());
			} catch (final NumberFormatException e) {
				return defaultValue;
			}
		}

		/** @param object any object
		 * @return the Java value of a script value, the object itself otherwise */
		private static Object javaValue(final Object object) {
			return object instanceof BaseObject
				? ((BaseObject) object).baseValue()
				: object;
		}

		private Any() {
			// static
		}
	}

	/** Arrays. */
	public static final class Array {
		/** @param <T> the element type wanted
		 * @param array any array
		 * @return the same array, cast without a check */
		@SuppressWarnings("unchecked")
		public static <T> T[] toAny(final Object[] array) {
			return (T[]) array;
		}

		private Array() {
			// static
		}
	}

	/** Settings: named properties of an object, missing, undefined or null ones giving the
	 * default. */
	public static final class MapEntry {
		private static final long[] PERIOD_UNITS = {
				1L, 1000L, 60L * 1000, 60L * 60 * 1000, 24L * 60 * 60 * 1000, 7L * 24 * 60 * 60 * 1000
		};

		private static final String[] PERIOD_NAMES = {
				"ms", "s", "m", "h", "d", "w"
		};

		/** @param object the settings
		 * @param key the name
		 * @param defaultValue when missing or neither a boolean nor true or false
		 * @return the setting: a boolean, a number (true when not 0) or the text true or false */
		public static boolean toBoolean(final BaseObject object, final String key, final boolean defaultValue) {
			final Object value = MapEntry.value(object, key);
			if (value instanceof Boolean) {
				return ((Boolean) value).booleanValue();
			}
			if (value instanceof Number) {
				return ((Number) value).doubleValue() != 0;
			}
			if (value == null) {
				return defaultValue;
			}
			final String text = value.toString().trim();
			if ("true".equalsIgnoreCase(text)) {
				return true;
			}
			if ("false".equalsIgnoreCase(text)) {
				return false;
			}
			return defaultValue;
		}

		/** @param object the settings
		 * @param key the name
		 * @param defaultValue when missing or not an integer
		 * @return the setting */
		public static int toInt(final BaseObject object, final String key, final int defaultValue) {
			return Any.toInt(MapEntry.value(object, key), defaultValue);
		}

		/** @param object the settings
		 * @param key the name
		 * @param defaultValue when missing or not a period
		 * @return the setting in milliseconds: a number is milliseconds, a text is a number with
		 *         an optional unit: 250ms, 10s, 5m, 2h, 1d, 1w */
		public static long toPeriod(final BaseObject object, final String key, final long defaultValue) {
			final Object value = MapEntry.value(object, key);
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			if (value == null) {
				return defaultValue;
			}
			final String text = value.toString().trim().toLowerCase();
			int end = 0;
			while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
				++end;
			}
			final String unit = text.substring(end).trim();
			final double number;
			try {
				number = Double.parseDouble(text.substring(0, end));
			} catch (final NumberFormatException e) {
				return defaultValue;
			}
			if (unit.isEmpty()) {
				return (long) number;
			}
			for (int i = 0; i < MapEntry.PERIOD_NAMES.length; ++i) {
				if (MapEntry.PERIOD_NAMES[i].equals(unit)) {
					return (long) (number * MapEntry.PERIOD_UNITS[i]);
				}
			}
			return defaultValue;
		}

		/** @return the Java value of the property, null when missing, undefined or null */
		private static Object value(final BaseObject object, final String key) {
			final BaseObject value = object.baseGet(key, BaseObject.UNDEFINED);
			return value == BaseObject.UNDEFINED || value == BaseObject.NULL
				? null
				: value.baseValue();
		}

		private MapEntry() {
			// static
		}
	}

	private Convert() {
		// static
	}
}
