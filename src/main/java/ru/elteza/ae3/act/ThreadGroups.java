package ru.elteza.ae3.act;

/** The thread groups of the engine.
 */
final class ThreadGroups {
	
	/** The group the engine's thread groups are made in */
	static final ThreadGroup THREAD_GROUP_ROOT = new ThreadGroup( "GRP: AE3" );
	
	private ThreadGroups() {
		
		// static
	}
}
