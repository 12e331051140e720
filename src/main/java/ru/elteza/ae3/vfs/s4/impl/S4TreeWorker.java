package ru.elteza.ae3.vfs.s4.impl;

import ru.elteza.ae3.vfs.s4.common.RecImpl;
import ru.elteza.ae3.vfs.s4.common.RefImpl;
import ru.elteza.ae3.vfs.s4.driver.S4WorkerInterface;
import ru.elteza.ae3.vfs.s4.driver.S4WorkerTransaction;
import ru.elteza.util.BasicQueue;

/**
 * Reads and writes a started store.
 *
 * @param <O>
 *            the record type
 * @param <R>
 *            the reference type
 * @param <L>
 *            the type of search results
 */
public interface S4TreeWorker<O extends RecImpl, R extends RefImpl<O>, L> extends S4WorkerInterface<O, R, L> {
	
	/**
	 * Commits the changes of a finished high-level operation.
	 *
	 * @throws Exception
	 */
	void commitHighLevel() throws Exception;
	
	/**
	 * Commits the changes when enough have gathered.
	 *
	 * @throws Exception
	 */
	void commitLowLevel() throws Exception;
	
	/**
	 * @return the transaction shared by all, NULL when there is none
	 */
	S4WorkerInterface<O, R, L> createGlobalCommonTransaction();
	
	/**
	 * @return a new transaction
	 */
	S4WorkerTransaction<O, R, L> createNewWorkerTransaction();
	
	/**
	 * @return a new record, not stored yet, that can carry its content
	 */
	O createRecordTemplate();
	
	/**
	 * @return a new reference, not stored yet
	 */
	R createReferenceTemplate();
	
	/**
	 * Sorts the pending records into those that some link keeps and those that none keeps.
	 *
	 * @param pendingRecords
	 *            emptied
	 * @param targetReferenced
	 * @param targetUnreferenced
	 * @return the number of records sorted
	 * @throws Exception
	 */
	int readCheckReferenced(BasicQueue<O> pendingRecords, BasicQueue<O> targetReferenced, BasicQueue<O> targetUnreferenced) throws Exception;
	
	/**
	 * Forgets what the worker holds in memory.
	 */
	void reset();
	
	/**
	 * @param scheduleBits
	 * @param limit
	 * @param targetScheduled
	 *            receives the records with the schedule bits
	 * @throws Exception
	 */
	void searchScheduled(short scheduleBits, int limit, BasicQueue<O> targetScheduled) throws Exception;
}
