/*
 * Lists every network interface the JVM reports. Each gets a summary line with its name, state,
 * flags and MTU, then an ether line when it has a hardware address, then one inet line for each
 * address with its prefix length.
 */
package ru.elteza.ae3.console.shell;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

final class CommandIfconfig extends AbstractShellCommand {

	@Override
	public CommandIfconfig clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		try {
			// A SocketException from any interface query ends the listing with an error, and lines
			// already sent stay printed.
			for (final NetworkInterface item : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				console.sendMessage(item.getName() //
						+ '\t' + (item.isUp()
								? "UP"
								: "DOWN") //
						+ (item.isLoopback()
								? " LOOPBACK"
								: "") //
						+ (item.supportsMulticast()
								? " MULTICAST"
								: "") //
						+ " mtu " + item.getMTU());
				final byte[] hardware = item.getHardwareAddress();
				// A null or empty hardware address leaves the ether line out.
				if (hardware != null && hardware.length > 0) {
					final StringBuilder text = new StringBuilder("\tether ");
					for (int i = 0; i < hardware.length; ++i) {
						if (i > 0) {
							text.append(':');
						}
						// Masking turns the signed byte into a value from 0 to 255, so byte -1
						// prints as "ff" and every byte takes exactly two digits, joined by
						// colons.
						text.append(String.format("%02x", hardware[i] & 0xFF));
					}
					console.sendMessage(text.toString());
				}
				for (final InterfaceAddress address : item.getInterfaceAddresses()) {
					// Each address prints as its host address, a slash and its network prefix
					// length.
					console.sendMessage("\tinet " + address.getAddress().getHostAddress() + '/' + address.getNetworkPrefixLength());
				}
			}
		} catch (final SocketException e) {
			return ctx.vmRaise(e);
		}
		return null;
	}

	@Override
	public String getDescription() {

		return "Lists network interfaces.";
	}

	@Override
	public String getManual() {

		return "Usage: ifconfig" + "\r\n" //
				+ "Lists network interfaces: name, state, MTU, hardware and network addresses." //
		;
	}

	@Override
	public String getName() {

		return "ifconfig";
	}
}
