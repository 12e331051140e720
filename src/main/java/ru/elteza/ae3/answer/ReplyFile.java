/*
 * Keeps a File and reads its bytes only when converted. toBinary builds a copier from the file at
 * that moment and wraps it in a ReplyCopier with the same query, attributes, code and flags, and
 * toCharacter goes through that binary reply. Only Content-Name is set here from the file name.
 */
package ru.elteza.ae3.answer;

import java.io.File;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;

/** A reply whose content is a file, read when the reply is sent; a file name, when given, names
 * the content. */
final class ReplyFile extends AbstractReplyAnswerMutable<ReplyFile> {
	private final File file;

	private final String fileName;

	ReplyFile(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final File file, final String fileName) {
		super(eventTypeId, query, attributes);
		this.file = file;
		this.fileName = fileName;
		if (fileName != null) {
			this.setAttribute("Content-Name", fileName);
		}
	}

	@Override
	public File getFile() {
		return this.file;
	}

	@Override
	public boolean isFile() {
		return true;
	}

	@Override
	public ReplyAnswer nextClone(final BaseMessage query) {
		return new ReplyFile(this.eventTypeId, query, new BaseNativeObject(this.attributes), this.file, this.fileName).setCode(this.getCode()).setFlags(this.getFlags());
	}

	/** @return the bytes of the file, read now */
	@Override
	public BinaryReplyAnswer<?> toBinary() {
		// This reply's own attributes object is passed, not a new one as in nextClone, and the
		// file name goes to the copier reply's constructor.
		final ReplyCopier reply = new ReplyCopier(this.eventTypeId, this.getQuery(), this.attributes, Transfer.createCopier(this.file), this.fileName);
		// Set after construction, as the constructor takes neither code nor flags.
		reply.setCode(this.getCode());
		reply.setFlags(this.getFlags());
		return reply;
	}

	@Override
	public CharacterReplyAnswer<?> toCharacter() {
		// Each call reads the file again, through a new binary reply.
		return this.toBinary().toCharacter();
	}

	@Override
	public String toString() {
		return "[reply class=" + this.getClass().getSimpleName() + ", code=" + this.getCode() + "(" + this.getTitle() + "), file=" + this.file + "]";
	}
}
