package ru.elteza.ae3.help;

/** Debugging notes on values. */
public final class ExecValueFormat {
	/** Appends a comment naming the Java class of the value.
	 *
	 * @param builder where to
	 * @param o the value
	 * @param note what the value was taken for */
	public static void moreDebug(final StringBuilder builder, final Object o, final String note) {
		builder.append(" /* ").append(note).append(", class=").append(o.getClass().getName()).append(" */");
	}

	private ExecValueFormat() {
		// static
	}
}
