package ru.elteza.ae3.l2;

/** Handles the steps of a layout tree walk.
 *
 * @param <T> the target context
 * @param <V> the layout values */
public interface ContextHandler<T, V> {

	/** @param target the context
	 * @param layout the layout about to be executed
	 * @return the layout to execute, null to skip it */
	V onEnter(T target, V layout);

	/** @param target the context
	 * @param layout the layout
	 * @return null when done, the layout itself to pass it through, or another layout to execute */
	V onExecute(T target, V layout);

	/** Called when the content entered with this handler is done.
	 *
	 * @param target the context */
	void onLeave(T target);

	/** Called for each child entered with this handler.
	 *
	 * @param target the context
	 * @param layout the child
	 * @return the layout to walk, null to skip it */
	V onNest(T target, V layout);
}
