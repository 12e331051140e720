package ru.elteza.ae3.l2.json;

import ru.elteza.ae3.i3.TargetInterface;
import ru.elteza.ae3.l2.NativeTargetContext;

/** Renders a layout tree into base objects fit for JSON. */
public class JsonTargetContext extends NativeTargetContext {

	/** @param iface the interface rendered for
	 * @param mode the mode */
	public JsonTargetContext(final TargetInterface iface, final TargetMode mode) {

		super(iface, NativeTargetContext.TargetMode.valueOf(mode.name()));
	}
}
