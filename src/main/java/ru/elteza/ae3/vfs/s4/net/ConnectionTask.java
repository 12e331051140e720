/*
 * Declares an empty package-private class with no declared members.
 */
package ru.elteza.ae3.vfs.s4.net;

class ConnectionTask {
}
