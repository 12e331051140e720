/*
 * Empty marker interface that declares no members of its own.
 */
package ru.elteza.vm;

public interface VmParseContext {
}
