package com.db4o.defragment;

/**
 * Stands in for db4o (com.db4o.defragment.DefragmentConfig): the settings of a defragment.
 */
public class DefragmentConfig {

	/**
	 * @param original
	 *            the file
	 * @param backup
	 *            where a copy would be kept
	 */
	public DefragmentConfig(final String original, final String backup) {

		// nothing to keep: see Defragment
	}

	/**
	 * Not used by the stand-in.
	 *
	 * @param flag
	 */
	public void forceBackupDelete(final boolean flag) {

		// nothing to set
	}
}
