package ru.elteza.ae3.vfs.s4.lcl.jdbc_abstract;

import java.io.InputStream;
import java.sql.Connection;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.vfs.s4.common.RepairChecker;
import ru.elteza.ae3.vfs.s4.common.S4StoreType;
import ru.elteza.ae3.vfs.s4.impl.S4TreeDriver;
import ru.elteza.ae3.vfs.s4.impl.S4TreeWorker;

/**
 * An S4 driver over a JDBC database. It keeps one {@link JdbcWorker}; a subclass gives the
 * connections, the schema and the local ids of one kind of database.
 */
public abstract class JdbcAbstractLocalS4 implements S4TreeDriver<RecordJdbc, ReferenceJdbc, Integer> {
	
	/**
	 * the kind of store kept, as {@link #setup(S4StoreType)} gave it
	 */
	protected S4StoreType instanceType;
	
	private JdbcWorker worker;
	
	@Override
	public RepairChecker createCheckContext(final BaseObject properties) {
		
		return new RepairChecker() {
			
			@Override
			public boolean next() {
				
				return false;
			}
		};
	}
	
	@Override
	public S4TreeWorker<RecordJdbc, ReferenceJdbc, Integer> createWorker() {
		
		return this.worker;
	}
	
	/**
	 * @param connection
	 * @return true when the connection can still be used
	 * @throws Exception
	 */
	protected abstract boolean implCheckConnection(Connection connection) throws Exception;
	
	/**
	 * @return a new connection to the database
	 * @throws Exception
	 */
	protected abstract Connection implCreateConnection() throws Exception;
	
	/**
	 * @return the ';'-separated statements that create the tables of {@link #instanceType} when
	 *         they are missing
	 * @throws Exception
	 */
	protected abstract InputStream implSchemaScript() throws Exception;
	
	/**
	 * @return true to send many inserts as one batch
	 */
	protected abstract boolean implUseBatch();
	
	/**
	 * @return true to commit each operation of the worker as a whole
	 */
	protected abstract boolean implUseTransactionsInternal();
	
	/**
	 * @return true to keep guids as bytes, false for base64 strings
	 */
	protected abstract boolean implUseVarbinary();
	
	/**
	 * @return a new local id for a record, never 0
	 */
	protected abstract int nextSequenceLuid();
	
	@Override
	public void setup(final S4StoreType type) {
		
		this.instanceType = type;
	}
	
	/**
	 * Creates the tables when they are missing and starts the worker.
	 */
	@Override
	public void start() throws Exception {
		
		final JdbcWorker worker = new JdbcWorker(this);
		worker.start();
		try (final InputStream schema = this.implSchemaScript()) {
			worker.jdbcExecuteStream(schema);
		} catch (final Exception e) {
			try {
				worker.stop();
			} catch (final Exception s) {
				e.addSuppressed(s);
			}
			throw e;
		}
		this.worker = worker;
	}
	
	@Override
	public void stop() throws Exception {
		
		if (this.worker != null) {
			this.worker.stop();
			this.worker = null;
		}
	}
	
	@Override
	public long storageCalculate() throws Exception {
		
		return this.worker.storageCalculate();
	}
	
	@Override
	public void storageTruncate() throws Exception {
		
		this.worker.storageTruncate();
	}
}
