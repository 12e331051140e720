/*
 * Prints information about the running engine: with no arguments only the version line, and with
 * "-a" an object describing the version, host, group, uptime, mode flags and standard paths,
 * printed as ECMAScript source. Any other option word makes it print the manual and set a false
 * call result.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.ecma.Ecma;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;

/** Implementation of the 'uname' shell command */
public class CommandUname extends AbstractShellCommand {
	
	@Override
	public CommandUname clone() {
		
		// Returns the same shared instance; the class declares no fields of its own.
		return this;
	}
	
	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		
		final Console console = ctx.getConsole();
		
		final BaseArray args = ctx;
		
		final int total = args.length();
		// Element 0 is the command name, so fewer than two means no options were given.
		if (total < 2) {
			console.sendMessage("AE3 " + Engine.VERSION_STRING);
			return ctx.vmSetCallResultTrue();
		}
		
		int next = 1;
		final String test = Base.getString(args, next, "");
		final boolean all;
		if (test.startsWith("-")) {
			// Other option letters are accepted but ignored; only 'a' selects the full report.
			all = Shell.calculateOptions(test).contains("a");
			next++;
		} else {
			all = false;
		}
		
		// For "uname -a", total is 2 and next becomes 2, so 2 < 1 is false and the full report is
		// printed.
		if (!all || next < total - 1) {
			console.sendMessage(this.getManual());
			return ctx.vmSetCallResultFalse();
		}
		
		final BaseObject result = new BaseNativeObject();
		result.baseDefine("environment", "AE3");
		result.baseDefine("version", new BaseNativeObject()
				.putAppend("number", Engine.VERSION_NUMBER)
				.putAppend("string", Engine.VERSION_STRING));
		result.baseDefine("host", Engine.HOST_NAME);
		result.baseDefine("group", Engine.GROUP_NAME);
		// Time since engine start, from the engine's fast clock, formatted as an exact period.
		result.baseDefine("uptime", Format.Exact.toPeriod(Engine.fastTime() - Engine.STARTED));
		result.baseDefine("mode", new BaseNativeObject()
				.putAppend("assertions", Report.MODE_ASSERT)
				.putAppend("debug", Report.MODE_DEBUG)
				.putAppend("devel", Report.MODE_DEVEL)
				.putAppend("speed", Engine.MODE_SPEED)
				.putAppend("size", Engine.MODE_SIZE)
				.putAppend("parallelism", Engine.PARALLELISM)
				.putAppend("peakload", Act.PEAK_LOAD));
		result.baseDefine("path", new BaseNativeObject()
				.putAppend("public", Engine.PATH_PUBLIC.getAbsolutePath())
				.putAppend("protected", Engine.PATH_PROTECTED.getAbsolutePath())
				.putAppend("private", Engine.PATH_PRIVATE.getAbsolutePath())
				.putAppend("shared", Engine.PATH_SHARED.getAbsolutePath())
				.putAppend("temp", Engine.PATH_TEMP.getAbsolutePath())
				.putAppend("cache", Engine.PATH_CACHE.getAbsolutePath())
				.putAppend("logs", Engine.PATH_LOGS.getAbsolutePath())
				.putAppend("home", Engine.PATH_USER_HOME.getAbsolutePath())
				.putAppend("work", Engine.PATH_USER_DIR.getAbsolutePath()));
		console.sendMessage(Ecma.toEcmaSource(
				result,
				true,
				0));
		
		return ctx.vmSetCallResultTrue();
	}
	
	@Override
	public String getDescription() {
		
		return "Displays generic system information";
	}
	
	@Override
	public String getManual() {
		
		return "Usage:\r\n\tuname [-a]\r\nDisplays generic system information";
	}
	
	@Override
	public String getName() {
		
		return "uname";
	}
	
}
