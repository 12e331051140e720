package ru.elteza.ae3.discovery;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.console.Console;

/** Discovery of the engines on the network: the service that answers their probes (the responder
 * of ru.elteza.nio.udp), and the probe. The probe goes to the group and port of the settings
 * ru.elteza.ae3.properties.discovery.group and ru.elteza.ae3.properties.discovery.port. */
public final class Discovery {
	private static final String GROUP = System.getProperty("ru.elteza.ae3.properties.discovery.group", "224.0.0.99");

	private static final int PORT = Integer.getInteger("ru.elteza.ae3.properties.discovery.port", 14100).intValue();

	/** how long the probe waits for replies, milliseconds */
	private static final int WAIT = 2000;

	private static final String RESPONDER = "ru.elteza.nio.udp.UdpNioThread";

	private static Thread responder;

	/** Sends a probe and writes the replies that come within the wait.
	 *
	 * @param console where to write the replies */
	public static void discover(final Console console) {
		final String cookie = Engine.createGuid();
		final String match = "cookie=" + URLEncoder.encode(cookie, StandardCharsets.UTF_8);
		console.sendMessage("discovering: " + Discovery.GROUP + ":" + Discovery.PORT);
		int count = 0;
		try (final DatagramSocket socket = new DatagramSocket()) {
			final byte[] probe = ("ae3discover " + cookie).getBytes(StandardCharsets.US_ASCII);
			socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(Discovery.GROUP), Discovery.PORT));
			final DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			final long until = System.currentTimeMillis() + Discovery.WAIT;
			for (long left = Discovery.WAIT; left > 0; left = until - System.currentTimeMillis()) {
				socket.setSoTimeout((int) left);
				try {
					socket.receive(packet);
				} catch (final SocketTimeoutException e) {
					break;
				}
				final String reply = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
				if (reply.startsWith("ae3reply ") && reply.contains(match)) {
					console.sendMessage(packet.getAddress().getHostAddress(), reply.substring("ae3reply ".length()));
					++count;
				}
			}
		} catch (final IOException e) {
			console.setStateError();
			console.sendMessage("discovery failed: " + e);
			console.setStateNormal();
			return;
		}
		console.sendMessage("discovered: " + count);
	}

	/** Stops the discovery service.
	 *
	 * @param console where to tell of it */
	public static synchronized void discoveryOff(final Console console) {
		final Thread responder = Discovery.responder;
		if (responder == null) {
			console.sendMessage("Discovery service is not active.");
			return;
		}
		Discovery.responder = null;
		try {
			final Method disable = responder.getClass().getDeclaredMethod("disable");
			disable.setAccessible(true);
			disable.invoke(responder);
			responder.join();
			final Field socket = responder.getClass().getDeclaredField("socket");
			socket.setAccessible(true);
			((AutoCloseable) socket.get(responder)).close();
		} catch (final Exception e) {
			Discovery.responder = responder;
			console.setStateError();
			console.sendMessage("Discovery service failed to stop: " + e);
			console.setStateNormal();
			return;
		}
		console.sendMessage("Discovery service stopped.");
	}

	/** Starts the discovery service: it answers the probes that come to this host.
	 *
	 * @param console where to tell of it
	 * @return false when it could not start */
	public static synchronized boolean discoveryOn(final Console console) {
		if (Discovery.isActive()) {
			console.sendMessage("Discovery service is already active.");
			return true;
		}
		try {
			final Constructor<?> constructor = Class.forName(Discovery.RESPONDER).getDeclaredConstructor();
			constructor.setAccessible(true);
			final Thread responder = (Thread) constructor.newInstance();
			responder.start();
			Discovery.responder = responder;
		} catch (final Exception e) {
			console.setStateError();
			console.sendMessage("Discovery service failed to start: " + (e instanceof InvocationTargetException
				? e.getCause()
				: e));
			console.setStateNormal();
			return false;
		}
		console.sendMessage("Discovery service started.");
		return true;
	}

	/** @return true when the discovery service runs */
	public static synchronized boolean isActive() {
		return Discovery.responder != null && Discovery.responder.isAlive();
	}

	private Discovery() {
		// static
	}
}
