/*
 * Empties the shared AbstractManagerService.MANAGERS registry at shutdown, stopping each live
 * manager one at a time.
 */
package ru.elteza.ae3.e4.act;

import java.lang.ref.Reference;
import java.util.Iterator;

import ru.elteza.ae3.console.ConsoleStdio;
import ru.elteza.ae3.help.Format;

/** @see Manager */
public class SystemShutdown {

	/** Constructor. */
	public SystemShutdown() {
		// empty
	}

	/** Unregisters and stops every registered manager. */
	public static void onSystemShutdown() {
		while (true) {
			final AbstractManagerService<?> manager;
			// Only picking and removing an entry run under the registry lock; each pass takes a
			// fresh iterator, so no iterator stays in use while stop() runs unlocked.
			synchronized (AbstractManagerService.MANAGERS) {
				final Iterator<Reference<AbstractManagerService<?>>> iterator = AbstractManagerService.MANAGERS
						.values()
						.iterator();
				if (!iterator.hasNext()) {
					return;
				}
				manager = iterator.next().get();
				if (manager == null) {
					iterator.remove();
					continue;
				}
				AbstractManagerService.MANAGERS.remove(manager.key);
			}
			// A failing stop() is reported on console error output, and the loop moves on to the
			// next manager.
			try {
				System.out.println("AE3: SHUTDOWN: Stopping manager: " + manager);
				manager.stop();
			} catch (final Throwable t) {
				ConsoleStdio.INSTANCE.sendError(Format.Throwable.toText(t));
			}
		}
	}
}
