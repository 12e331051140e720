package ru.elteza.ae3.report;

/** The levels of events, from the least severe; their names are {@link Report#LEVEL_NAMES} and the
 * ordinal of the one set is the log level. */
public enum EventLevel {
	/** details for finding faults */
	DEBUG,
	/** the normal course of work */
	INFO,
	/** something went wrong but work goes on */
	WARNING,
	/** something failed */
	ERROR
}
