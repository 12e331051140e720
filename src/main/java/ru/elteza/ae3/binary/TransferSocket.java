package ru.elteza.ae3.binary;

import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;

/** A connection: a source of the bytes received and a target for the bytes to send. */
public interface TransferSocket extends Abortable {
	/** The prototype of the sockets for scripts */
	BaseObject PROTOTYPE = new BaseNativeObject(BaseObject.PROTOTYPE);

	/** Closes the connection once the bytes taken are sent. */
	void close();

	/** @return what tells this connection from the others, for the log */
	String getIdentity();

	/** @return the address of this end */
	String getLocalAddress();

	/** @return the address of the other end */
	String getRemoteAddress();

	/** @return the bytes received */
	TransferSource getSource();

	/** @return where the bytes to send go */
	TransferTarget getTarget();

	/** @return the traffic class */
	TransferDescription getTransferDescription();

	/** @return true while the connection is open */
	boolean isOpen();

	/** @param description the new traffic class
	 * @return the traffic class before */
	TransferDescription setTransferDescription(TransferDescription description);
}
