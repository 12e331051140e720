package ru.elteza.ae3.base;

import java.io.File;
import java.nio.charset.Charset;

import ru.elteza.ae3.flow.BinaryMessage;
import ru.elteza.ae3.flow.CharacterMessage;

/** A message: attributes (its headers) and a content that is binary, text, an object, a file or
 * nothing. Its attributes are also its properties. The setters return the message changed: the
 * message itself when it is a {@link BaseMessageEditable}, a new one otherwise.
 * @param <T> the type the setters return */
public interface BaseMessage<T> extends BaseObject {
	/** @param key the attribute
	 * @param value a value added to the values the attribute has
	 * @return the message changed */
	T addAttribute(String key, BaseObject value);

	/** @param key the attribute
	 * @param value a value added to the values the attribute has
	 * @return the message changed */
	T addAttribute(String key, int value);

	/** @param key the attribute
	 * @param value a value added to the values the attribute has
	 * @return the message changed */
	T addAttribute(String key, long value);

	/** @param key the attribute
	 * @param value a value added to the values the attribute has
	 * @return the message changed */
	T addAttribute(String key, Object value);

	/** @param key the attribute
	 * @param value a value added to the values the attribute has
	 * @return the message changed */
	T addAttribute(String key, String value);

	/** The attributes are the properties of the message. */
	@Override
	default BaseObject basePrototype() {
		return this.getAttributes();
	}

	/** @return the attributes */
	BaseObject getAttributes();

	/** @return the file of the content, null when it is not a file */
	File getFile();

	/** @return the object of the content, null when it is not an object */
	Object getObject();

	/** @return the class of the object of the content, null when it is not an object */
	Class<?> getObjectClass();

	/** @return the title */
	String getTitle();

	/** @return true when the content is binary */
	boolean isBinary();

	/** @return true when the content is text */
	boolean isCharacter();

	/** @return true when there is no content */
	boolean isEmpty();

	/** @return true when the content is a file */
	boolean isFile();

	/** @return true when the content is an object */
	boolean isObject();

	/** @param key the attribute
	 * @param value the value, in place of the values the attribute has
	 * @return the message changed */
	T setAttribute(String key, BaseObject value);

	/** @param key the attribute
	 * @param value the value, in place of the values the attribute has
	 * @return the message changed */
	T setAttribute(String key, double value);

	/** @param key the attribute
	 * @param value the value, in place of the values the attribute has
	 * @return the message changed */
	T setAttribute(String key, int value);

	/** @param key the attribute
	 * @param value the value, in place of the values the attribute has
	 * @return the message changed */
	T setAttribute(String key, long value);

	/** @param key the attribute
	 * @param value the value, in place of the values the attribute has
	 * @return the message changed */
	T setAttribute(String key, Object value);

	/** @param key the attribute
	 * @param value the value, in place of the values the attribute has
	 * @return the message changed */
	T setAttribute(String key, String value);

	/** @param attributes attributes set, each in place of the values it has
	 * @return the message changed */
	T setAttributes(BaseObject attributes);

	/** @param value the Content-Disposition attribute
	 * @return the message changed */
	T setContentDisposition(String value);

	/** @param value the Content-ID attribute
	 * @return the message changed */
	T setContentID(String value);

	/** @param value the Content-Name attribute
	 * @return the message changed */
	T setContentName(String value);

	/** @param value the Content-Type attribute
	 * @return the message changed */
	T setContentType(String value);

	/** @param charset the Content-Charset attribute: the charset of the text
	 * @return the message changed */
	T setEncoding(Charset charset);

	/** @param charset the Content-Charset attribute: the name of the charset of the text
	 * @return the message changed */
	T setEncoding(String charset);

	/** @param value the Session-ID attribute
	 * @return the message changed */
	T setSessionID(String value);

	/** @param value the User-ID attribute
	 * @return the message changed */
	T setUserID(String value);

	/** @return the message with a binary content: itself, or its content made binary */
	BinaryMessage<?> toBinary();

	/** @return the message with a text content: itself, or its content made text */
	CharacterMessage<?> toCharacter();

	/** @param attributes the object to keep as the attributes
	 * @return the message changed */
	T useAttributes(BaseObject attributes);
}
