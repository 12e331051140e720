package ru.elteza.ae3.status;

/** A status node without children whose values a {@link StatusFiller} gives. */
public final class StatusProviderFiller implements StatusProvider {
	private final String name;

	private final String description;

	private final StatusFiller filler;

	/** @param name the name
	 * @param description the title
	 * @param filler gives the values */
	public StatusProviderFiller(final String name, final String description, final StatusFiller filler) {
		this.name = name;
		this.description = description;
		this.filler = filler;
	}

	@Override
	public StatusProvider[] childProviders() {
		return null;
	}

	@Override
	public String statusDescription() {
		return this.description;
	}

	@Override
	public void statusFill(final StatusInfo data) {
		this.filler.statusFill(data);
	}

	@Override
	public String statusName() {
		return this.name;
	}
}
