package ru.elteza.ae3.l2.folder;

import ru.elteza.ae3.i3.TargetInterface;
import ru.elteza.ae3.vfs.Entry;

/** A target interface over a folder of the virtual file system. */
public class FolderTargetInterface implements TargetInterface {

	/** the folder */
	protected final Entry root;

	/** @param root the folder */
	public FolderTargetInterface(final Entry root) {

		this.root = root;
	}
}
