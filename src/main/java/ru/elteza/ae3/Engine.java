package ru.elteza.ae3;

/** The engine: its settings and the services every part uses. */
public final class Engine {
	/** true when memory is short: caches and buffers are kept small */
	public static final boolean MODE_SIZE = Runtime.getRuntime().maxMemory() < 512L * 1024 * 1024;

	/** true when memory is plenty: caches and buffers are made large */
	public static final boolean MODE_SPEED = Runtime.getRuntime().maxMemory() >= 2048L * 1024 * 1024;

	private Engine() {
		// static
	}
}
