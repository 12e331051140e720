/*
 * Registers under both spellings, 'jdbc' and 'JDBC', because Produce looks varieties up by exact
 * key. It shares those varieties with FactoryJdbcDataSource, and Produce.findFactory tells the two
 * apart by the target class, here Connection.
 */
package ru.elteza.ae3.produce.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.FlowOperationException;
import ru.elteza.ae3.produce.ObjectFactory;

/** Opens JDBC connections, variety 'jdbc', from the settings {url, user, password}; the source is
 * not used. */
public final class FactoryJdbcConnection implements ObjectFactory<Object, Connection> {
	private static final Class<?>[] TARGETS = {
			Connection.class
	};

	private static final String[] VARIETY = {
			"jdbc", "JDBC"
	};

	@Override
	public boolean accepts(final String variant, final BaseObject attributes, final Class<?> source) {
		// A missing or empty url is refused, so findFactory passes over this factory instead of
		// failing when it connects.
		return Base.getString(attributes, "url", "").length() > 0;
	}

	/** @throws FlowOperationException when the connection fails */
	@Override
	public Connection produce(final String variant, final BaseObject attributes, final Object source) {
		final String url = Base.getString(attributes, "url", "");
		try {
			// A missing user or password is passed to DriverManager as null; an SQLException is
			// rethrown unchecked, with the URL in its message.
			return DriverManager.getConnection(url, Base.getString(attributes, "user", null), Base.getString(attributes, "password", null));
		} catch (final SQLException e) {
			throw new FlowOperationException("While connecting to " + url, e);
		}
	}

	@Override
	public Class<?>[] sources() {
		// Null sources make Produce.takes match any source class, or none.
		return null;
	}

	@Override
	public Class<?>[] targets() {
		return FactoryJdbcConnection.TARGETS;
	}

	@Override
	public String[] variety() {
		return FactoryJdbcConnection.VARIETY;
	}
}
