/*
 * Dumps three maps as one ECMAScript-source message: the process environment variables, the JVM
 * system properties and the keys visible on the execution context.
 */
package ru.elteza.ae3.console.shell;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.ecma.Ecma;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

final class CommandEnv extends AbstractShellCommand {

	@Override
	public CommandEnv clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseObject tree = new BaseNativeObject();

		final Map<String, String> env = System.getenv();
		final BaseObject environment = new BaseNativeObject();
		for (final Map.Entry<String, String> e : env.entrySet()) {
			environment.baseDefine(e.getKey(), e.getValue());
		}
		tree.baseDefine("environment", environment);

		final Properties p = System.getProperties();
		final BaseObject properties = new BaseNativeObject();
		// propertyNames also yields keys from the defaults of the Properties object, and
		// String.valueOf covers keys that are not Strings.
		for (final Enumeration<?> keys = p.propertyNames(); keys.hasMoreElements();) {
			final String key = String.valueOf(keys.nextElement());
			properties.baseDefine(key, p.getProperty(key));
		}
		tree.baseDefine("properties", properties);

		final BaseObject context = new BaseNativeObject();
		// ri10GV is used when it is a different object from rb7FV; otherwise BaseObject.PROTOTYPE
		// is passed to Base.keys along with ctx.
		final BaseObject untilBase = ctx.ri10GV != ctx.rb7FV
				? ctx.ri10GV
				: BaseObject.PROTOTYPE;
		for (final Iterator<String> keys = Base.keys(ctx, untilBase); keys.hasNext();) {
			final String key = keys.next();
			// Each key is read back through ctx.baseGet with UNDEFINED as the default value.
			context.baseDefine(key, ctx.baseGet(key, BaseObject.UNDEFINED));
		}
		tree.baseDefine("context", context);

		console.sendMessage(Ecma.toEcmaSource(tree, true, 0));
		return null;
	}

	@Override
	public String getDescription() {

		return "Dump environment variables.";
	}

	@Override
	public String getName() {

		return "env";
	}

}
