package ru.elteza.ae3.binary;

/** Where bytes are read from: it writes them to the target connected. */
public interface TransferSource {
	/** @param target where to write the bytes read, null to disconnect
	 * @return true when connected (or disconnected)
	 * @throws IllegalStateException when the source can't connect now */
	boolean connectTarget(TransferTarget target) throws IllegalStateException;
}
