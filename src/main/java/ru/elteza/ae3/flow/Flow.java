package ru.elteza.ae3.flow;

import java.nio.charset.Charset;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.help.Message;

/** Makes messages. The charset of a text is the one the Content-Type attribute names, UTF-8 when
 * it names none. */
public final class Flow {
	/** The shared empty message: it never changes, its setters return new messages */
	public static final UniversalMessage<?> NUL_MESSAGE = new NulMessage();

	/** @param binary a message with a binary content only
	 * @return the message with its content also as text: a wrap with attributes of its own */
	public static UniversalMessage<?> characterWrapBinary(final BinaryMessage<?> binary) {
		final BaseObject attributes = BaseObject.createObject(binary.getAttributes());
		if (binary.getBinaryContentLength() == 0L) {
			return new MessageEmpty("FLOW:EMPTY", binary.getTitle(), attributes);
		}
		final Charset charset = Message.getCharset(binary.getAttributes());
		return new WrapBinaryMessageAsUniversal(binary, attributes, new String(binary.getBinary().nextDirectArray(), charset));
	}

	/** @param character a message with a text content only
	 * @return the message with its content also as binary: a wrap with attributes of its own */
	public static UniversalMessage<?> binaryWrapCharacter(final CharacterMessage<?> character) {
		final BaseObject attributes = BaseObject.createObject(character.getAttributes());
		if (character.getCharacterContentLength() == 0L) {
			return new MessageEmpty("FLOW:EMPTY", character.getTitle(), attributes);
		}
		final Charset charset = Message.getCharset(character.getAttributes());
		return new WrapCharacterMessageAsUniversal(character, attributes, Transfer.createCopier(character.getText(), charset));
	}

	/** @param eventTypeId the type of the event
	 * @param title the title
	 * @param attributes the attributes, changed in place
	 * @return a message without content */
	public static UniversalMessage<?> empty(final String eventTypeId, final String title, final BaseObject attributes) {
		return new MessageEmpty(eventTypeId, title, attributes);
	}

	/** Parses a MIME attribute value, as 'text/html; charset="UTF-8"'.
	 *
	 * @param eventTypeId the type of the event
	 * @param title the title
	 * @param value the attribute value
	 * @return a message whose text is the value without its parameters, as text/html, and whose
	 *         attributes are the parameters, by their names in lower case */
	public static CharacterMessage<?> mimeAttribute(final String eventTypeId, final String title, final String value) {
		final String[] parts = value.split(";");
		final BaseObject attributes = BaseObject.createObject();
		for (int i = 1; i < parts.length; ++i) {
			final int equals = parts[i].indexOf('=');
			if (equals != -1) {
				final String parameter = parts[i].substring(equals + 1).trim();
				attributes.baseDefine(parts[i].substring(0, equals).trim().toLowerCase(), parameter.length() > 1 && parameter.charAt(0) == '"' && parameter.endsWith("\"")
					? parameter.substring(1, parameter.length() - 1)
					: parameter);
			}
		}
		return new MessageObject(eventTypeId, title, attributes, parts[0].trim());
	}

	/** @param eventTypeId the type of the event, not null
	 * @param title the title, not null
	 * @param attributes the attributes, changed in place
	 * @param object the content, not null: binary when a {@link TransferCopier}, text when a
	 *            {@link CharSequence}
	 * @return a message with the object as its content */
	public static UniversalMessage<?> object(final String eventTypeId, final String title, final BaseObject attributes, final Object object) {
		return new MessageObject(eventTypeId, title, attributes, object);
	}

	/** @param eventTypeId the type of the event, not null
	 * @param title the title, not null
	 * @param attributes the attributes, changed in place
	 * @param sequence the messages, not null, kept as given
	 * @return a message with the messages as its content */
	public static BaseMessage<?> sequence(final String eventTypeId, final String title, final BaseObject attributes, final BaseMessage<?>[] sequence) {
		return new MessageSequence(eventTypeId, title, attributes, sequence);
	}

	private Flow() {
		// static
	}
}
