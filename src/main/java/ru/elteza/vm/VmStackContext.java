/*
 * Stack operations over values of type V: peek at the top or at an index, pop, push values,
 * strings or primitives, and expose the raw backing array.
 */
package ru.elteza.vm;

public interface VmStackContext<V> extends VmBasicContext<V> {
	public V stackPeek();
	
	public V stackPeek(final int index);
	
	public V stackPop();
	
	public void stackPush(final V value);
	
	public void stackPushDouble(final double value);
	
	public void stackPushInteger(final int value);
	
	public void stackPushLong(final long value);
	
	@Deprecated
	public void stackPushObject(final Object value);
	
	public void stackPushString(final String value);
	
	public V[] stackRaw();
}
