package ru.elteza.ae3.vfs.s4.common;

/**
 * A kind of S4 store. The name is part of the names of the store's files and tables.
 */
public enum S4StoreType {
	/**
	 * The main store of the engine; never truncated.
	 */
	MAIN(false, false, false),;
	
	private final boolean allowTruncate;
	
	private final boolean storeIndex;
	
	private final boolean storeUsage;
	
	S4StoreType(final boolean allowTruncate, final boolean storeIndex, final boolean storeUsage) {
		
		this.allowTruncate = allowTruncate;
		this.storeIndex = storeIndex;
		this.storeUsage = storeUsage;
	}
	
	/**
	 * @return true when the store may be emptied
	 */
	public boolean allowTruncate() {
		
		return this.allowTruncate;
	}
	
	/**
	 * @return true when the driver keeps a separate search index
	 */
	public boolean storeIndex() {
		
		return this.storeIndex;
	}
	
	/**
	 * @return true when the driver keeps a separate usage table
	 */
	public boolean storeUsage() {
		
		return this.storeUsage;
	}
}
