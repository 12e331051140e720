/*
 * Joins the worker operations with Transaction, so one object carries both storage calls and
 * transaction handling.
 */
package ru.elteza.ae3.vfs.s4.driver;

import ru.elteza.ae3.common.Transaction;
import ru.elteza.ae3.vfs.s4.common.RecImpl;
import ru.elteza.ae3.vfs.s4.common.RefImpl;

public interface S4WorkerTransaction<O extends RecImpl, R extends RefImpl<O>, L> extends S4WorkerInterface<O, R, L>, Transaction {
}
