package ru.elteza.ae3;

import java.util.Date;

/** The parts of the engine that an implementation gives. */
public abstract class AbstractEngineImpl {
	/** Gives unique identifiers. */
	public abstract static class GuidFactory {
		/** @return a new unique identifier */
		public abstract String guid();
	}

	/** Gives random numbers. */
	public abstract static class RandFactory {
		/** @return a random number */
		public abstract long rand();
	}

	/** Keeps the current time. */
	public abstract static class TimeFactory {
		/** @return the date that always tells the current time */
		public abstract Date date();

		/** starts keeping the time */
		public abstract void start();
	}
}
