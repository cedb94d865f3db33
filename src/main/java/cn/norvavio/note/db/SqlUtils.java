/*
 * Builds SQL fragments: comma-separated placeholder lists and tests for a column being empty or
 * not.
 */
package cn.norvavio.note.db;

/**
 * 数据库相关的SQL语句工具集
 */

public class SqlUtils {

	// 生成amount个以逗号分隔的"?"占位符
	public static String placeholders(int amount) {
		if (amount < 1) {
			return "";
		}
		// The capacity is exact: 3 gives the 5 characters of "?,?,?".
		StringBuilder buffer = new StringBuilder(amount * 2 - 1);
		buffer.append("?");
		for (int i = 1; i < amount; i++) {
			buffer.append(",?");
		}

		return buffer.toString();
	}

	public static String notEmptyClause(String column) {
		return "(" + column + " is not null and " + column + " != '')";
	}

	public static String emptyClause(String column) {
		// The parentheses keep the or grouped when the clause is joined with and, as GroupDaoImpl
		// does.
		return "(" + column + " is null or " + column + " = '')";
	}
}
