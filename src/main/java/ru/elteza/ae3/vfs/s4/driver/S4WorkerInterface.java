/*
 * Declares the storage operations a worker offers over record type O, reference type R and
 * search-result type L. The write methods delete or upsert records and parent-child links. The
 * read methods fetch a record, its tail bytes, container elements and index ranges. Only the two
 * bulk record methods have bodies, and both reduce to the single-record methods, so an implementer
 * needs to supply only the per-record versions.
 */
package ru.elteza.ae3.vfs.s4.driver;

import java.util.Collection;
import java.util.function.Function;

import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.vfs.TreeLinkType;
import ru.elteza.ae3.vfs.s4.common.RecImpl;
import ru.elteza.ae3.vfs.s4.common.RefImpl;

public interface S4WorkerInterface<O extends RecImpl, R extends RefImpl<O>, L> {
    void arsLinkDelete(
            O elementRecord,
            Guid parentId,
            TreeLinkType parentType,
            long parentPosition) throws Exception;
    
    void arsLinkUpsert(
            O elementRecord,
            Guid parentId,
            TreeLinkType parentType,
            long parentPosition,
            Guid elementName) throws Exception;
    
    void arsLinkUpdate(
            O elementRecordOld,
            O elementRecordNew,
            Guid parentIdOld,
            Guid parentIdNew,
            TreeLinkType parentType,
            long parentPosition,
            Guid elementName) throws Exception;
    
    void arsRecordDelete(
            O idRequest) throws Exception;
    
    /**
     * Deletes records one at a time in the collection's iteration order. An exception from any
     * call ends the loop, leaving earlier deletions done and later ones untried. An empty
     * collection does nothing.
     */
    default void arsRecordsDelete(
            final Collection<O> records) throws Exception {
        for (final O record : records) {
            this.arsRecordDelete(record);
        }
    }
    
    /**
     * Uses the same loop and failure behaviour as the bulk delete, passing each record to the
     * single upsert.
     */
    default void arsRecordsUpsert(
            final Collection<O> records) throws Exception {
        for (final O record : records) {
            this.arsRecordUpsert(record);
        }
    }
    
    void arsRecordUpsert(
            O record) throws Exception;
    
    R readContainerElement(
            O recContainer,
            Guid elementName) throws Exception;
    
    int readContainerContentsRange(
            Function<R, ?> consumer,
            O recContainer,
            Guid from,
            Guid to,
            int limit,
            boolean direction) throws Exception;
    
    O readRecord(
            Guid id) throws Exception;
    
    byte[] readRecordTail(
            O record) throws Exception;
    
    int searchBetween(
            Function<L, ?> consumer,
            Guid rangeId,
            Guid from,
            Guid to,
            int limit) throws Exception;
    
    int searchEquals(
            Collection<L> results,
            Guid rangeId,
            Guid value,
            int limit) throws Exception;
}
