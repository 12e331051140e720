package ru.elteza.ae3.vfs.s4.lcl.jdbc_abstract;

import java.util.function.Predicate;

import ru.elteza.ae3.vfs.TreeLinkType;
import ru.elteza.ae3.vfs.s4.common.S4StoreType;

/**
 * The statements of {@link JdbcWorker}. Their parameters come in the order the worker binds them.
 * The tables of a store are named after its {@link S4StoreType}: TYPEItem (luid, guid, hash,
 * schedule), TYPETail (luid, body) and TYPETree (luid, name, mode, modified, target); a link's mode
 * is the letter 'A' + {@link TreeLinkType#ordinal()}. Searches and usage counts read TYPETree by link
 * mode, so a store type keeps no separate index or usage table.
 */
public enum JdbcStatementType {
	/**
	 * guid, luid, hash, schedule
	 */
	CREATE_RECORD("INSERT INTO %sItem (guid, luid, hash, schedule) VALUES (?, ?, ?, ?)"),
	/**
	 * guid, hash, schedule, luid
	 */
	UPDATE_RECORD("UPDATE %sItem SET guid = ?, hash = ?, schedule = ? WHERE luid = ?"),
	/**
	 * luid
	 */
	DELETE_RECORD("DELETE FROM %sItem WHERE luid = ?"),
	/**
	 * luid, body
	 */
	SET_RECORD_TAIL("INSERT INTO %sTail (luid, body) VALUES (?, ?)"),
	/**
	 * guid; gives luid, schedule
	 */
	GET_RECORD_BY_GUID("SELECT luid, schedule FROM %sItem WHERE guid = ?"),
	/**
	 * luid; gives body
	 */
	GET_BODY_BY_RECORD("SELECT body FROM %sTail WHERE luid = ?"),
	/**
	 * luid, key, mode, modified, target
	 */
	INSERT_TREE("INSERT INTO %sTree (luid, name, mode, modified, target) VALUES (?, ?, ?, ?, ?)"),
	/**
	 * mode, modified, target, then the link: luid, key, mode, modified, target
	 */
	UPDATE_TREE("UPDATE %sTree SET mode = ?, modified = ?, target = ? WHERE luid = ? AND name = ? AND mode = ? AND modified = ? AND target = ?"),
	/**
	 * luid, key, mode, modified
	 */
	DELETE_TREE("DELETE FROM %sTree WHERE luid = ? AND name = ? AND mode = ? AND modified = ?"),
	/**
	 * new key, then the link: luid, key, mode, modified, target
	 */
	RENAME_TREE("UPDATE %sTree SET name = ? WHERE luid = ? AND name = ? AND mode = ? AND modified = ? AND target = ?"),
	/**
	 * new key, new luid, then the link: luid, key, mode, modified, target
	 */
	MOVE_RENAME_TREE("UPDATE %sTree SET name = ?, luid = ? WHERE luid = ? AND name = ? AND mode = ? AND modified = ? AND target = ?"),
	/**
	 * luid, key; gives mode, modified, target
	 */
	GET_TREE_CHILD("SELECT mode, modified, target FROM %sTree WHERE luid = ? AND name = ?"),
	/**
	 * luid; gives key, mode, modified, target
	 */
	GET_TREE_CHILDREN("SELECT name, mode, modified, target FROM %sTree WHERE luid = ? ORDER BY name ASC"),
	/**
	 * luid; gives key, mode, modified, target
	 */
	GET_TREE_CHILDREN_BACKWARDS("SELECT name, mode, modified, target FROM %sTree WHERE luid = ? ORDER BY name DESC"),
	/**
	 * start (inclusive), stop (exclusive), luid; gives key, mode, modified, target
	 */
	GET_TREE_CHILDREN_RANGE_BOTH("SELECT name, mode, modified, target FROM %sTree WHERE name >= ? AND name < ? AND luid = ? ORDER BY name ASC"),
	/**
	 * start (inclusive), stop (exclusive), luid; gives key, mode, modified, target
	 */
	GET_TREE_CHILDREN_RANGE_BOTH_BACKWARDS("SELECT name, mode, modified, target FROM %sTree WHERE name <= ? AND name > ? AND luid = ? ORDER BY name DESC"),
	/**
	 * start (inclusive), luid; gives key, mode, modified, target
	 */
	GET_TREE_CHILDREN_RANGE_NLESS("SELECT name, mode, modified, target FROM %sTree WHERE name >= ? AND luid = ? ORDER BY name ASC"),
	/**
	 * start (inclusive), luid; gives key, mode, modified, target
	 */
	GET_TREE_CHILDREN_RANGE_NLESS_BACKWARDS("SELECT name, mode, modified, target FROM %sTree WHERE name <= ? AND luid = ? ORDER BY name DESC"),
	/**
	 * stop (exclusive), luid; gives key, mode, modified, target
	 */
	GET_TREE_CHILDREN_RANGE_LESS("SELECT name, mode, modified, target FROM %sTree WHERE name < ? AND luid = ? ORDER BY name ASC"),
	/**
	 * stop (exclusive), luid; gives key, mode, modified, target
	 */
	GET_TREE_CHILDREN_RANGE_LESS_BACKWARDS("SELECT name, mode, modified, target FROM %sTree WHERE name > ? AND luid = ? ORDER BY name DESC"),
	/**
	 * guid; gives the number of links that keep it
	 */
	CHECK_REFERENCED("SELECT COUNT(*) FROM %sTree WHERE target = ? AND mode IN (" + JdbcStatementType.modes(TreeLinkType::blocksGarbageCollection) + ")"),
	/**
	 * key, lowest target, highest target; gives the luid of the containers
	 */
	SEARCH_BETWEEN("SELECT luid FROM %sTree WHERE name = ? AND target >= ? AND target <= ? AND mode IN (" + JdbcStatementType.modes(TreeLinkType::allowsSearchIndexing) + ")"),
	/**
	 * key, target; gives the luid of the containers
	 */
	SEARCH_EQUALS("SELECT luid FROM %sTree WHERE name = ? AND target = ? AND mode IN (" + JdbcStatementType.modes(TreeLinkType::allowsSearchIndexing) + ")"),
	/**
	 * schedule; gives guid, luid
	 */
	SEARCH_SCHEDULE("SELECT guid, luid FROM %sItem WHERE schedule = ?"),;
	
	/**
	 * @return the number of statements
	 */
	public static int valueCount() {
		
		return JdbcStatementType.values().length;
	}
	
	private static String modes(final Predicate<TreeLinkType> filter) {
		
		final StringBuilder result = new StringBuilder();
		for (final TreeLinkType mode : TreeLinkType.values()) {
			if (filter.test(mode)) {
				result.append(result.length() == 0
						? "'"
						: ", '").append((char) (0x41 + mode.ordinal())).append('\'');
			}
		}
		return result.toString();
	}
	
	private final String text;
	
	JdbcStatementType(final String text) {
		
		this.text = text;
	}
	
	/**
	 * @param type
	 *            the store
	 * @return the SQL of the statement over the tables of the store
	 */
	public String statementText(final S4StoreType type) {
		
		return String.format(this.text, type);
	}
}
