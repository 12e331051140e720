package ru.elteza.ae3.produce;

/** What an implementation behind {@link Produce} gives. */
public abstract class AbstractProduceImpl {
	/** Registers the factories the engine has of its own with {@link Produce}. */
	public abstract void registerDefaultFactories();
}
