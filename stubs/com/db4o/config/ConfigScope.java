package com.db4o.config;

/**
 * Stands in for db4o (com.db4o.config.ConfigScope): where a setting applies.
 */
public enum ConfigScope {
	/**
	 * nowhere
	 */
	DISABLED,
}
