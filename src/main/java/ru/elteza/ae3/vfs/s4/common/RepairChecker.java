package ru.elteza.ae3.vfs.s4.common;

/**
 * Checks and repairs a store step by step.
 */
public interface RepairChecker {
	
	/**
	 * Does the next step.
	 *
	 * @return true while there are steps left
	 */
	boolean next();
}
