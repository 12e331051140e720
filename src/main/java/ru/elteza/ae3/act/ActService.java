package ru.elteza.ae3.act;

/** A long-lived service run by its own {@link ServiceThread}.
 */
public interface ActService {
	
	/** One pass of the service loop.
	 *
	 * @return true to run one more pass
	 * @throws Throwable what the pass throws, given to {@link #unhandledException(Throwable)} */
	boolean main() throws Throwable;
	
	/** Called once before the loop.
	 *
	 * @return false when the service can't run */
	boolean start();
	
	/** Called once after the loop.
	 *
	 * @return true when stopped */
	boolean stop();
	
	/** @param t what a pass of the loop threw
	 * @return true to go on with the loop */
	boolean unhandledException(final Throwable t);
}
