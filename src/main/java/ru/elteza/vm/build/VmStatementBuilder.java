/*
 * Generic over V but adds no members; VmProgramBuilder's start methods return it.
 */
package ru.elteza.vm.build;

public interface VmStatementBuilder<V> extends VmBasicBuilder {
}
