package ru.elteza.sapi;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** Writes one image, or several as an animation, as a GIF89a stream through the JDK's
 * javax.imageio GIF writer. All frames share one colour table made of the colours they have in
 * the order first met; when there are more than 256 the colours are snapped to the 216 web
 * colours first. A pixel less than half opaque is of the colour "transparent", which is the
 * transparent index when none is set. */
public final class Gif89Encoder {
	private static final String FORMAT = "javax_imageio_gif_image_1.0";

	private static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";

	/** @param root a node of the metadata tree
	 * @param name the name of the child
	 * @return the child of the name, added when there is none */
	private static IIOMetadataNode child(final IIOMetadataNode root, final String name) {
		for (int i = 0; i < root.getLength(); ++i) {
			if (root.item(i).getNodeName().equals(name)) {
				return (IIOMetadataNode) root.item(i);
			}
		}
		final IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}

	/** @param argb a colour
	 * @return the colour snapped to the 216 web colours, "transparent" kept */
	private static int web216(final int argb) {
		if (argb == 0) {
			return 0;
		}
		int result = 0xFF000000;
		for (int shift = 16; shift >= 0; shift -= 8) {
			final int c = argb >>> shift & 0xFF;
			result |= (c / 51 * 51 + (c % 51 > 22
				? 51
				: 0)) << shift;
		}
		return result;
	}

	private final List<int[]> frames = new ArrayList<>();

	private final List<int[]> sizes = new ArrayList<>();

	private String comments = "";

	private int transparentIndex = -1;

	private int delay = 0;

	private int loopCount = 0;

	/** An encoder of no frames yet. */
	public Gif89Encoder() {
		// frames are added
	}

	/** @param image the one frame
	 * @throws IOException when the image can't be loaded */
	public Gif89Encoder(final Image image) throws IOException {
		this.addFrame(image);
	}

	/** Waits for the image to load, and keeps its pixels as the next frame.
	 *
	 * @param image the frame
	 * @throws IOException when the image can't be loaded */
	public void addFrame(final Image image) throws IOException {
		final PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			grabber.grabPixels();
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while loading the image", e);
		}
		if ((grabber.getStatus() & (ImageObserver.ABORT | ImageObserver.ERROR)) != 0 || grabber.getWidth() <= 0) {
			throw new IOException("The image can't be loaded");
		}
		final int[] pixels = (int[]) grabber.getPixels();
		for (int i = 0; i < pixels.length; ++i) {
			pixels[i] = pixels[i] >>> 24 < 0x80
				? 0
				: pixels[i] | 0xFF000000;
		}
		this.frames.add(pixels);
		this.sizes.add(new int[]{
				grabber.getWidth(), grabber.getHeight()
		});
	}

	/** Writes the frames as GIF; the stream is left open.
	 *
	 * @param out where to
	 * @throws IOException when there are no frames, or the stream fails */
	public void encode(final OutputStream out) throws IOException {
		if (this.frames.isEmpty()) {
			throw new IOException("No frames to encode");
		}
		Map<Integer, Integer> palette = this.palette(false);
		final boolean snap = palette.size() > 256;
		if (snap) {
			palette = this.palette(true);
		}
		int size = 2;
		while (size < palette.size()) {
			size <<= 1;
		}
		final byte[] r = new byte[size];
		final byte[] g = new byte[r.length];
		final byte[] b = new byte[r.length];
		for (final Map.Entry<Integer, Integer> entry : palette.entrySet()) {
			final int rgb = entry.getKey().intValue();
			final int index = entry.getValue().intValue();
			r[index] = (byte) (rgb >> 16);
			g[index] = (byte) (rgb >> 8);
			b[index] = (byte) rgb;
		}
		final Integer clear = palette.get(Integer.valueOf(0));
		final int transparent = this.transparentIndex >= 0
			? this.transparentIndex
			: clear == null
				? -1
				: clear.intValue();
		final boolean hasTransparent = transparent >= 0 && transparent < r.length;
		final IndexColorModel model = new IndexColorModel(8, r.length, r, g, b, hasTransparent
			? transparent
			: -1);
		final ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try (final ImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
			writer.setOutput(stream);
			// the palette is the global colour table, shared by all frames
			final IIOMetadata streamMetadata = writer.getDefaultStreamMetadata(null);
			final IIOMetadataNode streamRoot = (IIOMetadataNode) streamMetadata.getAsTree(Gif89Encoder.STREAM_FORMAT);
			final IIOMetadataNode table = Gif89Encoder.child(streamRoot, "GlobalColorTable");
			while (table.hasChildNodes()) {
				table.removeChild(table.getFirstChild());
			}
			table.setAttribute("sizeOfGlobalColorTable", Integer.toString(size));
			table.setAttribute("backgroundColorIndex", "0");
			table.setAttribute("sortFlag", "FALSE");
			for (int i = 0; i < size; ++i) {
				final IIOMetadataNode entry = new IIOMetadataNode("ColorTableEntry");
				entry.setAttribute("index", Integer.toString(i));
				entry.setAttribute("red", Integer.toString(r[i] & 0xFF));
				entry.setAttribute("green", Integer.toString(g[i] & 0xFF));
				entry.setAttribute("blue", Integer.toString(b[i] & 0xFF));
				table.appendChild(entry);
			}
			streamMetadata.setFromTree(Gif89Encoder.STREAM_FORMAT, streamRoot);
			writer.prepareWriteSequence(streamMetadata);
			for (int i = 0; i < this.frames.size(); ++i) {
				final int[] pixels = this.frames.get(i);
				final int[] indices = new int[pixels.length];
				for (int p = 0; p < pixels.length; ++p) {
					indices[p] = palette.get(Integer.valueOf(snap
						? Gif89Encoder.web216(pixels[p])
						: pixels[p])).intValue();
				}
				final int width = this.sizes.get(i)[0];
				final int height = this.sizes.get(i)[1];
				final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
				image.getRaster().setSamples(0, 0, width, height, 0, indices);
				final IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
				final IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(Gif89Encoder.FORMAT);
				Gif89Encoder.child(root, "ImageDescriptor").setAttribute("interlaceFlag", "FALSE");
				final IIOMetadataNode control = Gif89Encoder.child(root, "GraphicControlExtension");
				control.setAttribute("disposalMethod", "none");
				control.setAttribute("userInputFlag", "FALSE");
				control.setAttribute("transparentColorFlag", hasTransparent
					? "TRUE"
					: "FALSE");
				control.setAttribute("delayTime", Integer.toString(this.delay));
				control.setAttribute("transparentColorIndex", Integer.toString(hasTransparent
					? transparent
					: 0));
				if (i == 0 && this.comments != null && !this.comments.isEmpty()) {
					final IIOMetadataNode comment = new IIOMetadataNode("CommentExtension");
					comment.setAttribute("value", this.comments);
					Gif89Encoder.child(root, "CommentExtensions").appendChild(comment);
				}
				if (i == 0 && this.frames.size() > 1) {
					final IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
					loop.setAttribute("applicationID", "NETSCAPE");
					loop.setAttribute("authenticationCode", "2.0");
					loop.setUserObject(new byte[]{
							1, (byte) this.loopCount, (byte) (this.loopCount >> 8)
					});
					Gif89Encoder.child(root, "ApplicationExtensions").appendChild(loop);
				}
				metadata.setFromTree(Gif89Encoder.FORMAT, root);
				writer.writeToSequence(new IIOImage(image, null, metadata), null);
			}
			writer.endWriteSequence();
		} finally {
			writer.dispose();
		}
	}

	/** @param snap true to snap the colours to the 216 web colours
	 * @return the colours of all frames, each to its index */
	private Map<Integer, Integer> palette(final boolean snap) {
		final Map<Integer, Integer> palette = new LinkedHashMap<>();
		for (final int[] pixels : this.frames) {
			for (final int pixel : pixels) {
				palette.putIfAbsent(Integer.valueOf(snap
					? Gif89Encoder.web216(pixel)
					: pixel), Integer.valueOf(palette.size()));
			}
		}
		return palette;
	}

	/** @param comments the text of the comment block, none when empty */
	public void setComments(final String comments) {
		this.comments = comments;
	}

	/** @param loopCount how many times an animation plays, 0 for ever */
	public void setLoopCount(final int loopCount) {
		this.loopCount = loopCount;
	}

	/** @param transparentIndex the index of the colour shown as transparent, -1 for the colour
	 *            "transparent" when the frames have it */
	public void setTransparentIndex(final int transparentIndex) {
		this.transparentIndex = transparentIndex;
	}

	/** @param delay the time each frame shows, in hundredths of a second */
	public void setUniformDelay(final int delay) {
		this.delay = delay;
	}
}
