package ru.elteza.ae3.vfs.s4.net;

/**
 * Splits left and right sectors at point; it is critical if either side is.
 */
class ClusterPoint {

	/**
	 * @return true when either sector is critical
	 */
	final boolean isCritical() {

		if (this.left.isCritical() || this.right.isCritical()) {
			return true;
		}
		return false;
	}

	ClusterSector left;

	double point;

	ClusterSector right;

}
