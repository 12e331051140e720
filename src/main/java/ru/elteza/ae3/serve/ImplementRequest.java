/*
 * Factory for serve requests: each builder picks a concrete request class from the content it is
 * given and falls back to RequestEmpty when that content is null or has zero length. The null and
 * root requests are new DefaultServeRequest instances on every call. queryHandler runs a script
 * handler's handle method and turns reply exceptions into the returned result. Builders for file,
 * entry and arbitrary object sources throw UnsupportedOperationException.
 */
package ru.elteza.ae3.serve;

import java.io.File;

import ru.elteza.ae3.answer.AbstractReplyException;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.vfs.EntryBinary;
import ru.elteza.sapi.FormatSAPI;

/** The default request class extensible by various implementations. */
public class ImplementRequest extends AbstractRequestImpl {
	/** Verifies that the request prototype defines the resource methods. */
	public static final void implementStart() {
		// These checks run only when assertions are enabled with -ea; otherwise this method does
		// nothing. Both lookups on the shared request prototype must yield non-null values.
		assert ServeRequest.PROTOTYPE.baseGet("getResourceIdentifier", null) != null
				: "Method 'getResourceIdentifier' expected to be defined!";
		assert ServeRequest.PROTOTYPE.baseGet("getResourcePrefix", null) != null
				: "Method 'getResourcePrefix' expected to be defined!";
	}

	@SuppressWarnings({
		"cast",
		"rawtypes"
	})
	public BinaryServeRequest<?> binary(
			final String identifier,
			final String verb,
			final BaseMessage message,
			final BaseObject ownAttributes,
			final TransferBuffer buffer,
			final String charsetName) {
		// Callers must pass a null message, though this is checked only under -ea.
		assert message == null;
		// A null buffer, or one with remaining() == 0, yields RequestEmpty; otherwise toBinary
		// turns the buffer into a copier, and the charset name travels with it.
		return buffer != null && buffer.remaining() != 0L
			? new RequestCopier(identifier, verb, ownAttributes, buffer.toBinary(), charsetName)
			: new RequestEmpty(identifier, verb, ownAttributes);
	}

	public BinaryServeRequest<?> binary(
			final String identifier,
			final String verb,
			final BaseMessage message,
			final BaseObject ownAttributes,
			final TransferCopier binary,
			final String charsetName) {
		// This makes the same choice as the buffer variant: a null or zero-length copier gives
		// RequestEmpty.
		return binary != null && binary.length() != 0L
			? new RequestCopier(identifier, verb, ownAttributes, binary, charsetName)
			: new RequestEmpty(identifier, verb, ownAttributes);
	}

	@SuppressWarnings({
		"cast",
		"rawtypes"
	})
	public UniversalServeRequest<?> binaryAndCharacter(
			final String identifier,
			final String verb,
			final Object resourceKey,
			final BaseObject ownAttributes,
			final TransferCopier binary,
			final CharSequence text) {
		// Nothing is checked for emptiness here, so text and binary reach the request as given;
		// its length and toString methods need both to be non-null.
		return new RequestBinaryAndCharacter(
				identifier,
				verb,
				ownAttributes,
				text,
				binary);
	}

	public CharacterServeRequest<?> character(
			final String identifier,
			final String verb,
			final BaseMessage message,
			final BaseObject ownAttributes,
			final CharSequence text) {
		// Null text, or text of length 0 such as "", gives RequestEmpty; any other text gets a
		// request that produces its bytes lazily in toBinary.
		return text != null && text.length() > 0
			? new RequestStringOptionalBinary(identifier, verb, ownAttributes, text)
			: new RequestEmpty(identifier, verb, ownAttributes);
	}

	public UniversalServeRequest<?> empty(
			final String identifier,
			final String verb,
			final BaseMessage message,
			final BaseObject ownAttributes) {
		return new RequestEmpty(identifier, verb, ownAttributes);
	}

	public ServeRequest entry(
			final String identifier,
			final String verb,
			final BaseMessage message,
			final BaseObject ownAttributes,
			final EntryBinary file,
			final String charsetName) {
		throw new UnsupportedOperationException();
	}

	public ServeRequest file(
			final String identifier,
			final String verb,
			final BaseMessage message,
			final BaseObject ownAttributes,
			final File file,
			final String charsetName) {
		throw new UnsupportedOperationException();
	}

	public ServeRequest getNullRequest() {
		// A new instance is created on each call, so two null requests are never the same object.
		return new DefaultServeRequest<>("NULL");
	}

	public ServeRequest getRootRequest() {
		return new DefaultServeRequest<>("ROOT");
	}

	public ServeRequest object(
			final String identifier,
			final String verb,
			final BaseMessage message,
			final BaseObject ownAttributes,
			final Object source) {
		throw new UnsupportedOperationException();
	}

	public BaseObject queryHandler(final ExecProcess ctx, final BaseObject handler, final BaseObject context)
			throws Exception {
		try {
			// The handle property is looked up with UNDEFINED as the default, and baseCall turns
			// it into a callable or null.
			final BaseFunction handle = handler.baseGet("handle", BaseObject.UNDEFINED).baseCall();
			if (handle == null) {
				throw new IllegalArgumentException("Handler has no 'handle' method: " + FormatSAPI.jsDescribe(handler));
			}
			return handle.callNE1(ctx, handler, context);
		} catch (final AbstractReplyException e) {
			return e.getReply();
		} catch (final Exception e) {
			// Any other exception is reported with the handler and context rendered as source
			// text, then rethrown unchanged.
			Report.exception("QUERY:HANDLER", "Unhandled exception while querying: handler=" + Format.Describe
					.toEcmaSource(handler, "") + ", context=" + Format.Describe.toEcmaSource(context, ""), e);
			throw e;
		}
	}

	public UniversalServeRequest<?> wrapBinaryRequestAsUniversal(
			final BinaryServeRequest<?> cr,
			final BaseObject attributes,
			final CharSequence text) {
		return new WrapBinaryRequestAsUniversal(cr, attributes, text);
	}

	public UniversalServeRequest<?> wrapCharacterRequestAsUniversal(
			final CharacterServeRequest<?> cr,
			final BaseObject attributes,
			final TransferCopier binary) {
		return new WrapCharacterRequestAsUniversal(cr, attributes, binary);
	}
}
