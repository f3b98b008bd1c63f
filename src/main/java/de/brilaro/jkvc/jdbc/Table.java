/*
 * Makes sure a key-value table exists and reads its column layout into a Table. create looks for
 * the name among the lowercased names from INFORMATION_SCHEMA. If the table is absent, create adds
 * it with id, rowsize and rowlastaccess columns and an index on rowlastaccess. It then runs a
 * zero-row query only to read the metadata, and records each column as a TableField. addColumn
 * maps a Field's type to an SQL type and runs ALTER TABLE; it touches no Table instance, so a
 * Table built earlier does not list the new column.
 */
package de.brilaro.jkvc.jdbc;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.jkvc.Field;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

class Table{
	String name;
	Map<String,TableField> fields = new HashMap<String, TableField>();
	ArrayList<TableField> fieldList = new ArrayList<TableField>();
	
	private Table(){}
	
	static Table create(Connection conn, String name) throws SQLException{
		
		List<String> tables = getTables(conn);
		// getTables lowercases every name, so the lookup lowercases too: a table stored as "CACHE"
		// matches the name "Cache".
		if (!tables.contains(name.toLowerCase())){
			String create = "CREATE TABLE "+name+" (id VARCHAR(512), rowsize BIGINT, rowlastaccess BIGINT,  PRIMARY KEY (id))";
			conn.createStatement().execute(create); //TODO DB specific
			LoggerFactory.getLogger(Table.class).info(create);
			
			String cindex = "CREATE INDEX idx_"+name+"_rowlastaccess ON "+name+"(rowlastaccess)";
			LoggerFactory.getLogger(Table.class).info(cindex);
			conn.createStatement().execute(cindex);
		}
		Table schema = new Table();
		schema.name = name;
		//TODO db specifc
		ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM "+name+" LIMIT 0");

		try{
			final ResultSetMetaData meta = rs.getMetaData();
			// JDBC columns count from 1, so the stored index can be passed straight to ResultSet
			// getters; fields gives lookup by lowercased name, and fieldList keeps column order.
			for(int i = 1; i <= meta.getColumnCount(); i++) {
				String col_name = meta.getColumnName(i).toLowerCase();
				int type = meta.getColumnType(i);

				TableField tf = new TableField();
				tf.name = col_name;
				tf.type = type;
				tf.index = i;
				schema.fields.put(col_name, tf);
				schema.fieldList.add(tf);
			}
		}
		finally{
			rs.close();
		}
		return schema;
	}
	

	
	static List<String >  getTables(Connection conn) throws SQLException{
		ArrayList<String> r = new ArrayList<String>();

		// The query covers every schema, so a table with the same name in any schema counts as
		// present and no CREATE is run.
		ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM  INFORMATION_SCHEMA.TABLES");
		try{
			while(rs.next()){
				r.add(rs.getString("table_name").toLowerCase());
			}
		}
		finally{
			rs.close();
		}
		return r;
	}
	
	
	static void addColumn(Connection conn, String table, Field f) throws SQLException{
		String t;
		// BYTEBUFFER, OBJECT and STREAM all become BLOB and STRING becomes VARCHAR(1024); any
		// other type throws before any SQL runs.
		switch(f.getType()){
		case BOOL:
			t = "BOOLEAN";
			break;
		case BYTEBUFFER:
			t = "BLOB";
			break;
		case LONG:
			t = "BIGINT";
			break;
		case DOUBLE:
			t = "DOUBLE";
			break;
		case OBJECT:
			t = "BLOB";
			break;
		case STREAM:
			t = "BLOB";
			//TODO which type shall be at this place?
			break;
		case STRING:
			t = "VARCHAR(1024)";
			break;
		default:
			throw new NotYetImplementedException();
			
		}
		 String alter = "ALTER TABLE "+table+" ADD "+f.getName()+" "+t;
		 LoggerFactory.getLogger(Table.class).info(alter+" <- "+Thread.currentThread() );
		conn.createStatement().execute(alter);
	}
}
