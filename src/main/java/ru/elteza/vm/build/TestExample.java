/*
 * Package-private class whose only method, test, throws an Error on every call and never returns.
 */
package ru.elteza.vm.build;

final class TestExample {
    
    static void test() {
        throw new Error("Unresolved compilation problem: \n\tThe method expressionConstantTrue() is undefined for the type VmConditionalBuilder\n");
    }
    
}
