/*
 * Builds an HTML 4.01 page as an in-memory W3C DOM tree while nesting callbacks arrive, then
 * writes it out as UTF-8 text. The constructor creates head and body and points the targetElement
 * cursor at body. onNest records the first target and picks a page title. setElement and setString
 * append content under the cursor, onLeave moves the cursor up to the enclosing element, and dump
 * mirrors debug text into the tree as comments. The title and the timing comment reach the output
 * only if doFinish runs before store.
 */
package ru.elteza.ae3.l2.html;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.i3.TargetInterface;
import ru.elteza.ae3.l2.ContextHandler;
import ru.elteza.ae3.l2.LayoutDefinition;
import ru.elteza.ae3.l2.TargetContextAbstract;
import ru.elteza.ae3.report.Report;

/** @param <T>
 *            - concrete context type */
public abstract class HtmlDomTargetContext<T extends HtmlDomTargetContext<?>> extends TargetContextAbstract<T> {
	/**
	 * Filled once in the static block below and afterwards only read through getLayoutForContext.
	 * An unknown name yields null, and a null name makes the TreeMap throw NullPointerException.
	 */
	private static final Map<String, HtmlLayoutDefinition<?>> LAYOUTS;

	static {
		LAYOUTS = new TreeMap<>();
		HtmlDomTargetContext.LAYOUTS.put("container", HtmlLayoutContainer.INSTANCE);
		HtmlDomTargetContext.LAYOUTS.put("title", HtmlLayoutTitle.INSTANCE);
		HtmlDomTargetContext.LAYOUTS.put("grid", HtmlLayoutGrid.INSTANCE);
		HtmlDomTargetContext.LAYOUTS.put("image", HtmlLayoutImage.INSTANCE);
		HtmlDomTargetContext.LAYOUTS.put("link", HtmlLayoutLink.INSTANCE);
		HtmlDomTargetContext.LAYOUTS.put("numbered", HtmlLayoutNumbered.INSTANCE);
		HtmlDomTargetContext.LAYOUTS.put("sequence", HtmlLayoutSequence.INSTANCE);
		HtmlDomTargetContext.LAYOUTS.put("sequence-attachment-west", HtmlLayoutSequenceAttachmentWest.INSTANCE);
		HtmlDomTargetContext.LAYOUTS.put("string", HtmlLayoutString.INSTANCE);
		// This entry also matters in setString, which checks for its singleton to choose td
		// instead of div.
		HtmlDomTargetContext.LAYOUTS.put("html-tr", HtmlLayoutHtmlTr.INSTANCE);
		HtmlDomTargetContext.LAYOUTS.put("html-td", HtmlLayoutHtmlTd.INSTANCE);
	}

	/**
	 * Shared by all instances; store asks it for a new Transformer on each call instead of keeping
	 * one.
	 */
	private static final TransformerFactory transformerFactory;
	private final static Properties formatHtmlCompact;
	private final static Properties formatHtmlReadable;

	static {
		transformerFactory = TransformerFactory.newInstance();
		// Compact settings: no indentation and no XML declaration at the top of the output.
		formatHtmlCompact = new Properties();
		formatHtmlCompact.setProperty("indent", "no");
		formatHtmlCompact.setProperty("encoding", StandardCharsets.UTF_8.name());
		formatHtmlCompact.setProperty("omit-xml-declaration", "yes");
		formatHtmlCompact.setProperty("standalone", "yes");
		formatHtmlCompact.setProperty("version", "1.0");
		// The XML output method writes empty elements in self-closed form, even though the doctype
		// and media type name HTML.
		formatHtmlCompact.setProperty("method", "xml");
		formatHtmlCompact.setProperty("media-type", "text/html");
		formatHtmlCompact.setProperty("doctype-public", "-//W3C//DTD HTML 4.01 Transitional//EN");
		formatHtmlCompact.setProperty("doctype-system", "http://www.w3.org/TR/html4/loose.dtd");
		// Readable settings differ from the compact ones only in indenting and keeping the XML
		// declaration; store uses this set.
		formatHtmlReadable = new Properties();
		formatHtmlReadable.setProperty("indent", "yes");
		formatHtmlReadable.setProperty("encoding", StandardCharsets.UTF_8.name());
		formatHtmlReadable.setProperty("omit-xml-declaration", "no");
		formatHtmlReadable.setProperty("standalone", "yes");
		formatHtmlReadable.setProperty("version", "1.0");
		formatHtmlReadable.setProperty("method", "xml");
		formatHtmlReadable.setProperty("media-type", "text/html");
		formatHtmlReadable.setProperty("doctype-public", "-//W3C//DTD HTML 4.01 Transitional//EN");
		formatHtmlReadable.setProperty("doctype-system", "http://www.w3.org/TR/html4/loose.dtd");
	}

	/**
	 * Head is appended before body, so the root element lists them in that order. The head gets a
	 * UTF-8 Content-Type meta and two stylesheet links. targetElement starts at body, so early
	 * dumps and content land there.
	 */
	protected HtmlDomTargetContext(final TargetInterface pie) {
		super(pie);
		this.html = HtmlCommon.createHtmlDocument();
		{
			this.htmlHead = this.html.createElement("head");
			this.html.getDocumentElement().appendChild(this.htmlHead);
			final Element meta = this.html.createElement("meta");
			meta.setAttribute("http-equiv", "Content-Type");
			meta.setAttribute("content", "text/html;charset=utf-8");
			this.htmlHead.appendChild(meta);
			{
				final Element link = this.html.createElement("link");
				link.setAttribute("rel", "stylesheet");
				link.setAttribute("type", "text/css");
				link.setAttribute("href", "/!/skin/skin-standard-html/client/css/default.css");
				this.htmlHead.appendChild(link);
			}
			{
				final Element link = this.html.createElement("link");
				link.setAttribute("rel", "stylesheet");
				link.setAttribute("type", "text/css");
				link.setAttribute("href", "/!/skin/skin-jsclient/css/web/default.css");
				this.htmlHead.appendChild(link);
			}
		}
		this.htmlBody = this.html.createElement("body");
		this.html.getDocumentElement().appendChild(this.htmlBody);
		this.targetElement = this.htmlBody;
	}

	public void doFinish() {
		// A title found during nesting has no effect until this call, and it is appended after the
		// meta and link elements, so it comes last in head.
		if (this.title != null && this.title.length() > 0) {
			final Element titleTag = this.html.createElement("title");
			titleTag.appendChild(this.html.createTextNode(this.title));
			this.htmlHead.appendChild(titleTag);
		}
		// Runs after the title is added, so the head passed in already holds it.
		HtmlCommon.doFinish(this.object, this.html, this.htmlHead, this.htmlBody, this);
		// Elapsed time is now minus getDateStarted. For example, a start at 1000 ms and a finish
		// at 3500 ms give a 2500 ms period, formatted compactly.
		final long dateCurrent = System.currentTimeMillis();
		final Comment declarationComment = this.html.createComment(" Full HTML DOM tree generation took "
				+ Format.Compact.toPeriod(dateCurrent - this.getDateStarted())
				+ " and consisted of "
				+ this.getCountSteps()
				+ " step(s). ");
		// Appended to the Document node, not to the root element, so the comment is written after
		// the closing html tag.
		this.html.appendChild(declarationComment);
	}
	
	/**
	 * The first target passed to onNest. It stays null until then and is handed to
	 * HtmlCommon.doFinish.
	 */
	protected BaseObject object;

	protected final Element htmlBody;

	protected final Document html;

	protected final Element htmlHead;

	/** inserting comments/dump in this element
	 *
	 */
	Element targetElement = null;

	/**
	 * First non-blank title found by onNest. Once set it is never replaced.
	 */
	private String title = null;

	@Override
	public boolean dump(final String text) {
		
		// Text longer than 150 characters is cut to its first 100 plus "...". A 200-character
		// message therefore becomes 103 characters, while a 150-character one is kept whole.
		// Either way the text still goes to the superclass.
		if (this.targetElement != null) {
			final Comment comment = this.html.createComment(" DEBUG: "
					+ (text.length() > 150
							? text.substring(0, 100) + "..."
							: text)
					+ " ");
			
			this.targetElement.appendChild(comment);
		}
		return super.dump(text);
	}
	
	@Override
	public void onLeave(final T e) {
		// The parent is cast to Element. Content added after this call goes into the enclosing
		// element.
		this.targetElement = (Element) this.targetElement.getParentNode();
	}
	
	@Override
	public BaseObject onNest(final T e, final BaseObject target) {
		
		// Only the first nested target is kept; later calls leave it unchanged.
		if (this.object == null) {
			this.object = target;
		}
		assert target != null : "NULL java value";
		// A meta.title wins when it is non-blank after trimming, so a title of only spaces counts
		// as missing.
		if (this.title == null) {
			final BaseObject metaInfo = Base.get(target, "meta", null);
			if (metaInfo != null) {
				final String title = Base.getString(metaInfo, "title", "").trim();
				if (title.length() > 0) {
					this.dump("got title from 'meta': " + title);
					this.title = title;
				}
			}
		}
		// Checked on every onNest until some level supplies a title. For example, an outer object
		// without a title followed by an inner one titled "Report" yields "Report".
		if (this.title == null) {
			final String title = Base.getString(target, "title", "").trim();
			if (title.length() > 0) {
				this.dump("got title: " + title);
				this.title = title;
			}
		}
		return super.onNest(e, target);
	}
	
	@Override
	protected BaseObject enterContent(final ContextHandler<T, BaseObject> handler, final BaseObject context) {
		return super.enterContent(handler, context);
	}
	
	@Override
	protected BaseObject enterSequence(final ContextHandler<T, BaseObject> handler, final BaseArray context) {
		return super.enterSequence(handler, context);
	}
	
	protected LayoutDefinition<T> getLayoutForContext(final String layout) {
		// The map holds wildcard-typed values, so this cast to LayoutDefinition<T> is unchecked.
		return (LayoutDefinition<T>) HtmlDomTargetContext.LAYOUTS.get(layout);
	}
	
	protected void store(final OutputStream stream) throws Exception {
		// Closing the writer at the end of the try block flushes the encoded bytes and closes the
		// underlying stream.
		try (final Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
			final Transformer transformer = HtmlDomTargetContext.transformerFactory.newTransformer();
			// Only the readable settings are applied here, so output is indented and starts with
			// an XML declaration.
			transformer.setOutputProperties(HtmlDomTargetContext.formatHtmlReadable);
			transformer.transform(new DOMSource(this.html), new StreamResult(writer));
		}
		stream.close();
	}
	
	/**
	 * Wraps nodes so list and row children keep the element the parent expects. Under ol, a non-li
	 * node goes inside a new li. Under tr, a non-td node goes inside a new td. Anything else,
	 * including an li under ol, is appended as is. For example, a div under tr becomes tr > td >
	 * div. The method always returns null.
	 */
	BaseObject setElement(final Node e) {
		
		// Unlike the one in setString, this dump runs whether or not debug mode is on.
		this.dump("setElement: " + e);
		final String last = this.targetElement.getNodeName();
		if ("ol".equals(last)) {
			if (!"li".equals(e.getNodeName())) {
				final Element li = this.html.createElement("li");
				li.appendChild(e);
				this.targetElement.appendChild(li);
				return null;
			}
		} else if ("tr".equals(last) && !"td".equals(e.getNodeName())) {
			final Element li = this.html.createElement("td");
			li.appendChild(e);
			this.targetElement.appendChild(li);
			return null;
		}
		this.targetElement.appendChild(e);
		return null;
	}
	
	BaseObject setString(final String value) {
		
		if (Report.MODE_DEBUG) {
			this.dump("setString: " + value);
		}
		final ContextHandler<T, BaseObject> handler = this.getContextHandler();
		// The tag follows the active handler by identity: li for the numbered layout, td for
		// html-tr, div for any other.
		final Element el = this.html.createElement(
				handler == HtmlLayoutNumbered.INSTANCE
					? "li"
					: handler == HtmlLayoutHtmlTr.INSTANCE
						? "td"
						: "div");
		// An empty string becomes a single non-breaking space, so the element never holds an empty
		// text node.
		el.appendChild(value.length() == 0
				? this.html.createTextNode("\u00A0")
				: this.html.createTextNode(value));
		this.targetElement.appendChild(el);
		return null;
	}
	
}
