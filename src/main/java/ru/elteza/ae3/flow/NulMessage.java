/*
 * Stands for the absence of a message: it reports empty, false and zero-length content, returns
 * fixed placeholder strings or null from the accessors, and has no state of its own. Each
 * attribute or header mutator builds a new empty message through Flow.empty, using this message's
 * event type id and title and a new attributes object. It then applies the change there and
 * returns that message. Callers must keep the returned value, since the call leaves this object as
 * it was. The deprecated conversions return this object unchanged.
 */
package ru.elteza.ae3.flow;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseHostEmpty;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveBoolean;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.reflect.ReflectionDisable;

@ReflectionDisable()
final class NulMessage extends BaseHostEmpty implements UniversalMessage<UniversalMessage<?>> {

	/**
	 * A sealed attributes object created once for the class and returned by getAttributes from
	 * every instance; edits go through the mutators instead, which start from a new object.
	 */
	private static final BaseObject	EMPTY_RDONLY_ATTRIBUTES	= Base.seal( BaseObject.createObject( null ) );

	@Override
	public UniversalMessage<?> addAttribute(final String key, final BaseObject value) {

		// Passing BaseObject.createObject() gives the new message its own attributes rather than
		// EMPTY_RDONLY_ATTRIBUTES; every mutator below follows this same pattern.
		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).addAttribute( key, value );
	}

	@Override
	public UniversalMessage<?> addAttribute(final String key, final int value) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).addAttribute( key, value );
	}

	@Override
	public UniversalMessage<?> addAttribute(final String key, final long value) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).addAttribute( key, value );
	}

	@Override
	public UniversalMessage<?> addAttribute(final String key, final Object value) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).addAttribute( key, value );
	}

	@Override
	public UniversalMessage<?> addAttribute(final String key, final String value) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).addAttribute( key, value );
	}

	@Override
	public BasePrimitiveBoolean baseToBoolean() {

		// An empty message evaluates as false when converted to a boolean.
		return BaseObject.FALSE;
	}

	/**
	 * Nothing is in progress for an empty message, so cancelling does nothing.
	 */
	public void cancel() {

		/** empty */
	}

	@Override
	public final BaseObject getAttributes() {

		return NulMessage.EMPTY_RDONLY_ATTRIBUTES;
	}

	@Override
	public final TransferCopier getBinary() {

		// Both binary accessors return the TransferCopier.NUL_COPIER constant, so callers get an
		// object rather than null.
		return TransferCopier.NUL_COPIER;
	}

	@Override
	public Value<TransferCopier> getBinaryContent() {

		return TransferCopier.NUL_COPIER;
	}

	@Override
	public long getBinaryContentLength() {

		return 0L;
	}

	@Override
	public MessageDigest getBinaryMessageDigest() {

		// The digest is returned without any bytes fed to it, matching the zero content length.
		final MessageDigest digest = Engine.getMessageDigestInstance();

		return digest;
	}

	@Override
	public long getCharacterContentLength() {

		return 0L;
	}

	public final long getDate() {

		return 0L;
	}

	public final String getEventTypeId() {

		// The concatenation yields the fixed id NULLMSG:MESSAGE, which the mutators pass on to
		// Flow.empty.
		return "NULLMSG" + ':' + "MESSAGE";
	}

	/**
	 * Unlike getText, the file, object, class and sequence accessors return null, so callers must
	 * check before using them.
	 */
	@Override
	public final File getFile() {

		return null;
	}

	@Override
	public final Object getObject() {

		return null;
	}

	@Override
	public final Class<?> getObjectClass() {

		return null;
	}

	public long getProcess() {

		return 0L;
	}

	public final String getProtocolName() {

		return "NONE";
	}

	/**
	 * @return String
	 */
	public final String getProtocolVariant() {

		// Yields the fixed string NONE/0.9, which begins with the same NONE that getProtocolName
		// returns.
		return "NONE" + '/' + "0.9";
	}

	public final BaseMessage[] getSequence() {

		return null;
	}

	/**
	 * Source and target report the placeholder NUL, while their exact and address variants return
	 * null.
	 */
	public final String getSourceAddress() {

		return "NUL";
	}

	public final String getSourceAddressExact() {

		return null;
	}

	public final String getSubject() {

		return null;
	}

	/**
	 * @return String
	 */
	public final String getTarget() {

		return "NUL";
	}

	public String getTargetAddress() {

		return null;
	}

	/**
	 * @return String
	 */
	public final String getTargetExact() {

		return null;
	}

	@Override
	public final String getText() {

		// Returns an empty string rather than null, even though isCharacter() reports false.
		return "";
	}

	@Override
	public Value<? extends CharSequence> getTextContent() {

		return BaseString.EMPTY;
	}

	@Override
	public final String getTitle() {

		// Every mutator also passes this title to Flow.empty.
		return "[NONE]";
	}

	@Override
	public final boolean isBinary() {

		return false;
	}

	@Override
	public final boolean isCharacter() {

		return false;
	}

	@Override
	public final boolean isEmpty() {

		// The only type test that answers true; the binary, character, file, object and sequence
		// tests all answer false.
		return true;
	}

	@Override
	public final boolean isFile() {

		return false;
	}

	@Override
	public final boolean isObject() {

		return false;
	}

	public final boolean isSequence() {

		return false;
	}

	@Override
	public UniversalMessage<?> setAttribute(final String key, final BaseObject value) {

		// Same pattern as addAttribute: the result is a new message, not this one.
		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setAttribute( key, value );
	}

	@Override
	public UniversalMessage<?> setAttribute(final String key, final double value) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setAttribute( key, value );
	}

	@Override
	public UniversalMessage<?> setAttribute(final String key, final int value) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setAttribute( key, value );
	}

	@Override
	public UniversalMessage<?> setAttribute(final String key, final long value) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setAttribute( key, value );
	}

	@Override
	public UniversalMessage<?> setAttribute(final String key, final Object value) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setAttribute( key, value );
	}

	@Override
	public UniversalMessage<?> setAttribute(final String key, final String value) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setAttribute( key, value );
	}

	@Override
	public UniversalMessage<?> setAttributes(final BaseObject attributes) {

		// The given attributes are applied to the new empty message built here, not to the sealed
		// shared object.
		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setAttributes( attributes );
	}

	@Override
	public UniversalMessage<?> setContentDisposition(final String sh) {

		// Header setters also land on a new empty message, so only the returned value carries the
		// header.
		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setContentDisposition( sh );
	}

	@Override
	public UniversalMessage<?> setContentID(final String sh) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setContentID( sh );
	}

	@Override
	public UniversalMessage<?> setContentName(final String sh) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setContentName( sh );
	}

	@Override
	public UniversalMessage<?> setContentType(final String sh) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setContentType( sh );
	}

	@Override
	public UniversalMessage<?> setEncoding(final Charset sh) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setEncoding( sh );
	}

	@Override
	public UniversalMessage<?> setEncoding(final String sh) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setEncoding( sh );
	}

	@Override
	public UniversalMessage<?> setSessionID(final String sh) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setSessionID( sh );
	}

	@Override
	public UniversalMessage<?> setUserID(final String sh) {

		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).setUserID( sh );
	}

	@Override
	@Deprecated
	public final NulMessage toBinary() {

		// Having no content in any form, it converts to itself.
		return this;
	}

	@Override
	@Deprecated
	public final NulMessage toCharacter() {

		return this;
	}

	@Override
	public UniversalMessage<?> useAttributes(final BaseObject attributes) {

		// Delegates like setAttributes, leaving the sealed attributes untouched.
		return Flow.empty( this.getEventTypeId(), this.getTitle(), BaseObject.createObject() ).useAttributes( attributes );
	}
}
