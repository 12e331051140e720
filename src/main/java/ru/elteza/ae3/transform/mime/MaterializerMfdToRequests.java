/*
 * Splits a multipart/form-data body at the boundary named in the Content-Type attribute and parses
 * each part into a message with its own headers. Each part is pushed through a fresh anonymous
 * BufferToMime, whose onDoneRead fills in missing headers and appends the finished message to a
 * shared list. Parts are returned in the order they appear. matQueries is also called directly by
 * MaterializerMfdToMap.
 */
package ru.elteza.ae3.transform.mime;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.help.Message;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.report.ReportReceiver;
import ru.elteza.ae3.serve.ServeRequest;
import ru.elteza.ae3.transfer.format.stream.InputStreamMultiStreamMimeBoundary;
import ru.elteza.ae3.transform.TransformMaterializerSimple;

/** Parses each part of a multipart/form-data body into a message.
 *
 * @see BaseMessage */
public class MaterializerMfdToRequests
		extends
		TransformMaterializerSimple<BaseMessage[]> {
	
	/**
	 * Empty result, shared by all calls, returned as BaseMessage[] when there is no body or no
	 * input stream.
	 */
	private static final ServeRequest[] NULL_REQUEST = new ServeRequest[0];
	
	/** @param index
	 * @param contentType
	 * @param buffer
	 * @param attrs
	 * @return result
	 * @throws IOException */
	protected static final BaseMessage[] matQueries(final int index, final String contentType, final TransferBuffer buffer, final BaseObject attrs) throws IOException {
		
		final ReportReceiver log = Protocol.LOG;
		
		if (Report.MODE_DEBUG) {
			log.event("PROTOCOL/MIME/MAT_MFD_MRQ", "DEBUG", "entered, index=" + index + ", type=" + contentType + ", attrs=" + attrs);
		}
		
		if (buffer == null) {
			return MaterializerMfdToRequests.NULL_REQUEST;
		}
		
		if (Report.MODE_DEBUG) {
			log.event("PROTOCOL/MIME/MAT_MFD_MRQ", "DEBUG", "[" + index + "], entered, index=" + index + ", size=" + Format.Compact.toBytes(buffer.remaining()));
		}
		final InputStream in = buffer.toInputStream();
		if (in == null) {
			return MaterializerMfdToRequests.NULL_REQUEST;
		}
		// A null boundary, from a missing sub-attribute, is passed on to the splitter as is.
		final String boundary = Message.subAttributeValue(attrs, "Content-Type", "boundary", null);
		
		if (Report.MODE_DEBUG) {
			log.event("PROTOCOL/MIME/MAT_MFD_MRQ", "DEBUG", "[" + index + "], boundary=" + boundary + ", input=" + in);
		}
		
		{
			final List<BaseMessage> requests = new ArrayList<>();
			final InputStreamMultiStreamMimeBoundary ismsmb = new InputStreamMultiStreamMimeBoundary(new BufferedInputStream(in, Transfer.BUFFER_MEDIUM), boundary);
			
			{
				int i = 0;
				while (ismsmb.hasMoreStreams()) {
					
					if (Report.MODE_DEBUG) {
						log.event("PROTOCOL/MIME/MAT_MFD_MRQ", "DEBUG", "[" + index + "], next stream...");
					}
					// The splitter has to be moved to the next part before that part is copied
					// into the parser.
					ismsmb.nextStream();
					if (Report.MODE_DEBUG) {
						log.event("PROTOCOL/MIME/MAT_MFD_MRQ", "DEBUG", "[" + index + "], NEXT STREAM[" + i + "]");
					}
					// Copied into a final local because the anonymous parser class cannot capture
					// the loop variable i, which changes.
					final int idx = i;
					
					final BufferToMime btm = new BufferToMime() {
						
						@Override
						protected boolean onDoneRead(final TransferCopier copier) {
							
							final long length = copier.length();
							if (Report.MODE_DEBUG) {
								log.event("PROTOCOL/MIME/MAT_MFD_MRQ", "DEBUG", "[" + index + "], DONE READ[" + idx + "], size=" + Format.Compact.toBytes(length) + " bytes");
							}
							// A contentLength of -1 means the part declared no Content-Length. The
							// copied length is then used, and a header object is created if the
							// part had none.
							if (this.contentLength == -1) {
								this.contentLength = length;
								if (this.headers == null) {
									this.headers = new BaseNativeObject();
								}
								this.headers.baseDefine("Content-Length", String.valueOf(this.contentLength));
							}
							// A part with no Content-Type is given text/plain and is kept even
							// when it is empty. A part that does declare a Content-Type but has
							// zero bytes is dropped and adds nothing to the list.
							if (this.contentType == null) {
								this.contentType = "text/plain";
								if (this.headers == null) {
									this.headers = new BaseNativeObject();
								}
								this.headers.baseDefine("Content-Type", this.contentType);
							} else if (length < 1) {
								if (Report.MODE_DEBUG) {
									log.event("PROTOCOL/MIME/MAT_MFD_MRQ", "DEBUG", "[" + index + "], EMPTY ENTRY[" + idx + "], contentType=" + this.contentType + ", result is NULL");
								}
								return false;
							}
							// Length is below 1 here only for a part that had no Content-Type, and
							// such a part becomes an empty message.
							requests.add(length < 1
									? new MimeQueryEmpty(this.headers)
									: new MimeQueryBinary(this.headers, copier));
							if (Report.MODE_DEBUG) {
								log.event("PROTOCOL/MIME/MAT_MFD_MRQ", "DEBUG", "[" + index + "], MimeQuery finished parsing query #" + idx + ", length=" + Format.Compact.toBytes(this.contentLength) + " bytes");
							}
							return false;
						}
					};
					// Feeds the current part's bytes into its parser, whose onDoneRead adds the
					// result to requests.
					Transfer.toStream(ismsmb, btm, true);
					++i;
				}
			}
			if (Report.MODE_DEBUG) {
				log.event("PROTOCOL/MIME/MAT_MFD_MRQ", "DEBUG", "[" + index + "], MimeQuery finished parsing streams to queries, query count=" + requests.size());
			}
			
			// The array holds only the parts that were kept, so its length can be smaller than the
			// number of parts in the body.
			return requests.toArray(new BaseMessage[requests.size()]);
		}
	}
	
	public MaterializerMfdToRequests() {
		
		super("multipart/form-data", BaseMessage[].class);
	}
	
	@Override
	public BaseMessage[] materialize(final String contentType, final TransferBuffer buffer, final BaseObject attrs) throws IOException {
		
		if (Report.MODE_DEBUG) {
			Protocol.LOG.event("PROTOCOL/MIME/MAT_MFD_MRQ", "DEBUG", "materialize() request");
		}
		// The shared request counter is bumped and its new value is passed as the log index.
		return MaterializerMfdToRequests.matQueries(++Protocol.stRequests, contentType, buffer, attrs);
	}
}
