/*
 * Represents one UDP datagram as a reflected script object, with the sender address and payload
 * bytes as public fields. Both constructors fill the same two fields, and every instance shares
 * one prototype built from the class.
 */
package ru.elteza.ae3.transfer.nio.udp;

import java.net.SocketAddress;

import ru.elteza.ae3.base.BaseHostEmpty;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.reflect.Reflect;
import ru.elteza.ae3.reflect.ReflectionExplicit;
import ru.elteza.ae3.reflect.ReflectionManual;

@ReflectionManual
public class UdpPacket extends BaseHostEmpty {
	
	/**
	 * Built once when the class loads and returned by basePrototype for every instance.
	 */
	private static BaseObject PROTOTYPE = Reflect.classToBasePrototype( UdpPacket.class );
	
	@ReflectionExplicit
	public SocketAddress sourceAddress;
	
	@ReflectionExplicit
	public TransferCopier payLoad;
	
	public UdpPacket(final SocketAddress sourceAddress, final byte[] payLoad) {
		super();
		this.sourceAddress = sourceAddress;
		// The raw byte array is wrapped so both constructors store the payload as a
		// TransferCopier.
		this.payLoad = Transfer.wrapCopier( payLoad );
	}
	
	public UdpPacket(final SocketAddress sourceAddress, final TransferCopier payLoad) {
		super();
		this.sourceAddress = sourceAddress;
		this.payLoad = payLoad;
	}
	
	@Override
	public BaseObject basePrototype() {
		
		return UdpPacket.PROTOTYPE;
	}
	
	@Override
	public String toString() {
		
		// Both fields are dereferenced here, so neither may be null when the packet is printed.
		return "[object " + baseClass() + "(" + this.sourceAddress.toString() + ", length=" + this.payLoad.length() + ")]";
	}
}
