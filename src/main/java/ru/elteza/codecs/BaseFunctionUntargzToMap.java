/*
 * Exposes a built-in script function that unpacks a gzip-compressed tar archive into a map from
 * each file entry's path to a binary copier of that entry's bytes. tarToMap unwraps Value holders,
 * picks an input stream by the argument's runtime type, then layers gzip and tar decoding over it
 * and walks the entries in order. callNJ1 feeds the call's argument to tarToMap and rethrows
 * IOException through Base.forThrowable. An argument that yields no stream gives a null result
 * rather than an error.
 */
package ru.elteza.codecs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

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

final class BaseFunctionUntargzToMap extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {

    /**
     * Reads a gzipped tar archive into a map of entry names to binary copiers.
     *
     * @param instance
     * @return map of file entries, or null when the argument is not binary
     */
    public static final BaseMap tarToMap(final Object instance) throws IOException {

        // A Value whose base value is null or the Value itself is not unwrapped, which ends the
        // recursion, and the instance falls through to the type checks below.
        if (instance instanceof Value) {
            final Object baseValue = ((Value)instance).baseValue();
            if (baseValue != instance && baseValue != null) {
                return BaseFunctionUntargzToMap.tarToMap(baseValue);
            }
        }
        // Accepted sources are byte arrays, transfer buffers, copiers, and BaseMessage instances
        // that are binary or file-backed. A message that is neither, and any other type, leaves
        // the stream null.
        final InputStream stream = instance == null
                ? null
                : instance instanceof byte[]
                        ? new DataInputByteArrayFast((byte[])instance)
                        : instance instanceof TransferBuffer
                                ? ((TransferBuffer)instance).toInputStream()
                                : instance instanceof TransferCopier
                                        ? ((TransferCopier)instance).nextInputStream()
                                        : instance instanceof BaseMessage
                                                ? ((BaseMessage)instance).isBinary()
                                                        ? ((BaseMessage)instance).toBinary().getBinary().nextInputStream()
                                                        : ((BaseMessage)instance).isFile()
                                                                ? new FileInputStream(((BaseMessage)instance).getFile())
                                                                : null
                                                : null;
        if (stream == null) {
            return null;
        }
        // The raw source is its own resource, so it is still closed if the GZIPInputStream
        // constructor fails while reading the gzip header. On exit the gzip stream closes first
        // and the source closes last.
        try (final InputStream source = stream; final GZIPInputStream tarInput = new GZIPInputStream(source)) {
            try (final TarArchiveInputStream arInput = new TarArchiveInputStream(tarInput)) {
                // Every copier reads through this one wrapper around the tar stream. Between
                // getNextEntry calls, the tar stream yields only the current entry's bytes.
                final InputStream input = new InputStreamNoCloseFilter(arInput);
                final BaseMap target = new BaseNativeObject();
                for (;;) {
                    final ArchiveEntry entry = arInput.getNextEntry();
                    if (entry == null) {
                        break;
                    }
                    // Directory entries carry no content and are skipped, so only file paths
                    // become keys.
                    if (entry.isDirectory()) {
                        continue;
                    }
                    final String fullname = entry.getName();
                    // The copier has to take the entry's bytes here, because the next getNextEntry
                    // call moves the shared stream past them.
                    target.putAppend(fullname, Transfer.createCopier(input));
                }
                return target;
            }
        }
    }

    @Override
    public BaseObject callNJ1(BaseObject instance, BaseObject argument) {

        try {
            // Only the argument is used and the call's instance is ignored. A null from tarToMap
            // is passed back unchanged.
            return BaseFunctionUntargzToMap.tarToMap(argument);
        } catch (final IOException e) {
            // A corrupt or non-gzip input surfaces here as an IOException and is rethrown as a
            // script-level error.
            throw Base.forThrowable(e);
        }
    }

    @Override
    public Class<? extends Object> execResultClassJava() {

        return BaseNativeObject.class;
    }

    @Override
    public String toString() {

        return "[Function built-in extra untargzToMap(object) method]";
    }
}
