package ru.elteza.ae3.status;

/** Takes the values of a status. */
public interface StatusInfo {
	/** @param name the name of the value
	 * @param value the value */
	void put(String name, Object value);
}
