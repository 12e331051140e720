/*
 * Stores records, their tree links and binary tails in a relational database through JDBC, on
 * behalf of the storage layer held in local. Each operation fetches a cached PreparedStatement by
 * JdbcStatementType, and that fetch opens or reuses the single connection. GUIDs are bound either
 * as raw bytes or as Base64 text, depending on useVarbinary, and a link mode is encoded as one
 * letter, 'A' plus the mode's ordinal. Writes run between jdbcTransactionStart and
 * jdbcTransactionCommit, and an SQLException drops the connection together with every cached
 * statement, so the next call starts fresh. start must run before the first statement is prepared,
 * because statement text depends on the instanceType it copies.
 */
package ru.elteza.ae3.vfs.s4.lcl.jdbc_abstract;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.function.Function;

import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.vfs.TreeLinkType;
import ru.elteza.ae3.vfs.s4.common.RecTemplate;
import ru.elteza.ae3.vfs.s4.common.S4StoreType;
import ru.elteza.ae3.vfs.s4.driver.S4WorkerInterface;
import ru.elteza.ae3.vfs.s4.driver.S4WorkerTransaction;
import ru.elteza.ae3.vfs.s4.impl.S4TreeWorker;
import ru.elteza.util.BasicQueue;

public class JdbcWorker implements S4TreeWorker<RecordJdbc, ReferenceJdbc, Integer>, S4WorkerTransaction<RecordJdbc, ReferenceJdbc, Integer> {
	
	/**
	 * When true, the connection runs with auto-commit off and this worker commits or rolls back
	 * writes explicitly; read once from local in the constructor.
	 */
	private boolean transactionalIntern = false;
	
	/**
	 * Set when a write may be pending on the connection; it decides whether
	 * jdbcInvalidateConnection and jdbcTransactionRollback issue a rollback, and is cleared after
	 * each successful commit or rollback.
	 */
	private boolean hasChanges = false;
	
	/**
	 * The single open connection, or null until first use and after jdbcInvalidateConnection; each
	 * cached statement belongs to it.
	 */
	private Connection connection = null;
	
	/**
	 * Selects the statement text and the table name prefix; null until start copies it from local.
	 */
	protected S4StoreType instanceType;
	
	/**
	 * Cache of prepared statements indexed by JdbcStatementType ordinal, one slot per type; slots
	 * are nulled whenever the connection is dropped.
	 */
	private final PreparedStatement[] preparedStatements;
	
	/**
	 * Chooses how GUIDs are bound and read back: byte arrays when true, Base64 strings when false;
	 * each statement in the class follows the same choice.
	 */
	private final boolean useVarbinary;
	
	/**
	 * When true, the tree rows of a newly created record are sent as one JDBC batch instead of one
	 * update per row.
	 */
	private final boolean useBatch;
	
	private final JdbcAbstractLocalS4 local;
	
	/**
	 * @param local
	 */
	protected JdbcWorker(final JdbcAbstractLocalS4 local) {
		
		this.local = local;
		// Sized from valueCount so that each statement type has its own slot.
		this.preparedStatements = new PreparedStatement[JdbcStatementType.valueCount()];
		this.transactionalIntern = this.local.implUseTransactionsInternal();
		this.useVarbinary = this.local.implUseVarbinary();
		this.useBatch = this.local.implUseBatch();
	}
	
	/**
	 * Deletes one link of container; the mode is sent as a letter together with the modification
	 * time, for example ordinal 2 becomes 'C'. Any result other than exactly one affected row
	 * throws IllegalStateException, which leaves the connection open, while an SQLException closes
	 * it.
	 */
	@Override
	public void arsLinkDelete(final RecordJdbc container, final Guid key, final TreeLinkType mode, final long modified) throws Exception {
		
		this.jdbcTransactionStart();
		try {
			final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.DELETE_TREE);
			ps.setInt(1, container.luid);
			if (this.useVarbinary) {
				ps.setBytes(2, key.toBytes());
			} else {
				ps.setString(2, key.toBase64());
			}
			ps.setString(3, String.valueOf((char) (0x41 + mode.ordinal())));
			ps.setTimestamp(4, new java.sql.Timestamp(modified));
			if (ps.executeUpdate() != 1) {
				throw new IllegalStateException("No rows deleted!");
			}
			this.jdbcTransactionCommit();
		} catch (final SQLException e) {
			this.jdbcInvalidateConnection();
			throw e;
		}
	}
	
	/**
	 * Moves or renames a link. When source and target container are the same object it delegates
	 * to doLinkRename; otherwise MOVE_RENAME_TREE binds the new key, the new container luid, the
	 * old container luid and the old key, followed by mode, time and value.
	 */
	@Override
	public void arsLinkUpdate(final RecordJdbc container, final RecordJdbc newRecord, final Guid key, final Guid newKey, final TreeLinkType mode, final long modified, final Guid value) throws Exception {
		
		// The check is by identity, so two distinct RecordJdbc objects describing the same record
		// take the move path.
		if (container == newRecord) {
			this.doLinkRename(container, key, newKey, mode, modified, value);
		} else {
			this.jdbcTransactionStart();
			try {
				final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.MOVE_RENAME_TREE);
				if (this.useVarbinary) {
					ps.setBytes(1, newKey.toBytes());
				} else {
					ps.setString(1, newKey.toBase64());
				}
				ps.setInt(2, newRecord.luid);
				ps.setInt(3, container.luid);
				if (this.useVarbinary) {
					ps.setBytes(4, key.toBytes());
				} else {
					ps.setString(4, key.toBase64());
				}
				// Reads the current link with GET_TREE_CHILD, a separate cached statement, so
				// parameters 1 to 4 already set on ps are not cleared. If the link exists, its
				// stored mode, time and value are bound; otherwise the caller's are, and value
				// must then be non-null.
				final ReferenceJdbc reference = this.readContainerElement(container, key);
				if (reference == null) {
					ps.setString(5, String.valueOf((char) (0x41 + mode.ordinal())));
					ps.setTimestamp(6, new java.sql.Timestamp(modified));
					if (this.useVarbinary) {
						ps.setBytes(7, value.toBytes());
					} else {
						ps.setString(7, value.toBase64());
					}
				} else {
					ps.setString(5, String.valueOf((char) (0x41 + reference.mode.ordinal())));
					ps.setTimestamp(6, new java.sql.Timestamp(reference.modified));
					if (this.useVarbinary) {
						ps.setBytes(7, reference.value.toBytes());
					} else {
						ps.setString(7, reference.value.toBase64());
					}
				}
				final int count = ps.executeUpdate();
				// Exactly one row must change; the actual count goes into the message.
				if (count != 1) {
					throw new IllegalStateException("No rows updated (" + count + ")!");
				}
				this.jdbcTransactionCommit();
			} catch (final SQLException e) {
				this.jdbcInvalidateConnection();
				throw e;
			}
		}
	}
	
	/**
	 * Makes the link for key match the given value: an existing link with a null value is deleted,
	 * an existing link with a value is updated, and a missing link with a value is inserted. A
	 * missing link with a null value changes nothing but still reaches the commit.
	 */
	@Override
	public void arsLinkUpsert(final RecordJdbc container, final Guid key, final TreeLinkType mode, final long modified, final Guid value) throws Exception {
		
		this.jdbcTransactionStart();
		try {
			final ReferenceJdbc reference = this.readContainerElement(container, key);
			if (reference != null) {
				if (value == null) {
					final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.DELETE_TREE);
					ps.setInt(1, container.luid);
					if (this.useVarbinary) {
						ps.setBytes(2, key.toBytes());
					} else {
						ps.setString(2, key.toBase64());
					}
					// The stored mode and time, not the caller's, are bound for the delete.
					ps.setString(3, String.valueOf((char) (0x41 + reference.mode.ordinal())));
					ps.setTimestamp(4, new java.sql.Timestamp(reference.modified));
					if (ps.executeUpdate() != 1) {
						throw new IllegalStateException("No rows deleted!");
					}
				} else {
					// Parameters 1 to 3 carry the new mode, time and value, 4 and 5 locate the
					// row, and 6 to 8 repeat the stored mode, time and value read above.
					final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.UPDATE_TREE);
					ps.setString(1, String.valueOf((char) (0x41 + mode.ordinal())));
					ps.setTimestamp(2, new java.sql.Timestamp(modified));
					if (this.useVarbinary) {
						ps.setBytes(3, value.toBytes());
					} else {
						ps.setString(3, value.toBase64());
					}
					ps.setInt(4, container.luid);
					if (this.useVarbinary) {
						ps.setBytes(5, key.toBytes());
					} else {
						ps.setString(5, key.toBase64());
					}
					ps.setString(6, String.valueOf((char) (0x41 + reference.mode.ordinal())));
					ps.setTimestamp(7, new java.sql.Timestamp(reference.modified));
					if (this.useVarbinary) {
						ps.setBytes(8, reference.value.toBytes());
					} else {
						ps.setString(8, reference.value.toBase64());
					}
					if (ps.executeUpdate() != 1) {
						throw new IllegalStateException("No rows updated!");
					}
				}
			} else //
				if (value != null) {
				final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.INSERT_TREE);
				ps.setInt(1, container.luid);
				if (this.useVarbinary) {
					ps.setBytes(2, key.toBytes());
				} else {
					ps.setString(2, key.toBase64());
				}
				ps.setString(3, String.valueOf((char) (0x41 + mode.ordinal())));
				ps.setTimestamp(4, new java.sql.Timestamp(modified));
				if (this.useVarbinary) {
					ps.setBytes(5, value.toBytes());
				} else {
					ps.setString(5, value.toBase64());
				}
				if (ps.executeUpdate() != 1) {
					throw new IllegalStateException("No rows inserted!");
				}
			}
			this.jdbcTransactionCommit();
		} catch (final SQLException e) {
			this.jdbcInvalidateConnection();
			throw e;
		}
	}
	
	/**
	 * A luid of zero marks a record that was never inserted, so there is no row to delete and no
	 * transaction is started.
	 */
	@Override
	public void arsRecordDelete(final RecordJdbc record) throws Exception {
		
		if (record.luid == 0) {
			return;
		}
		this.jdbcTransactionStart();
		try {
			final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.DELETE_RECORD);
			ps.setInt(1, record.luid);
			if (ps.executeUpdate() != 1) {
				throw new IllegalStateException("No rows deleted!");
			}
			this.jdbcTransactionCommit();
		} catch (final SQLException e) {
			this.jdbcInvalidateConnection();
			throw e;
		}
	}
	
	/**
	 * Updates an existing record when luid is non-zero; otherwise it takes a luid from the
	 * sequence in local, inserts the record and then its attached content. The hash column
	 * receives guid.hashCode() in both branches, and the parameter order differs between
	 * UPDATE_RECORD and CREATE_RECORD.
	 */
	@Override
	public void arsRecordUpsert(final RecordJdbc record) throws Exception {
		
		this.jdbcTransactionStart();
		try {
			final boolean update = record.luid != 0;
			if (update) {
				final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.UPDATE_RECORD);
				if (this.useVarbinary) {
					ps.setBytes(1, record.guid.toBytes());
				} else {
					ps.setString(1, record.guid.toBase64());
				}
				ps.setInt(2, record.guid.hashCode());
				ps.setShort(3, record.scheduleBits);
				ps.setInt(4, record.luid);
				if (ps.executeUpdate() != 1) {
					throw new IllegalStateException("No rows updated!");
				}
			} else {
				// Assigned to the record before the insert, so the tail and tree rows below can
				// refer to it.
				record.luid = this.local.nextSequenceLuid();
				final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.CREATE_RECORD);
				if (this.useVarbinary) {
					ps.setBytes(1, record.guid.toBytes());
				} else {
					ps.setString(1, record.guid.toBase64());
				}
				ps.setInt(2, record.luid);
				ps.setInt(3, record.guid.hashCode());
				ps.setShort(4, record.scheduleBits);
				if (ps.executeUpdate() != 1) {
					throw new IllegalStateException("No rows inserted!");
				}
				// Binary records carry their body as a TransferCopier attachment, written as one
				// tail row; other records carry a collection of links, written as tree rows. Only
				// RecTemplate instances carry attachments, so for other records nothing more is
				// written.
				if (record.guid.isBinary()) {
					final TransferCopier tail = record instanceof RecTemplate
							? (TransferCopier) ((RecTemplate) record).getAttachment()
							: null;
					if (tail != null) {
						final PreparedStatement ps1 = this.jdbcGetStatement(JdbcStatementType.SET_RECORD_TAIL);
						ps1.setInt(1, record.luid);
						ps1.setBytes(2, tail.nextDirectArray());
						ps1.executeUpdate();
					}
				} else {
					final Collection<ReferenceJdbc> tree = record instanceof RecTemplate
							? (Collection<ReferenceJdbc>) ((RecTemplate) record).getAttachment()
							: null;
					if (tree != null) {
						final PreparedStatement ps1 = this.jdbcGetStatement(JdbcStatementType.INSERT_TREE);
						for (final ReferenceJdbc impl : tree) {
							ps1.setInt(1, record.luid);
							if (this.useVarbinary) {
								ps1.setBytes(2, impl.key.toBytes());
							} else {
								ps1.setString(2, impl.key.toBase64());
							}
							ps1.setString(3, String.valueOf((char) (0x41 + impl.mode.ordinal())));
							ps1.setTimestamp(4, new java.sql.Timestamp(impl.modified));
							if (this.useVarbinary) {
								ps1.setBytes(5, impl.value.toBytes());
							} else {
								ps1.setString(5, impl.value.toBase64());
							}
							// In batch mode rows are only queued here, and their counts are
							// checked together after the loop.
							if (this.useBatch) {
								ps1.addBatch();
							} else {
								if (ps1.executeUpdate() != 1) {
									throw new IllegalStateException("No rows inserted!");
								}
							}
						}
						if (this.useBatch) {
							// Each batch entry must report exactly one inserted row; clearBatch
							// leaves the cached statement empty for its next use.
							for (final int count : ps1.executeBatch()) {
								if (count != 1) {
									throw new IllegalStateException("No rows inserted!");
								}
							}
							ps1.clearBatch();
						}
					}
				}
			}
			this.jdbcTransactionCommit();
		} catch (final SQLException e) {
			this.jdbcInvalidateConnection();
			throw e;
		} catch (final IllegalStateException e) {
			// A row-count failure keeps the connection but undoes the partial insert: hasChanges
			// is forced true so that jdbcTransactionRollback actually rolls back, even when the
			// start step did not mark it.
			this.hasChanges = true;
			this.jdbcTransactionRollback();
			throw e;
		}
	}
	
	/**
	 * Does nothing, like the three commit methods below; each write method in this class commits
	 * on its own.
	 */
	public void cancel() throws Exception {
		
	}
	
	public void commit() throws Exception {
		
	}
	
	public void commitHighLevel() throws Exception {
		
	}
	
	public void commitLowLevel() throws Exception {
		
	}
	
	/**
	 * Returns null; this worker offers no shared global transaction.
	 */
	public S4WorkerInterface<RecordJdbc, ReferenceJdbc, Integer> createGlobalCommonTransaction() {
		
		return null;
	}
	
	@Override
	public XctJdbc createNewWorkerTransaction() {
		
		return new XctJdbc();
	}
	
	@Override
	public RecordJdbc createRecordTemplate() {
		
		// Records created here are RecordJdbcTemplate instances.
		return new RecordJdbcTemplate();
	}
	
	@Override
	public ReferenceJdbc createReferenceTemplate() {
		
		return new ReferenceJdbc();
	}
	
	/**
	 * Renames a link inside one container via RENAME_TREE. The new key, container luid and old key
	 * come first, then the stored mode, time and value if the link exists, or else the caller's.
	 * Exactly one row must change.
	 */
	private void doLinkRename(final RecordJdbc record, final Guid key, final Guid newKey, final TreeLinkType mode, final long modified, final Guid value) throws Exception {
		
		this.jdbcTransactionStart();
		try {
			final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.RENAME_TREE);
			if (this.useVarbinary) {
				ps.setBytes(1, newKey.toBytes());
			} else {
				ps.setString(1, newKey.toBase64());
			}
			ps.setInt(2, record.luid);
			if (this.useVarbinary) {
				ps.setBytes(3, key.toBytes());
			} else {
				ps.setString(3, key.toBase64());
			}
			// Uses the separate GET_TREE_CHILD statement, so ps keeps its bound parameters.
			final ReferenceJdbc reference = this.readContainerElement(record, key);
			if (reference == null) {
				ps.setString(4, String.valueOf((char) (0x41 + mode.ordinal())));
				ps.setTimestamp(5, new java.sql.Timestamp(modified));
				if (this.useVarbinary) {
					ps.setBytes(6, value.toBytes());
				} else {
					ps.setString(6, value.toBase64());
				}
			} else {
				ps.setString(4, String.valueOf((char) (0x41 + reference.mode.ordinal())));
				ps.setTimestamp(5, new java.sql.Timestamp(reference.modified));
				if (this.useVarbinary) {
					ps.setBytes(6, reference.value.toBytes());
				} else {
					ps.setString(6, reference.value.toBase64());
				}
			}
			final int count = ps.executeUpdate();
			if (count != 1) {
				throw new IllegalStateException("No rows updated (" + count + ")!");
			}
			this.jdbcTransactionCommit();
		} catch (final SQLException e) {
			this.jdbcInvalidateConnection();
			throw e;
		}
	}
	
	/**
	 * Executes each ';'-separated statement read from the stream.
	 *
	 * @param source
	 * @throws Exception
	 */
	protected final void jdbcExecuteStream(final InputStream source) throws Exception {
		
		// Obtained before jdbcTransactionStart so that, on a fresh connection, the start step sees
		// it open and marks pending changes.
		final Connection connection = this.jdbcGetConnection();
		this.jdbcTransactionStart();
		try (final Statement st = connection.createStatement()) {
			final StringBuilder code = new StringBuilder();
			// Each byte becomes one char, so only single-byte text maps exactly. For example,
			// "x;y;\n" runs "x" and then "y", and the trailing newline is dropped by the blank
			// check below; text between two adjacent semicolons is executed as it is.
			for (int i; (i = source.read()) != -1;) {
				if (i == 0x3B) {
					st.execute(code.toString());
					code.setLength(0);
				} else {
					code.append((char) i);
				}
			}
			if (code.toString().trim().length() > 0) {
				st.execute(code.toString());
			}
		}
		// Reached only after the statement is closed; an exception from any piece skips the commit
		// and leaves the connection as it is.
		this.jdbcTransactionCommit();
	}
	
	/**
	 * @return connection
	 * @throws Exception
	 */
	protected final Connection jdbcGetConnection() throws Exception {
		
		// The cached connection is reused only while local confirms it is still usable.
		if (this.connection != null && this.local.implCheckConnection(this.connection)) {
			return this.connection;
		}
		// Closes the stale connection and its statements before replacing it.
		this.jdbcInvalidateConnection();
		final Connection connection = this.local.implCreateConnection();
		// With internal transactions auto-commit is turned off, and a fresh connection has nothing
		// pending.
		if (this.transactionalIntern) {
			connection.setAutoCommit(false);
			this.hasChanges = false;
		}
		return this.connection = connection;
	}
	
	/**
	 * @param type
	 * @return statement
	 * @throws Exception
	 */
	protected final PreparedStatement jdbcGetStatement(final JdbcStatementType type) throws Exception {
		
		final Connection connection = this.jdbcGetConnection();
		// The ordinal of the type selects its cache slot.
		final int index = type.ordinal();
		if (this.preparedStatements[index] != null) {
			// A reused statement is cleared of earlier parameters and warnings, so a caller never
			// sees bindings from a previous call; settings such as max rows are not cleared here.
			this.preparedStatements[index].clearParameters();
			this.preparedStatements[index].clearWarnings();
			return this.preparedStatements[index];
		}
		// Prepared on the current connection, with text chosen by instanceType.
		return this.preparedStatements[index] = connection.prepareStatement(type.statementText(this.instanceType));
	}
	
	/**
	 * Resets state of connection object.
	 *
	 * @throws Exception
	 */
	protected final void jdbcInvalidateConnection() throws Exception {
		
		if (this.connection != null) {
			// Closes each cached statement, ignoring close failures, and nulls its slot so that it
			// is prepared again on the next connection.
			for (int i = this.preparedStatements.length - 1; i >= 0; --i) {
				if (this.preparedStatements[i] != null) {
					try {
						this.preparedStatements[i].close();
					} catch (final Throwable t) {
						// ignore
					}
					this.preparedStatements[i] = null;
				}
			}
			// Pending changes are rolled back before the close, so dropping the connection does
			// not leave half a write behind; rollback failures are ignored.
			if (this.transactionalIntern) {
				if (this.hasChanges) {
					try {
						this.connection.rollback();
					} catch (final Throwable t) {
						// ignore
					}
					this.hasChanges = false;
				}
			}
			try {
				this.connection.close();
			} catch (final Throwable t) {
				// ignore
			}
			this.connection = null;
		}
	}
	
	private final void jdbcTransactionCommit() throws Exception {
		
		// Does nothing without internal transactions or without an open connection. A failed
		// commit drops the connection and rethrows; hasChanges is cleared only after success.
		if (this.transactionalIntern && this.connection != null) {
			try {
				this.connection.commit();
			} catch (final SQLException e) {
				this.jdbcInvalidateConnection();
				throw e;
			}
			this.hasChanges = false;
		}
	}
	
	private final void jdbcTransactionRollback() throws Exception {
		
		// Rolls back only when something is pending; a failing rollback drops the connection.
		if (this.transactionalIntern && this.connection != null && this.hasChanges) {
			try {
				this.connection.rollback();
			} catch (final SQLException e) {
				this.jdbcInvalidateConnection();
				throw e;
			}
			this.hasChanges = false;
		}
	}
	
	private final void jdbcTransactionStart() throws Exception {
		
		// Marks pending changes only when a connection already exists; the statement fetch that
		// follows may open a new one, which starts with hasChanges false.
		if (this.transactionalIntern && this.connection != null) {
			this.hasChanges = true;
		}
	}
	
	/**
	 * Drains pendingRecords, running CHECK_REFERENCED for each GUID. A record goes to
	 * targetReferenced when the first column of the first row is above zero, otherwise to
	 * targetUnreferenced, which includes the case where no row comes back. Returns how many
	 * records were moved, so an empty queue returns 0.
	 */
	public int readCheckReferenced(final BasicQueue<RecordJdbc> pendingRecords, final BasicQueue<RecordJdbc> targetReferenced, final BasicQueue<RecordJdbc> targetUnreferenced) throws Exception {
		
		int count = 0;
		RecordJdbc record;
		PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.CHECK_REFERENCED);
		while ((record = pendingRecords.pollFirst()) != null) {
			final Guid guid = record.guid;
			if (this.useVarbinary) {
				ps.setBytes(1, guid.toBytes());
			} else {
				ps.setString(1, guid.toBase64());
			}
			try (final ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getInt(1) > 0) {
					targetReferenced.offerLast(record);
				} else {
					targetUnreferenced.offerLast(record);
				}
			}
			++count;
		}
		return count;
	}
	
	/**
	 * Passes the links of record to target, choosing one of eight statements from whether keyStart
	 * and keyStop are given and from backwards. Key bounds are bound before the luid.
	 */
	@Override
	public int readContainerContentsRange(final Function<ReferenceJdbc, ?> target, final RecordJdbc record, final Guid keyStart, final Guid keyStop, final int limit, final boolean backwards) throws Exception {
		
		final PreparedStatement ps;
		if (keyStart != null) {
			if (keyStop != null) {
				ps = this.jdbcGetStatement(backwards
						? JdbcStatementType.GET_TREE_CHILDREN_RANGE_BOTH_BACKWARDS
						: JdbcStatementType.GET_TREE_CHILDREN_RANGE_BOTH);
				if (this.useVarbinary) {
					ps.setBytes(1, keyStart.toBytes());
					ps.setBytes(2, keyStop.toBytes());
				} else {
					ps.setString(1, keyStart.toBase64());
					ps.setString(2, keyStop.toBase64());
				}
				ps.setInt(3, record.luid);
			} else {
				ps = this.jdbcGetStatement(backwards
						? JdbcStatementType.GET_TREE_CHILDREN_RANGE_NLESS_BACKWARDS
						: JdbcStatementType.GET_TREE_CHILDREN_RANGE_NLESS);
				if (this.useVarbinary) {
					ps.setBytes(1, keyStart.toBytes());
				} else {
					ps.setString(1, keyStart.toBase64());
				}
				ps.setInt(2, record.luid);
			}
		} else //
			if (keyStop != null) {
			ps = this.jdbcGetStatement(backwards
					? JdbcStatementType.GET_TREE_CHILDREN_RANGE_LESS_BACKWARDS
					: JdbcStatementType.GET_TREE_CHILDREN_RANGE_LESS);
			if (this.useVarbinary) {
				ps.setBytes(1, keyStop.toBytes());
			} else {
				ps.setString(1, keyStop.toBase64());
			}
			ps.setInt(2, record.luid);
		} else {
			ps = this.jdbcGetStatement(backwards
					? JdbcStatementType.GET_TREE_CHILDREN_BACKWARDS
					: JdbcStatementType.GET_TREE_CHILDREN);
			ps.setInt(1, record.luid);
		}
		// Caps rows at the driver as well. The countdown makes the result the number delivered:
		// limit 10 with 4 rows returns 4, and with 15 available rows it stops at 10. A limit of 0
		// sets no JDBC cap, left goes negative and the result still equals the rows delivered;
		// setMaxRows rejects a negative limit.
		ps.setMaxRows(limit);
		try (final ResultSet rs = ps.executeQuery()) {
			int left = limit;
			while (rs.next()) {
				final ReferenceJdbc reference = new ReferenceJdbc();
				if (this.useVarbinary) {
					reference.key = Guid.readGuid(rs.getBytes(1));
				} else {
					reference.key = Guid.fromBase64(rs.getString(1));
				}
				// Mode letters decode back to ordinals; for example 'C' minus 'A' gives 2.
				reference.mode = TreeLinkType.valueForIndex(rs.getString(2).charAt(0) - 0x41);
				reference.modified = rs.getTimestamp(3).getTime();
				if (this.useVarbinary) {
					reference.value = Guid.readGuid(rs.getBytes(4));
				} else {
					reference.value = Guid.fromBase64(rs.getString(4));
				}
				target.apply(reference);
				if (--left == 0) {
					return limit;
				}
			}
			return limit - left;
		}
	}
	
	/**
	 * Looks up one link by container luid and key and returns null when no row exists. The
	 * result's key is taken from the argument, not from the result set.
	 */
	@Override
	public ReferenceJdbc readContainerElement(final RecordJdbc record, final Guid key) throws Exception {
		
		final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.GET_TREE_CHILD);
		ps.setInt(1, record.luid);
		if (this.useVarbinary) {
			ps.setBytes(2, key.toBytes());
		} else {
			ps.setString(2, key.toBase64());
		}
		try (final ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				final ReferenceJdbc result = new ReferenceJdbc();
				result.key = key;
				result.mode = TreeLinkType.valueForIndex(rs.getString(1).charAt(0) - 0x41);
				result.modified = rs.getTimestamp(2).getTime();
				if (this.useVarbinary) {
					result.value = Guid.readGuid(rs.getBytes(3));
				} else {
					result.value = Guid.fromBase64(rs.getString(3));
				}
				return result;
			}
			return null;
		}
	}
	
	/**
	 * Finds a record by GUID and returns null when it is absent; luid and schedule bits come from
	 * columns 1 and 2, and the GUID from the argument.
	 */
	@Override
	public RecordJdbc readRecord(final Guid guid) throws Exception {
		
		final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.GET_RECORD_BY_GUID);
		if (this.useVarbinary) {
			ps.setBytes(1, guid.toBytes());
		} else {
			ps.setString(1, guid.toBase64());
		}
		try (final ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				final RecordJdbc result = new RecordJdbc();
				result.guid = guid;
				result.luid = rs.getInt(1);
				result.scheduleBits = rs.getShort(2);
				return result;
			}
			return null;
		}
	}
	
	/**
	 * Returns the tail bytes of record, or null when it has no tail row.
	 */
	@Override
	public byte[] readRecordTail(final RecordJdbc record) throws Exception {
		
		final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.GET_BODY_BY_RECORD);
		ps.setInt(1, record.luid);
		try (final ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				return rs.getBytes(1);
			}
			return null;
		}
	}
	
	/**
	 * Does nothing; worker state is cleared only by stop or by a connection failure.
	 */
	public void reset() {
		
	}
	
	/**
	 * Passes to target the luid of each record that SEARCH_BETWEEN finds for key and the two
	 * bounds. Counting works as in readContainerContentsRange: the result is the number delivered,
	 * at most limit when limit is positive.
	 */
	public int searchBetween(final Function<Integer, ?> target, final Guid key, final Guid value1, final Guid value2, final int limit) throws Exception {
		
		final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.SEARCH_BETWEEN);
		if (this.useVarbinary) {
			ps.setBytes(1, key.toBytes());
			ps.setBytes(2, value1.toBytes());
			ps.setBytes(3, value2.toBytes());
		} else {
			ps.setString(1, key.toBase64());
			ps.setString(2, value1.toBase64());
			ps.setString(3, value2.toBase64());
		}
		ps.setMaxRows(limit);
		try (final ResultSet rs = ps.executeQuery()) {
			int left = limit;
			while (rs.next()) {
				final int luid = rs.getInt(1);
				target.apply(Integer.valueOf(luid));
				if (--left == 0) {
					return limit;
				}
			}
			return limit - left;
		}
	}
	
	/**
	 * Works like searchBetween with a single value but adds luids to a collection; each row is
	 * counted even if the collection ignores duplicates.
	 */
	public int searchEquals(final Collection<Integer> target, final Guid key, final Guid value, final int limit) throws Exception {
		
		final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.SEARCH_EQUALS);
		if (this.useVarbinary) {
			ps.setBytes(1, key.toBytes());
			ps.setBytes(2, value.toBytes());
		} else {
			ps.setString(1, key.toBase64());
			ps.setString(2, value.toBase64());
		}
		ps.setMaxRows(limit);
		try (final ResultSet rs = ps.executeQuery()) {
			int left = limit;
			while (rs.next()) {
				final int luid = rs.getInt(1);
				target.add(Integer.valueOf(luid));
				if (--left == 0) {
					return limit;
				}
			}
			return limit - left;
		}
	}
	
	/**
	 * Queues up to limit records matching scheduleBits and returns nothing. Each queued record
	 * takes scheduleBits from the argument, not from the database.
	 */
	public void searchScheduled(final short scheduleBits, final int limit, final BasicQueue<RecordJdbc> targetScheduled) throws Exception {
		
		final PreparedStatement ps = this.jdbcGetStatement(JdbcStatementType.SEARCH_SCHEDULE);
		ps.setShort(1, scheduleBits);
		ps.setMaxRows(limit);
		try (final ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				do {
					final RecordJdbc result = new RecordJdbc();
					result.guid = this.useVarbinary
						? Guid.readGuid(rs.getBytes(1))
						: Guid.fromBase64(rs.getString(1));
					result.luid = rs.getInt(2);
					result.scheduleBits = scheduleBits;
					targetScheduled.offerLast(result);
				} while (rs.next());
			}
		}
	}
	
	public void start() throws Exception {
		
		// Must run before the first statement, since jdbcGetStatement and storageTruncate read
		// instanceType.
		this.instanceType = this.local.instanceType;
	}
	
	/**
	 * Stops local storage implementation.
	 * 
	 * @throws Exception
	 */
	public final void stop() throws Exception {
		
		// Dropping the connection through jdbcInvalidateConnection rolls back any pending change
		// first.
		this.jdbcInvalidateConnection();
	}
	
	public long storageCalculate() throws Exception {
		
		// Returns -1 instead of a computed size.
		return -1L;
	}
	
	public void storageTruncate() throws Exception {
		
		// Refuses before touching the database when the store type forbids truncation.
		if (!this.instanceType.allowTruncate()) {
			throw new IllegalStateException("Storage type prohibits truncation of storage!");
		}
		// Table names are the store type's string form plus a suffix. The index and usage tables
		// are truncated only when the type stores them, then Tree, Tail and Item in that order.
		try (final Connection connection = this.jdbcGetConnection()) {
			try (final Statement st = connection.createStatement()) {
				if (this.instanceType.storeIndex()) {
					st.execute("TRUNCATE TABLE " + this.instanceType + "Idx");
				}
				if (this.instanceType.storeUsage()) {
					st.execute("TRUNCATE TABLE " + this.instanceType + "Use");
				}
				st.execute("TRUNCATE TABLE " + this.instanceType + "Tree");
				st.execute("TRUNCATE TABLE " + this.instanceType + "Tail");
				st.execute("TRUNCATE TABLE " + this.instanceType + "Item");
			}
		}
	}
	
	@Override
	public String toString() {
		
		return "S4Local: JDBC-ABSTRACT(" + this.getClass().getSimpleName() + ")";
	}
}
