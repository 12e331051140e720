/*
 * Adds no members to VmBasicBuilder; expression() returns this type.
 */
package ru.elteza.vm.build;

public interface VmExpressionBuilder extends VmBasicBuilder {
}
