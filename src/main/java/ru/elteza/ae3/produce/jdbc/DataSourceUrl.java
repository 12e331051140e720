/*
 * Holds a JDBC URL and default credentials, as FactoryJdbcDataSource gives them, and opens a
 * connection with them on each request; the log writer and login timeout are kept by
 * DriverManager, not by the instance.
 */
package ru.elteza.ae3.produce.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/** A data source that opens each connection anew through the {@link DriverManager}. */
final class DataSourceUrl implements DataSource {
	private final String url;

	private final String user;

	private final String password;

	DataSourceUrl(final String url, final String user, final String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(this.url, this.user, this.password);
	}

	@Override
	public Connection getConnection(final String user, final String password) throws SQLException {
		// The credentials given here are used for this call in place of the stored ones; the URL
		// stays the stored one.
		return DriverManager.getConnection(this.url, user, password);
	}

	@Override
	public PrintWriter getLogWriter() {
		return DriverManager.getLogWriter();
	}

	@Override
	public int getLoginTimeout() {
		return DriverManager.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isWrapperFor(final Class<?> iface) {
		return iface.isInstance(this);
	}

	@Override
	public void setLogWriter(final PrintWriter out) {
		// DriverManager keeps its log writer and login timeout statically, so setting them here
		// changes them for all of its callers in the JVM.
		DriverManager.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(final int seconds) {
		DriverManager.setLoginTimeout(seconds);
	}

	@Override
	public <T> T unwrap(final Class<T> iface) throws SQLException {
		// No delegate is wrapped, so only this object itself can be unwrapped, and any other
		// interface raises SQLException.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	@Override
	public String toString() {
		// Only the URL is shown; the user and password are kept out of the text.
		return "[object DataSource(url=" + this.url + ")]";
	}
}
