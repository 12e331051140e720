/*
 * Holds a message's attributes in one object that every setter changes in place, returning the
 * message itself cast to T so calls can be chained. The content comes from subclasses overriding
 * the get and is methods; with none overridden, isEmpty is true. toBinary and toCharacter convert
 * through Flow: a message already of the wanted kind is returned as it is, the other kind is
 * wrapped, and any other message becomes an empty one over this same attributes object.
 */
package ru.elteza.ae3.flow;

import java.io.File;
import java.nio.charset.Charset;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseMessageEditable;
import ru.elteza.ae3.base.BaseObject;

/** A message whose attributes change in place. Subclasses give the content; with no content
 * methods overridden the message is empty.
 * @param <T> the type of the subclass, which the setters return */
public abstract class AbstractMessageMutable<T> implements BaseMessageEditable<T> {
	private BaseObject attributes;

	/** @param attributes the attributes, kept as they are; null for none yet */
	protected AbstractMessageMutable(final BaseObject attributes) {
		// A fresh empty object stands in for null, so the setters have an object to write into
		// from the start.
		this.attributes = attributes == null
			? BaseObject.createObject()
			: attributes;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T addAttribute(final String key, final BaseObject value) {
		// The UNDEFINED default also matches a key that holds undefined, so such a key is treated
		// as absent and simply defined.
		final BaseObject present = this.attributes.baseGet(key, BaseObject.UNDEFINED);
		if (present == BaseObject.UNDEFINED) {
			this.attributes.baseDefine(key, value);
			return (T) this;
		}
		// A second value for a key turns it into a list: a present value with no array view is
		// pushed first, then the new one. For example, adding 1 and then 2 under one key leaves a
		// list of 1 and 2, and adding 3 pushes it onto the list built from that array.
		final BaseArray array = present.baseArray();
		final BaseList<BaseObject> values = array == null
			? BaseObject.createArray()
			: BaseObject.createArray(array);
		if (array == null) {
			values.baseDefaultPush(present);
		}
		values.baseDefaultPush(value);
		this.attributes.baseDefine(key, values);
		return (T) this;
	}

	@Override
	public T addAttribute(final String key, final int value) {
		return this.addAttribute(key, Base.forInteger(value));
	}

	@Override
	public T addAttribute(final String key, final long value) {
		return this.addAttribute(key, Base.forLong(value));
	}

	@Override
	public T addAttribute(final String key, final Object value) {
		return this.addAttribute(key, Base.forUnknown(value));
	}

	@Override
	public T addAttribute(final String key, final String value) {
		return this.addAttribute(key, Base.forString(value));
	}

	@Override
	public BaseObject getAttributes() {
		return this.attributes;
	}

	@Override
	public File getFile() {
		return null;
	}

	@Override
	public Object getObject() {
		return null;
	}

	@Override
	public Class<?> getObjectClass() {
		// Derived from getObject, so a subclass that overrides getObject needs no override here.
		final Object object = this.getObject();
		return object == null
			? null
			: object.getClass();
	}

	@Override
	public boolean isBinary() {
		return false;
	}

	@Override
	public boolean isCharacter() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// Each of the four checks can be overridden, so a subclass with any kind of content is not
		// empty.
		return !this.isBinary() && !this.isCharacter() && !this.isObject() && !this.isFile();
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public boolean isObject() {
		// Follows getObject: a subclass giving an object makes the message an object message.
		return this.getObject() != null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T setAttribute(final String key, final BaseObject value) {
		this.attributes.baseDefine(key, value);
		return (T) this;
	}

	@Override
	public T setAttribute(final String key, final double value) {
		return this.setAttribute(key, Base.forDouble(value));
	}

	@Override
	public T setAttribute(final String key, final int value) {
		return this.setAttribute(key, Base.forInteger(value));
	}

	@Override
	public T setAttribute(final String key, final long value) {
		return this.setAttribute(key, Base.forLong(value));
	}

	@Override
	public T setAttribute(final String key, final Object value) {
		return this.setAttribute(key, Base.forUnknown(value));
	}

	@Override
	public T setAttribute(final String key, final String value) {
		return this.setAttribute(key, Base.forString(value));
	}

	@Override
	@SuppressWarnings("unchecked")
	public T setAttributes(final BaseObject attributes) {
		// Imports the given enumerable entries into the present object: keys not among them stay
		// as they were. useAttributes instead replaces the whole object.
		this.attributes.baseDefineImportAllEnumerable(attributes);
		return (T) this;
	}

	@Override
	public T setContentDisposition(final String value) {
		return this.setAttribute("Content-Disposition", value);
	}

	@Override
	public T setContentID(final String value) {
		return this.setAttribute("Content-ID", value);
	}

	@Override
	public T setContentName(final String value) {
		return this.setAttribute("Content-Name", value);
	}

	@Override
	public T setContentType(final String value) {
		return this.setAttribute("Content-Type", value);
	}

	@Override
	public T setEncoding(final Charset charset) {
		// The attribute holds the charset's canonical name, the same form as the String overload
		// takes.
		return this.setAttribute("Content-Charset", charset.name());
	}

	@Override
	public T setEncoding(final String charset) {
		return this.setAttribute("Content-Charset", charset);
	}

	@Override
	public T setSessionID(final String value) {
		return this.setAttribute("Session-ID", value);
	}

	@Override
	public T setUserID(final String value) {
		return this.setAttribute("User-ID", value);
	}

	/** A binary message is itself; text is encoded in the charset its attributes name; any other
	 * content gives an empty message. */
	@Override
	public BinaryMessage<?> toBinary() {
		// Binary is tested first, so a message that is both binary and text is returned as itself.
		if (this.isBinary()) {
			return (BinaryMessage<?>) this;
		}
		if (this.isCharacter()) {
			return Flow.binaryWrapCharacter((CharacterMessage<?>) this);
		}
		// The empty message gets this message's own attributes object, so changes to its
		// attributes show here too.
		return Flow.empty("FLOW:EMPTY", this.getTitle(), this.attributes);
	}

	/** A text message is itself; binary is decoded in the charset its attributes name; any other
	 * content gives an empty message. */
	@Override
	public CharacterMessage<?> toCharacter() {
		if (this.isCharacter()) {
			return (CharacterMessage<?>) this;
		}
		if (this.isBinary()) {
			return Flow.characterWrapBinary((BinaryMessage<?>) this);
		}
		return Flow.empty("FLOW:EMPTY", this.getTitle(), this.attributes);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T useAttributes(final BaseObject attributes) {
		// The given object is kept as it is, not copied, so later setters write into the caller's
		// object.
		this.attributes = attributes;
		return (T) this;
	}
}
