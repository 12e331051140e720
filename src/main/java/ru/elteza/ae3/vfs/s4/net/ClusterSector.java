package ru.elteza.ae3.vfs.s4.net;

class ClusterSector {

	PeerConnection connection;

	ClusterPoint parentPoint;

	double coveredPoint;

	boolean opponentCritical;

	double opponentPoint;

	/**
	 * @return true when the opponent is critical or the covered point is below the opponent point
	 */
	final boolean isCritical() {

		// A critical opponent marks this sector critical whatever the covered point is.
		if (this.opponentCritical //
				|| this.coveredPoint < this.opponentPoint//
		) {
			return true;
		}
		return false;
	}

}
