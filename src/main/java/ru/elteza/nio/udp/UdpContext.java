/*
 * Mutable holder that pairs a datagram channel with the script object handling its packets. Both
 * fields are public and unsynchronized.
 */
package ru.elteza.nio.udp;

import java.nio.channels.DatagramChannel;

import ru.elteza.ae3.base.BaseObject;

class UdpContext {
	
	/**
	 * packets channel
	 */
	public DatagramChannel channel;

	/**
	 * packets handler
	 */
	public BaseObject     callbackObject;
}
