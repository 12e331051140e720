package ru.elteza.ae3.console;

/** A console that writes to another with a prefix before each message. */
public final class ConsolePrefixed implements Console {
	private final Console parent;

	private final String prefix;

	/** @param prefix what goes before each message
	 * @param parent where the messages go */
	public ConsolePrefixed(final String prefix, final Console parent) {
		this.prefix = prefix;
		this.parent = parent;
	}

	@Override
	public boolean isInteractive() {
		return this.parent.isInteractive();
	}

	@Override
	public String readPassword(final String prompt) {
		return this.parent.readPassword(this.prefix + prompt);
	}

	@Override
	public String readString(final String prompt) {
		return this.parent.readString(this.prefix + prompt);
	}

	@Override
	public void sendError(final String message) {
		this.parent.sendError(this.prefix + message);
	}

	@Override
	public void sendMessage(final String message) {
		this.parent.sendMessage(this.prefix + message);
	}

	@Override
	public void setStateAttention() {
		this.parent.setStateAttention();
	}

	@Override
	public void setStateError() {
		this.parent.setStateError();
	}

	@Override
	public void setStateNormal() {
		this.parent.setStateNormal();
	}
}
