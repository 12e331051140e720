package ru.elteza.ae3.l2.html;

import java.io.File;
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

/** Renders HTML into a file, with the binaries in files of a folder. */
public class HtmlFolderTargetContext extends HtmlDomTargetContext<HtmlFolderTargetContext> {

	/** where the binaries go */
	protected final File folder;

	/** the HTML file */
	protected final File index;

	private final Map<String, URI> binaries = new TreeMap<>();

	/** @param skin the look
	 * @param folder where the binaries go
	 * @param index the HTML file */
	public HtmlFolderTargetContext(final Skin skin, final File folder, final File index) {

		super(new FolderTargetInterface(Storage.getRoot(null)));
		this.doSetSkin(skin);
		this.folder = folder;
		this.index = index;
	}

	@Override
	public void doFinish() {

		super.doFinish();
		try {
			this.store(new FileOutputStream(this.index));
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public URI registerBinary(final String relativeName, final TransferCopier binary) {

		if (!this.binaries.containsKey(relativeName)) {
			try {
				final File file = new File(this.folder, relativeName).getAbsoluteFile();
				file.getParentFile().mkdirs();
				Transfer.toStream(binary.nextCopy(), new FileOutputStream(file), true);
				this.binaries.put(relativeName, new URI(relativeName));
			} catch (final IOException | URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
		return this.binaries.get(relativeName);
	}
}
