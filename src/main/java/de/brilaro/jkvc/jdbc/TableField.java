package de.brilaro.jkvc.jdbc;

/**
 * A column of a Table: lowercased name, java.sql.Types type and 1-based index.
 */
class TableField {
	String name;
	int type;
	int index;
}
