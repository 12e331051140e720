/*
 * Shared XHTML helpers: a namespace-aware document builder, a factory for empty XHTML 1.0
 * Transitional documents, and the default stylesheet. The stylesheet file is read once when the
 * class loads and kept as a prepared node. doFinish copies that node into each page's head.
 */
package ru.elteza.ae3.l2.xhtml;

import java.io.File;
import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;

final class XhtmlCommon {

	/**
	 * Shared factory, configured once here and read only by createXhtmlDocument.
	 */
	private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	static {
		XhtmlCommon.factory.setCoalescing(true);
		XhtmlCommon.factory.setIgnoringComments(true);
		XhtmlCommon.factory.setIgnoringElementContentWhitespace(false);
		XhtmlCommon.factory.setNamespaceAware(true);
		XhtmlCommon.factory.setValidating(false);
	}

	/**
	 * Bytes of the default CSS template, read when the class loads from a path under
	 * Engine.PATH_PUBLIC.
	 */
	private static final TransferCopier STYLE;

	/**
	 * Ready-made node copied into each page. It is a style element when the CSS is non-empty, and
	 * an empty document fragment otherwise.
	 */
	private static Node STYLE_ELEMENT;

	static {
		STYLE = Transfer.createCopier(
				new File(Engine.PATH_PUBLIC, "resources/skin/skin-standard-html/client/css/default.css.tpl"));
		// This document exists only to own the prepared node; doFinish imports it into each page,
		// because DOM forbids appending a node from another document.
		final Document document = XhtmlCommon.createXhtmlDocument();
		if (XhtmlCommon.STYLE.length() > 0L) {
			final Element style = document.createElement("style");
			style.setAttribute("type", "text/css");
			// The CSS is split into a "//" text node and a CDATA section ending in "//", so both
			// CDATA markers follow "//".
			style.appendChild(document.createTextNode("//"));
			final String bootstrap = XhtmlCommon.STYLE.toStringUtf8().trim();
			style.appendChild(document.createCDATASection("\n" + bootstrap + "\n//"));
			XhtmlCommon.STYLE_ELEMENT = style;
		} else {
			// Importing an empty fragment adds no children, so pages get no style element in this
			// case.
			XhtmlCommon.STYLE_ELEMENT = document.createDocumentFragment();
		}
	}

	/**
	 * Each call returns a new document: an html root in the XHTML namespace with the Transitional
	 * doctype and no children.
	 */
	public static final Document createXhtmlDocument() {

		try {
			final DOMImplementation implementation = XhtmlCommon.factory.newDocumentBuilder().getDOMImplementation();
			final DocumentType docType = implementation.createDocumentType(
					"html",
					"-//W3C//DTD XHTML 1.0 Transitional//EN",
					"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
			final Document document = implementation.createDocument("http://www.w3.org/1999/xhtml", "html", docType);
			// The namespace is also set as a plain xmlns attribute on the root.
			document.getDocumentElement().setAttribute("xmlns", "http://www.w3.org/1999/xhtml");
			return document;
		} catch (final ParserConfigurationException e) {
			// ParserConfigurationException is rethrown unchecked, so constructors and static
			// initializers that call this need not declare it.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds the stylesheet to htmlHead. A null prepared node switches to a style element whose src
	 * points to the CSS registered as a binary of the page. Any other value is deep-imported and
	 * appended.
	 */
	static final void doFinish(
			final BaseObject object,
			final Document html,
			final Element htmlHead,
			final Element htmlBody,
			final XhtmlDomTargetContext original) {

		if (XhtmlCommon.STYLE_ELEMENT == null) {
			final Element htmlHeadScript = html.createElement("style");
			htmlHeadScript.setAttribute("type", "text/css");
			final URI url = original.registerBinary("$files/css/default.css", XhtmlCommon.STYLE);
			htmlHeadScript.setAttribute("src", url.toString());
			htmlHead.appendChild(htmlHeadScript);
		} else {
			htmlHead.appendChild(html.importNode(XhtmlCommon.STYLE_ELEMENT, true));
		}
	}

	/** private constructor */
	private XhtmlCommon() {

		// empty
	}
}
