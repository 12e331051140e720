package ru.elteza.ae3.vfs;

/** The mode of a link in a container. The ordinal is stored: only append new constants. */
public enum TreeLinkType {
	/** A visible link, indexed for search, that keeps its target. */
	PUBLIC(false, true, true),
	/** A link left out of listings and search that keeps its target. */
	HIDDEN(true, false, true),
	/** A visible link, not indexed, that doesn't keep its target. */
	WEAK(false, false, false),;

	private static final TreeLinkType[] VALUES = TreeLinkType.values();

	/** @param index an ordinal
	 * @return the constant with the ordinal */
	public static TreeLinkType valueForIndex(final int index) {

		return TreeLinkType.VALUES[index];
	}

	private final boolean hidden;

	private final boolean search;

	private final boolean usage;

	TreeLinkType(final boolean hidden, final boolean search, final boolean usage) {

		this.hidden = hidden;
		this.search = search;
		this.usage = usage;
	}

	/** @return true when the link's target is indexed for search */
	public boolean allowsSearchIndexing() {

		return this.search;
	}

	/** @return true when the link keeps its target from garbage collection */
	public boolean blocksGarbageCollection() {

		return this.usage;
	}

	/** @return true when the link is left out of listings */
	public boolean isHidden() {

		return this.hidden;
	}
}
