package ru.elteza.ae3.l2;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.i3.TargetInterface;

/** Renders a layout tree into base objects: the tree with its higher layouts expanded, in
 * {@link #result}. */
public class NativeTargetContext extends TargetContextAbstract<NativeTargetContext> {

	/** How the result is made. */
	public static enum TargetMode {
		/** the result is a copy of the layouts */
		CLONE
	}

	/** Copies a layout into the result. */
	private static final class LayoutClone extends LayoutDefinitionAbstract<NativeTargetContext> {

		static final LayoutClone INSTANCE = new LayoutClone();

		@Override
		public BaseObject onExecute(final NativeTargetContext target, final BaseObject layout) {

			final BaseObject copy = BaseObject.createObject();
			for (final Iterator<String> i = layout.baseKeysOwn(); i.hasNext();) {
				final String key = i.next();
				if (!"content".equals(key) && !"elements".equals(key)) {
					copy.baseDefine(key, layout.baseGet(key, BaseObject.UNDEFINED), (short) 3);
				}
			}
			if (target.targets.isEmpty()) {
				target.result = copy;
			} else {
				target.targets.peek().baseDefaultPush(copy);
			}
			final BaseObject content = layout.baseGet("content", BaseObject.UNDEFINED);
			if ("string".equals(layout.baseGet("layout", BaseObject.UNDEFINED).baseToJavaString())) {
				copy.baseDefine("content", content, (short) 3);
				return null;
			}
			for (final String key : new String[]{
					"content", "elements"
			}) {
				final BaseObject value = layout.baseGet(key, BaseObject.UNDEFINED);
				if (value != BaseObject.UNDEFINED) {
					final BaseList<Object> children = BaseObject.createArray();
					target.targets.push(children);
					target.enterContent(this, value);
					copy.baseDefine(key, "content".equals(key) && children.length() == 1
						? children.baseGet(0, BaseObject.UNDEFINED)
						: children, (short) 3);
				}
			}
			return null;
		}

		@Override
		public void onLeave(final NativeTargetContext target) {

			target.targets.pop();
		}
	}

	/** the mode */
	protected final TargetMode mode;

	/** the rendered layout, when the walk is done */
	protected BaseObject result;

	/** the arrays the copies go in, innermost first */
	private final Deque<BaseList<Object>> targets = new ArrayDeque<>();

	/** @param iface the interface rendered for
	 * @param mode the mode */
	public NativeTargetContext(final TargetInterface iface, final TargetMode mode) {

		super(iface);
		this.mode = mode;
	}

	@Override
	public void doFinish() {

		// the result is ready
	}

	@Override
	protected LayoutDefinition<NativeTargetContext> getLayoutForContext(final String name) {

		return LayoutClone.INSTANCE;
	}
}
