/*
 * Factory that decodes a TransferBuffer holding PNG data into an AWT Image, registered under the
 * names in VARIETY. accepts always returns true and produce ignores variant and attributes, so
 * every request routed here is decoded the same way, from the whole buffer as one byte array.
 */
package ru.elteza.ae3.produce.factories;

import java.awt.Image;
import java.awt.Toolkit;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.produce.ObjectFactory;

/**
 * 
 * 
 * @category Media Conversions
 * 
 */
public final class FactoryBufferPngToImage implements ObjectFactory<TransferBuffer, Image> {
	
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
			"png", "image/png"
	};
	
	@Override
	public final boolean accepts(final String variant, final BaseObject attributes, final Class<?> source) {
		return true;
	}

	@Override
	public final Image produce(final String variant, final BaseObject attributes, final TransferBuffer source) {
		return Toolkit.getDefaultToolkit().createImage(source.toDirectArray());
	}
	
	@Override
	public final Class<?>[] sources() {
		return FactoryBufferPngToImage.SOURCES;
	}
	
	@Override
	public final Class<?>[] targets() {
		return FactoryBufferPngToImage.TARGETS;
	}
	
	@Override
	public final String[] variety() {
		return FactoryBufferPngToImage.VARIETY;
	}
}
