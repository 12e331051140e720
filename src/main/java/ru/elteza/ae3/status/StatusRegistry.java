package ru.elteza.ae3.status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The root of the status tree: the nodes registered are its children. */
public final class StatusRegistry implements StatusProvider {
	/** the root of the status tree */
	public static final StatusRegistry ROOT_REGISTRY = new StatusRegistry();

	private final List<StatusProvider> providers = new CopyOnWriteArrayList<>();

	private StatusRegistry() {
		// single
	}

	@Override
	public StatusProvider[] childProviders() {
		return this.providers.toArray(new StatusProvider[0]);
	}

	/** @param provider a node to show under the root */
	public void register(final StatusProvider provider) {
		this.providers.add(provider);
	}

	@Override
	public String statusDescription() {
		return "Status";
	}

	@Override
	public void statusFill(final StatusInfo data) {
		// the root has no values of its own
	}

	@Override
	public String statusName() {
		return "root";
	}
}
