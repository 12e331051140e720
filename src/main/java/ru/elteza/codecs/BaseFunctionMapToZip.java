/*
 * Builds a zip archive from either a tree Entry or a Map and returns it as a TransferCopier.
 * mapToZip opens a ZipOutputStream over a TransferCollector. An Entry is walked recursively by
 * entryToZip, with folder keys becoming path prefixes. Each usable map value is turned into a
 * TransferBuffer and written as one entry under its key. callNJ1 exposes this as a script
 * function.
 */
package ru.elteza.codecs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.TreeReadType;

final class BaseFunctionMapToZip extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {

    /**
     * Recurses depth-first: a container appends its key and a slash for its children, e.g. prefix
     * "" and container "a" make a file "b" inside it the entry "a/b". The top node's own key is
     * always part of each name.
     */
    private static final void entryToZip(final ZipOutputStream zip, final String prefix, final Entry node) throws IOException {

        if (node.isContainer()) {
            // Each child must be an Entry; the unchecked cast fails only when iteration reaches an
            // element of another type.
            final BaseList<Entry> list = (BaseList<Entry>)node.toContainer().getContentCollection(TreeReadType.ITERABLE).baseValue();
            final String newPrefix = prefix + node.getKey() + "/";
            for (final Entry entry : list) {
                BaseFunctionMapToZip.entryToZip(zip, newPrefix, entry);
            }
        } else {
            zip.putNextEntry(new ZipEntry(prefix + node.getKey()));
            // Leaf content must be a TransferCopier, otherwise this cast throws
            // ClassCastException.
            final TransferBuffer buffer = ((TransferCopier)node.toBinary().getBinaryContent().baseValue()).nextCopy();
            // Empty content still gets its zip entry, just with no bytes written.
            if (buffer.remaining() != 0L) {
                // A buffer wholly backed by an array is written in one call; other buffers are
                // copied through Transfer.toStream.
                if (buffer.isDirectAbsolutely()) {
                    zip.write(buffer.toDirectArray());
                } else {
                    Transfer.toStream(buffer, zip, false);
                }
            }
            zip.closeEntry();
        }
    }

    /**
     * @param data -
     * @return TransferCopier
     * @throws IOException -
     */
    public static final TransferCopier mapToZip(final Object data) throws IOException {
        // Everything the zip stream writes accumulates in this collector, whose copier factory
        // becomes the result.
        final TransferCollector collector = Transfer.createCollector();
        // Closing the zip stream at the end of this block finishes the archive, including its
        // central directory, before the result is built below.
        try (final ZipOutputStream zip = new ZipOutputStream(collector.getOutputStream())) {
            if (data instanceof Entry) {
                BaseFunctionMapToZip.entryToZip(zip, "", (Entry)data);
            } else if (data instanceof Map<?, ?>) {
                final Map<?, ?> map = (Map<?, ?>)data;
                for (final Map.Entry<?, ?> entry : map.entrySet()) {
                    final Object entryValue = entry.getValue();
                    // A null value adds no zip entry for its key.
                    if (entryValue == null) {
                        continue;
                    }
                    final TransferBuffer value;
                    // Values are tried in order: TransferBuffer as is, TransferCopier as a new
                    // copy, tree Entry as binary content, byte array, CharSequence as UTF-8, then
                    // BaseMessage. Any other type is skipped without error.
                    if (entryValue instanceof TransferBuffer) {
                        value = (TransferBuffer)entryValue;
                    } else if (entryValue instanceof TransferCopier) {
                        value = ((TransferCopier)entryValue).nextCopy();
                    } else if (entryValue instanceof Entry) {
                        // A tree Entry value is read as binary content that must be a
                        // TransferCopier; it is never walked as a folder here.
                        value = ((TransferCopier)((Entry)entryValue).toBinary().getBinaryContent().baseValue()).nextCopy();
                    } else if (entryValue instanceof byte[]) {
                        value = Transfer.wrapBuffer((byte[])entryValue);
                    } else if (entryValue instanceof CharSequence) {
                        value = Transfer.wrapBuffer(entryValue.toString().getBytes(StandardCharsets.UTF_8));
                    } else if (entryValue instanceof BaseMessage) {
                        final BaseMessage message = (BaseMessage)entryValue;
                        // An empty message gives an entry with no bytes. Binary, file and
                        // character messages are checked in that order, and any other kind yields
                        // null, which is skipped below.
                        value = message.isEmpty()
                            ? TransferBuffer.NUL_BUFFER
                            : message.isBinary()
                                ? message.toBinary().getBinary().nextCopy()
                                : message.isFile()
                                    ? Transfer.createBuffer(message.getFile())
                                    : message.isCharacter()
                                        ? Transfer.createBufferUtf8(message.toCharacter().getText())
                                        : null;
                    } else {
                        continue;
                    }
                    if (value == null) {
                        continue;
                    }
                    // Keys whose toString results collide are not filtered; ZipOutputStream
                    // rejects a repeated name with ZipException, which ends the whole call.
                    zip.putNextEntry(new ZipEntry(entry.getKey().toString()));
                    if (value.remaining() != 0L) {
                        if (value.isDirectAbsolutely()) {
                            zip.write(value.toDirectArray());
                        } else {
                            Transfer.toStream(value, zip, false);
                        }
                    }
                    zip.closeEntry();
                }
            } else {
                // Other input types are rejected with their simple class name as the message; null
                // data fails earlier here with NullPointerException from getClass.
                throw new IllegalArgumentException(data.getClass().getSimpleName());
            }
        }
        return collector.toCloneFactory();
    }

    BaseFunctionMapToZip() {
        // empty
    }

    @Override
    public BaseObject callNJ1(final BaseObject instance, final BaseObject a) {
        try {
            // The argument goes straight to mapToZip, so it must itself be an Entry or a Map.
            return BaseFunctionMapToZip.mapToZip(a);
        } catch (final IOException e) {
            // Base.forThrowable must yield an unchecked throwable, since callNJ1 declares no
            // IOException.
            throw Base.forThrowable(e);
        }
    }

    @Override
    public Class<? extends Object> execResultClassJava() {
        return TransferCopier.class;
    }

    @Override
    public String toString() {
        return "[Function built-in extra mapToZip(map) method]";
    }
}
