package ru.elteza.ae3.vfs;

/** The entries mounted into the tree of a root, by container and key. Nothing mounts entries
 * yet, so there are none. */
final class VfsStorage {

	/** @param container a container of the tree
	 * @param key a key in it
	 * @return the entry mounted there, NULL when there is none */
	Entry getMountedByKey(final Entry container, final String key) {

		return null;
	}
}
