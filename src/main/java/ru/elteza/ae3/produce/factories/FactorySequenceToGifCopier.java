/*
 * Factory that encodes an array of AWT Images as one animated GIF and returns it as a
 * TransferCopier. produce configures a frameless Gif89Encoder from the attributes and adds each
 * image as a frame. It encodes into a TransferCollector's stream and hands back the collector's
 * clone factory. accepts always returns true and the variant is ignored.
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
public final class FactorySequenceToGifCopier implements ObjectFactory<Image[], TransferCopier> {
	
	private static final Class<?>[] SOURCES = {
			Image[].class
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
	public final TransferCopier produce(final String variant, final BaseObject attributes, final Image[] source) {
		try {
			final Gif89Encoder encoder = new Gif89Encoder();
			final TransferCollector collector = Transfer.createCollector();
			// Defaults when attributes omit them: empty comment, transparent index -1, delay 100
			// and loop count 0; all are set before encode writes the output.
			encoder.setComments(Base.getString(attributes, "comment", ""));
			encoder.setTransparentIndex(Convert.MapEntry.toInt(attributes, "transparent", -1));
			encoder.setUniformDelay(Convert.MapEntry.toInt(attributes, "delay", 100));
			encoder.setLoopCount(Convert.MapEntry.toInt(attributes, "loops", 0));
			// Frames are added in array order, so source[0] becomes the first frame.
			for (final Image element : source) {
				encoder.addFrame(element);
			}
			encoder.encode(collector.getOutputStream());
			// The result is taken with toCloneFactory without an explicit close, unlike the buffer
			// variant.
			return collector.toCloneFactory();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public final Class<?>[] sources() {
		return FactorySequenceToGifCopier.SOURCES;
	}
	
	@Override
	public final Class<?>[] targets() {
		return FactorySequenceToGifCopier.TARGETS;
	}
	
	@Override
	public final String[] variety() {
		return FactorySequenceToGifCopier.VARIETY;
	}
}
