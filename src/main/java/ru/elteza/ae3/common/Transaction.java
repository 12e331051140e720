package ru.elteza.ae3.common;

/** A unit of changes that is either committed or cancelled. */
public interface Transaction {
	/** Drops the changes made since the last commit.
	 * @throws Exception when they can't be dropped */
	void cancel() throws Exception;

	/** Keeps the changes made since the last commit.
	 * @throws Exception when they can't be kept */
	void commit() throws Exception;
}
