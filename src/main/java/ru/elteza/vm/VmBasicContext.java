/*
 * Empty interface with a value type parameter V, extended by VmStackContext and VmBuildContext.
 */
package ru.elteza.vm;

public interface VmBasicContext<V> {
}
