/*
 * Request with no body: binary accessors answer with the shared NUL_COPIER and zero length, and
 * text accessors with BaseString.EMPTY and zero length, so callers can read either form without
 * null checks.
 */
package ru.elteza.ae3.serve;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

final class RequestEmpty extends AbstractServeRequestMutable<RequestEmpty>
		implements
			UniversalServeRequest<RequestEmpty> {
	public RequestEmpty(
			final String identifier,
			final String verb,
			final BaseObject attributes) {
		super(identifier, verb, attributes);
	}

	@Override
	public TransferCopier getBinary() {
		return TransferCopier.NUL_COPIER;
	}

	@SuppressWarnings("cast")
	@Override
	public Value<TransferCopier> getBinaryContent() {
		// The shared empty copier itself serves as the Value through a raw cast.
		return (Value<TransferCopier>) (Value) TransferCopier.NUL_COPIER;
	}

	@Override
	public long getBinaryContentLength() {
		return 0;
	}

	@Override
	public MessageDigest getBinaryMessageDigest() {
		return TransferCopier.NUL_COPIER.getMessageDigest();
	}

	@Override
	public long getCharacterContentLength() {
		return 0L;
	}

	@Override
	public CharSequence getText() {
		return BaseString.EMPTY;
	}

	@SuppressWarnings("cast")
	@Override
	public Value<? extends CharSequence> getTextContent() {
		return (Value<? extends CharSequence>) (Value<?>) BaseString.EMPTY;
	}

	/**
	 * The request already counts as both binary and character, so no conversion is needed.
	 */
	@Override
	@Deprecated
	public RequestEmpty toBinary() {
		return this;
	}

	@Override
	@Deprecated
	public RequestEmpty toCharacter() {
		return this;
	}
}
