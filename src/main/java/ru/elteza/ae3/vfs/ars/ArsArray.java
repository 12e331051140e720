package ru.elteza.ae3.vfs.ars;

/** An ordered list of references.
 * @param <R> the reference type */
public interface ArsArray<R extends ArsReference<?>> {

	/** @param index position, from 0
	 * @return the reference at the position */
	R get(int index);

	/** @return the number of references */
	int size();
}
