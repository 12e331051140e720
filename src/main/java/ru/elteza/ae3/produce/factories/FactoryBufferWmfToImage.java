/*
 * Factory that renders WMF data from a TransferBuffer into an AWT Image. produce reads the buffer
 * as a stream into a WmfDecoder and hands that decoder to Toolkit.createImage as the image
 * producer. accepts always returns true, and the variant is ignored.
 */
package ru.elteza.ae3.produce.factories;

import java.awt.Image;
import java.awt.Toolkit;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.produce.ObjectFactory;
import ru.elteza.imaging.wmf.WmfDecoder;

/**
 * 
 * 
 * @category Media Conversions
 *
 */
public final class FactoryBufferWmfToImage implements ObjectFactory<TransferBuffer, Image> {
	
	/**
	 * These arrays are returned as they are, not copied, so callers must not write into them.
	 */
	private static final Class<?>[] SOURCES = {
			TransferBuffer.class
	};

	private static final Class<?>[] TARGETS = {
			Image.class
	};

	private static final String[] VARIETY = {
			"wmf", "image/x-wmf", "image/wmf"
	};
	
	@Override
	public final boolean accepts(final String variant, final BaseObject attributes, final Class<?> source) {
		return true;
	}

	@Override
	public final Image produce(final String variant, final BaseObject attributes, final TransferBuffer source) {
		// The decoder's size comes from the 'width' and 'height' attributes, each 100 when absent,
		// so a request without attributes passes 100 by 100.
		final int wth = Convert.MapEntry.toInt(attributes, "width", 100);
		final int hth = Convert.MapEntry.toInt(attributes, "height", 100);
		final WmfDecoder WDec = new WmfDecoder(source.toInputStream(), wth, hth);
		return Toolkit.getDefaultToolkit().createImage(WDec);
	}
	
	@Override
	public final Class<?>[] sources() {
		return FactoryBufferWmfToImage.SOURCES;
	}
	
	@Override
	public final Class<?>[] targets() {
		return FactoryBufferWmfToImage.TARGETS;
	}
	
	@Override
	public final String[] variety() {
		return FactoryBufferWmfToImage.VARIETY;
	}
}
