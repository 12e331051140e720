package ru.elteza.ae3.base;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

/** The queue of collected cache values: a daemon thread takes each cleared reference and lets its
 * entry remove itself from the cache. */
final class CacheQueue extends ReferenceQueue<Object> implements Runnable {
	static final CacheQueue QUEUE_INTEGER = new CacheQueue("integer");

	static final CacheQueue QUEUE_LONG = new CacheQueue("long");

	static final CacheQueue QUEUE_STRING = new CacheQueue("string");

	private CacheQueue(final String name) {
		final Thread thread = new Thread(this, "CacheQueue-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		for (;;) {
			try {
				final Reference<?> reference = this.remove();
				if (reference instanceof CacheReferenceWeak<?, ?>) {
					final CacheReferenceWeak<?, ?> weak = (CacheReferenceWeak<?, ?>) reference;
					if (weak.origin != null) {
						weak.origin.cleanup(weak);
					}
				}
			} catch (final InterruptedException e) {
				return;
			}
		}
	}
}
