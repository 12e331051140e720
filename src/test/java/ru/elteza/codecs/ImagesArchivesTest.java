/*
 * Tests image and archive codecs through Produce factories and the CodecsHelper function API. A
 * red PNG is read back, and a two-frame GIF is written with comment, delay and loop attributes,
 * checked with ImageIO and read back. A hand-built WMF is rendered at a requested size. ZIP and
 * tar.gz bytes are unpacked into maps of entry name to copier, a map is zipped and unpacked again,
 * and a truncated tar.gz must raise a BaseAbstractException.
 */
package ru.elteza.codecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseAbstractException;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.produce.Produce;

public class ImagesArchivesTest {
	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
	}

	private static BufferedImage drawn(final Color color) {
		// A 20 by 10 RGB image filled with one colour, so that any pixel shows it.
		final BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		final java.awt.Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 20, 10);
		g.dispose();
		return image;
	}

	private static int[] pixels(final Image image, final int width, final int height) throws InterruptedException {
		// forceRGB set to true makes getPixels return packed ARGB ints whatever the source colour
		// model.
		final PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, true);
		// grabPixels waits up to ten seconds; false means it timed out or failed.
		assertTrue(grabber.grabPixels(10000));
		return (int[]) grabber.getPixels();
	}

	private static BaseObject call(final String name, final Object argument) {
		// Looks the function up by name in the codec API object and calls it with an undefined
		// instance and the argument wrapped as a base value; the result is wrapped again so
		// callers can baseGet from it.
		return Base.forUnknown(CodecsHelper.getBaseAPI().baseGet(name, BaseObject.UNDEFINED).baseCall().callNJ1(BaseObject.UNDEFINED, Base.forUnknown(argument)));
	}

	@Test
	public void imagesRoundTripThroughProduce() throws Exception {
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(ImagesArchivesTest.drawn(Color.RED), "png", png);
		final Image image = Produce.produce("png", BaseObject.createObject(), Transfer.wrapBuffer(png.toByteArray()), Image.class);
		// 0xFFFF0000 is opaque red in ARGB, the colour the PNG was drawn in.
		assertEquals(0xFFFF0000, ImagesArchivesTest.pixels(image, 20, 10)[0]);

		final BaseObject attributes = BaseObject.createObject();
		attributes.baseDefine("comment", "made in a test");
		attributes.baseDefine("delay", Base.forInteger(10));
		attributes.baseDefine("loops", Base.forInteger(0));
		final TransferCopier gif = Produce.produce("gif", attributes, new Image[]{
				ImagesArchivesTest.drawn(Color.RED), ImagesArchivesTest.drawn(Color.BLUE)
		}, TransferCopier.class);
		final ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(gif.nextInputStream()));
		assertEquals(2, reader.getNumImages(true));
		// Frame index 1 is the blue image, so its pixels read opaque blue, 0xFF0000FF.
		assertEquals(0xFF0000FF, reader.read(1).getRGB(3, 3));
		// The same GIF bytes decoded back through Produce give an image whose first frame is red.
		final Image back = Produce.produce("gif", BaseObject.createObject(), gif.nextCopy(), Image.class);
		assertEquals(0xFFFF0000, ImagesArchivesTest.pixels(back, 20, 10)[0]);
		// No factory handles image/bmp, so produce yields null rather than throwing.
		assertNull("no factory reads that type", Produce.produce("image/bmp", BaseObject.createObject(), Transfer.wrapBuffer(png.toByteArray()), Image.class));
	}

	@Test
	public void wmfIsDrawnAtTheAskedSize() throws Exception {
		// a placeable WMF of 100 x 100 units: a blue brush, a rectangle over all of it
		final ByteBuffer wmf = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
		wmf.putInt(0x9AC6CDD7).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 100).putShort((short) 100).putShort((short) 1440).putInt(0);
		// The checksum is the XOR of the ten 16-bit words written so far, the first 20 bytes, and
		// it is stored right after them.
		short checksum = 0;
		for (int i = 0; i < 20; i += 2) {
			checksum ^= wmf.getShort(i);
		}
		wmf.putShort(checksum);
		wmf.putShort((short) 1).putShort((short) 9).putShort((short) 0x300).putInt(0).putShort((short) 1).putInt(0).putShort((short) 0);
		wmf.putInt(7).putShort((short) 0x02FC).putShort((short) 0).putInt(0x00FF0000).putShort((short) 0); // CREATEBRUSHINDIRECT, blue
		wmf.putInt(4).putShort((short) 0x012D).putShort((short) 0); // SELECTOBJECT 0
		wmf.putInt(7).putShort((short) 0x041B).putShort((short) 100).putShort((short) 100).putShort((short) 0).putShort((short) 0); // RECTANGLE
		wmf.putInt(3).putShort((short) 0); // EOF
		// Trims the 200-byte buffer to the bytes actually written.
		final byte[] bytes = java.util.Arrays.copyOf(wmf.array(), wmf.position());
		final BaseObject attributes = BaseObject.createObject();
		// Width 40 and height 20 ask for rendering at that size rather than at the file's 100 by
		// 100 units.
		attributes.baseDefine("width", Base.forInteger(40), (short) 7);
		attributes.baseDefine("height", Base.forInteger(20), (short) 7);
		final Image image = Produce.produce("image/x-wmf", attributes, Transfer.wrapBuffer(bytes), Image.class);
		final int[] pixels = ImagesArchivesTest.pixels(image, 40, 20);
		assertEquals(40 * 20, pixels.length);
		// Index 20 * 10 + 10 = 210 is row 5, column 10 of the 40-wide image, inside the rectangle;
		// alpha is forced on so only the colour is compared.
		assertEquals(0xFF0000FF, pixels[20 * 10 + 10] | 0xFF000000);
	}

	@Test
	public void archivesReadIntoMapsAndAZipIsWritten() throws Exception {
		final byte[] text = "archived".getBytes(StandardCharsets.UTF_8);
		final ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// A folder entry with no data, which the resulting map must leave out.
			out.putNextEntry(new ZipEntry("dir/"));
			out.putNextEntry(new ZipEntry("dir/a.txt"));
			out.write(text);
		}
		final BaseObject unzipped = ImagesArchivesTest.call("unzipToMap", Transfer.createCopier(zip.toByteArray()));
		assertArrayEquals(text, ((TransferCopier) unzipped.baseGet("dir/a.txt", null)).nextDirectArray());
		assertNull("folders are skipped", unzipped.baseGet("dir/", null));

		final ByteArrayOutputStream targz = new ByteArrayOutputStream();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GZIPOutputStream(targz))) {
			final TarArchiveEntry entry = new TarArchiveEntry("b.txt");
			// A tar entry needs its size set before its data is written.
			entry.setSize(text.length);
			out.putArchiveEntry(entry);
			out.write(text);
			out.closeArchiveEntry();
		}
		final BaseObject untarred = ImagesArchivesTest.call("untargzToMap", Transfer.createCopier(targz.toByteArray()));
		assertArrayEquals(text, ((TransferCopier) untarred.baseGet("b.txt", null)).nextDirectArray());

		final java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
		map.put("c.txt", Transfer.createCopier(text));
		// The output of mapToZip is unpacked again, which shows it is a zip that unzipToMap can
		// read.
		final BaseObject rezipped = ImagesArchivesTest.call("unzipToMap", BaseFunctionMapToZip.mapToZip(map));
		assertArrayEquals(text, ((TransferCopier) rezipped.baseGet("c.txt", null)).nextDirectArray());

		try {
			// Only the first 20 bytes of the tar.gz are kept, so the stream is cut off and must be
			// refused.
			ImagesArchivesTest.call("untargzToMap", Transfer.createCopier(java.util.Arrays.copyOf(targz.toByteArray(), 20)));
			fail("a cut archive is refused");
		} catch (final BaseAbstractException e) {
			// refused
		}
	}
}
