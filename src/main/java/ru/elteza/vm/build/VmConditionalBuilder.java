/*
 * Adds no members to VmBasicBuilder; startIf and startWhile return this type.
 */
package ru.elteza.vm.build;

public interface VmConditionalBuilder extends VmBasicBuilder {
}
