package ru.elteza.ae3.vfs.s4.impl;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.vfs.s4.common.RecImpl;
import ru.elteza.ae3.vfs.s4.common.RefImpl;
import ru.elteza.ae3.vfs.s4.common.RepairChecker;
import ru.elteza.ae3.vfs.s4.common.S4StoreType;

/**
 * A back end of the S4 store: it is set up for a store type, started, and gives the workers that
 * read and write the store.
 *
 * @param <O>
 *            the record type
 * @param <R>
 *            the reference type
 * @param <L>
 *            the type of search results
 */
public interface S4TreeDriver<O extends RecImpl, R extends RefImpl<O>, L> {
	
	/**
	 * @param properties
	 *            settings of the check
	 * @return a check of the store
	 */
	RepairChecker createCheckContext(BaseObject properties);
	
	/**
	 * @return a worker over the started store
	 */
	S4TreeWorker<O, R, L> createWorker();
	
	/**
	 * @return the name of the driver, as the setting ru.elteza.ae3.properties.storage.driver gives it
	 */
	String getKey();
	
	/**
	 * @param type
	 *            the kind of store to keep
	 */
	void setup(S4StoreType type);
	
	/**
	 * Opens the store.
	 *
	 * @throws Exception
	 */
	void start() throws Exception;
	
	/**
	 * Closes the store.
	 *
	 * @throws Exception
	 */
	void stop() throws Exception;
	
	/**
	 * @return the size of the store in bytes, -1 when not known
	 * @throws Exception
	 */
	long storageCalculate() throws Exception;
	
	/**
	 * Empties the store, when its type allows.
	 *
	 * @throws Exception
	 */
	void storageTruncate() throws Exception;
}
