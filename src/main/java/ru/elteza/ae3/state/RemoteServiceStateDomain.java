/*
 * Keeps the item codes this state service supports for queries and for replies, and hands out
 * empty query and reply lists for callers to fill. Both maps are filled once in the constructor
 * and only read afterwards; each code list is built fresh from the map keys on every call.
 */
package ru.elteza.ae3.state;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.reflect.ReflectionExplicit;

public class RemoteServiceStateDomain {

	private final ConcurrentMap<Integer, RemoteServiceStateQueryItemClass> supportedQueries;

	private final ConcurrentMap<Integer, RemoteServiceStateReplyItemClass> supportedReplies;

	/**
	 * Package-private, so instances come only from this package; code 0x4005 is the sole entry in
	 * both maps, and the values are empty marker objects.
	 */
	RemoteServiceStateDomain() {
		
		this.supportedQueries = new ConcurrentHashMap<>();
		this.supportedReplies = new ConcurrentHashMap<>();
		
		{
			this.supportedQueries.put( Integer.valueOf( 0x4005 ), new RemoteServiceStateQueryItemClass() );
			this.supportedReplies.put( Integer.valueOf( 0x4005 ), new RemoteServiceStateReplyItemClass() );
		}
	}

	/**
	 * @return the allSupportedRequestCodes
	 */
	@ReflectionExplicit
	public final BaseList<BasePrimitiveNumber> allSupportedRequestCodes() {
		
		final BaseList<BasePrimitiveNumber> result = BaseObject.createArray();
		// Key order follows ConcurrentHashMap iteration, so callers should not rely on the codes
		// coming out sorted.
		for (final Integer i : this.supportedQueries.keySet()) {
			result.baseDefaultPush( Base.forInteger( i ) );
		}
		return result;
	}

	/**
	 * @return the allSupportedResponseCodes
	 */
	@ReflectionExplicit
	public final BaseList<BasePrimitiveNumber> allSupportedResponseCodes() {
		
		final BaseList<BasePrimitiveNumber> result = BaseObject.createArray();
		for (final Integer i : this.supportedReplies.keySet()) {
			result.baseDefaultPush( Base.forInteger( i ) );
		}
		return result;
	}

	/** @return RemoteServiceStateQuery */
	@ReflectionExplicit
	public final RemoteServiceStateQuery createQueryBuilder() {
		
		return new RemoteServiceStateQuery.QueryEditable();
	}

	/** @return RemoteServiceStateReply */
	@ReflectionExplicit
	public final RemoteServiceStateReply createReplyBuilder() {
		
		return new RemoteServiceStateReply.ReplyEditable();
	}
}
