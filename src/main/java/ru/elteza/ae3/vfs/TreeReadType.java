package ru.elteza.ae3.vfs;

/** Which links of a container a listing reads. */
public enum TreeReadType {
	/** All links, hidden ones too. */
	ANY,
	/** Links that are not hidden ({@link TreeLinkType#isHidden()} is false). */
	ITERABLE,
	/** Links that keep their target ({@link TreeLinkType#blocksGarbageCollection()} is true). */
	PERSISTENT,
}
