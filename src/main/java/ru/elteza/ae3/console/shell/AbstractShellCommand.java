package ru.elteza.ae3.console.shell;

/** The base of shell commands. */
public abstract class AbstractShellCommand implements ShellCommand {
	@Override
	public abstract AbstractShellCommand clone();

	/** @return the usage: the name and the description, when there is no more to say */
	@Override
	public String getManual() {
		final String description = this.getDescription();
		return description == null
			? "Usage: " + this.getName()
			: "Usage: " + this.getName() + "\r\n" + description;
	}
}
