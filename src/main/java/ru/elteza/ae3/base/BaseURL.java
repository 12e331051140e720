package ru.elteza.ae3.base;

import java.net.URI;

import ru.elteza.ae3.common.Value;

/** A URL object: 'new URL(text)'. Its getters are given to scripts as the methods of URL.prototype. */
public final class BaseURL extends BaseAbstract implements Value<URI> {
	/** URL.prototype */
	public static final BaseObject PROTOTYPE = new BaseNativeObject(BaseObject.PROTOTYPE);

	private final URI uri;

	/** @param uri the URL */
	public BaseURL(final URI uri) {
		this.uri = uri;
	}

	@Override
	public String baseClass() {
		return "URL";
	}

	@Override
	public BaseObject basePrototype() {
		return BaseURL.PROTOTYPE;
	}

	@Override
	public BasePrimitive<?> baseToPrimitive(final ToPrimitiveHint hint) {
		return Base.forString(this.uri.toString());
	}

	@Override
	public URI baseValue() {
		return this.uri;
	}

	/** @return the fragment with its '#', or an empty string */
	public String getHash() {
		return this.uri.getRawFragment() == null
			? ""
			: "#" + this.uri.getRawFragment();
	}

	/** @return the host with the port, if one is given */
	public String getHost() {
		return this.uri.getPort() == -1
			? this.getHostname()
			: this.getHostname() + ":" + this.uri.getPort();
	}

	/** @return the host */
	public String getHostname() {
		return this.uri.getHost() == null
			? ""
			: this.uri.getHost();
	}

	/** @return the whole URL */
	public String getHref() {
		return this.uri.toString();
	}

	/** @return the path */
	public String getPathname() {
		return this.uri.getRawPath() == null
			? ""
			: this.uri.getRawPath();
	}

	/** @return the port, or an empty string */
	public String getPort() {
		return this.uri.getPort() == -1
			? ""
			: String.valueOf(this.uri.getPort());
	}

	/** @return the scheme with its ':' */
	public String getProtocol() {
		return this.uri.getScheme() == null
			? ""
			: this.uri.getScheme() + ":";
	}

	/** @return the query with its '?', or an empty string */
	public String getSearch() {
		return this.uri.getRawQuery() == null
			? ""
			: "?" + this.uri.getRawQuery();
	}

	@Override
	public String toString() {
		return this.uri.toString();
	}
}
