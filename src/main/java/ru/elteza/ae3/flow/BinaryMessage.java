package ru.elteza.ae3.flow;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

/** A message with a binary content.
 * @param <T> the type the setters return */
public interface BinaryMessage<T> extends BaseMessage<T> {
	/** @return the content */
	TransferCopier getBinary();

	/** @return the content, as a value */
	Value<? extends TransferCopier> getBinaryContent();

	/** @return the number of bytes of the content */
	long getBinaryContentLength();

	/** @return a digest given all the bytes of the content */
	MessageDigest getBinaryMessageDigest();
}
