/*
 * Shows one cache by key and parameters as a node in the status tree. It is named by its uid and
 * described by its title, and the cache itself fills in the figures.
 */
package ru.elteza.ae3.cache;

import ru.elteza.ae3.status.StatusInfo;
import ru.elteza.ae3.status.StatusProvider;

/** The status of one cache by key and parameters. */
final class Cache2StatusProvider implements StatusProvider {
	private final String uid;

	private final String title;

	private final Cache2<?> cache;

	Cache2StatusProvider(final String uid, final String title, final Cache2<?> cache) {
		this.uid = uid;
		this.title = title;
		this.cache = cache;
	}

	@Override
	public StatusProvider[] childProviders() {
		// Null here makes this node a leaf with no child providers.
		return null;
	}

	@Override
	public String statusDescription() {
		return this.title;
	}

	@Override
	public void statusFill(final StatusInfo data) {
		// The figures come straight from the cache each time the status is asked for.
		this.cache.statusFill(data);
	}

	@Override
	public String statusName() {
		return this.uid;
	}
}
