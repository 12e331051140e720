/*
 * String cache entry with one forward link, used to chain entries that share a bucket.
 */
package ru.elteza.ae3.base;

abstract class CEStringLinked extends CEString {
	CEStringLinked next;
	
	CEStringLinked(final String value, final int hash) {
		super( value, hash );
	}
}
