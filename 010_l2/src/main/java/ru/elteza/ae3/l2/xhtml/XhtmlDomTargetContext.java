/*
 * Builds one XHTML page as an in-memory DOM and writes it out as UTF-8. The constructor creates an
 * html root holding a head with a content-type meta tag and an empty body. While the layout tree
 * is walked, onNest records the first layout and the first non-empty title. Layout definitions
 * looked up by name append nodes through setElement and setString at the targetElement cursor,
 * move the cursor into new blocks, and onLeave moves it back to the parent. doFinish adds the
 * title, the stylesheet and a timing comment, and store then serializes the finished tree.
 */
package ru.elteza.ae3.l2.xhtml;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.i3.TargetInterface;
import ru.elteza.ae3.l2.ContextHandler;
import ru.elteza.ae3.l2.LayoutDefinition;
import ru.elteza.ae3.l2.TargetContextAbstract;
import ru.elteza.ae3.report.Report;

public abstract class XhtmlDomTargetContext extends TargetContextAbstract<XhtmlDomTargetContext> {

	/**
	 * Maps each layout name to its singleton definition; getLayoutForContext reads only this
	 * table.
	 */
	private static final Map<String, XhtmlLayoutDefinition> LAYOUTS;
	static {
		LAYOUTS = new TreeMap<>();
		XhtmlDomTargetContext.LAYOUTS.put("container", XhtmlLayoutContainer.INSTANCE);
		XhtmlDomTargetContext.LAYOUTS.put("title", XhtmlLayoutTitle.INSTANCE);
		XhtmlDomTargetContext.LAYOUTS.put("grid", XhtmlLayoutGrid.INSTANCE);
		XhtmlDomTargetContext.LAYOUTS.put("image", XhtmlLayoutImage.INSTANCE);
		XhtmlDomTargetContext.LAYOUTS.put("link", XhtmlLayoutLink.INSTANCE);
		XhtmlDomTargetContext.LAYOUTS.put("sequence", XhtmlLayoutSequence.INSTANCE);
		XhtmlDomTargetContext.LAYOUTS.put(
				"sequence-attachment-west",
				XhtmlLayoutSequenceAttachmentWest.INSTANCE);
		XhtmlDomTargetContext.LAYOUTS.put("string", XhtmlLayoutString.INSTANCE);
		XhtmlDomTargetContext.LAYOUTS.put("html-tr", XhtmlLayoutHtmlTr.INSTANCE);
		XhtmlDomTargetContext.LAYOUTS.put("html-td", XhtmlLayoutHtmlTd.INSTANCE);
	}

	/**
	 * Serializer settings for single-line output: no indenting, comments dropped, lines wrapped at
	 * 128 characters.
	 */
	private static final OutputFormat formatHtmlCompact;
	static {
		formatHtmlCompact = new OutputFormat();
		XhtmlDomTargetContext.formatHtmlCompact.setOmitXMLDeclaration(false);
		XhtmlDomTargetContext.formatHtmlCompact.setOmitComments(true);
		XhtmlDomTargetContext.formatHtmlCompact.setOmitDocumentType(false);
		XhtmlDomTargetContext.formatHtmlCompact.setIndenting(false);
		XhtmlDomTargetContext.formatHtmlCompact.setLineWidth(128);
		XhtmlDomTargetContext.formatHtmlCompact.setEncoding(Engine.ENCODING_UTF8);
		XhtmlDomTargetContext.formatHtmlCompact.setVersion("1.0");
		XhtmlDomTargetContext.formatHtmlCompact.setStandalone(true);
		XhtmlDomTargetContext.formatHtmlCompact.setMediaType("application/xhtml+xml");
		XhtmlDomTargetContext.formatHtmlCompact.setDoctype(
				"-//W3C//DTD XHTML 1.0 Transitional//EN",
				"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
	}

	/**
	 * Serializer settings used by store: indented output wrapped at 80 characters, keeping
	 * comments, so the debug comments and the timing comment show in the file.
	 */
	private static final OutputFormat formatHtmlReadable;
	static {
		formatHtmlReadable = new OutputFormat();
		XhtmlDomTargetContext.formatHtmlReadable.setOmitXMLDeclaration(false);
		XhtmlDomTargetContext.formatHtmlReadable.setOmitComments(false);
		XhtmlDomTargetContext.formatHtmlReadable.setOmitDocumentType(false);
		XhtmlDomTargetContext.formatHtmlReadable.setIndenting(true);
		XhtmlDomTargetContext.formatHtmlReadable.setLineWidth(80);
		XhtmlDomTargetContext.formatHtmlReadable.setEncoding(Engine.ENCODING_UTF8);
		XhtmlDomTargetContext.formatHtmlReadable.setVersion("1.0");
		XhtmlDomTargetContext.formatHtmlReadable.setStandalone(true);
		XhtmlDomTargetContext.formatHtmlReadable.setMediaType("application/xhtml+xml");
		XhtmlDomTargetContext.formatHtmlReadable.setDoctype(
				"-//W3C//DTD XHTML 1.0 Transitional//EN",
				"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
	}

	/** current object, as passed to nest() */
	protected BaseObject object;

	/** html dom */
	protected final Document html;

	/** head */
	protected final Element htmlHead;

	/** body */
	protected final Element htmlBody;

	/**
	 * Cursor for the element that receives new nodes. It starts at body, layouts set it to each
	 * block they open, and onLeave moves it back up one level.
	 */
	Element targetElement = null;

	/**
	 * First non-empty title found by onNest; it stays null until one is found and is never
	 * replaced after that.
	 */
	private String title = null;

	/**
	 * Head is appended before body, so head is always the first child of the root, and the meta
	 * tag comes before anything added later.
	 */
	protected XhtmlDomTargetContext(final TargetInterface iface) {

		super(iface);
		this.html = XhtmlCommon.createXhtmlDocument();
		this.htmlHead = this.html.createElement("head");
		this.html.getDocumentElement().appendChild(this.htmlHead);
		final Element meta = this.html.createElement("meta");
		meta.setAttribute("http-equiv", "Content-Type");
		meta.setAttribute("content", "text/html;charset=utf-8");
		this.htmlHead.appendChild(meta);
		this.htmlBody = this.html.createElement("body");
		this.html.getDocumentElement().appendChild(this.htmlBody);
		this.targetElement = this.htmlBody;
	}

	/**
	 * Call once, after the walk has finished. The title goes into head after the meta tag, and the
	 * stylesheet goes after the title. The timing comment is attached to the document node itself,
	 * after the root element, so it falls outside html. For example, 1500 ms of generation over 42
	 * steps yields one comment that gives the period in compact form and the count 42.
	 */
	public void doFinish() {

		if (this.title != null && this.title.length() > 0) {
			final Element title = this.html.createElement("title");
			title.appendChild(this.html.createTextNode(this.title));
			this.htmlHead.appendChild(title);
		}
		XhtmlCommon.doFinish(this.object, this.html, this.htmlHead, this.htmlBody, this);
		final long dateCurrent = System.currentTimeMillis();
		final Comment comment = this.html.createComment(
				" Full HTML DOM tree generation took "
						+ Format.Compact.toPeriod(dateCurrent - this.getDateStarted())
						+ " and consisted of "
						+ this.getCountSteps()
						+ " step(s). ");
		this.html.appendChild(comment);
	}

	/**
	 * Debug text becomes a comment at the cursor, so it appears next to the nodes it describes. A
	 * message longer than 150 characters is cut to its first 100 characters plus "...": a
	 * 200-character message becomes 103 characters.
	 */
	@Override
	public boolean dump(String s) {

		if (this.targetElement != null) {
			final Comment comment = this.html.createComment(
					" DEBUG: " + (s.length() > 150
							? s.substring(0, 100) + "..."
							: s) + " ");
			this.targetElement.appendChild(comment);
		}
		return super.dump(s);
	}

	@Override
	protected BaseObject enterContent(
			final ContextHandler<XhtmlDomTargetContext, BaseObject> handler,
			final BaseObject layout) {

		return super.enterContent(handler, layout);
	}

	@Override
	protected BaseObject enterSequence(
			final ContextHandler<XhtmlDomTargetContext, BaseObject> handler,
			final BaseArray array) {

		return super.enterSequence(handler, array);
	}

	/**
	 * Returns null for a name that is not registered.
	 */
	protected LayoutDefinition<XhtmlDomTargetContext> getLayoutForContext(final String name) {

		return XhtmlDomTargetContext.LAYOUTS.get(name);
	}

	/**
	 * Each call must match exactly one earlier descent of the cursor. An extra call at the html
	 * root gets the Document as parent, and the cast throws ClassCastException.
	 */
	@Override
	public void onLeave(final XhtmlDomTargetContext target) {

		this.targetElement = (Element) this.targetElement.getParentNode();
	}

	/**
	 * The first nested layout is kept in object for doFinish. For the title, meta.title wins over
	 * the layout's own title, and both are trimmed. For example, {meta:{title:" A "}, title:"B"}
	 * sets the title to "A", and later layouts cannot change it.
	 */
	@Override
	public BaseObject onNest(final XhtmlDomTargetContext target, final BaseObject layout) {

		if (this.object == null) {
			this.object = layout;
		}
		assert layout != null : "NULL java value";

		if (this.title == null) {
			final BaseObject meta = Base.get(layout, "meta", null);
			if (meta != null) {
				final String title = Base.getString(meta, "title", "").trim();
				if (title.length() > 0) {
					this.dump("got title from 'meta': " + title);
					this.title = title;
				}
			}
		}
		if (this.title == null) {
			final String title = Base.getString(layout, "title", "").trim();
			if (title.length() > 0) {
				this.dump("got title: " + title);
				this.title = title;
			}
		}
		return super.onNest(target, layout);
	}

	/**
	 * Inside an ol, any node that is not li is wrapped in a new li; inside a tr, any node that is
	 * not td is wrapped in a new td. For example, an a added under an ol becomes ol>li>a. The
	 * cursor is not moved, and the result is always null.
	 */
	BaseObject setElement(final Node e) {

		{
			this.dump("setElement: " + e);
		}
		final String targetName = this.targetElement.getNodeName();
		if ("ol".equals(targetName)) {
			if (!"li".equals(e.getNodeName())) {
				final Element container = this.html.createElement("li");
				container.appendChild(e);
				this.targetElement.appendChild(container);
				return null;
			}
		} else {
			if ("tr".equals(targetName)) {
				if (!"td".equals(e.getNodeName())) {
					final Element container = this.html.createElement("td");
					container.appendChild(e);
					this.targetElement.appendChild(container);
					return null;
				}
			}
		}
		this.targetElement.appendChild(e);
		return null;
	}

	BaseObject setString(final String s) {

		if (Report.MODE_DEBUG) {
			this.dump("setString: " + s);
		}
		final ContextHandler<XhtmlDomTargetContext, BaseObject> contextHandler = this.getContextHandler();
		// The element is chosen by the active handler: li under the numbered layout, td under
		// html-tr, and div otherwise.
		final Element string = this.html.createElement(
				contextHandler == XhtmlLayoutNumbered.INSTANCE
						? "li"
						: contextHandler == XhtmlLayoutHtmlTr.INSTANCE
								? "td"
								: "div");
		// An empty string gets an nbsp entity reference instead of an empty text node.
		string.appendChild(s.length() == 0 //
				? this.html.createEntityReference("nbsp")
				: this.html.createTextNode(s));
		this.targetElement.appendChild(string);
		return null;
	}

	protected void store(final OutputStream output) throws IOException {

		// Closing the writer at the end of the try block also closes output, and the serializer
		// writes through this UTF-8 writer.
		try (final Writer writer = new OutputStreamWriter(output, Engine.CHARSET_UTF8)) {
			final XMLSerializer serial = new XMLSerializer(writer, XhtmlDomTargetContext.formatHtmlReadable);
			serial.serialize(this.html);
		}
		output.close();
	}
}
