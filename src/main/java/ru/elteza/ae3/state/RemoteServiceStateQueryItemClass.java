/*
 * Empty marker type, stored as the value in the supported-query map.
 */
package ru.elteza.ae3.state;

public class RemoteServiceStateQueryItemClass {
}
