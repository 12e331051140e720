/*
 * Declares an empty public class in the s4 net package, with no declared members.
 */
package ru.elteza.ae3.vfs.s4.net;

public class S4Network {
}
