package ru.elteza.ae3.vfs.s4.common;

/**
 * A new record that carries its content to the driver: the binary body of a binary record or the
 * initial links of a container.
 *
 * @param <T>
 *            the type of the content
 */
public interface RecTemplate<T> {
	
	/**
	 * @return the content, NULL for none
	 */
	T getAttachment();
	
	/**
	 * @param attachment
	 *            the content, NULL for none
	 */
	void setAttachment(T attachment);
}
