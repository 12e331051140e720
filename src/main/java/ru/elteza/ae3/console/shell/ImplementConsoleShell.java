/*
 * Registers one instance of each built-in shell command with Shell in a static initializer. The
 * registration runs once, when the JVM initializes this class. Calling initialize() is enough to
 * force that, and the method itself does nothing else.
 */
package ru.elteza.ae3.console.shell;

/** Registers the built-in shell commands */
public class ImplementConsoleShell {
	
	/** @return true */
	public static boolean initialize() {
		
		// The work is done by the static block, which Java runs before this method body the first
		// time the class is used.
		return true;
	}
	
	static {
		// Each instance is created once here; the commands in this package whose clone returns
		// this are then shared by every call.
		Shell.registerCommand(new CommandCalc());
		Shell.registerCommand(new CommandCat());
		Shell.registerCommand(new CommandCd());
		Shell.registerCommand(new CommandChroot());
		Shell.registerCommand(new CommandClear());
		Shell.registerCommand(new CommandCp());
		Shell.registerCommand(new CommandDaemon());
		Shell.registerCommand(new CommandDate());
		Shell.registerCommand(new CommandDf());
		Shell.registerCommand(new CommandDiscover());
		Shell.registerCommand(new CommandDiscovery());
		Shell.registerCommand(new CommandDu());
		Shell.registerCommand(new CommandEcho());
		Shell.registerCommand(new CommandEnv());
		Shell.registerCommand(new CommandExit());
		Shell.registerCommand(new CommandFind());
		Shell.registerCommand(new CommandFree());
		Shell.registerCommand(new CommandGroupname());
		Shell.registerCommand(new CommandHelp());
		Shell.registerCommand(new CommandHostname());
		Shell.registerCommand(new CommandIfconfig());
		Shell.registerCommand(new CommandLs());
		Shell.registerCommand(new CommandLsrange());
		Shell.registerCommand(new CommandMan());
		Shell.registerCommand(new CommandMd5());
		Shell.registerCommand(new CommandMkdir());
		Shell.registerCommand(new CommandMknumber());
		Shell.registerCommand(new CommandMkstring());
		Shell.registerCommand(new CommandMv());
		Shell.registerCommand(new CommandPs());
		Shell.registerCommand(new CommandPsample());
		Shell.registerCommand(new CommandPwd());
		Shell.registerCommand(new CommandReboot());
		Shell.registerCommand(new CommandRm());
		Shell.registerCommand(new CommandRmdir());
		Shell.registerCommand(new CommandStart());
		Shell.registerCommand(new CommandThrow());
		Shell.registerCommand(new CommandTime());
		Shell.registerCommand(new CommandTouch());
		Shell.registerCommand(new CommandTrace());
		Shell.registerCommand(new CommandUname());
		Shell.registerCommand(new CommandUptime());
	}
	
}
