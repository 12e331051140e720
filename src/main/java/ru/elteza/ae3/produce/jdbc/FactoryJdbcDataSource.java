/*
 * Makes DataSourceUrl objects for the varieties 'jdbc' and 'JDBC'; Produce.findFactory picks it
 * over FactoryJdbcConnection when the target asked for is DataSource.
 */
package ru.elteza.ae3.produce.jdbc;

import javax.sql.DataSource;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.produce.ObjectFactory;

/** Makes JDBC data sources, variety 'jdbc', from the settings {url, user, password}; the source
 * is not used. */
public final class FactoryJdbcDataSource implements ObjectFactory<Object, DataSource> {
	private static final Class<?>[] TARGETS = {
			DataSource.class
	};

	private static final String[] VARIETY = {
			"jdbc", "JDBC"
	};

	@Override
	public boolean accepts(final String variant, final BaseObject attributes, final Class<?> source) {
		return Base.getString(attributes, "url", "").length() > 0;
	}

	@Override
	public DataSource produce(final String variant, final BaseObject attributes, final Object source) {
		// No connection is opened here, so a bad URL or bad credentials only fail when the data
		// source is first asked for a connection; the user and password may be null.
		return new DataSourceUrl(Base.getString(attributes, "url", ""), Base.getString(attributes, "user", null), Base.getString(attributes, "password", null));
	}

	@Override
	public Class<?>[] sources() {
		return null;
	}

	@Override
	public Class<?>[] targets() {
		return FactoryJdbcDataSource.TARGETS;
	}

	@Override
	public String[] variety() {
		return FactoryJdbcDataSource.VARIETY;
	}
}
