package ru.elteza.ae3.state;

/**
 * Wire layout of an item: code only, code plus uint16, or code plus text.
 */
public enum RemoteServiceStateItemFormat {
	/** Flag. */
	IF_00_2,
	/** Integer. */
	IF_01_22,
	/** Text. */
	IF_02_2T;
}
