package ru.elteza.imaging.wmf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** The image of a Windows Metafile drawn at a given size. The common records (window, pens,
 * brushes, fonts, lines, rectangles, ellipses, polygons, arcs and text) are drawn with Java2D on
 * white, and the colours are snapped to the 216 web colours; bitmaps, regions, clipping and raster
 * operations are left out. A stream that is not a metafile gives an image in error. */
public final class WmfDecoder implements ImageProducer {
	/** The pen selected: no line when the colour is null. */
	private static final class Pen {
		final Color color;

		final float width;

		Pen(final Color color, final float width) {
			this.color = color;
			this.width = width;
		}
	}

	/** The brush selected: no fill when the colour is null. */
	private static final class Brush {
		final Color color;

		Brush(final Color color) {
			this.color = color;
		}
	}

	/** The font selected, its size in logical units. */
	private static final class WmfFont {
		final Font font;

		final Charset charset;

		WmfFont(final Font font, final Charset charset) {
			this.font = font;
			this.charset = charset;
		}
	}

	/** What SAVEDC keeps and RESTOREDC brings back. */
	private static final class State implements Cloneable {
		Pen pen = new Pen(Color.BLACK, 0f);

		Brush brush = new Brush(Color.WHITE);

		WmfFont font = new WmfFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12), Charset.forName("windows-1252"));

		Color textColor = Color.BLACK;

		Color bkColor = Color.WHITE;

		int fillRule = Path2D.WIND_EVEN_ODD;

		int align = 0;

		double x;

		double y;

		double orgX;

		double orgY;

		double extX;

		double extY;

		State copy() {
			try {
				return (State) super.clone();
			} catch (final CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** @param p the parameters, at a colour
	 * @return the colour */
	private static Color color(final ByteBuffer p) {
		final int r = p.get() & 0xFF;
		final int g = p.get() & 0xFF;
		final int b = p.get() & 0xFF;
		p.get();
		return new Color(r, g, b);
	}

	/** @param p the parameters, at the points
	 * @param path where the points are added
	 * @param count how many points
	 * @param close true to close the path
	 * @return the path */
	private static Path2D points(final ByteBuffer p, final Path2D path, final int count, final boolean close) {
		for (int i = 0; i < count; ++i) {
			final short x = p.getShort();
			final short y = p.getShort();
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		if (close && count > 0) {
			path.closePath();
		}
		return path;
	}

	private final ImageProducer producer;

	private final Graphics2D graphics;

	private final int width;

	private final int height;

	private final List<Object> objects = new ArrayList<>();

	private final Deque<State> saved = new ArrayDeque<>();

	private State state = new State();

	/** Reads and draws the metafile.
	 *
	 * @param stream the metafile, read to its end and closed
	 * @param width the width of the image in pixels
	 * @param height the height of the image in pixels */
	public WmfDecoder(final InputStream stream, final int width, final int height) {
		this.width = width;
		this.height = height;
		this.state.extX = width;
		this.state.extY = height;
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		this.graphics = image.createGraphics();
		ImageProducer producer;
		try (stream) {
			this.graphics.setColor(Color.WHITE);
			this.graphics.fillRect(0, 0, width, height);
			this.play(ByteBuffer.wrap(stream.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN));
			producer = new FilteredImageSource(image.getSource(), new Web216ColorsFilter());
		} catch (final IOException | RuntimeException e) {
			producer = null;
		} finally {
			this.graphics.dispose();
		}
		this.producer = producer;
	}

	@Override
	public void addConsumer(final ImageConsumer ic) {
		if (this.producer == null) {
			ic.imageComplete(ImageConsumer.IMAGEERROR);
		} else {
			this.producer.addConsumer(ic);
		}
	}

	@Override
	public boolean isConsumer(final ImageConsumer ic) {
		return this.producer != null && this.producer.isConsumer(ic);
	}

	@Override
	public void removeConsumer(final ImageConsumer ic) {
		if (this.producer != null) {
			this.producer.removeConsumer(ic);
		}
	}

	@Override
	public void requestTopDownLeftRightResend(final ImageConsumer ic) {
		if (this.producer != null) {
			this.producer.requestTopDownLeftRightResend(ic);
		}
	}

	@Override
	public void startProduction(final ImageConsumer ic) {
		if (this.producer == null) {
			ic.imageComplete(ImageConsumer.IMAGEERROR);
		} else {
			this.producer.startProduction(ic);
		}
	}

	/** @param object a pen, brush, font or other object created, into the first free slot */
	private void add(final Object object) {
		final int free = this.objects.indexOf(null);
		if (free == -1) {
			this.objects.add(object);
		} else {
			this.objects.set(free, object);
		}
	}

	/** Fills the shape with the brush, then draws it with the pen.
	 *
	 * @param shape in logical units
	 * @param fill false for a line */
	private void draw(final Shape shape, final boolean fill) {
		this.graphics.setTransform(this.transform());
		if (fill && this.state.brush.color != null) {
			this.graphics.setColor(this.state.brush.color);
			this.graphics.fill(shape);
		}
		if (this.state.pen.color != null) {
			this.graphics.setColor(this.state.pen.color);
			this.graphics.setStroke(new BasicStroke(this.state.pen.width));
			this.graphics.draw(shape);
		}
	}

	/** @param data the metafile
	 * @throws IOException when it is not a metafile */
	private void play(final ByteBuffer data) throws IOException {
		if (data.remaining() >= 22 && data.getInt(0) == 0x9AC6CDD7) {
			// the placeable header: the bounds of the picture
			this.state.orgX = data.getShort(6);
			this.state.orgY = data.getShort(8);
			this.state.extX = data.getShort(10) - data.getShort(6);
			this.state.extY = data.getShort(12) - data.getShort(8);
			data.position(22);
		}
		final int type = data.remaining() < 18
			? 0
			: data.getShort(data.position());
		if (type != 1 && type != 2 || data.getShort(data.position() + 2) != 9) {
			throw new IOException("Not a metafile");
		}
		data.position(data.position() + 18);
		while (data.remaining() >= 6) {
			final int start = data.position();
			final long size = (data.getInt() & 0xFFFFFFFFL) * 2;
			final int function = data.getShort() & 0xFFFF;
			if (function == 0) {
				return;
			}
			if (size < 6 || size > data.limit() - start) {
				throw new IOException("Broken record at " + start);
			}
			this.record(function, data.slice(start + 6, (int) size - 6).order(ByteOrder.LITTLE_ENDIAN));
			data.position(start + (int) size);
		}
	}

	/** Draws one record.
	 *
	 * @param function the record type
	 * @param p its parameters */
	private void record(final int function, final ByteBuffer p) {
		final State s = this.state;
		switch (function) {
			case 0x020B : // SETWINDOWORG
				s.orgY = p.getShort();
				s.orgX = p.getShort();
				break;
			case 0x020C : // SETWINDOWEXT
				s.extY = p.getShort();
				s.extX = p.getShort();
				break;
			case 0x0209 : // SETTEXTCOLOR
				s.textColor = WmfDecoder.color(p);
				break;
			case 0x0201 : // SETBKCOLOR
				s.bkColor = WmfDecoder.color(p);
				break;
			case 0x0106 : // SETPOLYFILLMODE
				s.fillRule = p.getShort() == 2
					? Path2D.WIND_NON_ZERO
					: Path2D.WIND_EVEN_ODD;
				break;
			case 0x012E : // SETTEXTALIGN
				s.align = p.getShort() & 0xFFFF;
				break;
			case 0x001E : // SAVEDC
				this.saved.push(s.copy());
				break;
			case 0x0127 : { // RESTOREDC
				final int n = p.getShort();
				for (int i = n < 0
					? -n
					: 1; i > 0 && !this.saved.isEmpty(); --i) {
					this.state = this.saved.pop();
				}
				break;
			}
			case 0x02FA : { // CREATEPENINDIRECT
				final int style = p.getShort() & 0x0F;
				final int penWidth = p.getShort();
				p.getShort();
				final Color color = WmfDecoder.color(p);
				this.add(new Pen(style == 5
					? null
					: color, penWidth));
				break;
			}
			case 0x02FC : { // CREATEBRUSHINDIRECT
				final int style = p.getShort();
				final Color color = WmfDecoder.color(p);
				this.add(new Brush(style == 1
					? null
					: color));
				break;
			}
			case 0x02FB : { // CREATEFONTINDIRECT
				final int fontHeight = Math.abs(p.getShort(0));
				final int weight = p.getShort(8);
				final boolean italic = p.get(10) != 0;
				final int charset = p.get(13) & 0xFF;
				final StringBuilder face = new StringBuilder();
				for (int i = 18; i < p.limit() && p.get(i) != 0; ++i) {
					face.append((char) (p.get(i) & 0xFF));
				}
				final int style = (weight >= 700
					? Font.BOLD
					: Font.PLAIN) | (italic
						? Font.ITALIC
						: Font.PLAIN);
				this.add(new WmfFont(new Font(face.toString(), style, 1).deriveFont((float) (fontHeight == 0
					? 12
					: fontHeight)), Charset.forName(charset == 204
						? "windows-1251"
						: "windows-1252")));
				break;
			}
			case 0x00F7 : // CREATEPALETTE
			case 0x01F9 : // CREATEPATTERNBRUSH
			case 0x0142 : // DIBCREATEPATTERNBRUSH
			case 0x06FF : // CREATEREGION
				this.add(new Object());
				break;
			case 0x012D : { // SELECTOBJECT
				final int index = p.getShort() & 0xFFFF;
				final Object object = index < this.objects.size()
					? this.objects.get(index)
					: null;
				if (object instanceof Pen) {
					s.pen = (Pen) object;
				} else if (object instanceof Brush) {
					s.brush = (Brush) object;
				} else if (object instanceof WmfFont) {
					s.font = (WmfFont) object;
				}
				break;
			}
			case 0x01F0 : { // DELETEOBJECT
				final int index = p.getShort() & 0xFFFF;
				if (index < this.objects.size()) {
					this.objects.set(index, null);
				}
				break;
			}
			case 0x0214 : // MOVETO
				s.y = p.getShort();
				s.x = p.getShort();
				break;
			case 0x0213 : { // LINETO
				final int y = p.getShort();
				final int x = p.getShort();
				this.draw(new Line2D.Double(s.x, s.y, x, y), false);
				s.x = x;
				s.y = y;
				break;
			}
			case 0x041B : // RECTANGLE
			case 0x0418 : { // ELLIPSE
				final int bottom = p.getShort();
				final int right = p.getShort();
				final int top = p.getShort();
				final int left = p.getShort();
				final Rectangle2D frame = new Rectangle2D.Double();
				frame.setFrameFromDiagonal(left, top, right, bottom);
				this.draw(function == 0x041B
					? frame
					: new Ellipse2D.Double(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight()), true);
				break;
			}
			case 0x061C : { // ROUNDRECT
				final int arcHeight = p.getShort();
				final int arcWidth = p.getShort();
				final int bottom = p.getShort();
				final int right = p.getShort();
				final int top = p.getShort();
				final int left = p.getShort();
				final Rectangle2D frame = new Rectangle2D.Double();
				frame.setFrameFromDiagonal(left, top, right, bottom);
				this.draw(new RoundRectangle2D.Double(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight(), arcWidth, arcHeight), true);
				break;
			}
			case 0x0817 : // ARC
			case 0x081A : // PIE
			case 0x0830 : { // CHORD
				final int yEnd = p.getShort();
				final int xEnd = p.getShort();
				final int yStart = p.getShort();
				final int xStart = p.getShort();
				final int bottom = p.getShort();
				final int right = p.getShort();
				final int top = p.getShort();
				final int left = p.getShort();
				final Rectangle2D frame = new Rectangle2D.Double();
				frame.setFrameFromDiagonal(left, top, right, bottom);
				final double cx = frame.getCenterX();
				final double cy = frame.getCenterY();
				final double from = Math.toDegrees(Math.atan2((cy - yStart) / frame.getHeight(), (xStart - cx) / frame.getWidth()));
				final double to = Math.toDegrees(Math.atan2((cy - yEnd) / frame.getHeight(), (xEnd - cx) / frame.getWidth()));
				double extent = to - from;
				if (extent <= 0) {
					extent += 360;
				}
				this.draw(new Arc2D.Double(frame, from, extent, function == 0x0817
					? Arc2D.OPEN
					: function == 0x081A
						? Arc2D.PIE
						: Arc2D.CHORD), function != 0x0817);
				break;
			}
			case 0x0324 : // POLYGON
			case 0x0325 : // POLYLINE
				this.draw(WmfDecoder.points(p, new Path2D.Double(s.fillRule), p.getShort(), function == 0x0324), function == 0x0324);
				break;
			case 0x0538 : { // POLYPOLYGON
				final int[] counts = new int[p.getShort()];
				for (int i = 0; i < counts.length; ++i) {
					counts[i] = p.getShort();
				}
				final Path2D path = new Path2D.Double(s.fillRule);
				for (final int count : counts) {
					WmfDecoder.points(p, path, count, true);
				}
				this.draw(path, true);
				break;
			}
			case 0x0521 : { // TEXTOUT
				final byte[] text = new byte[p.getShort()];
				p.get(text);
				p.position(p.position() + (text.length & 1));
				final int y = p.getShort();
				final int x = p.getShort();
				this.text(x, y, new String(text, s.font.charset));
				break;
			}
			case 0x0A32 : { // EXTTEXTOUT
				final int y = p.getShort();
				final int x = p.getShort();
				final byte[] text = new byte[p.getShort()];
				final int options = p.getShort();
				if ((options & 0x0006) != 0) {
					final int left = p.getShort();
					final int top = p.getShort();
					final int right = p.getShort();
					final int bottom = p.getShort();
					if ((options & 0x0002) != 0) {
						final Rectangle2D frame = new Rectangle2D.Double();
						frame.setFrameFromDiagonal(left, top, right, bottom);
						this.graphics.setTransform(this.transform());
						this.graphics.setColor(s.bkColor);
						this.graphics.fill(frame);
					}
				}
				p.get(text);
				this.text(x, y, new String(text, s.font.charset));
				break;
			}
			default :
				// not drawn
		}
	}

	/** Draws text in device space, so that it stands upright whatever the axes.
	 *
	 * @param x where, in logical units
	 * @param y where, in logical units
	 * @param text what */
	private void text(final double x, final double y, final String text) {
		if (text.isEmpty()) {
			return;
		}
		final AffineTransform transform = this.transform();
		final Point2D at = transform.transform(new Point2D.Double(x, y), null);
		this.graphics.setTransform(new AffineTransform());
		this.graphics.setFont(this.state.font.font.deriveFont((float) Math.max(1, this.state.font.font.getSize2D() * Math.abs(transform.getScaleY()))));
		final FontMetrics metrics = this.graphics.getFontMetrics();
		double dx = at.getX();
		double dy = at.getY();
		final int horizontal = this.state.align & 0x06;
		if (horizontal == 0x06) {
			dx -= metrics.stringWidth(text) / 2.0;
		} else if (horizontal == 0x02) {
			dx -= metrics.stringWidth(text);
		}
		final int vertical = this.state.align & 0x18;
		if (vertical == 0) {
			dy += metrics.getAscent();
		} else if (vertical == 0x08) {
			dy -= metrics.getDescent();
		}
		this.graphics.setColor(this.state.textColor);
		this.graphics.drawString(text, (float) dx, (float) dy);
	}

	/** @return logical units to pixels, by the window of the state */
	private AffineTransform transform() {
		final AffineTransform transform = AffineTransform.getScaleInstance(this.width / this.state.extX, this.height / this.state.extY);
		transform.translate(-this.state.orgX, -this.state.orgY);
		return transform;
	}
}
