package ru.elteza.ae3.vfs;

import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

/** An entry of the virtual file system: a container, a binary, a text or a primitive, under a key
 * in its parent container. An entry that isn't stored yet is created by the first change. */
public interface Entry extends BaseObject {
	/** The prototype of entries */
	BaseObject PROTOTYPE = new BaseNativeObject(BaseObject.PROTOTYPE);

	/** @param parent the container the copy shows in, NULL for a root
	 * @param key the key of the copy
	 * @param mode the link mode of the copy
	 * @return an entry for the same content under another parent and key */
	Entry clone(Entry parent, String key, TreeLinkType mode);

	/** @param to an entry of the same store whose container and key this entry moves to
	 * @return true when moved */
	Value<Boolean> doMoveRename(Entry to);

	/** @param newKey the new key in the same container
	 * @return true when renamed */
	Value<Boolean> doRename(String newKey);

	/** @param binary the content
	 * @return true when set */
	Value<Boolean> doSetBinary(TransferCopier binary);

	/** Makes this entry a container, when it isn't one.
	 * @return true when it is a container */
	Value<Boolean> doSetContainer();

	/** @param lastModified time in milliseconds
	 * @return true when set */
	Value<Boolean> doSetLastModified(long lastModified);

	/** @param primitive the value, NULL or undefined to unlink
	 * @return true when set */
	Value<Boolean> doSetPrimitive(Object primitive);

	/** @param text the content
	 * @return true when set */
	Value<Boolean> doSetText(CharSequence text);

	/** Removes this entry from its container.
	 * @return true when removed */
	Value<Boolean> doUnlink();

	/** @return the key in the parent container */
	String getKey();

	/** @return the time of the last change, in milliseconds */
	long getLastModified();

	/** @return the path from the root, "/" for the root */
	String getLocation();

	/** @return the link mode */
	TreeLinkType getMode();

	/** @return the container, NULL for a root */
	Entry getParent();

	/** @return the content: the binary, the text or the primitive; NULL when there is none */
	default Object getValue() {

		if (this.isBinary()) {
			return this.toBinary().getBinary();
		}
		if (this.isCharacter()) {
			return this.toCharacter().getText();
		}
		if (this.isPrimitive()) {
			return this.toPrimitive().getPrimitiveValue();
		}
		return null;
	}

	/** @return true when the content is binary */
	boolean isBinary();

	/** @return true when the content is text */
	boolean isCharacter();

	/** @return true when this is a container */
	boolean isContainer();

	/** @return true when this entry is stored */
	boolean isExist();

	/** @return true when the content is binary or a primitive */
	boolean isFile();

	/** @return true when this entry shows another one */
	boolean isMount();

	/** @return true when the content is a primitive */
	boolean isPrimitive();

	/** @return this as a binary */
	EntryBinary toBinary();

	/** @return this as a text */
	EntryCharacter toCharacter();

	/** @return this as a container */
	EntryContainer toContainer();

	/** @return this as a mount */
	EntryMount toMount();

	/** @return this as a primitive */
	EntryPrimitive toPrimitive();
}
