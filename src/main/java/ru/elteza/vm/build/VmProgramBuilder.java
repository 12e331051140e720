/*
 * Program builder whose setters return a VmProgramBuilder so calls can be chained, while three
 * start methods each open a statement builder for error handling, program code or static
 * initialization.
 */
package ru.elteza.vm.build;

public interface VmProgramBuilder<V> extends VmBasicBuilder {
	public VmProgramBuilder<V> setArgumentCount(final int argumentCount);
	
	public VmProgramBuilder<V> setDebugDescription(final int literal);
	
	public VmProgramBuilder<V> setExecutableName(final String name);
	
	public VmStatementBuilder<V> startErrorHandler();
	
	public VmStatementBuilder<V> startProgramCode();
	
	public VmStatementBuilder<V> startStaticInitializer();
}
