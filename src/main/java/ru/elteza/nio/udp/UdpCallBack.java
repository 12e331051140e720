package ru.elteza.nio.udp;

import java.net.DatagramPacket;
import java.nio.channels.DatagramChannel;

/**
 * Abstract UDP server callback.
 */
public interface UdpCallBack {
	
	/**
	 * Callback method triggered when UDP socket produces an exception.
	 * 
	 * @param channel
	 * @param e
	 * @return
	 */
	boolean onError(DatagramChannel channel, Throwable e);
	
	/**
	 * Callback method triggered when UDP packet arrives.
	 * 
	 * @param channel
	 * @param packet
	 * @return
	 */
	boolean onPacket(DatagramChannel channel, DatagramPacket packet);
	
	/**
	 * Callback method triggered when UDP socket read times out.
	 * 
	 * @param channel
	 * @return
	 */
	boolean onTimeout(DatagramChannel channel);
}
