package ru.elteza.ae3.vfs;

import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.common.Value;

/** An entry that holds entries by key. */
public interface EntryContainer extends Entry {
	/** @param type which entries
	 * @return the entries in key order */
	Value<? extends BaseList<Entry>> getContentCollection(TreeReadType type);

	/** @param key the key
	 * @param defaultMode NULL to get NULL for a missing entry, otherwise the mode of the entry
	 *            that is created by its first change
	 * @return the entry */
	Value<? extends Entry> getContentElement(String key, TreeLinkType defaultMode);

	/** @param keyStart the key to start at (inclusive): the lowest forwards, the highest
	 *            backwards; NULL to start at the first
	 * @param keyStop the key to stop before (exclusive), NULL for none
	 * @param limit maximal count, 0 for no limit
	 * @param backwards descending key order
	 * @param type which entries
	 * @return the entries */
	Value<? extends BaseList<Entry>> getContentRange(String keyStart, String keyStop, int limit, boolean backwards, TreeReadType type);

	/** @return true when there are no entries */
	boolean isContainerEmpty();

	/** Unlinks every entry of this container and of the containers in it; this one stays.
	 * @return true when all are unlinked */
	default boolean unlinkRecursive() {

		final BaseList<Entry> children = this.getContentCollection(TreeReadType.ANY).baseValue();
		if (children == null) {
			return true;
		}
		for (final Entry child : children) {
			if (child.isContainer() && !child.toContainer().unlinkRecursive()) {
				return false;
			}
			if (child.doUnlink().baseValue() != Boolean.TRUE) {
				return false;
			}
		}
		return true;
	}
}
