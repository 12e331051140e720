/*
 * Factory that encodes one AWT Image as GIF and returns the result as a TransferCopier. produce
 * sets an optional comment and transparent index from the attributes on a Gif89Encoder, encodes
 * into a TransferCollector's stream and hands back the collector's clone factory. accepts always
 * returns true and the variant is ignored.
 */
package ru.elteza.ae3.produce.factories;

import java.awt.Image;
import java.io.IOException;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.produce.ObjectFactory;
import ru.elteza.sapi.Gif89Encoder;

/**
 * 
 * 
 * @category Media Conversions
 * 
 */
public final class FactoryImageToGifCopier implements ObjectFactory<Image, TransferCopier> {
	
	private static final Class<?>[] SOURCES = {
			Image.class
	};

	private static final Class<?>[] TARGETS = {
			TransferCopier.class
	};

	private static final String[] VARIETY = {
			"image/gif", "gif", "GIF"
	};
	
	@Override
	public final boolean accepts(final String variant, final BaseObject attributes, final Class<?> source) {
		return true;
	}

	@Override
	public final TransferCopier produce(final String variant, final BaseObject attributes, final Image source) {
		try {
			final Gif89Encoder encoder = new Gif89Encoder(source);
			final TransferCollector collector = Transfer.createCollector();
			// Without these attributes the comment is empty and the transparent index is -1; both
			// are set before encode, the call that writes the output.
			encoder.setComments(Base.getString(attributes, "comment", ""));
			encoder.setTransparentIndex(Convert.MapEntry.toInt(attributes, "transparent", -1));
			encoder.encode(collector.getOutputStream());
			// Here the result is taken with toCloneFactory, unlike the buffer variants, which close
			// then call toBuffer.
			return collector.toCloneFactory();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public final Class<?>[] sources() {
		return FactoryImageToGifCopier.SOURCES;
	}
	
	@Override
	public final Class<?>[] targets() {
		return FactoryImageToGifCopier.TARGETS;
	}
	
	@Override
	public final String[] variety() {
		return FactoryImageToGifCopier.VARIETY;
	}
}
