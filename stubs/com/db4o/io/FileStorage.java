package com.db4o.io;

/**
 * Stands in for db4o (com.db4o.io.FileStorage): the stand-in reads and writes its file whole.
 */
public class FileStorage {
	// nothing to keep
}
