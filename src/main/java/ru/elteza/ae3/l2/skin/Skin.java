package ru.elteza.ae3.l2.skin;

/** The look a layout is rendered with. */
public enum Skin {
	/** the standard look */
	SKIN_STANDARD
}
