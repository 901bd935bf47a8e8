/*
 * Static JDBC helpers that count the rows of a scrollable result set and read column names and
 * mapped Java type names from database metadata, which schemaToFields joins into Java field
 * declarations.
 */
package com.dorbevel.tools.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

public class DatabaseJavaHelper {

  /**
   * Jumps to the last row to read its number, then restores the cursor with absolute(prevPos),
   * where 0 means before the first row. A null or empty result set gives 0.
   */
  public static long getRowCount(ResultSet rs) throws SQLException {
    int prevPos = 0;
    if (rs != null) {
      prevPos = rs.getRow();
      if (rs.last()) {
        int pos = rs.getRow();
        rs.absolute(prevPos);
        return pos;
      }
    }
    return 0;
  }

  /**
   * Emits one line per column, e.g. modifiers "private" and an INTEGER column id give "private int
   * id;".
   */
  public static String schemaToFields(Connection con, String tablename, String modifiers) throws Exception {
    String[] colNames = getColumnNames(con, tablename);
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < colNames.length; i++) {
      ret.append(modifiers);
      ret.append(" ");
      ret.append(getJavaTypeForColumn(con, tablename, colNames[i]));
      ret.append(" ");
      ret.append(colNames[i]);
      ret.append(";\n");
    }
    return ret.toString();
  }

  public static String[] getColumnNames(Connection con, String tablename) throws Exception {
    // Uses the connection's current catalog, no schema filter and all columns; tablename is passed
    // as a metadata name pattern.
    ResultSet rsCols = con.getMetaData().getColumns(con.getCatalog(), null, tablename, null);
    Vector<String> columnNames = new Vector<String>();
    while (rsCols.next()) {
      columnNames.add(rsCols.getString("COLUMN_NAME"));
    }
    rsCols.close();

    String[] ret = new String[columnNames.size()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = columnNames.get(i);
    }
    return ret;
  }

  /**
   * Reads only the first matching column. Returns "UNKNOWN" when nothing matches or the SQL type
   * is not a listed case; FLOAT maps to double.
   */
  public static String getJavaTypeForColumn(Connection con, String tablename, String colname) throws Exception {
    ResultSet rsCols = con.getMetaData().getColumns(con.getCatalog(), null, tablename, colname);
    try {
      if (rsCols.next() == false) {
        return "UNKNOWN";
      }

      int type = rsCols.getInt("DATA_TYPE");

      switch (type) {
      case Types.TIME:
        return "java.sql.Time";

      case Types.TIMESTAMP:
        return "java.sql.Timestamp";

      case Types.DATE:
        return "java.sql.Date";

      case Types.BIGINT:
        return "long";

      case Types.INTEGER:
        return "int";

      case Types.DOUBLE:
        return "double";

      case Types.FLOAT:
        return "double";

      case Types.BIT:
        return "boolean";

      case Types.BOOLEAN:
        return "boolean";

      case Types.VARCHAR:
        return "String";

      default:
        return "UNKNOWN";
      }

    } finally {
      rsCols.close();
    }
  }
}
