/*
 * Root of the builders: each can hand out expression and statement builders, while startIf and
 * startWhile both return a conditional builder.
 */
package ru.elteza.vm.build;

public interface VmBasicBuilder {
    
    public VmExpressionBuilder expression();
    
    public VmConditionalBuilder startIf();
    
    public VmConditionalBuilder startWhile();
    
    public VmStatementBuilder statement();
}
