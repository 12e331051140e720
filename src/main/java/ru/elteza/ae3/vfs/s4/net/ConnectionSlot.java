package ru.elteza.ae3.vfs.s4.net;

class ConnectionSlot {

	/** protocol command */
	ProtocolCommand command;

	/** connection */
	PeerConnection connection;

	/**
	 * creation time
	 */
	long created;

	/**
	 * sent time
	 */
	long sent;

	/**
	 * slot timeout time
	 */
	long timeout;

	/**
	 * Set once in the constructor, unlike the timing fields around it.
	 */
	final int index;

	ConnectionSlot(final int index) {

		this.index = index;
	}

}
