/*
 * Reports cache status under the name "cache": the count of registered cache managers, plus one
 * child status provider for each live Cache2 found in Maintainer.MANAGER_SET, pruning collected
 * references it meets along the way.
 */
package ru.elteza.ae3.cache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.elteza.ae3.status.StatusInfo;
import ru.elteza.ae3.status.StatusProvider;

final class CacheStatusProvider implements StatusProvider {
	@Override
	public StatusProvider[] childProviders() {

		if (Maintainer.MANAGER_SET.size() > 0) {
			final List<StatusProvider> result = new ArrayList<>();
			// The set is copied under its lock so the loop can run without holding it; only Cache2
			// objects contribute a child, and null is returned instead of an empty array when
			// there are none.
			WeakReference<?>[] ms = null;
			synchronized (Maintainer.MANAGER_SET) {
				ms = Maintainer.MANAGER_SET.toArray(new WeakReference<?>[Maintainer.MANAGER_SET.size()]);
			}
			for (final WeakReference<?> weakReference : ms) {
				final Object o = weakReference.get();
				if (o == null) {
					synchronized (Maintainer.MANAGER_SET) {
						Maintainer.MANAGER_SET.remove(weakReference);
					}
				} else if (o instanceof Cache2<?>) {
					final Cache2<?> cache = (Cache2<?>) o;
					result.add(cache.mStatusProvider);
				}
			}
			return result.size() > 0
					? result.toArray(new StatusProvider[result.size()])
					: null;
		}
		return null;

	}

	@Override
	public String statusDescription() {

		return "CacheManager status";

	}

	@Override
	public void statusFill(final StatusInfo data) {

		data.put("Cache managers", Maintainer.MANAGER_SET.size());

	}

	@Override
	public String statusName() {

		return "cache";

	}
}
