/*
 * Prints a result set to standard error as a text table with a header row, using column widths
 * measured from the labels and the leading rows.
 */
package com.dorbevel.tools.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class JDBCHelper {

  public static void dumpResultSet(ResultSet rs) throws SQLException {
    ResultSetMetaData rsMeta = rs.getMetaData();
    int colCount = rsMeta.getColumnCount();

    int[] colWidths = new int[colCount];
    for (int i = 0; i < colCount; i++) {
      colWidths[i] = rsMeta.getColumnLabel(i + 1).length();
    }

    int rowNum = 0;
    // Widths come from the labels and at most the first 101 rows. Later rows longer than their
    // column are cut to width-1 characters plus an ellipsis.
    while (rs.next() && rowNum++ <= 100) {
      for (int i = 0; i < colCount; i++) {
        String value = rs.getString(i + 1);
        if (value == null) {
          value = "NULL";
        }
        colWidths[i] = Math.max(colWidths[i], value.length());
      }
    }

    StringBuilder formatBuilder = new StringBuilder("|");
    StringBuilder spacerBuilder = new StringBuilder("+");
    for (int i = 0; i < colCount; i++) {
      int w = colWidths[i];
      formatBuilder.append(" %-").append(w).append("s |");
      // Starting at -2 adds two dashes for the space on each side of %-ws; width 4 gives
      // "+------+" above "| %-4s |".
      for (int j = -2; j < w; j++) {
        spacerBuilder.append("-");
      }
      spacerBuilder.append("+");
    }

    final String format = formatBuilder.toString();
    final String spacerLine = spacerBuilder.toString();

    Object[] row = new Object[colCount];
    for (int i = 0; i < colCount; i++) {
      row[i] = rsMeta.getColumnLabel(i + 1);
    }

    // Rewinding needs a scrollable result set; the cursor ends after the last row.
    rs.beforeFirst();

    System.err.println(spacerLine);
    System.err.println(String.format(format, row));
    System.err.println(spacerLine);

    while (rs.next()) {
      for (int i = 0; i < colCount; i++) {
        String value = rs.getString(i + 1);
        if (value == null) {
          value = "NULL";
        }
        int w = colWidths[i];
        if (value.length() > w) {
          value = value.substring(0, w - 1) + "…";
        }
        row[i] = value;
      }
      System.err.println(String.format(format, row));
    }

    System.err.println(spacerLine);
  }
}
