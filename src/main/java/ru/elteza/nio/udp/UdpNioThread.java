package ru.elteza.nio.udp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.act.ContextThread;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.help.QueryString;

class UdpNioThread extends ContextThread<Void> {
    /**
     * When true, createSocket ignores the cluster host property and binds every local address.
     * Being static and non-final, it must be set before a thread is constructed to take effect.
     */
    static boolean BIND_WILDCARD = true;

    public static final boolean createServer(final SocketAddress localAddress, final BaseFunction callbackObject, final boolean asRunnable) {

        return false;
    }

    public static final BaseObject createServerDescription(final BaseFunction callbackObject, final boolean asRunnable) {

        return BaseObject.createObject();
    }

    private static MulticastSocket createSocket() {

        try {
            final String ip = System.getProperty("ru.elteza.ae3.properties.ip.cluster.host", "");
            // The configured host is used only when wildcard binding is off and the property is
            // non-empty.
            final MulticastSocket socket = UdpNioThread.BIND_WILDCARD || (ip.length() == 0)
                    ? new MulticastSocket(new InetSocketAddress(14100))
                    : new MulticastSocket(new InetSocketAddress(ip, 14100));
            socket.setBroadcast(true);
            socket.setTimeToLive(254);
            socket.setReceiveBufferSize(32768);
            socket.setSendBufferSize(32768);
            socket.setReuseAddress(true);
            // Receive blocks for at most 2000 ms, so a disable call is noticed within about two
            // seconds.
            socket.setSoTimeout(2000);
            return socket;
        } catch (final Throwable t) {
            t.printStackTrace();
            // Any failure gives null, which the constructor turns into a RuntimeException.
            return null;
        }
    }

    private boolean        stop = false;

    private final MulticastSocket socket;

    UdpNioThread() {

        super(null, "Discovery Service Thread");
        // As a daemon, this thread does not keep the JVM running.
        this.setDaemon(true);
        this.socket = UdpNioThread.createSocket();
        if (this.socket == null) {
            throw new RuntimeException("cannot bind anywhere!");
        }
    }

    void disable() {

        this.stop = true;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        try {
            final InetAddress group = InetAddress.getByName("224.0.0.99");
            assert group.isMulticastAddress() : "Supposed to be a multicast address!";
            final SocketAddress targetSocketAddress = new InetSocketAddress(group, 14100);
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            if (enumeration != null) {
                final StringBuilder interfaces = new StringBuilder();
                NetworkInterface networkInterface;
                while (enumeration.hasMoreElements() && (networkInterface = enumeration.nextElement()) != null) {
                    if (networkInterface.supportsMulticast() && networkInterface.isUp()) {
                        if (interfaces.length() > 0) {
                            interfaces.append(", ");
                        }
                        interfaces.append(networkInterface.getDisplayName());
                        // Joining per interface means discovery requests arrive on every
                        // qualifying network, not just the default one.
                        this.socket.joinGroup(targetSocketAddress, networkInterface);
                    }
                }
            }
            // A single packet buffer is reused for every receive. Datagrams longer than 2048 bytes
            // are truncated.
            final DatagramPacket paket = new DatagramPacket(new byte[2048], 2048);
            for (;;) {
                if (this.stop) {
                    break;
                }
                try {
                    this.socket.receive(paket);
                } catch (final SocketTimeoutException e) {
                    // A timeout is the normal idle case and only loops back to recheck the stop
                    // flag.
                    continue;
                }
                final String request = new String(paket.getData(), 0, paket.getLength(), StandardCharsets.US_ASCII);
                {
                    if (request.startsWith("ae3discover ")) {
                        // The cookie is the text after the last space. For example, "ae3discover x
                        // abc" gives "abc", and a trailing space gives an empty string that
                        // becomes "?".
                        String cookie = request.substring(request.lastIndexOf(' ') + 1);
                        cookie = cookie.length() == 0
                                ? "?"
                                : cookie;
                        final BaseObject props = new BaseNativeObject().putAppend("user", System.getProperty("user.name"))
                                .putAppend("host", Engine.HOST_NAME)
                                .putAppend("group", Engine.GROUP_NAME)
                                .putAppend("cookie", cookie);
                        {
                            final byte[] replyData = ("ae3reply " + QueryString.toQueryString(props, StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII);
                            // The reply goes to the request's source address and port, not to the
                            // multicast group.
                            final DatagramPacket reply = new DatagramPacket(replyData, replyData.length, paket.getAddress(), paket.getPort());
                            this.socket.send(reply);
                        }
                    }
                }
            }
            // Interfaces are enumerated again here, so leaving follows their current state rather
            // than the state they had when the groups were joined.
            enumeration = NetworkInterface.getNetworkInterfaces();
            if (enumeration != null) {
                NetworkInterface networkInterface;
                while (enumeration.hasMoreElements() && (networkInterface = enumeration.nextElement()) != null) {
                    if (networkInterface.supportsMulticast() && networkInterface.isUp()) {
                        this.socket.leaveGroup(targetSocketAddress, networkInterface);
                    }
                }
            }
        } catch (final Exception e) {
            // Any exception, including one from a join or a send, ends the loop and is passed to
            // the thread group's uncaught-exception handler, so the service stops.
            this.getThreadGroup().uncaughtException(this, e);
        }
    }
}
