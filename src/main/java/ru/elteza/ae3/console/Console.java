package ru.elteza.ae3.console;

/** Where a process writes its messages, and reads what a person types. */
public interface Console {
	/** @param message a debug message */
	default void debug(final String message) {
		this.sendMessage(message);
	}

	/** @param message an error message */
	default void error(final String message) {
		this.sendError(message);
	}

	/** @param message an information message */
	default void info(final String message) {
		this.sendMessage(message);
	}

	/** @return true when a person reads and types on it */
	boolean isInteractive();

	/** @param message a message */
	default void log(final String message) {
		this.sendMessage(message);
	}

	/** @param prompt what to ask
	 * @return the line typed, without echo; null at the end of input */
	String readPassword(String prompt);

	/** @param prompt what to ask
	 * @return the line typed; null at the end of input */
	String readString(String prompt);

	/** @param message an error message */
	void sendError(String message);

	/** @param message a message: a line */
	void sendMessage(String message);

	/** @param title what the value is
	 * @param value the value */
	default void sendMessage(final String title, final String value) {
		this.sendMessage(title + ": " + value);
	}

	/** @param message what is being done now */
	default void sendProgress(final String message) {
		this.sendMessage(message);
	}

	/** the messages that follow need attention */
	void setStateAttention();

	/** the messages that follow tell of an error */
	void setStateError();

	/** the messages that follow are normal */
	void setStateNormal();

	/** @param message a warning */
	default void warn(final String message) {
		this.sendMessage(message);
	}
}
