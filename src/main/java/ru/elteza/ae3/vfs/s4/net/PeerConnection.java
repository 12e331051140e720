package ru.elteza.ae3.vfs.s4.net;

/**
 * A connection to a peer of the cluster; no protocol exists yet.
 */
class PeerConnection {
}
