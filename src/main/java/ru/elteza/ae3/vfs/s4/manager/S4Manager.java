/*
 * Declares an empty public interface in the s4 manager package.
 */
package ru.elteza.ae3.vfs.s4.manager;

public interface S4Manager {
}
