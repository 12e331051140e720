/*
 * Supplies the default set of object factories: registerDefaultFactories builds one new instance
 * of each of nineteen factory classes and passes it to Produce.registerFactory, one call after
 * another. The class keeps no state of its own, so each call of the method passes a fresh full
 * set.
 */
package ru.elteza.ae3.produce;

import ru.elteza.ae3.flow.pooling.FactoryPooling;
import ru.elteza.ae3.produce.factories.FactoryBufferGifToImage;
import ru.elteza.ae3.produce.factories.FactoryBufferJpegToImage;
import ru.elteza.ae3.produce.factories.FactoryBufferPngToImage;
import ru.elteza.ae3.produce.factories.FactoryBufferWmfToImage;
import ru.elteza.ae3.produce.factories.FactoryImageToGifBuffer;
import ru.elteza.ae3.produce.factories.FactoryImageToGifBytes;
import ru.elteza.ae3.produce.factories.FactoryImageToGifCopier;
import ru.elteza.ae3.produce.factories.FactorySequenceToGifBuffer;
import ru.elteza.ae3.produce.factories.FactorySequenceToGifCopier;
import ru.elteza.ae3.produce.fastreply.FactoryFastReply;
import ru.elteza.ae3.produce.jdbc.FactoryJdbcConnection;
import ru.elteza.ae3.produce.jdbc.FactoryJdbcDataSource;
import ru.elteza.ae3.produce.modifier.FactoryModifier;
import ru.elteza.ae3.transfer.nio.FactoryNetSocketListener;
import ru.elteza.ae3.transfer.nio.FactoryNioChannelListener;
import ru.elteza.ae3.transfer.nio.FactoryTransferSocketListener;
import ru.elteza.ae3.transfer.tls.FactoryTlsFilter;
import ru.elteza.ae3.transform.mime.FactoryMimeParser;

/**
 * 
 * @category API, Generic Abstractions
 */
public final class ImplementProduce extends AbstractProduceImpl {
	/**
	 * Registers the built-in factories with Produce. Five GIF encoders share the same variety
	 * names. They differ by source (single Image or Image[]) and by target (TransferBuffer,
	 * TransferCopier or byte[]).
	 */
	@Override
	public final void registerDefaultFactories() {
		Produce.registerFactory(new FactoryModifier());
		Produce.registerFactory(new FactoryFastReply());
		Produce.registerFactory(new FactoryPooling());
		Produce.registerFactory(new FactoryImageToGifBuffer());
		// The single-Image GIF factory accepts any variant, attributes and source class. It reads
		// "comment" (default empty) and "transparent" (default -1) from the attributes.
		Produce.registerFactory(new FactoryImageToGifCopier());
		Produce.registerFactory(new FactoryImageToGifBytes());
		Produce.registerFactory(new FactorySequenceToGifBuffer());
		// The Image[] GIF factory reads the same two attributes, plus "delay" (default 100,
		// applied to every frame) and "loops" (default 0). It adds the frames in array order.
		Produce.registerFactory(new FactorySequenceToGifCopier());
		Produce.registerFactory(new FactoryBufferGifToImage());
		Produce.registerFactory(new FactoryBufferJpegToImage());
		Produce.registerFactory(new FactoryBufferPngToImage());
		Produce.registerFactory(new FactoryBufferWmfToImage());
		Produce.registerFactory(new FactoryJdbcConnection());
		Produce.registerFactory(new FactoryJdbcDataSource());
		Produce.registerFactory(new FactoryMimeParser());
		Produce.registerFactory(new FactoryTransferSocketListener());
		Produce.registerFactory(new FactoryNetSocketListener());
		Produce.registerFactory(new FactoryNioChannelListener());
		Produce.registerFactory(new FactoryTlsFilter());
	}
}
