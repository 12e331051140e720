/*
 * Reads a tar archive and returns a BaseNativeObject mapping each file entry's full name to a
 * copier of its content. The source can be bytes, a buffer, a copier, a binary or file message, or
 * a Value wrapping one of these. Directory entries are skipped, and null or unsupported input
 * gives null rather than an error. callNJ1 exposes this as a script function and rethrows
 * IOException as an unchecked throwable.
 */
package ru.elteza.codecs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.io.DataInputByteArrayFast;
import ru.elteza.io.InputStreamNoCloseFilter;

final class BaseFunctionUntarToMap extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {

    /**
     *
     * @param data
     * @return BaseMap or null
     * @throws IOException -
     */
    public static final BaseMap tarToMap(final Object data) throws IOException {
        // A Value is unwrapped and handled again; skipping a Value whose inner value is itself or
        // null stops endless recursion and falls through to the type checks below.
        if (data instanceof Value) {
            final Object data2 = ((Value<?>)data).baseValue();
            if (data2 != data && data2 != null) {
                return BaseFunctionUntarToMap.tarToMap(data2);
            }
        }
        final InputStream in;
        if (data == null) {
            in = null;
        } else if (data instanceof byte[]) {
            in = new DataInputByteArrayFast((byte[])data);
        } else if (data instanceof TransferBuffer) {
            in = ((TransferBuffer)data).toInputStream();
        } else if (data instanceof TransferCopier) {
            in = ((TransferCopier)data).nextInputStream();
        } else if (data instanceof BaseMessage) {
            // For a message, binary content is preferred over a file; a missing file throws
            // FileNotFoundException.
            if (((BaseMessage)data).isBinary()) {
                in = ((BaseMessage)data).toBinary().getBinary().nextInputStream();
            } else if (((BaseMessage)data).isFile()) {
                in = new FileInputStream(((BaseMessage)data).getFile());
            } else {
                in = null;
            }
        } else {
            in = null;
        }
        // No readable source: null data, an unsupported type, or a message that is neither binary
        // nor a file.
        if (in == null) {
            return null;
        }
        // Closing the tar stream at the end of this block also closes the source stream it wraps.
        try (final TarArchiveInputStream tarinput = new TarArchiveInputStream(in)) {
            ArchiveEntry entry;
            {
                // the filter keeps each entry copy from closing the whole archive stream
                final InputStreamNoCloseFilter filter = new InputStreamNoCloseFilter(tarinput);
                // One filter serves every entry; TarArchiveInputStream returns only the current
                // entry's bytes, so reading through it before the next getNextEntry call gives
                // that entry alone.
                final BaseMap map = new BaseNativeObject();
                while ((entry = tarinput.getNextEntry()) != null) {
                    // Directory entries get no map key.
                    if (entry.isDirectory()) {
                        continue;
                    }
                    final String fullname = entry.getName();
                    // Keys are full archive paths such as dir/a.txt, not base names; a repeated
                    // path is passed to putAppend again.
                    map.putAppend(fullname, Transfer.createCopier(filter));
                }
                // An archive with no file entries gives an empty map, not null.
                return map;
            }
        }
    }

    BaseFunctionUntarToMap() {
        // empty
    }

    @Override
    public BaseObject callNJ1(final BaseObject instance, final BaseObject a) {
        try {
            return BaseFunctionUntarToMap.tarToMap(a);
        } catch (final IOException e) {
            throw Base.forThrowable(e);
        }
    }

    @Override
    public Class<? extends Object> execResultClassJava() {
        // Declares the map class, though an unsupported argument still returns null.
        return BaseNativeObject.class;
    }

    @Override
    public String toString() {
        return "[Function built-in extra untarToMap(object) method]";
    }
}
