package com.db4o.config;

/**
 * Stands in for db4o (com.db4o.config.FreespaceConfiguration): the stand-in writes its file
 * whole, so it has no free space to manage.
 */
public class FreespaceConfiguration {

	FreespaceConfiguration() {

		// made by Configuration
	}

	/**
	 * Not used by the stand-in.
	 */
	public void useBTreeSystem() {

		// nothing to set
	}
}
