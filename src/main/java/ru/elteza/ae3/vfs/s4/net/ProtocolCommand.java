package ru.elteza.ae3.vfs.s4.net;

/**
 * A command sent to a peer of the cluster; no protocol exists yet.
 */
class ProtocolCommand {
}
