package ru.elteza.ae3.vfs;

/** The root of a virtual file system. */
public interface EntryVfsRoot {
	/** @return the root container */
	EntryContainer toContainer();
}
