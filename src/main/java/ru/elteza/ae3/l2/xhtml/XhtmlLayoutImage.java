/*
 * Renders an image layout from a binary value. The bytes are registered with the context, and an
 * img whose src is the returned URI is placed. An image value yields null, and a layout with
 * neither value is passed through unchanged.
 */
package ru.elteza.ae3.l2.xhtml;

import java.net.URI;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;

class XhtmlLayoutImage extends XhtmlLayoutDefinition {
	
	public static final XhtmlLayoutImage INSTANCE = new XhtmlLayoutImage();

	private XhtmlLayoutImage() {
	}

	@Override
	public BaseObject onExecute(final XhtmlDomTargetContext context, final BaseObject layout) {
		// A non-null image value stops here with null, before any binary is looked at.
		final Object imageObject = Base.getJava(layout, "image", null);
		if (imageObject != null) {
			return null;
		}
		final Object binaryObject = Base.getJava(layout, "binary", null);
		if (binaryObject != null) {
			// The binary must be a TransferCopier. It is registered under a fixed relative name,
			// and the context decides where the bytes go.
			final URI uri = context.registerBinary("$files/sample.jpg", (TransferCopier) binaryObject);
			if (uri == null) {
				// Without a URI, a text message is placed instead of an img element.
				return context.setString("cannot get image URI");
			}
			final Element element = context.html.createElement("img");
			element.setAttribute("src", uri.toString());
			return context.setElement(element);
		}
		{
			String href = Base.getString(layout, "href", "");
			href = href.trim();
			if (href.length() > 0) {
				assert false;
			}
		}
		{
			context.dump("unhandled image type - passing through");
		}
		// With no image or binary, the layout itself is returned as the pass-through result.
		return layout;
	}
}
