/*
 * Empty marker type, stored as the value in the supported-reply map.
 */
package ru.elteza.ae3.state;

public class RemoteServiceStateReplyItemClass {
}
