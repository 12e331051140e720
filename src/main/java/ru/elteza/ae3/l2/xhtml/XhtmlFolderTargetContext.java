/*
 * Renders an XHTML document into a target folder: the result goes to an index file, and each
 * registered binary is written to a file under the folder. The constructor builds the parent over
 * a folder target on the storage root and applies the skin. registerBinary writes bytes
 * immediately and returns a relative URI for the markup. doFinish runs the parent's finishing step
 * and then gives store a new stream on the index file.
 */
package ru.elteza.ae3.l2.xhtml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.TreeMap;

import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.l2.folder.FolderTargetInterface;
import ru.elteza.ae3.l2.skin.Skin;
import ru.elteza.ae3.vfs.Storage;

public class XhtmlFolderTargetContext
		extends
			XhtmlDomTargetContext {
	protected final File folder;
	protected final File index;
	
	/**
	 * Maps each relative name already written to its URI. A repeated name skips the write and
	 * returns the stored URI, ignoring the new binary.
	 */
	private final Map<String, URI> binaries = new TreeMap<>();
	
	public XhtmlFolderTargetContext(final Skin skin, final File folder, final File index) {
		super(new FolderTargetInterface(Storage.getRoot(null)));
		doSetSkin(skin);
		this.folder = folder;
		this.index = index;
	}
	
	@Override
	public void doFinish() {
		super.doFinish();
		try {
			store(new FileOutputStream(this.index));
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public URI registerBinary(final String relativeName, final TransferCopier binary) {
		if (!this.binaries.containsKey(relativeName)) {
			try {
				final URI uri = new URI(relativeName);
				final File file = new File(this.folder, relativeName).getAbsoluteFile();
				// Missing parent folders are created, so a name with folder parts such as $files/x
				// can be written.
				file.getParentFile().mkdirs();
				Transfer.toStream(binary.nextCopy(), new FileOutputStream(file), true);
				this.binaries.put(relativeName, uri);
			} catch (final URISyntaxException e) {
				throw new RuntimeException(e);
			} catch (final FileNotFoundException e) {
				throw new RuntimeException(e);
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
		}
		return this.binaries.get(relativeName);
	}
}
