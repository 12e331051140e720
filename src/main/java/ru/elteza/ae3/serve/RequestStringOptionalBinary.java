/*
 * Character request whose byte form is made only on demand: toBinary encodes the text once, stores
 * the copier on the parent and writes encoding attributes there. Every instance reads binary state
 * through parent, so instances sharing a parent share its encoded bytes; the public constructor
 * makes a request its own parent. Until toBinary runs, binary is null and isBinary reports false.
 */
package ru.elteza.ae3.serve;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.flow.CharacterMessage;
import ru.elteza.ae3.flow.Flow;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.reflect.ReflectionIgnore;

@ReflectionIgnore
final class RequestStringOptionalBinary extends AbstractServeRequestMutable<RequestStringOptionalBinary>
		implements UniversalServeRequest<RequestStringOptionalBinary> {
	/**
	 * Holds the shared binary field and receives the attributes set during encoding.
	 */
	private final RequestStringOptionalBinary parent;

	final CharSequence text;

	/**
	 * This stays null until toBinary sets it on the parent, which is the only place it is written.
	 */
	private TransferCopier binary;

	private RequestStringOptionalBinary(final RequestStringOptionalBinary parent, final String identifier, final String verb,
			final BaseObject attributes, final CharSequence text) {
		super(identifier, verb, attributes);
		this.parent = parent;
		this.text = text;
	}

	/** @param identifier
	 * @param verb
	 * @param ownAttributes
	 * @param text */
	RequestStringOptionalBinary(final String identifier, final String verb, final BaseObject ownAttributes, final CharSequence text) {
		super(identifier, verb, ownAttributes);
		this.parent = this;
		this.text = text;
	}

	/** @return transfer copier for future copying to destination */
	@Override
	public TransferCopier getBinary() {
		// Returns null before toBinary has run.
		return this.parent.binary;
	}

	@SuppressWarnings("cast")
	@Override
	public Value<TransferCopier> getBinaryContent() {
		return (Value<TransferCopier>) (Value) this.parent.binary;
	}

	@Override
	public long getBinaryContentLength() {
		return this.parent.binary.length();
	}

	@Override
	public MessageDigest getBinaryMessageDigest() {
		return this.parent.binary.getMessageDigest();
	}

	@Override
	public long getCharacterContentLength() {
		return this.text.length();
	}

	@Override
	public Object getObject() {
		return this.text;
	}

	@Override
	public CharSequence getText() {
		return this.text;
	}

	@SuppressWarnings("cast")
	@Override
	public Value<? extends CharSequence> getTextContent() {
		return (Value<? extends CharSequence>) (Value<?>) Base.forString(this.text);
	}

	@Override
	public boolean isBinary() {
		if (this.parent.binary != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isCharacter() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isObject() {
		return false;
	}

	@Override
	@Deprecated
	public UniversalServeRequest<?> toBinary() {
		// If the text is already encoded, the cached bytes are reused, so repeated calls encode
		// only once.
		if (this.parent.binary != null) {
			return this;
		}
		CharacterMessage<?> contentType = null;
		final BaseObject ownAttributes = this.getAttributes();
		{
			// First choice is a charset parameter inside Content-Type: "text/html;
			// charset=ISO-8859-1" encodes with ISO-8859-1 and adds only Content-Length.
			// Charset.forName throws for an illegal or unsupported name.
			final String contentTypeString = Base.getString(ownAttributes, "Content-Type", "").trim();
			if (contentTypeString.length() > 0) {
				contentType = Flow.mimeAttribute("", "", contentTypeString);
				final String explicitEncoding = Base.getString(contentType.getAttributes(), "charset", "").trim();
				if (explicitEncoding.length() > 0) {
					final Charset charset = Charset.forName(explicitEncoding);
					final TransferCopier binary = Transfer.createCopier(this.text, charset);
					this.parent.setAttribute("Content-Length", binary.length());
					this.parent.binary = binary;
					return this;
				}
			}
		}
		{
			// Second choice is Content-Charset, and Content-Type is rewritten to carry it, using
			// the parsed Content-Type text if present or text/plain otherwise. For example,
			// Content-Charset ISO-8859-1 alone gives "text/plain; charset=ISO-8859-1".
			final String contentCharset = Base.getString(ownAttributes, "Content-Charset", "").trim();
			if (contentCharset.length() > 0) {
				final Charset charset = Charset.forName(contentCharset);
				final TransferCopier binary = Transfer.createCopier(this.text, charset);
				this.parent.setAttribute("Content-Type", (contentType != null
					? contentType.getText() + "; charset="
					: "text/plain; charset=") + contentCharset);
				this.parent.setAttribute("Content-Length", binary.length());
				this.parent.binary = binary;
				return this;
			}
		}
		{
			// The fallback is UTF-8, recorded in both Content-Type and Content-Charset so later
			// readers decode the bytes the same way.
			final TransferCopier binary = Transfer.createCopierUtf8(this.text);
			this.parent.setAttribute("Content-Type", contentType != null
				? contentType.getText() + "; charset=UTF-8"
				: "text/plain; charset=UTF-8");
			this.parent.setAttribute("Content-Charset", Engine.ENCODING_UTF8);
			// Content-Length is the encoded byte count, not the character count: "é" is 1 char but
			// 2 UTF-8 bytes.
			this.parent.setAttribute("Content-Length", binary.length());
			this.parent.binary = binary;
			return this;
		}
	}

	@Override
	@Deprecated
	public RequestStringOptionalBinary toCharacter() {
		return this;
	}

	@Override
	public String toString() {
		return "["
				+ "request "
				+ this.getClass().getSimpleName()
				+ "("
				+ this.getVerb()
				+ ", "
				+ this.getResourcePrefix()
				+ this.getResourceIdentifier()
				+ ", textLength="
				+ this.text.length()
				+ ", attributes="
				+ Format.Describe.toEcmaSource(this.getAttributes(), "\t")
				+ "]";
	}
}
