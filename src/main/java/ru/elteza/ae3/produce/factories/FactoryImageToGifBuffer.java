/*
 * Factory that encodes one AWT Image as GIF into a TransferBuffer. produce gives the image to a
 * Gif89Encoder and takes an optional comment and transparent index from the attributes. It then
 * writes the encoding into a TransferCollector's stream, closes the collector and returns its
 * buffer. accepts always returns true.
 */
package ru.elteza.ae3.produce.factories;

import java.awt.Image;
import java.io.IOException;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.produce.ObjectFactory;
import ru.elteza.sapi.Gif89Encoder;

/**
 * 
 * 
 * @category Media Conversions
 * 
 */
public final class FactoryImageToGifBuffer implements ObjectFactory<Image, TransferBuffer> {
	
	private static final Class<?>[] SOURCES = {
			Image.class
	};

	private static final Class<?>[] TARGETS = {
			TransferBuffer.class
	};

	private static final String[] VARIETY = {
			"image/gif", "gif", "GIF"
	};
	
	@Override
	public final boolean accepts(final String variant, final BaseObject attributes, final Class<?> source) {
		return true;
	}

	@Override
	public final TransferBuffer produce(final String variant, final BaseObject attributes, final Image source) {
		try {
			final Gif89Encoder encoder = new Gif89Encoder(source);
			final TransferCollector collector = Transfer.createCollector();
			// Without these attributes the comment is empty and the transparent index is -1; both
			// are set before encode, the call that writes the output.
			encoder.setComments(Base.getString(attributes, "comment", ""));
			encoder.setTransparentIndex(Convert.MapEntry.toInt(attributes, "transparent", -1));
			encoder.encode(collector.getOutputStream());
			collector.close();
			return collector.toBuffer();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public final Class<?>[] sources() {
		return FactoryImageToGifBuffer.SOURCES;
	}
	
	@Override
	public final Class<?>[] targets() {
		return FactoryImageToGifBuffer.TARGETS;
	}
	
	@Override
	public final String[] variety() {
		return FactoryImageToGifBuffer.VARIETY;
	}
}
