/*
 * Default UdpCallBack whose methods all return false. Errors are printed to standard error.
 * onPacket is expected to be overridden.
 */
package ru.elteza.nio.udp;

import java.net.DatagramPacket;
import java.nio.channels.DatagramChannel;

public class UdpCallBackBaseObject implements UdpCallBack {
	
	@Override
	public boolean onError(final DatagramChannel channel, final Throwable e) {

		e.printStackTrace();
		return false;
	}

	@Override
	public boolean onPacket(final DatagramChannel channel, final DatagramPacket packet) {

		// With assertions enabled, a call that is not overridden throws AssertionError. Without
		// assertions, it returns false.
		assert false : "'onPacket' method supposed to be overriden!";
		return false;
	}

	@Override
	public boolean onTimeout(final DatagramChannel channel) {

		return false;
	}
}
