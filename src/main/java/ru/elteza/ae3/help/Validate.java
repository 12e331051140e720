package ru.elteza.ae3.help;

/** Checks of values. */
public final class Validate {
	/** Ranges. */
	public static final class Fit {
		/** @param value a value
		 * @param min least allowed
		 * @param max greatest allowed
		 * @param defaultValue when the value is out of [min..max]
		 * @return the value when it fits, the default otherwise */
		public static int value(final int value, final int min, final int max, final int defaultValue) {
			return value < min || value > max
				? defaultValue
				: value;
		}

		private Fit() {
			// static
		}
	}

	private Validate() {
		// static
	}
}
