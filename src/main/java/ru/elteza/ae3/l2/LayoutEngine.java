package ru.elteza.ae3.l2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.sapi.JsonSAPI;

/** The layout engine: the registered layouts, their documentation, the layout file reader and the
 * expansion of higher layouts into base ones. */
public final class LayoutEngine {

	/** the registered layouts and what they do */
	private static final Map<String, String> LAYOUTS = new TreeMap<>();
	static {
		LayoutEngine.LAYOUTS.put("container", "'content' in a block of the 'cssClass' style; without a style the content passes through");
		LayoutEngine.LAYOUTS.put("documentation-layouts", "this documentation");
		LayoutEngine.LAYOUTS.put("grid", "'elements' in a table of 'width' columns, with a 'border' if true");
		LayoutEngine.LAYOUTS.put("html-td", "a table cell of 'content', aligned by 'valign'");
		LayoutEngine.LAYOUTS.put("html-tr", "a table row of 'elements'");
		LayoutEngine.LAYOUTS.put("image", "the picture in 'binary'");
		LayoutEngine.LAYOUTS.put("link", "a link to 'href' named by 'title'");
		LayoutEngine.LAYOUTS.put("numbered", "'elements' as a numbered list");
		LayoutEngine.LAYOUTS.put("replacement", "'content' with an 'attachment' on its left in a 'sequence-attachment-west'");
		LayoutEngine.LAYOUTS.put("sequence", "'elements' one after another, in the 'cssClass' style");
		LayoutEngine.LAYOUTS.put("sequence-attachment-west", "'elements' as rows: each 'replacement' with its 'attachment' on its left");
		LayoutEngine.LAYOUTS.put("string", "the text in 'content'");
		LayoutEngine.LAYOUTS.put("title", "'content' as a heading");
	}

	/** @param layout a layout
	 * @return the base layouts a higher layout stands for, null for a base layout */
	static BaseObject expand(final BaseObject layout) {

		return "documentation-layouts".equals(Base.getString(layout, "layout", "").trim())
			? LayoutEngine.getDocumentation()
			: null;
	}

	/** @return the documentation of the registered layouts, as a layout */
	public static BaseObject getDocumentation() {

		final BaseList<Object> rows = BaseObject.createArray();
		final BaseList<Object> names = BaseObject.createArray();
		for (final Map.Entry<String, String> entry : LayoutEngine.LAYOUTS.entrySet()) {
			final BaseObject row = BaseObject.createObject();
			row.baseDefine("layout", "replacement", (short) 3);
			row.baseDefine("attachment", entry.getKey(), (short) 3);
			row.baseDefine("content", entry.getValue(), (short) 3);
			rows.baseDefaultPush(row);
			names.baseDefaultPush(Base.forString(entry.getKey()));
		}
		final BaseObject title = BaseObject.createObject();
		title.baseDefine("layout", "title", (short) 3);
		title.baseDefine("content", "Layouts", (short) 3);
		final BaseObject table = BaseObject.createObject();
		table.baseDefine("layout", "sequence-attachment-west", (short) 3);
		table.baseDefine("elements", rows, (short) 3);
		final BaseObject grid = BaseObject.createObject();
		grid.baseDefine("layout", "grid", (short) 3);
		grid.baseDefine("width", 4L, (short) 3);
		grid.baseDefine("elements", names, (short) 3);
		final BaseList<Object> elements = BaseObject.createArray();
		elements.baseDefaultPush(title);
		elements.baseDefaultPush(table);
		elements.baseDefaultPush(grid);
		final BaseObject meta = BaseObject.createObject();
		meta.baseDefine("title", "Layout documentation", (short) 3);
		final BaseObject documentation = BaseObject.createObject();
		documentation.baseDefine("layout", "sequence", (short) 3);
		documentation.baseDefine("meta", meta, (short) 3);
		documentation.baseDefine("elements", elements, (short) 3);
		return documentation;
	}

	/** @param input a layout file: JSON text in UTF-8, read to the end and closed
	 * @return the layout it holds
	 * @throws IOException when it can't be read */
	public static BaseObject parseJSLD(final InputStream input) throws IOException {

		try (input) {
			return JsonSAPI.parse(null, new String(input.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** private constructor */
	private LayoutEngine() {

		// empty
	}
}
