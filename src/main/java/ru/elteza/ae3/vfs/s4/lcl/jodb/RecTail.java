/*
 * A record's byte tail, found through parent and carrying the same azimuth as its record.
 */
package ru.elteza.ae3.vfs.s4.lcl.jodb;

final class RecTail {

	int azimuth;
	RecItem parent;
	byte[] bytes;

}
