package ru.elteza.ae3.help;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

/** Text forms of values: numbers, sizes, periods, dates, throwables, ECMAScript and XML text. */
public final class Format {
	/** Short forms for people to read. */
	public static final class Compact {
		private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneId.systemDefault());

		/** @param millis a date in milliseconds since the epoch
		 * @return the date in local time, as 2024-05-01 13:45 */
		public static String date(final long millis) {
			return Compact.DATE.format(Instant.ofEpochMilli(millis));
		}

		/** @param bytes a size
		 * @return the size in binary units, as 512, 1.5K, 20M, 3.2G */
		public static String toBytes(final long bytes) {
			return Format.scaled(bytes, 1024, "KMGTPE");
		}

		/** @param value a number
		 * @return the number with at most two fraction digits, large ones in thousands: 12.5,
		 *         3.45k, 12M */
		public static String toDecimal(final double value) {
			return Format.scaled(value, 1000, "kMGTPE");
		}

		/** @param millis a period in milliseconds
		 * @return its two largest units, as 2d 3h, 5m 12s, 350ms */
		public static String toPeriod(final long millis) {
			return Format.period(millis, 2);
		}

		private Compact() {
			// static
		}
	}

	/** Values described for debugging: indented ECMAScript-like source. */
	public static final class Describe {
		private static final AbstractFormatDescribeImpl IMPL = new ImplementFormatDescribe();

		/** how deep values are written */
		private static final int LEVELS = 5;

		/** Appends the indentation of a line: the line start given, then a tab a level.
		 *
		 * @param builder where to
		 * @param ident what each line starts with
		 * @param level the nesting level */
		public static void ident(final StringBuilder builder, final String ident, final int level) {
			builder.append(ident);
			for (int i = level; i > 0; --i) {
				builder.append('\t');
			}
		}

		/** @param o any value: a Java value is described as the script value it gives
		 * @param ident what each following line starts with
		 * @return the description of the value: its own when it gives one, else its text */
		public static String toDescription(final Object o, final String ident) {
			return Describe.IMPL.toDescription(new StringBuilder(), Base.forUnknown(o), ident, 0, 0, Describe.LEVELS).toString();
		}

		/** @param o any value
		 * @param ident what each following line starts with
		 * @return the value as indented ECMAScript-like source for debugging */
		public static String toEcmaSource(final BaseObject o, final String ident) {
			return Describe.IMPL.toEcmaSource(new StringBuilder(), o, ident, 0, 0, Describe.LEVELS).toString();
		}

		/** Appends the text, as a double-quoted ECMAScript string literal or as it is.
		 *
		 * @param builder where to
		 * @param text any text, null for null
		 * @param quoted true for a string literal
		 * @return builder */
		public static StringBuilder toEcmaString(final StringBuilder builder, final String text, final boolean quoted) {
			if (text == null) {
				return builder.append("null");
			}
			return quoted
				? Ecma.string(builder, text)
				: builder.append(text);
		}

		private Describe() {
			// static
		}
	}

	/** ECMAScript source text. */
	public static final class Ecma {
		private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);

		/** @param date a date
		 * @return the date as Date.prototype.toISOString writes it, in UTC */
		public static String date(final Date date) {
			return Ecma.DATE.format(date.toInstant());
		}

		/** @param text any text
		 * @return the text as a double-quoted ECMAScript string literal */
		public static String string(final CharSequence text) {
			return Ecma.string(new StringBuilder(text.length() + 8), text).toString();
		}

		/** Appends the text as a double-quoted ECMAScript string literal.
		 *
		 * @param builder where to
		 * @param text any text
		 * @return builder */
		public static StringBuilder string(final StringBuilder builder, final CharSequence text) {
			builder.append('"');
			final int length = text.length();
			for (int i = 0; i < length; ++i) {
				final char c = text.charAt(i);
				switch (c) {
					case '"' :
						builder.append("\\\"");
						break;
					case '\\' :
						builder.append("\\\\");
						break;
					case '\n' :
						builder.append("\\n");
						break;
					case '\r' :
						builder.append("\\r");
						break;
					case '\t' :
						builder.append("\\t");
						break;
					case '\b' :
						builder.append("\\b");
						break;
					case '\f' :
						builder.append("\\f");
						break;
					default :
						if (c < ' ' || c == '\u2028' || c == '\u2029') {
							builder.append(String.format("\\u%04x", Integer.valueOf(c)));
						} else {
							builder.append(c);
						}
				}
			}
			return builder.append('"');
		}

		private Ecma() {
			// static
		}
	}

	/** Full forms, nothing left out. */
	public static final class Exact {
		/** @param millis a period in milliseconds
		 * @return all its non-zero units, as 2d 3h 5m 12s 350ms */
		public static String toPeriod(final long millis) {
			return Format.period(millis, Integer.MAX_VALUE);
		}

		private Exact() {
			// static
		}
	}

	/** Plain text. */
	public static final class Text {
		/** Appends the text, with ident after every line feed in it.
		 *
		 * @param builder where to
		 * @param text any text
		 * @param ident what each following line starts with
		 * @return builder */
		public static StringBuilder identNewLines(final StringBuilder builder, final String text, final String ident) {
			final int length = text.length();
			for (int i = 0; i < length; ++i) {
				final char c = text.charAt(i);
				builder.append(c);
				if (c == '\n') {
					builder.append(ident);
				}
			}
			return builder;
		}

		private Text() {
			// static
		}
	}

	/** Throwables. */
	public static final class Throwable {
		/** @param message what was being done
		 * @param t the throwable
		 * @return the message, then the throwable as {@link #toText(java.lang.Throwable)} writes it */
		public static String toText(final String message, final java.lang.Throwable t) {
			return message + "\r\n" + Throwable.toText(t);
		}

		/** @param t the throwable
		 * @return its class, message and stack, with its causes */
		public static String toText(final java.lang.Throwable t) {
			final StringWriter writer = new StringWriter();
			try (final PrintWriter printer = new PrintWriter(writer)) {
				t.printStackTrace(printer);
			}
			return writer.toString();
		}

		private Throwable() {
			// static
		}
	}

	/** The web: HTTP headers. */
	public static final class Web {
		private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

		/** @param date a date
		 * @return the date as HTTP writes it (RFC 1123): Sun, 06 Nov 1994 08:49:37 GMT */
		public static String date(final Date date) {
			return Web.DATE.format(date.toInstant());
		}

		/** @param millis a date in milliseconds since the epoch
		 * @return the date as HTTP writes it (RFC 1123): Sun, 06 Nov 1994 08:49:37 GMT */
		public static String date(final long millis) {
			return Web.DATE.format(Instant.ofEpochMilli(millis));
		}

		private Web() {
			// static
		}
	}

	/** XML text. */
	public static final class Xml {
		/** Appends the text as a double-quoted XML attribute value.
		 *
		 * @param text any text
		 * @param out where to
		 * @throws IOException from out */
		public static void xmlAttributeValueImpl(final CharSequence text, final Appendable out) throws IOException {
			out.append('"');
			final int length = text.length();
			for (int i = 0; i < length; ++i) {
				final char c = text.charAt(i);
				if (c == '"') {
					out.append("&quot;");
				} else {
					Xml.escape(c, out);
				}
			}
			out.append('"');
		}

		/** Appends the text escaped as XML element content.
		 *
		 * @param text any text
		 * @param out where to
		 * @throws IOException from out */
		public static void xmlNodeValueImpl(final CharSequence text, final Appendable out) throws IOException {
			final int length = text.length();
			for (int i = 0; i < length; ++i) {
				Xml.escape(text.charAt(i), out);
			}
		}

		private static void escape(final char c, final Appendable out) throws IOException {
			switch (c) {
				case '&' :
					out.append("&amp;");
					break;
				case '<' :
					out.append("&lt;");
					break;
				case '>' :
					out.append("&gt;");
					break;
				default :
					out.append(c);
			}
		}

		private Xml() {
			// static
		}
	}

	private static final long[] PERIOD_UNITS = {
			24L * 60 * 60 * 1000, 60L * 60 * 1000, 60L * 1000, 1000L, 1L
	};

	private static final String[] PERIOD_NAMES = {
			"d", "h", "m", "s", "ms"
	};

	/** @param millis a period
	 * @param units how many units to write at most, from the largest non-zero one
	 * @return the period, as 2d 3h 5m */
	private static String period(final long millis, final int units) {
		if (millis < 0) {
			return "-" + Format.period(-millis, units);
		}
		if (millis == 0) {
			return "0ms";
		}
		final StringBuilder builder = new StringBuilder();
		long left = millis;
		int written = 0;
		for (int i = 0; i < Format.PERIOD_UNITS.length && written < units; ++i) {
			final long count = left / Format.PERIOD_UNITS[i];
			left %= Format.PERIOD_UNITS[i];
			if (count > 0) {
				if (builder.length() > 0) {
					builder.append(' ');
				}
				builder.append(count).append(Format.PERIOD_NAMES[i]);
			}
			if (builder.length() > 0) {
				++written;
			}
		}
		return builder.toString();
	}

	/** @param value a number
	 * @param base 1000 or 1024
	 * @param suffixes one letter for each power of base
	 * @return the number divided down below base, with at most two fraction digits and the
	 *         letter of the power */
	private static String scaled(final double value, final int base, final String suffixes) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return String.valueOf(value);
		}
		double scaled = value;
		int power = 0;
		while (Math.abs(scaled) >= base && power < suffixes.length()) {
			scaled /= base;
			++power;
		}
		final String number = BigDecimal.valueOf(scaled).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		return power == 0
			? number
			: number + suffixes.charAt(power - 1);
	}

	private Format() {
		// static
	}
}
