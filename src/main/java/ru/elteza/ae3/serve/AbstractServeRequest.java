/*
 * Getters answer as if the request had no content: no file, no object, the root identifier "/" and
 * an empty prefix. Each attribute, content or encoding setter and each conversion calls
 * toEditable() and acts on the object it returns, then returns that object. Callers must go on
 * with the returned value, since this object keeps reporting no content. Each call asks
 * toEditable() again, so two setters called on this object share a result only if toEditable()
 * returns the same object each time. The response target is the one value set here in place.
 */
package ru.elteza.ae3.serve;

import java.io.File;
import java.nio.charset.Charset;
import java.util.function.Function;

import ru.elteza.ae3.answer.ReplyAnswer;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.BinaryMessage;
import ru.elteza.ae3.flow.CharacterMessage;

/** A request that does not change: it has no content, and its setters change the editable copy
 * {@link #toEditable()} gives.
 * @param <T> the type of the editable copy */
public abstract class AbstractServeRequest<T extends BaseMessage<T>> implements ServeRequest<T> {
	/** where the replies to this request go */
	protected Function<ReplyAnswer, Boolean> responseTarget;

	/** An empty request. */
	protected AbstractServeRequest() {
		// empty
	}

	/**
	 * Each addAttribute overload only delegates, so its result depends wholly on what toEditable()
	 * gives.
	 */
	@Override
	public T addAttribute(final String key, final BaseObject value) {
		return this.toEditable().addAttribute(key, value);
	}

	@Override
	public T addAttribute(final String key, final int value) {
		return this.toEditable().addAttribute(key, value);
	}

	@Override
	public T addAttribute(final String key, final long value) {
		return this.toEditable().addAttribute(key, value);
	}

	@Override
	public T addAttribute(final String key, final Object value) {
		return this.toEditable().addAttribute(key, value);
	}

	@Override
	public T addAttribute(final String key, final String value) {
		return this.toEditable().addAttribute(key, value);
	}

	/**
	 * Left to subclasses, as this class keeps no attributes of its own.
	 */
	@Override
	public abstract BaseObject getAttributes();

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
		return null;
	}

	@Override
	public String getResourceIdentifier() {
		// The root path, since a request without content names no resource.
		return "/";
	}

	@Override
	public String getResourcePrefix() {
		return "";
	}

	@Override
	public Function<ReplyAnswer, Boolean> getResponseTarget() {
		// Null until setResponseTarget is called.
		return this.responseTarget;
	}

	@Override
	public String getTitle() {
		// With no title of its own, the verb stands in as the title.
		return this.getVerb();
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
		// Matches the other checks, which all answer false for a request with no content.
		return true;
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public boolean isObject() {
		return false;
	}

	@Override
	public T setAttribute(final String key, final BaseObject value) {
		// Like the other setters, the change is made on the object toEditable() returns, not on
		// this one.
		return this.toEditable().setAttribute(key, value);
	}

	@Override
	public T setAttribute(final String key, final double value) {
		return this.toEditable().setAttribute(key, value);
	}

	@Override
	public T setAttribute(final String key, final int value) {
		return this.toEditable().setAttribute(key, value);
	}

	@Override
	public T setAttribute(final String key, final long value) {
		return this.toEditable().setAttribute(key, value);
	}

	@Override
	public T setAttribute(final String key, final Object value) {
		return this.toEditable().setAttribute(key, value);
	}

	@Override
	public T setAttribute(final String key, final String value) {
		return this.toEditable().setAttribute(key, value);
	}

	@Override
	public T setAttributes(final BaseObject attributes) {
		return this.toEditable().setAttributes(attributes);
	}

	@Override
	public T setContentDisposition(final String value) {
		return this.toEditable().setContentDisposition(value);
	}

	@Override
	public T setContentID(final String value) {
		return this.toEditable().setContentID(value);
	}

	@Override
	public T setContentName(final String value) {
		return this.toEditable().setContentName(value);
	}

	@Override
	public T setContentType(final String value) {
		return this.toEditable().setContentType(value);
	}

	@Override
	public T setEncoding(final Charset charset) {
		return this.toEditable().setEncoding(charset);
	}

	@Override
	public T setEncoding(final String charset) {
		return this.toEditable().setEncoding(charset);
	}

	/** @param target the function replies to this request are given to; it returns whether the
	 *            connection stays open */
	public void setResponseTarget(final Function<ReplyAnswer, Boolean> target) {
		// Unlike the setters, this changes this object itself and returns nothing.
		this.responseTarget = target;
	}

	@Override
	public T setSessionID(final String value) {
		return this.toEditable().setSessionID(value);
	}

	@Override
	public T setUserID(final String value) {
		return this.toEditable().setUserID(value);
	}

	@Override
	public BinaryMessage<?> toBinary() {
		// Both conversions also go through toEditable(), so they reflect that object's content
		// rather than this empty one.
		return this.toEditable().toBinary();
	}

	@Override
	public CharacterMessage<?> toCharacter() {
		return this.toEditable().toCharacter();
	}

	/** @return an editable copy of this request */
	public abstract T toEditable();

	@Override
	public T useAttributes(final BaseObject attributes) {
		// Also delegated, so the given attributes end up on the object toEditable() returns.
		return this.toEditable().useAttributes(attributes);
	}
}
