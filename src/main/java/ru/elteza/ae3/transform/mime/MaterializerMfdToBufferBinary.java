/*
 * Splits a multipart/form-data body at the boundary named in its Content-Type attribute and copies
 * each part into its own TransferBuffer, keeping the order in which the parts appear. materialize
 * draws a new index from the shared request counter, and matBuffersBinary uses it only to tag its
 * debug log lines. Both a null body and a body that gives no input stream yield an empty array.
 */
package ru.elteza.ae3.transform.mime;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.help.Message;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.report.ReportReceiver;
import ru.elteza.ae3.transfer.format.stream.InputStreamMultiStreamMimeBoundary;
import ru.elteza.ae3.transform.TransformMaterializerSimple;

/** Splits a multipart/form-data body into its raw part buffers. */
public final class MaterializerMfdToBufferBinary
		extends
		TransformMaterializerSimple<TransferBuffer[]> {

	/**
	 * Shared empty result. Being zero-length, it is never changed by callers.
	 */
	private static final TransferBuffer[] NULL_BUFFER = new TransferBuffer[0];

	/** @param index
	 * @param contentType
	 * @param data
	 * @param attributes
	 * @return result
	 * @throws IOException */
	protected static TransferBuffer[] matBuffersBinary(
			final int index,
			final String contentType,
			final TransferBuffer data,
			final BaseObject attributes) throws IOException {

		final ReportReceiver log = Protocol.LOG;
		// A null body gives an empty array before anything is logged or opened.
		if (data == null) {
			return MaterializerMfdToBufferBinary.NULL_BUFFER;
		}
		if (Report.MODE_DEBUG) {
			log.event("PROTOCOL/MIME/MAT_MFD_BUF", "DEBUG", "[" + index
					+ "], entered, index="
					+ index
					+ ", size="
					+ Format.Compact.toBytes(data.remaining())
					+ ", type="
					+ contentType);
		}
		final List<TransferBuffer> streams;
		// try-with-resources closes the body's input stream after every part has been copied, and
		// also when copying fails.
		try (final InputStream in = data.toInputStream()) {
			if (in == null) {
				return MaterializerMfdToBufferBinary.NULL_BUFFER;
			}
			// The boundary comes from the boundary sub-attribute of Content-Type. It is null when
			// that is missing, and null is passed on to the splitter as is.
			final String boundary = Message.subAttributeValue(attributes, "Content-Type", "boundary", null);
			if (Report.MODE_DEBUG) {
				log.event("PROTOCOL/MIME/MAT_MFD_BUF", "DEBUG", "[" + index
						+ "], boundary="
						+ boundary
						+ ", input="
						+ in);
			}
			streams = new ArrayList<>();
			final InputStreamMultiStreamMimeBoundary ismsmb = new InputStreamMultiStreamMimeBoundary(
					new BufferedInputStream( in, Transfer.BUFFER_MEDIUM ),
					boundary);
			while (ismsmb.hasMoreStreams()) {
				if (Report.MODE_DEBUG) {
					log.event("PROTOCOL/MIME/MAT_MFD_BUF", "DEBUG", "[" + index + "], next stream...");
				}
				// The splitter must be moved on to the next part before it is read. createBuffer
				// then copies that part's bytes out of it in full.
				ismsmb.nextStream();
				final TransferBuffer buffer = Transfer.createBuffer(ismsmb);
				streams.add(buffer);
				if (Report.MODE_DEBUG) {
					log.event("PROTOCOL/MIME/MAT_MFD_BUF", "DEBUG", "[" + index
							+ "], next stream length="
							+ Format.Compact.toBytes(buffer.remaining())
							+ " bytes");
				}
			}
		}
		if (Report.MODE_DEBUG) {
			log.event("PROTOCOL/MIME/MAT_MFD_BUF", "DEBUG", "[" + index
					+ "], division to streams finished, streamCount="
					+ streams.size());
		}
		// Parts come back in the order they were found. A body with no parts gives a zero-length
		// array.
		return streams.toArray(new TransferBuffer[streams.size()]);
	}

	public MaterializerMfdToBufferBinary() {

		super("multipart/form-data", TransferBuffer[].class);
	}

	@Override
	public TransferBuffer[] materialize(final String contentType, final TransferBuffer buffer, final BaseObject attributes)
			throws IOException {

		if (Report.MODE_DEBUG) {
			Protocol.LOG.event("PROTOCOL/MIME/MAT_MFD_BUF", "DEBUG", "materialize() request");
		}
		// The shared request counter is bumped and its new value is passed as the log index.
		return MaterializerMfdToBufferBinary.matBuffersBinary(++Protocol.stRequests, contentType, buffer, attributes);
	}
}
