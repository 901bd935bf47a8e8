/*
 * Copies table definitions, rows, or both from one JDBC database to another. transfer reads each
 * table's columns through readTable, then attaches primary keys and foreign keys from the source
 * metadata and orders the tables so that referenced tables come first. With copyTable it drops the
 * destination tables in reverse order, normalizes each source column type and writes CREATE TABLE
 * text for the destination dialect; with copyData it copies rows through one prepared INSERT per
 * table. Col, PrimaryKey and ForeignKey register themselves in their Table from their
 * constructors. Col.normalize must run before getTypeDefinition, because the latter switches on
 * normalizedType.
 */
package com.dorbevel.tools.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TransferDatabase
{
	/**
	 * One column as read from source metadata; the constructor appends it to table.cols, so column
	 * order in CREATE TABLE follows the order of the metadata rows.
	 */
	private static class Col
	{
		public Col(Table table)
		{
			this.table = table;
			table.cols.add(this);
		}

		public String toString()
		{
			// The generic type matches no dialect case and goes straight to the shared switch;
			// before normalize runs, normalizedType is 0 and this prints the UNKNOWN(...) text.
			return name + " " + getTypeDefinition(TransferDatabase.DB_TYPE_GENERIC);
		}

		public void toSQL(StringBuffer out, int dbType)
		{
			out.append(getValidName(name, dbType));
			out.append(" ");
			out.append(getTypeDefinition(dbType));
		}

		/**
		 * Only MySQL changes names: it lowercases them and maps "change" to "change_", so "Change"
		 * becomes "change_" and "Name" becomes "name"; every other dialect returns the name
		 * unchanged.
		 */
		public static String getValidName(String name, int dbType)
		{
			switch (dbType)
			{
				case DB_TYPE_MYSQL:
				{
					name = name.toLowerCase();
					if (name.equals("change"))
					{
						return "change_";
					}
				}
			}

			return name;
		}

		/**
		 * Maps the source typeName to a TYPE_ constant and rewrites defaultValue into SQL text, so
		 * that O'Brien from MySQL becomes 'O''Brien'. An unmatched name only prints a warning and
		 * leaves normalizedType as it was, which is 0 (TYPE_UNKNOWN) for a fresh column. Each call
		 * quotes a MySQL default again, so it is meant to run once per column.
		 */
		public void normalize(int dbType)
		{
			// HSQLDB and MySQL report type names in upper case
			typeName = typeName.toLowerCase();
			// MySQL reports a default as its bare value, the others as SQL text; Postgres adds a
			// cast to quoted text, such as 'a'::character varying
			if (dbType == DB_TYPE_MYSQL && defaultValue != null)
				defaultValue = "'" + defaultValue.replace("'", "''") + "'";
			// The pattern keeps only a whole quoted literal before the cast, so 'a'::character
			// varying becomes 'a'; a value that does not start with a quote, such as 42, stays as
			// it is.
			if (dbType == DB_TYPE_POSTGRES && defaultValue != null)
				defaultValue = defaultValue.replaceFirst("^('(?:[^']|'')*')::[\\w ]+$", "$1");
			// int4, int8, timestamptz and numeric are Postgres names; every other source type gets
			// its integer and decimal names and the shared names below.
			if (dbType == DB_TYPE_POSTGRES)
			{
				if (typeName.equals("int4"))
				{
					normalizedType = TYPE_INT;
				} else if (typeName.equals("int8"))
				{
					normalizedType = TYPE_BIGINT;
				} else if (typeName.equals("timestamptz"))
				{
					normalizedType = TYPE_TIMESTAMP;
				} else if (typeName.equals("numeric"))
				{
					normalizedType = TYPE_DECIMAL;
				} else
				{
					// fall out
					if (typeName.equals("varchar"))
					{
						normalizedType = TYPE_VARCHAR;
					} else
					{
						if (typeName.equals("date"))
						{
							normalizedType = TYPE_DATE;
						} else
						{
							if (typeName.equals("bit"))
							{
								normalizedType = TYPE_BIT;
							} else
							{
								if (typeName.equals("time"))
								{
									normalizedType = TYPE_TIME;
								} else
								{
									if (typeName.equals("timestamp"))
									{
										normalizedType = TYPE_TIMESTAMP;
									} else
									{
										if (typeName.equals("text"))
										{
											normalizedType = TYPE_TEXT;
										} else
										{
											// normalizedType stays unchanged here, so
											// getTypeDefinition later emits the UNKNOWN(...) text
											// with no NOT NULL or DEFAULT.
											System.err.println("warning: no type found for db type " + dbType + " and type " + typeName);
										}
									}

								}
							}
						}
					}
				}
			}
			else
			{
				// HSQLDB reports integer, MySQL int; both report bigint and decimal or numeric
				if (typeName.equals("integer") || typeName.equals("int"))
				{
					normalizedType = TYPE_INT;
				} else if (typeName.equals("bigint"))
				{
					normalizedType = TYPE_BIGINT;
				} else if (typeName.equals("decimal") || typeName.equals("numeric"))
				{
					// DECIMAL later takes size as precision and fractionalDigits as scale.
					normalizedType = TYPE_DECIMAL;
				} else
				if (typeName.equals("varchar"))
				{
					normalizedType = TYPE_VARCHAR;
				} else
				{
					if (typeName.equals("date"))
					{
						normalizedType = TYPE_DATE;
					} else
					{
						if (typeName.equals("bit"))
						{
							normalizedType = TYPE_BIT;
						} else
						{
							if (typeName.equals("time"))
							{
								normalizedType = TYPE_TIME;
							} else
							{
								if (typeName.equals("timestamp"))
								{
									normalizedType = TYPE_TIMESTAMP;
								} else
								{
									if (typeName.equals("text"))
									{
										normalizedType = TYPE_TEXT;
									} else
									{
										System.err.println("warning: no type found for db type " + dbType + " and type " + typeName);
									}
								}

							}
						}
					}
				}
			}
		}

		/**
		 * Dialect cases handle only their overrides: BIT becomes CHAR(1) for all three dialects,
		 * TEXT becomes LONGVARCHAR for HSQLDB, and MySQL has its own VARCHAR rule. Any other type
		 * breaks out to the shared switch below.
		 */
		public String getTypeDefinition(int dbType)
		{
			switch (dbType)
			{
				case DB_TYPE_POSTGRES:
				{
					switch (normalizedType)
					{
						case TYPE_BIT:
							return "CHAR(1)" + defaultModifiers();
					}
					break;
				}
				case DB_TYPE_HSQL:
				{
					switch (normalizedType)
					{
						case TYPE_BIT:
							return "CHAR(1)" + defaultModifiers();
						case TYPE_TEXT:
							return "LONGVARCHAR" + defaultModifiers();
					}
					break;
				}
				case DB_TYPE_MYSQL:
				{
					switch (normalizedType)
					{
						case TYPE_VARCHAR:
							// A size of 0 or of 256 and more becomes TEXT, so size 50 gives
							// "VARCHAR (50)" and size 300 gives "TEXT".
							String type = (size > 0 && size < 256) ? "VARCHAR (" + size + ")" : "TEXT";
							return type + defaultModifiers();
						case TYPE_BIT:
							return "CHAR(1)" + defaultModifiers();
					}
					break;
				}
			}

			switch (normalizedType)
			{
				case TYPE_INT:
					return "INT" + defaultModifiers();
				case TYPE_BIGINT:
					return "BIGINT" + defaultModifiers();
				case TYPE_VARCHAR:
					// A size of 0, which getInt reports for a missing COLUMN_SIZE, gives a bare
					// VARCHAR with no length.
					return "VARCHAR" + (size > 0 ? "(" + size + ")" : "") + defaultModifiers();
				case TYPE_BIT:
					return "BIT" + defaultModifiers();
				case TYPE_DATE:
					return "DATE" + defaultModifiers();
				case TYPE_TIME:
					return "TIME" + defaultModifiers();
				case TYPE_TIMESTAMP:
					return "TIMESTAMP" + defaultModifiers();
				case TYPE_TEXT:
					return "TEXT" + defaultModifiers();
				case TYPE_DECIMAL:
					// For example, size 10 and fractionalDigits 2 give DECIMAL(10,2).
					return "DECIMAL(" + size + "," + fractionalDigits + ")" + defaultModifiers();
				default:
					// This text carries the raw metadata for diagnosis, and it adds no
					// defaultModifiers.
					return "UNKNOWN(type:" + typeName + ", " + "typeId:" + type + ", size:" + size + ", fraction:" + fractionalDigits + ", chars: "
							+ charOctetLength + ")";
			}
		}

		/**
		 * Appends NOT NULL only when metadata reports columnNoNulls, so columnNullableUnknown is
		 * treated as nullable. A default is emitted as the SQL text that COLUMN_DEF holds.
		 */
		private String defaultModifiers()
		{
			StringBuffer ret = new StringBuffer();

			if (nullable == DatabaseMetaData.columnNoNulls)
				ret.append(" NOT NULL");

			if (defaultValue != null)
				ret.append(" DEFAULT " + defaultValue);

			return ret.toString();
		}


		private Table table;
		public String name;
		/**
		 * The java.sql.Types code from DATA_TYPE; it appears only in the UNKNOWN text.
		 */
		public int type;
		public String typeName;
		public int size;
		public int fractionalDigits;
		/**
		 * Holds the DatabaseMetaData NULLABLE code, which defaultModifiers compares with
		 * columnNoNulls.
		 */
		public int nullable;
		public String defaultValue;
		public int charOctetLength;
		/**
		 * One of the TYPE_ constants below; it stays 0 until normalize finds a match.
		 */
		public int normalizedType;

		/**
		 * Equal to the int field default, so a column that normalize cannot match counts as
		 * unknown.
		 */
		private static final int TYPE_UNKNOWN = 0;
		private static final int TYPE_INT = 1;
		private static final int TYPE_BIGINT = 2;
		private static final int TYPE_VARCHAR = 3;
		private static final int TYPE_BIT = 4;
		private static final int TYPE_DATE = 5;
		private static final int TYPE_TIME = 6;
		private static final int TYPE_TIMESTAMP = 7;
		private static final int TYPE_TEXT = 8;
		private static final int TYPE_DECIMAL = 9;
	}

	/**
	 * The constructor sets table.pkey and replaces any earlier key, which is why transfer creates
	 * one only while pkey is still null.
	 */
	private static class PrimaryKey
	{
		public PrimaryKey(Table table)
		{
			this.table = table;
			table.pkey = this;
		}

		public String toString()
		{
			StringBuffer ret = new StringBuffer("PRIMARY KEY " + name + " (");

			Iterator it = cols.iterator();
			while (it.hasNext())
			{
				Col col = (Col) it.next();
				ret.append(col.name);

				if (it.hasNext())
					ret.append(",");
			}
			ret.append(") ");
			return ret.toString();
		}

		/**
		 * No constraint name is written, and column names pass through getValidName so that they
		 * match the created columns.
		 */
		public void toSQL(StringBuffer out, int dbType)
		{
			out.append("PRIMARY KEY ");
			out.append(" (");
			for (Iterator it = cols.iterator(); it.hasNext();)
			{
				Col col = (Col) it.next();
				out.append(Col.getValidName(col.name, dbType));
				if (it.hasNext())
					out.append(",");
			}
			out.append(")");
		}

		private String name;
		private Table table;

		/**
		 * Col objects, in the order in which getPrimaryKeys returned their rows.
		 */
		private LinkedList cols = new LinkedList();
	}

	/**
	 * The constructor appends the key to table.fkeys; pairs are matched by position, so the n-th
	 * local column references the n-th foreign column.
	 */
	private static class ForeignKey
	{
		public ForeignKey(Table table)
		{
			this.table = table;
			table.fkeys.add(this);
		}

		public String toString()
		{
			StringBuffer ret = new StringBuffer("FOREIGN KEY " + name + " (");

			Iterator it = pairs.iterator();
			while (it.hasNext())
			{
				Col[] pair = (Col[]) it.next();
				ret.append(pair[0].name);

				if (it.hasNext())
					ret.append(",");
			}
			ret.append(") on " + foreignTable.name + "(");
			for (Iterator it2 = pairs.iterator(); it2.hasNext();)
			{
				Col[] pair = (Col[]) it2.next();
				ret.append(pair[1].name);

				if (it2.hasNext())
					ret.append(",");
			}
			ret.append(") ");
			return ret.toString();
		}

		/**
		 * Column names pass through getValidName, while the referenced table name is written as it
		 * stands; name is not written, so it shows only in toString.
		 */
		public void toSQL(StringBuffer out, int dbType)
		{
			out.append("FOREIGN KEY ");
			out.append(" (");

			for (Iterator it = pairs.iterator(); it.hasNext();)
			{
				Col[] pair = (Col[]) it.next();
				out.append(Col.getValidName(pair[0].name, dbType));

				if (it.hasNext())
					out.append(",");
			}
			out.append(") REFERENCES ");
			out.append(foreignTable.name);
			out.append("(");
			for (Iterator it = pairs.iterator(); it.hasNext();)
			{
				Col[] pair = (Col[]) it.next();
				out.append(Col.getValidName(pair[1].name, dbType));

				if (it.hasNext())
					out.append(",");
			}
			out.append(")");
		}

		/**
		 * Only for a Postgres source, a null name or one starting with "<unnamed>" is rebuilt from
		 * the tables and columns. A key from orders(customer_id) to customers(id) becomes
		 * fk___orders__customer_id___on___customers__id.
		 */
		public void normalize(int dbType)
		{
			if ((dbType == DB_TYPE_POSTGRES) && (name == null || name.startsWith("<unnamed>")))
			{
				name = "fk___" + table.name;
				for (Iterator it = pairs.iterator(); it.hasNext();)
				{
					Col[] pair = (Col[]) it.next();
					name += "__" + pair[0].name;
				}
				name += "___on___" + foreignTable.name;
				for (Iterator it = pairs.iterator(); it.hasNext();)
				{
					Col[] pair = (Col[]) it.next();
					name += "__" + pair[1].name;
				}
			}
		}

		private String name;
		private Table table;
		private Table foreignTable;

		// location column and then foreign column
		private LinkedList pairs = new LinkedList();
	}

	/**
	 * One table with its columns, an optional primary key and its foreign keys; all of them point
	 * back to it through their table field.
	 */
	private static class Table
	{
		public LinkedList cols = new LinkedList();
		public PrimaryKey pkey = null;
		public LinkedList fkeys = new LinkedList();
		public String name;

		/**
		 * Columns are normalized before foreign keys; the primary key needs nothing, since its
		 * columns are the same Col objects.
		 */
		public void normalize(int dbType)
		{
			for (Iterator colIt = cols.iterator(); colIt.hasNext();)
			{
				((Col) colIt.next()).normalize(dbType);
			}

			if (pkey != null)
			{
			}

			for (Iterator fkIt = fkeys.iterator(); fkIt.hasNext();)
			{
				((ForeignKey) fkIt.next()).normalize(dbType);
			}
		}

		public String toString()
		{
			StringBuffer ret = new StringBuffer(name);
			ret.append("\n");

			Iterator colIt = cols.iterator();
			while (colIt.hasNext())
			{
				ret.append("  ");
				ret.append(colIt.next());
				ret.append("\n");
			}

			if (pkey != null)
			{
				ret.append("  ");
				ret.append(pkey);
				ret.append("\n");
			}
			for (Iterator fkIt = fkeys.iterator(); fkIt.hasNext();)
			{
				ret.append("  ");
				ret.append(fkIt.next());
				ret.append("\n");
			}

			return ret.toString();
		}

		/**
		 * Exact, case-sensitive match that returns the first column found, or null; transfer turns
		 * a null into an SQLException.
		 */
		public Col colByName(String name)
		{
			Iterator colIt = cols.iterator();
			while (colIt.hasNext())
			{
				Col col = (Col) colIt.next();
				if (col.name.equals(name))
				{
					return col;
				}
			}
			return null;
		}

		/**
		 * Commas go between columns, and a leading comma goes before the primary key and before
		 * each foreign key. For example, a table t with columns a and b and key a gives, on one
		 * line, CREATE TABLE t (a INT,b INT,PRIMARY KEY  (a)); multiLines adds line breaks,
		 * two-space indents and a trailing blank line.
		 */
		public void toSQL(StringBuffer out, boolean multiLines, int dbType)
		{
			out.append("CREATE TABLE ");
			out.append(name);
			out.append(" (");

			if (multiLines)
				out.append("\n");

			for (Iterator colIt = cols.iterator(); colIt.hasNext();)
			{
				if (multiLines)
					out.append("  ");

				((Col) colIt.next()).toSQL(out, dbType);

				if (colIt.hasNext())
				{
					out.append(",");
					if (multiLines)
						out.append("\n");
				}
			}

			if (pkey != null)
			{
				out.append(",");
				if (multiLines)
					out.append("\n");

				if (multiLines)
					out.append("  ");

				pkey.toSQL(out, dbType);
			}

			for (Iterator fkIt = fkeys.iterator(); fkIt.hasNext();)
			{
				out.append(",");
				if (multiLines)
					out.append("\n");

				if (multiLines)
					out.append("  ");

				((ForeignKey) fkIt.next()).toSQL(out, dbType);

			}

			if (multiLines)
				out.append("\n");

			out.append(");");

			if (multiLines)
				out.append("\n");

			if (multiLines)
				out.append("\n");
		}
	}

	/**
	 * Picks the JDBC driver class from the database type; any other type, DB_TYPE_GENERIC among
	 * them, throws here, so transfer only ever sees the three dialects.
	 */
	public static class DBInfo
	{
		public DBInfo(int type, String url, String username, String password)
		{
			switch (type)
			{
				case DB_TYPE_HSQL:
					driver = "org.hsqldb.jdbcDriver";
					break;
				case DB_TYPE_POSTGRES:
					driver = "org.postgresql.Driver";
					break;
				case DB_TYPE_MYSQL:
					driver = "com.mysql.jdbc.Driver";
					break;
				default:
					throw new RuntimeException("No driver for db type: " + type);
			}
			this.type = type;
			this.url = url;
			this.username = username;
			this.password = password;
		}

		protected int type;
		protected String driver;
		protected String url;
		protected String username;
		protected String password;
	}

	/**
	 * Dialect codes shared by DBInfo, getValidName, normalize and getTypeDefinition; GENERIC
	 * serves only in Col.toString.
	 */
	public static final int DB_TYPE_GENERIC = 0;
	public static final int DB_TYPE_POSTGRES = 1;
	public static final int DB_TYPE_HSQL = 2;
	public static final int DB_TYPE_MYSQL = 3;

	/**
	 * tables lists the names of the tables to copy, each read with its columns from the source
	 * metadata. When it is null, every TABLE in the source catalog is read with its columns.
	 */
	public static void transfer(DBInfo srcDB, DBInfo dstDB, String tables[], boolean copyTable, boolean copyData) throws Exception
	{
		// Loading the driver classes registers them with DriverManager before the connections
		// below are opened.
		Class.forName(srcDB.driver).newInstance();
		Class.forName(dstDB.driver).newInstance();

		Connection src = DriverManager.getConnection(srcDB.url, srcDB.username, srcDB.password);
		int srcType = srcDB.type;
		Connection dst = DriverManager.getConnection(dstDB.url, dstDB.username, dstDB.password);
		int dstType = dstDB.type;

		// build table list
		DatabaseMetaData dbMeta = src.getMetaData();
		List tablesLst = new LinkedList();
		// An explicit name is read without checking that it exists; a name with no matching column
		// rows yields a table with no columns.
		if (tables != null)
		{
			for (int i = 0; i < tables.length; i++)
			{
				tablesLst.add(readTable(dbMeta, src, tables[i]));
			}
		} else
		{
			ResultSet rsTables = dbMeta.getTables(src.getCatalog(), null, null, new String[] { "TABLE" });
			while (rsTables.next())
			{
				tablesLst.add(readTable(dbMeta, src, rsTables.getString("TABLE_NAME")));
			}
			rsTables.close();
		}

		// look for primary and foreign keys
		for (Iterator tableIt = tablesLst.iterator(); tableIt.hasNext();)
		{
			Table table = (Table) tableIt.next();
			ResultSet rsPKeys = dbMeta.getPrimaryKeys(src.getCatalog(), null, table.name);
			while (rsPKeys.next())
			{
				String pkeyName = rsPKeys.getString("PK_NAME");
				String pkeyCol = rsPKeys.getString("COLUMN_NAME");
				// The first row creates the key with its PK_NAME, and later rows only add their
				// columns.
				if (table.pkey == null)
				{
					table.pkey = new PrimaryKey(table);
					table.pkey.name = pkeyName;
				}
				Col col = table.colByName(pkeyCol);
				if (col == null)
					throw new SQLException("Could not find column for primary key. (table: " + table.name + ", column: " + pkeyCol + ")");
				table.pkey.cols.add(col);
			}
			rsPKeys.close();

			ResultSet rsFKeys = dbMeta.getImportedKeys(src.getCatalog(), null, table.name);
			ForeignKey current = null;
			while (rsFKeys.next())
			{
				String locTableName = rsFKeys.getString("FKTABLE_NAME");
				String locColName = rsFKeys.getString("FKCOLUMN_NAME");

				String refTableName = rsFKeys.getString("PKTABLE_NAME");
				String refColName = rsFKeys.getString("PKCOLUMN_NAME");

				int seq = rsFKeys.getInt("KEY_SEQ");
				// KEY_SEQ 1 starts a new foreign key, and higher values add to it. For example,
				// rows (a→x, seq 1) and (b→y, seq 2) give pairs [a,x] and [b,y].
				if (seq == 1)
				{
					current = new ForeignKey(table);
					current.foreignTable = tableByName(tablesLst, refTableName);
					if (current.foreignTable == null)
						throw new SQLException("Could not find table for foreign key: " + refTableName);
					current.name = rsFKeys.getString("FK_NAME");
				}
				// getImportedKeys was asked for this table, so every row must name it as the
				// foreign-key table.
				if (!table.name.equals(locTableName))
					throw new SQLException("All imported foreign keys must refer to this table.");

				if (!current.foreignTable.name.equals(refTableName))
					throw new SQLException("All imported foreign key parts must refer to the same foreign table.");

				Col locCol = table.colByName(locColName);
				if (locCol == null)
					throw new SQLException("Could not find local column for foreign key. (table: " + table.name + ", column: " + locColName
							+ ")");

				Col refCol = current.foreignTable.colByName(refColName);
				if (refCol == null)
					throw new SQLException("Could not find referenced column for foreign key. (table: " + current.foreignTable.name + ", column: "
							+ refColName + ")");
				current.pairs.add(new Col[] { locCol, refCol });
			}
			rsFKeys.close();
		}

		// sort by foreign keys
		LinkedList orderedTables = new LinkedList();
		// Repeated passes move a table once all tables it references are already placed. A pass
		// that moves nothing means a cycle; a table that references itself is no cycle.
		while (!tablesLst.isEmpty())
		{
			int countBefore = tablesLst.size();
			// For example, when A references B and B has no keys, the first pass skips A and
			// places B, and the second pass places A, giving B, A.
			for (Iterator it = tablesLst.iterator(); it.hasNext();)
			{
				Table table = (Table) it.next();
				if (resolvesAgainst(table, orderedTables))
				{
					orderedTables.add(table);
					it.remove();
				}
			}
			if (tablesLst.size() == countBefore)
				throw new SQLException("There is an unresolveable circle reference.");
		}
		// From here on, the list is in dependency order: referenced tables come before the tables
		// that reference them.
		tablesLst = orderedTables;

		if (copyTable)
		{
			// drop old tables
			for (int i = tablesLst.size() - 1; i >= 0; i--)
			{
				Table table = (Table) tablesLst.get(i);
				try
				{
					dst.createStatement().executeUpdate("DROP TABLE " + table.name);
				} catch (SQLException e)
				{
					System.err.println("WARNING: " + e.getMessage());
				}
			}

			// create table
			for (Iterator tableIt = tablesLst.iterator(); tableIt.hasNext();)
			{
				Table table = (Table) tableIt.next();
				// Normalizing uses the source type, because typeName and the defaults came from
				// source metadata, while the SQL is written for the destination; each statement is
				// also echoed on stdout.
				table.normalize(srcType);
				StringBuffer sql = new StringBuffer();
				table.toSQL(sql, true, dstType);
				System.out.println(sql);
				// A failed CREATE throws out of transfer, and tables created before it stay in
				// place.
				dst.createStatement().executeUpdate(sql.toString());
			}
		}

		if (copyData)
		{
			for (Iterator tableIt = tablesLst.iterator(); tableIt.hasNext();)
			{
				Table table = (Table) tableIt.next();
				// The columns come from the result-set metadata, not from Table.cols, so data
				// copying works without copyTable.
				ResultSet rs = src.createStatement().executeQuery("SELECT * FROM " + table.name);

				ResultSetMetaData meta = rs.getMetaData();
				int count = meta.getColumnCount();

				String tableName = table.name;
				// The name is lowercased only when tables were not created here and the
				// destination is MySQL.
				if (!copyTable && (dstType == DB_TYPE_MYSQL))
					tableName = tableName.toLowerCase();

				StringBuffer insert = new StringBuffer("INSERT INTO " + tableName + " (");
				for (int i = 0; i < count; i++)
				{
					if (i > 0)
						insert.append(",");
					// Column names pass through getValidName, so a MySQL column created as change_
					// is addressed by the same name.
					insert.append(Col.getValidName(meta.getColumnName(1 + i), dstType));
				}
				insert.append(") VALUES (");
				for (int i = 0; i < count; i++)
				{
					if (i > 0)
						insert.append(",");
					insert.append("?");
				}
				insert.append(")");

				System.err.print("Table " + tableName + ": ");
				PreparedStatement st = dst.prepareStatement(insert.toString());
				int rowCount = 0;
				// Rows go one executeUpdate at a time, without batching; because tables come in
				// dependency order, referenced tables are filled first. The row count is printed
				// after the table name on stderr.
				while (rs.next())
				{
					rowCount++;
					for (int i = 1; i <= count; i++)
					{
						// Types.OTHER values are read as text and bound as OTHER, so the
						// destination converts them to its column's type.
						if (meta.getColumnType(i) == Types.OTHER)
						{
							String s = rs.getString(i);
							// A null OTHER value is bound through setString, so no typed null is
							// needed.
							if (s == null)
								st.setString(i, null);
							else
								st.setObject(i, s, Types.OTHER);
						} else
						{
							st.setObject(i, rs.getObject(i));
						}
					}
					st.executeUpdate();
					st.clearParameters();
				}
				System.err.println(rowCount);
			}
		}
		System.out.println("done.");
	}

	/**
	 * Reads a table and its columns from the source metadata.
	 */
	private static Table readTable(DatabaseMetaData dbMeta, Connection src, String name) throws SQLException
	{
		Table table = new Table();
		table.name = name;

		// get columns
		ResultSet rsCols = dbMeta.getColumns(src.getCatalog(), null, table.name, null);
		while (rsCols.next())
		{
			// getInt returns 0 for SQL NULL, so a missing COLUMN_SIZE or DECIMAL_DIGITS becomes 0,
			// and a null COLUMN_DEF means no DEFAULT is emitted.
			Col col = new Col(table);
			col.name = rsCols.getString("COLUMN_NAME");
			col.typeName = rsCols.getString("TYPE_NAME");
			col.type = rsCols.getInt("DATA_TYPE");

			col.size = rsCols.getInt("COLUMN_SIZE");
			col.fractionalDigits = rsCols.getInt("DECIMAL_DIGITS");

			col.nullable = rsCols.getInt("NULLABLE");
			col.defaultValue = rsCols.getString("COLUMN_DEF");
			col.charOctetLength = rsCols.getInt("CHAR_OCTET_LENGTH");
		}
		rsCols.close();
		return table;
	}

	/**
	 * True when every other table this one references is already in `tables`. A table with no
	 * foreign keys always resolves.
	 */
	private static boolean resolvesAgainst(Table table, LinkedList tables)
	{
		for (Iterator it = table.fkeys.iterator(); it.hasNext();)
		{
			Table foreignTable = ((ForeignKey) it.next()).foreignTable;
			// Compares by identity, so a self-reference never blocks a table, while any other
			// referenced table must already be placed.
			if (foreignTable != table && !tables.contains(foreignTable))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Exact, case-sensitive name match that returns the first table found, or null.
	 */
	private static Table tableByName(List tables, String name)
	{
		for (Iterator it = tables.iterator(); it.hasNext();)
		{
			Table table = (Table) it.next();
			if (table.name.equals(name))
				return table;
		}
		return null;
	}
}
