package ru.elteza.ae3.l2.html;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;

/** Makes HTML documents and puts the skin's stylesheet in them. */
final class HtmlCommon {

	private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	/** the stylesheet, or an empty fragment when there is none */
	private static final Node STYLE_ELEMENT;
	static {
		final TransferCopier style = Transfer.createCopier(
				new File(Engine.PATH_PUBLIC, "resources/skin/skin-standard-html/client/css/default.css.tpl"));
		final Document document = HtmlCommon.createHtmlDocument();
		if (style.length() > 0L) {
			final Element element = document.createElement("style");
			element.setAttribute("type", "text/css");
			element.appendChild(document.createTextNode("\n" + style.toStringUtf8().trim() + "\n"));
			STYLE_ELEMENT = element;
		} else {
			STYLE_ELEMENT = document.createDocumentFragment();
		}
	}

	/** @return an empty HTML 4.01 Transitional document with its html element */
	static final Document createHtmlDocument() {

		try {
			final DOMImplementation implementation = HtmlCommon.factory.newDocumentBuilder().getDOMImplementation();
			return implementation.createDocument(
					null,
					"html",
					implementation.createDocumentType(
							"html",
							"-//W3C//DTD HTML 4.01 Transitional//EN",
							"http://www.w3.org/TR/html4/loose.dtd"));
		} catch (final ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Puts the stylesheet in the head.
	 *
	 * @param object the layout rendered
	 * @param html the document
	 * @param htmlHead its head
	 * @param htmlBody its body
	 * @param original the context */
	static final void doFinish(
			final BaseObject object,
			final Document html,
			final Element htmlHead,
			final Element htmlBody,
			final HtmlDomTargetContext<?> original) {

		htmlHead.appendChild(html.importNode(HtmlCommon.STYLE_ELEMENT, true));
	}

	/** private constructor */
	private HtmlCommon() {

		// empty
	}
}
