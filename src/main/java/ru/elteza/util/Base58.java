package ru.elteza.util;

import java.math.BigInteger;

/** Base58 text with the Bitcoin alphabet. */
public final class Base58 {
	private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

	private static final BigInteger BASE = BigInteger.valueOf(58);

	/** @param text base58 text; each leading '1' stands for a leading zero byte
	 * @return the bytes
	 * @throws IllegalArgumentException on a character outside the alphabet */
	public static byte[] decode(final String text) {
		BigInteger value = BigInteger.ZERO;
		int zeros = 0;
		for (int i = 0; i < text.length(); ++i) {
			final int digit = Base58.ALPHABET.indexOf(text.charAt(i));
			if (digit == -1) {
				throw new IllegalArgumentException("Not a base58 character: '" + text.charAt(i) + "'");
			}
			if (digit == 0 && i == zeros) {
				++zeros;
			}
			value = value.multiply(Base58.BASE).add(BigInteger.valueOf(digit));
		}
		final byte[] digits = value.toByteArray();
		// toByteArray gives a sign byte 0 in front when the top bit is set, and one byte 0 for
		// zero; neither is part of the number.
		final int skip = digits[0] == 0
			? 1
			: 0;
		final byte[] result = new byte[zeros + digits.length - skip];
		System.arraycopy(digits, skip, result, zeros, digits.length - skip);
		return result;
	}

	private Base58() {
		// static
	}
}
