/*
 * Drains the shared registry of manager services one entry at a time. Each live service is stopped
 * outside the registry lock, and a failure is reported without ending the drain.
 */
package ru.elteza.ae3.e4.act;

import java.lang.ref.Reference;
import java.util.Iterator;

import ru.elteza.ae3.console.ConsoleStdio;
import ru.elteza.ae3.help.Format;

/** Useful for JVM execution hooks. */
public class SystemShutdown {
	
	/** JVM Shutdown actions handler. */
	public static void onSystemShutdown() {
		
		for (;;) {
			final AbstractManagerService<?> service;
			synchronized (AbstractManagerService.MANAGERS) {
				final Iterator<Reference<AbstractManagerService<?>>> iterator = AbstractManagerService.MANAGERS.values().iterator();
				if (iterator.hasNext()) {
					service = iterator.next().get();
					// A collected referent is dropped and the scan restarts with a fresh iterator.
					if (service == null) {
						iterator.remove();
						continue;
					}
					// The entry is removed before stopping, so the next pass cannot pick the same
					// service again.
					AbstractManagerService.MANAGERS.remove(service.key);
				} else {
					break;
				}
			}
			try {
				System.out.println("AE3: SHUTDOWN: Stopping manager: " + service);
				service.stop();
			} catch (final Throwable t) {
				ConsoleStdio.INSTANCE.sendError(Format.Throwable.toText(t));
			}
		}
	}
	
}
