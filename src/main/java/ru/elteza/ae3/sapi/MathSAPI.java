package ru.elteza.ae3.sapi;

import java.util.concurrent.ThreadLocalRandom;

import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.reflect.Reflect;
import ru.elteza.ae3.reflect.ReflectionExplicit;
import ru.elteza.ae3.reflect.ReflectionHidden;

/** SAPI Math class. */
public final class MathSAPI {
	/** Euler's number. */
	public static final double E  = 2.718281828459045d;
	
	/** Pi, Archimedes' constant. */
	public static final double PI = 3.141592653589793d;
	
	/** @param o
	 * @return {@link Number} like {@link Long} or {@link Double} */
	public static final Number abs(final Object o) {
		
		// A null argument is an error here rather than being treated as 0. Every one-argument
		// method below follows the same rule.
		if (o == null) {
			throw new IllegalArgumentException("Math.abs(a) - argument expected");
		}
		{
			final Class<?> c = o.getClass();
			// Only Integer and Long values keep an integral result. Short, Byte, Float and any
			// other input take the double path below.
			if (c == long.class || c == Long.class || c == int.class || c == Integer.class) {
				final long value = Convert.Any.toLong(o, 0L);
				// Math.abs(Long.MIN_VALUE) returns Long.MIN_VALUE, so that one input stays
				// negative.
				return Reflect.getLong(Math.abs(value));
			}
			{
				return Double.valueOf(Math.abs(Convert.Any.toDouble(o, 0d)));
			}
		}
	}
	
	/** @param o
	 * @return double */
	public static final double acos(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.acos(a) - argument expected");
		}
		// Inputs outside [-1, 1] give NaN, as Math.acos does.
		return Math.acos(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param o
	 * @return double */
	public static final double asin(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.asin(a) - argument expected");
		}
		return Math.asin(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param o
	 * @return double */
	public static final double atan(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.atan(a) - argument expected");
		}
		return Math.atan(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param o
	 * @return double */
	public static final double ceil(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.ceil(a) - argument expected");
		}
		return Math.ceil(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param o
	 * @return double */
	public static final double cos(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.cos(a) - argument expected");
		}
		return Math.cos(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param o
	 * @return double */
	public static final double exp(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.exp(a) - argument expected");
		}
		return Math.exp(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param o
	 * @return double */
	public static final double floor(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.floor(a) - argument expected");
		}
		return Math.floor(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param o
	 * @return double */
	public static final double log(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.log(a) - argument expected");
		}
		// log(0) is -Infinity and a negative input gives NaN.
		return Math.log(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param a
	 * @param b
	 * @return double */
	public static final double max(final double a, final double b) {
		
		// The parameters are primitives, so there is no null check or Convert step as in the
		// one-argument methods.
		return Math.max(a, b);
	}
	
	/** @param a
	 * @param b
	 * @return double */
	public static final double min(final double a, final double b) {
		
		return Math.min(a, b);
	}
	
	/** @param a
	 * @param b
	 * @return double */
	public static final double pow(final double a, final double b) {
		
		return Math.pow(a, b);
	}
	
	/** @return double */
	public static final double rand() {
		
		// rand() and random() are the same: a value in [0, 1).
		return ThreadLocalRandom.current().nextDouble();
	}
	
	/** @return double */
	public static final double random() {
		
		return ThreadLocalRandom.current().nextDouble();
	}
	
	/** @param o
	 * @return int */
	public static final int random(final int o) {
		
		// The result is in [0, o). nextInt throws IllegalArgumentException when o is zero or
		// negative.
		return ThreadLocalRandom.current().nextInt(o);
	}
	
	/** @param o
	 * @return double */
	public static final double rint(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.rint(a) - argument expected");
		}
		// Halves round to the even neighbour: 2.5 gives 2.0 and 3.5 gives 4.0.
		return Math.rint(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param x
	 * @return long */
	public static final long round(final double x) {
		
		// Halves round up: 2.5 gives 3 and -2.5 gives -2.
		return Math.round(x);
	}
	
	/** @param o
	 * @return double */
	public static final double sin(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.sin(a) - argument expected");
		}
		return Math.sin(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param o
	 * @return double */
	public static final double sqrt(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.sqrt(a) - argument expected");
		}
		// A negative input gives NaN.
		return Math.sqrt(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param o
	 * @return double */
	public static final double tan(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.tan(a) - argument expected");
		}
		return Math.tan(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param o
	 * @return double */
	public static final double toDegrees(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.toDegrees(rad) - argument expected");
		}
		return Math.toDegrees(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param o
	 * @return double */
	public static final double toRadians(final Object o) {
		
		if (o == null) {
			throw new IllegalArgumentException("Math.toRadians(rad) - argument expected");
		}
		return Math.toRadians(Convert.Any.toDouble(o, 0d));
	}
	
	/** @param ctx
	 *            ExecProcess context
	 * @return Java SE {@link java.lang.String} */
	@ReflectionExplicit
	public static final String toString(final ExecProcess ctx) {
		
		// This returns the same text as toString() below, so script callers and Java callers see
		// one description.
		return "Math static function scope";
	}
	
	/** @return Java SE {@link java.lang.String} */
	@Override
	@ReflectionHidden
	public final String toString() {
		
		return "Math static function scope";
	}
}
