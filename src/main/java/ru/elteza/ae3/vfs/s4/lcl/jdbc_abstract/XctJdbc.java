package ru.elteza.ae3.vfs.s4.lcl.jdbc_abstract;

import java.util.Collection;
import java.util.function.Function;

import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.vfs.TreeLinkType;
import ru.elteza.ae3.vfs.s4.driver.S4WorkerTransaction;

/**
 * The transaction {@link JdbcWorker#createNewWorkerTransaction()} gives. The worker creates it with
 * no link to itself or to a connection, so it can neither read nor write: every operation throws.
 * Work through the worker itself, which commits each operation.
 */
class XctJdbc implements S4WorkerTransaction<RecordJdbc, ReferenceJdbc, Integer> {
	
	@Override
	public void arsLinkDelete(final RecordJdbc container, final Guid key, final TreeLinkType mode, final long modified) throws Exception {
		
		throw XctJdbc.unlinked();
	}
	
	@Override
	public void arsLinkUpdate(final RecordJdbc container, final RecordJdbc newContainer, final Guid key, final Guid newKey, final TreeLinkType mode, final long modified, final Guid value) throws Exception {
		
		throw XctJdbc.unlinked();
	}
	
	@Override
	public void arsLinkUpsert(final RecordJdbc container, final Guid key, final TreeLinkType mode, final long modified, final Guid value) throws Exception {
		
		throw XctJdbc.unlinked();
	}
	
	@Override
	public void arsRecordDelete(final RecordJdbc record) throws Exception {
		
		throw XctJdbc.unlinked();
	}
	
	@Override
	public void arsRecordUpsert(final RecordJdbc record) throws Exception {
		
		throw XctJdbc.unlinked();
	}
	
	/**
	 * Nothing to drop: no operation is ever done.
	 */
	@Override
	public void cancel() throws Exception {
		
		// nothing done
	}
	
	/**
	 * Nothing to keep: no operation is ever done.
	 */
	@Override
	public void commit() throws Exception {
		
		// nothing done
	}
	
	@Override
	public int readContainerContentsRange(final Function<ReferenceJdbc, ?> target, final RecordJdbc record, final Guid keyStart, final Guid keyStop, final int limit, final boolean backwards) throws Exception {
		
		throw XctJdbc.unlinked();
	}
	
	@Override
	public ReferenceJdbc readContainerElement(final RecordJdbc record, final Guid key) throws Exception {
		
		throw XctJdbc.unlinked();
	}
	
	@Override
	public RecordJdbc readRecord(final Guid guid) throws Exception {
		
		throw XctJdbc.unlinked();
	}
	
	@Override
	public byte[] readRecordTail(final RecordJdbc record) throws Exception {
		
		throw XctJdbc.unlinked();
	}
	
	@Override
	public int searchBetween(final Function<Integer, ?> target, final Guid key, final Guid value1, final Guid value2, final int limit) throws Exception {
		
		throw XctJdbc.unlinked();
	}
	
	@Override
	public int searchEquals(final Collection<Integer> target, final Guid key, final Guid value, final int limit) throws Exception {
		
		throw XctJdbc.unlinked();
	}
	
	private static UnsupportedOperationException unlinked() {
		
		return new UnsupportedOperationException("Transaction is not linked to a JDBC worker!");
	}
}
