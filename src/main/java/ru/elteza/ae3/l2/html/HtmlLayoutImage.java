/*
 * Renders an image layout: the Java binary held in the layout is registered with the context under
 * a fixed name to get a URI, and an img element whose src is that URI is set on the context.
 */
package ru.elteza.ae3.l2.html;

import java.net.URI;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;

class HtmlLayoutImage<T extends HtmlDomTargetContext<T>>
		extends
			HtmlLayoutDefinition<T> {

	public static final HtmlLayoutImage<?> INSTANCE = new HtmlLayoutImage<>();

	private HtmlLayoutImage() {

		// empty
	}

	@Override
	public BaseObject onExecute(final T context, final BaseObject layout) {

		final Object binary = Base.getJava(layout, "binary", null);
		if (binary == null) {
			context.dump("unhandled image type - passing through");
			return layout;
		}
		final URI uri = context.registerBinary("$files/sample.jpg", (TransferCopier) binary);
		// When the context gives no URI, a message string is rendered instead of an image.
		if (uri == null) {
			return context.setString("cannot get image URI");
		}
		final Element image = context.html.createElement("img");
		image.setAttribute("src", uri.toString());
		return context.setElement(image);
	}
}
