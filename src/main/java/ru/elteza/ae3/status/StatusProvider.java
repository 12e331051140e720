package ru.elteza.ae3.status;

/** A named node of the status tree. */
public interface StatusProvider extends StatusFiller {
	/** @return the nodes under this one; null or empty when there are none */
	StatusProvider[] childProviders();

	/** @return the title */
	String statusDescription();

	/** @return the name, unique among the nodes of the same parent */
	String statusName();
}
