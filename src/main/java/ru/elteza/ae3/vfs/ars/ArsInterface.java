package ru.elteza.ae3.vfs.ars;

import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.vfs.TreeLinkType;
import ru.elteza.ae3.vfs.TreeReadType;

/** A store of records linked into a tree.
 * <p>
 * The link operations take the current reference (NULL when not known), the source container
 * record and the key record, and return the reference as it is after the operation. A reference
 * that isn't stored has a NULL target and {@link ArsReference#isExist()} false.
 *
 * @param <O> the record type
 * @param <R> the reference type
 * @param <A> the reference array type */
public interface ArsInterface<O extends ArsRecord, R extends ArsReference<O>, A extends ArsArray<R>> {

	/** @param binary content
	 * @return a new binary record, not linked yet */
	O createBinaryTemplate(TransferCopier binary);

	/** @return a new container record, not linked yet */
	O createContainerTemplate();

	/** @param key the key string
	 * @return the key record */
	O createKeyForString(String key);

	/** @param guid the primitive value
	 * @return a new primitive record, not linked yet */
	O createPrimitiveTemplate(Guid guid);

	/** @param key the key record
	 * @param mode the link mode
	 * @param original a reference whose target and existence are copied
	 * @return a reference with the given key and mode and the original's target */
	R createReferenceTemplate(O key, TreeLinkType mode, R original);

	/** @param text content
	 * @return a new record holding the text (a character, primitive or binary record), not linked yet */
	O createTextTemplate(CharSequence text);

	/** Removes the link.
	 * @param reference the current reference or NULL
	 * @param source the container record
	 * @param key the key record
	 * @param mode the link mode
	 * @return the reference after the removal */
	Value<R> doLinkDelete(R reference, O source, O key, TreeLinkType mode);

	/** Moves the link to another container and key, replacing a link there.
	 * @param reference the current reference or NULL
	 * @param source the container record
	 * @param key the key record
	 * @param newSource the new container record
	 * @param newKey the new key record
	 * @param mode the link mode
	 * @param modified the time of the modification
	 * @param target the target record
	 * @return the new reference */
	Value<R> doLinkMoveRename(R reference, O source, O key, O newSource, O newKey, TreeLinkType mode, long modified, O target);

	/** Renames the link within its container, replacing a link with the new key.
	 * @param reference the current reference or NULL
	 * @param source the container record
	 * @param key the key record
	 * @param newKey the new key record
	 * @param mode the link mode
	 * @param modified the time of the modification
	 * @param target the target record
	 * @return the new reference */
	Value<R> doLinkRename(R reference, O source, O key, O newKey, TreeLinkType mode, long modified, O target);

	/** Creates or replaces the link.
	 * @param reference the current reference or NULL
	 * @param source the container record
	 * @param key the key record
	 * @param mode the link mode
	 * @param modified the time of the modification
	 * @param target the target record
	 * @return the reference after the change */
	Value<R> doLinkSet(R reference, O source, O key, TreeLinkType mode, long modified, O target);

	/** @param record a binary record
	 * @return its content */
	Value<? extends TransferCopier> getBinary(O record);

	/** @param container the container record
	 * @param key the key record
	 * @param defaultMode NULL to get NULL for a missing link, otherwise the mode of the non-existing
	 *            reference returned for it
	 * @return the link */
	Value<R> getLink(O container, O key, TreeLinkType defaultMode);

	/** @param container the container record
	 * @param type what to read
	 * @return all links of the container, in key order */
	Value<A> getLinks(O container, TreeReadType type);

	/** @param container the container record
	 * @param keyStart the key to start at (inclusive): the lowest forwards, the highest backwards;
	 *            NULL to start at the first
	 * @param keyStop the key to stop before (exclusive), NULL for none
	 * @param limit maximal count, 0 for no limit
	 * @param backwards descending key order
	 * @param type what to read
	 * @return links of the container */
	Value<A> getLinksRange(O container, O keyStart, O keyStop, int limit, boolean backwards, TreeReadType type);

	/** @param record a character, primitive or binary record
	 * @return its text; the value's toString() gives the text too */
	Value<? extends CharSequence> getText(O record);
}
