/*
 * Turns a TransferSocket into parsed BaseMessage objects for the "mime_parser" variety by
 * attaching a MimeConnection as the target of the socket's byte source. Parsed results go to one
 * of three places: a caller's target, a SourceBuffered that is returned as an ObjectSource, or, in
 * produce, a buffer that is polled until the first message arrives.
 */
package ru.elteza.ae3.transform.mime;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.flow.SourceBuffered;
import ru.elteza.ae3.produce.ObjectFactory;

public final class FactoryMimeParser implements ObjectFactory<TransferSocket, BaseMessage> {
	private static final Class<?>[] TARGETS = new Class<?>[] {
			BaseMessage.class
	};

	private static final Class<?>[] SOURCES = new Class<?>[] {
			TransferSocket.class
	};

	private static final String[] VARIETY = new String[] {
			"mime_parser"
	};

	public final boolean accepts(final String variant, final BaseObject control, final Class<?> resourceType) {

		return true;
	}

	public final ObjectTarget<TransferSocket> wrapTarget(
			final String variant,
			final BaseObject control,
			final Class<?> resourceType,
			final ObjectTarget<BaseMessage> resourceTarget) {

		return new ObjectTarget<TransferSocket>() {

			@Override
			public boolean absorb(final TransferSocket input) {

				// Reports success whatever connectTarget returns; from then on the connection
				// feeds messages to resourceTarget.
				input.getSource().connectTarget(new MimeConnection(input, resourceTarget));
				return true;
			}

			@Override
			public Class<? extends TransferSocket> accepts() {

				return TransferSocket.class;
			}

			@Override
			public String toString() {

				return "[object MimePargerTarget]";
			}
		};
	}

	@Override
	public ObjectSource<BaseMessage> wrapSource(
			final String variant,
			final BaseObject control,
			final TransferSocket resourceSource) {

		final SourceBuffered buffer = new SourceBuffered(false);
		// If the socket source refuses the connection, null is returned instead of the buffer.
		if (resourceSource.getSource().connectTarget(new MimeConnection(resourceSource, buffer.getFrontDoor()))) {
			return (ObjectSource) buffer;
		}
		return null;
	}

	@Override
	public final BaseMessage produce(
			final String variant,
			final BaseObject control,
			final TransferSocket resourceSource) {

		final SourceBuffered buffer = new SourceBuffered(true);
		if (resourceSource.getSource().connectTarget(new MimeConnection(resourceSource, buffer.getFrontDoor()))) {
			// Polls every 50 ms; if the buffer is exhausted before becoming ready, or the thread
			// is interrupted, the method returns null.
			while (!buffer.isReady()) {
				if (buffer.isExhausted()) {
					return null;
				}
				try {
					Thread.sleep(50L);
				} catch (final InterruptedException e) {
					return null;
				}
			}
			// Once the buffer is ready, null is returned if it is also exhausted; otherwise the
			// first message from next() is returned.
			return buffer.isExhausted() ? null : buffer.next();
		}
		return null;
	}

	public final Class<?>[] sources() {

		return FactoryMimeParser.SOURCES;
	}

	public final Class<?>[] targets() {

		return FactoryMimeParser.TARGETS;
	}

	public final String[] variety() {

		return FactoryMimeParser.VARIETY;
	}
}
