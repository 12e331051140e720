package ru.elteza.ae3.status;

/** Something that tells its status. */
public interface StatusFiller {
	/** @param data where to put the values of the status */
	void statusFill(StatusInfo data);
}
