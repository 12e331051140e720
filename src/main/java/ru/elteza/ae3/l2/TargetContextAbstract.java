package ru.elteza.ae3.l2;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.i3.TargetInterface;
import ru.elteza.ae3.l2.skin.Skin;

/** Walks a layout tree for a target: higher layouts are expanded by {@link LayoutEngine}, base
 * ones are executed by the definitions {@link #getLayoutForContext(String)} gives, and layouts the
 * target doesn't handle pass their content through.
 *
 * @param <T> the concrete context */
public abstract class TargetContextAbstract<T extends TargetContextAbstract<?>> implements ContextHandler<T, BaseObject> {

	/** the interface rendered for */
	protected final TargetInterface iface;

	/** the handlers of the content being walked, innermost first */
	private final Deque<ContextHandler<T, BaseObject>> handlers = new ArrayDeque<>();

	/** the look to render with */
	protected Skin skin;

	private long dateStarted;

	private int countSteps;

	/** @param iface the interface rendered for */
	protected TargetContextAbstract(final TargetInterface iface) {

		this.iface = iface;
	}

	/** Writes the output, when the walk is done. */
	public abstract void doFinish();

	/** @param skin the look to render with */
	public void doSetSkin(final Skin skin) {

		this.skin = skin;
	}

	/** @param text a debug note
	 * @return true, to be called in asserts */
	public boolean dump(final String text) {

		return true;
	}

	/** Walks the content with the handler and then leaves the handler.
	 *
	 * @param handler the handler of the content
	 * @param content a layout, a primitive or an array of them
	 * @return null */
	protected BaseObject enterContent(final ContextHandler<T, BaseObject> handler, final BaseObject content) {

		this.handlers.push(handler);
		this.walk(handler, content);
		this.handlers.pop();
		handler.onLeave(this.self());
		return null;
	}

	/** Walks the elements with the handler and then leaves the handler.
	 *
	 * @param handler the handler of the elements
	 * @param array the elements
	 * @return null */
	protected BaseObject enterSequence(final ContextHandler<T, BaseObject> handler, final BaseArray array) {

		return this.enterContent(handler, array);
	}

	/** @return the handler of the content being walked, this context at the top */
	public ContextHandler<T, BaseObject> getContextHandler() {

		return this.handlers.isEmpty()
			? this
			: this.handlers.peek();
	}

	/** @return the number of layouts walked */
	public int getCountSteps() {

		return this.countSteps;
	}

	/** @return when the walk started */
	public long getDateStarted() {

		return this.dateStarted;
	}

	/** @param name the layout name
	 * @return its definition in this target, null when not handled */
	protected abstract LayoutDefinition<T> getLayoutForContext(String name);

	@Override
	public BaseObject onEnter(final T target, final BaseObject layout) {

		return layout;
	}

	/** Layouts handled by the context itself pass through. */
	@Override
	public BaseObject onExecute(final T target, final BaseObject layout) {

		return layout;
	}

	@Override
	public void onLeave(final T target) {

		// empty
	}

	@Override
	public BaseObject onNest(final T target, final BaseObject layout) {

		return layout;
	}

	/** @param relativeName the name of the binary
	 * @param binary the bytes
	 * @return where the output refers to it, null when the target keeps no binaries */
	public URI registerBinary(final String relativeName, final TransferCopier binary) {

		return null;
	}

	/** @param layout the layout tree
	 * @return a value that walks the tree and finishes the output when asked */
	public Value<?> transform(final BaseObject layout) {

		return () -> {
			this.dateStarted = System.currentTimeMillis();
			this.walk(this, layout);
			this.doFinish();
			return null;
		};
	}

	@SuppressWarnings("unchecked")
	private T self() {

		return (T) this;
	}

	private void walk(final ContextHandler<T, BaseObject> handler, final BaseObject content) {

		if (content == null || content == BaseObject.UNDEFINED || content == BaseObject.NULL) {
			return;
		}
		if (content.baseIsPrimitive()) {
			final BaseObject string = BaseObject.createObject();
			string.baseDefine("layout", "string", (short) 3);
			string.baseDefine("content", content, (short) 3);
			this.walk(handler, string);
			return;
		}
		final BaseArray array = content.baseArray();
		if (array != null) {
			final int length = array.length();
			for (int i = 0; i < length; ++i) {
				this.walk(handler, array.baseGet(i, BaseObject.UNDEFINED));
			}
			return;
		}
		++this.countSteps;
		final T self = this.self();
		BaseObject layout = content;
		for (BaseObject expanded; (expanded = LayoutEngine.expand(layout)) != null;) {
			layout = expanded;
		}
		layout = handler.onNest(self, layout);
		if (layout == null) {
			return;
		}
		final LayoutDefinition<T> definition = this.getLayoutForContext(Base.getString(layout, "layout", "").trim());
		final ContextHandler<T, BaseObject> executor = definition == null
			? this
			: definition;
		final BaseObject entered = executor.onEnter(self, layout);
		if (entered == null) {
			return;
		}
		final BaseObject result = executor.onExecute(self, entered);
		if (result == null) {
			return;
		}
		if (result != entered) {
			this.walk(handler, result);
			return;
		}
		this.walk(handler, result.baseGet("content", BaseObject.UNDEFINED));
		this.walk(handler, result.baseGet("elements", BaseObject.UNDEFINED));
	}
}
