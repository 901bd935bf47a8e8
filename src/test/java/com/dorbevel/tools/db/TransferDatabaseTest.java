/*
 * Tests TransferDatabase.transfer, which copies tables between two JDBC databases, using fresh
 * in-memory HSQLDB databases, then DatabaseJavaHelper and JDBCHelper on the same schema. newDb
 * opens a uniquely named database and runs setup SQL. source() builds customers, orders
 * referencing customers, and items referencing themselves. The tests read rows, defaults and
 * foreign keys back through plain JDBC. They also pin the exact messages transfer raises when a
 * foreign key points outside the chosen tables, or when tables reference each other in a cycle.
 */
package com.dorbevel.tools.db;

import static org.junit.Assert.*;

import com.dorbevel.tools.StdErr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class TransferDatabaseTest {

  /**
   * Incremented on every newDb call so each URL, and so each in-memory database, is new and empty.
   */
  private static int dbCounter;

  private static TransferDatabase.DBInfo newDb(String... sql) throws SQLException {
    String url = "jdbc:hsqldb:mem:transfer" + (dbCounter++);
    Connection con = DriverManager.getConnection(url, "SA", "");
    Statement st = con.createStatement();
    for (String s : sql) {
      st.executeUpdate(s);
    }
    // SA with an empty password is HSQLDB's default account.
    return new TransferDatabase.DBInfo(TransferDatabase.DB_TYPE_HSQL, url, "SA", "");
  }

  private static Connection connect(TransferDatabase.DBInfo db) throws SQLException {
    return DriverManager.getConnection(db.url, db.username, db.password);
  }

  private static TransferDatabase.DBInfo source() throws SQLException {
    // ORDERS references CUSTOMERS and ITEMS references itself, so the copy must create CUSTOMERS
    // first. The second customer has a NULL name, and the order carries TIMESTAMP, DATE and TIME
    // values.
    return newDb("CREATE TABLE CUSTOMERS (ID VARCHAR(10) NOT NULL PRIMARY KEY, NAME VARCHAR(50))",
        "INSERT INTO CUSTOMERS VALUES ('c1', 'Anna')", "INSERT INTO CUSTOMERS VALUES ('c2', NULL)",
        "CREATE TABLE ORDERS (ID VARCHAR(10) NOT NULL PRIMARY KEY, CUSTOMER VARCHAR(10) NOT NULL, CREATED TIMESTAMP, DAY DATE, SLOT TIME,"
            + " FOREIGN KEY (CUSTOMER) REFERENCES CUSTOMERS(ID))",
        "INSERT INTO ORDERS VALUES ('o1', 'c1', TIMESTAMP '2024-01-02 03:04:05', DATE '2024-01-02', TIME '23:59:59')",
        "CREATE TABLE ITEMS (ID INTEGER PRIMARY KEY, PARENT INTEGER REFERENCES ITEMS(ID), PRICE DECIMAL(10,2) DEFAULT 0, BIG BIGINT,"
            + " NOTE VARCHAR(20) DEFAULT 'it''s')",
        "INSERT INTO ITEMS VALUES (1, NULL, 12.50, 12345678901, 'root')", "INSERT INTO ITEMS VALUES (2, 1, 0.99, NULL, 'leaf')");
  }

  private static void assertCopied(TransferDatabase.DBInfo dst) throws SQLException {
    Connection con = connect(dst);
    // The join returns the order only if the customer row it points at was copied too.
    ResultSet rs = con.createStatement().executeQuery("SELECT C.NAME, O.ID, O.CREATED, O.DAY, O.SLOT FROM ORDERS O JOIN CUSTOMERS C ON C.ID = O.CUSTOMER");
    assertTrue(rs.next());
    assertEquals("Anna", rs.getString(1));
    assertEquals("o1", rs.getString(2));
    assertEquals(java.sql.Timestamp.valueOf("2024-01-02 03:04:05"), rs.getTimestamp(3));
    assertEquals(java.sql.Date.valueOf("2024-01-02"), rs.getDate(4));
    assertEquals("23:59:59", rs.getString(5));
    assertFalse(rs.next());
    ResultSet count = con.createStatement().executeQuery("SELECT COUNT(*) FROM CUSTOMERS");
    count.next();
    assertEquals(2, count.getInt(1));
    // the foreign key came along
    try {
      // An order pointing at a customer that does not exist must be rejected; fail() is reached
      // only if the constraint is missing in the copy.
      con.createStatement().executeUpdate("INSERT INTO ORDERS (ID, CUSTOMER) VALUES ('o2', 'nobody')");
      fail();
    } catch (SQLException expected) {
    }
  }

  @Test
  public void transferAllTables() throws Exception {
    TransferDatabase.DBInfo dst = newDb();
    // A null table list copies every table; the two flags, both true here, create the tables and
    // copy their rows, as the later test shows by turning each off.
    TransferDatabase.transfer(source(), dst, null, true, true);
    assertCopied(dst);
    // integer, bigint and decimal columns, a quoted default and a reference to the own table
    Connection con = connect(dst);
    // Inserting only ID and PARENT relies on the copied defaults, 0 for PRICE and the quoted it's
    // for NOTE, and on PARENT being allowed to reference row 2.
    con.createStatement().executeUpdate("INSERT INTO ITEMS (ID, PARENT) VALUES (3, 2)");
    ResultSet rs = con.createStatement().executeQuery("SELECT ID, PARENT, PRICE, BIG, NOTE FROM ITEMS ORDER BY ID");
    StringBuilder rows = new StringBuilder();
    while (rs.next()) {
      rows.append(rs.getInt(1)).append(' ').append(rs.getObject(2)).append(' ').append(rs.getBigDecimal(3)).append(' ')
          .append(rs.getObject(4)).append(' ').append(rs.getString(5)).append(';');
    }
    // PRICE keeps its scale of 2, so the default 0 reads back as 0.00.
    assertEquals("1 null 12.50 12345678901 root;2 1 0.99 null leaf;3 2 0.00 null it's;", rows.toString());
  }

  @Test
  public void transferNamedTablesOrderedByReferences() throws Exception {
    TransferDatabase.DBInfo dst = newDb();
    // ORDERS is listed before CUSTOMERS, yet assertCopied expects the foreign key between them in
    // the copy.
    TransferDatabase.transfer(source(), dst, new String[] { "ORDERS", "CUSTOMERS" }, true, true);
    assertCopied(dst);
  }

  @Test
  public void copyDataIntoExistingTablesAndTableOnly() throws Exception {
    TransferDatabase.DBInfo dst = newDb("CREATE TABLE CUSTOMERS (ID VARCHAR(10) PRIMARY KEY, NAME VARCHAR(50))");
    // With table creation off, the rows are inserted into the CUSTOMERS table already in the
    // destination.
    TransferDatabase.transfer(source(), dst, new String[] { "CUSTOMERS" }, false, true);
    ResultSet rs = connect(dst).createStatement().executeQuery("SELECT NAME FROM CUSTOMERS WHERE ID = 'c1'");
    assertTrue(rs.next());
    assertEquals("Anna", rs.getString(1));

    TransferDatabase.DBInfo empty = newDb();
    // With data copying off, ORDERS is created but left empty.
    TransferDatabase.transfer(source(), empty, null, true, false);
    rs = connect(empty).createStatement().executeQuery("SELECT COUNT(*) FROM ORDERS");
    rs.next();
    assertEquals(0, rs.getInt(1));
  }

  @Test
  public void referenceOutsideTheListAndCyclesAreRefused() throws Exception {
    try {
      // ORDERS alone cannot be copied because its foreign key needs CUSTOMERS, which is not in the
      // list.
      TransferDatabase.transfer(source(), newDb(), new String[] { "ORDERS" }, true, true);
      fail();
    } catch (SQLException ex) {
      assertEquals("Could not find table for foreign key: CUSTOMERS", ex.getMessage());
    }
    // A and B reference each other; A's key is added by ALTER TABLE because B does not exist yet
    // when A is created. Neither table can go first, so transfer refuses.
    TransferDatabase.DBInfo cyclic = newDb("CREATE TABLE A (ID VARCHAR(5) PRIMARY KEY, B VARCHAR(5))",
        "CREATE TABLE B (ID VARCHAR(5) PRIMARY KEY, A VARCHAR(5) REFERENCES A(ID))",
        "ALTER TABLE A ADD FOREIGN KEY (B) REFERENCES B(ID)");
    try {
      TransferDatabase.transfer(cyclic, newDb(), null, true, true);
      fail();
    } catch (SQLException ex) {
      assertEquals("There is an unresolveable circle reference.", ex.getMessage());
    }
  }

  @Test
  public void javaHelperAndDump() throws Exception {
    Connection con = connect(source());
    // Each column becomes a field declaration with the given modifier, one per line, in column
    // order, with VARCHAR mapped to String.
    assertEquals("private String ID;\nprivate String NAME;\n", DatabaseJavaHelper.schemaToFields(con, "CUSTOMERS", "private"));
    assertArrayEquals(new String[] { "ID", "CUSTOMER", "CREATED", "DAY", "SLOT" }, DatabaseJavaHelper.getColumnNames(con, "ORDERS"));
    assertEquals("java.sql.Timestamp", DatabaseJavaHelper.getJavaTypeForColumn(con, "ORDERS", "CREATED"));
    assertEquals("java.sql.Date", DatabaseJavaHelper.getJavaTypeForColumn(con, "ORDERS", "DAY"));
    assertEquals("UNKNOWN", DatabaseJavaHelper.getJavaTypeForColumn(con, "ORDERS", "NONE"));
    con.createStatement().executeUpdate("CREATE TABLE T (I INTEGER, L BIGINT, D DOUBLE, B BOOLEAN, TM TIME)");
    // INTEGER, BIGINT, DOUBLE and BOOLEAN map to primitives, TIME to java.sql.Time; an unknown
    // column gave UNKNOWN above.
    assertEquals("int long double boolean java.sql.Time", String.join(" ", DatabaseJavaHelper.getJavaTypeForColumn(con, "T", "I"),
        DatabaseJavaHelper.getJavaTypeForColumn(con, "T", "L"), DatabaseJavaHelper.getJavaTypeForColumn(con, "T", "D"),
        DatabaseJavaHelper.getJavaTypeForColumn(con, "T", "B"), DatabaseJavaHelper.getJavaTypeForColumn(con, "T", "TM")));

    // getRowCount needs a scrollable result set. It reports 2 and puts the cursor back on row 1,
    // where the caller left it; null gives 0.
    ResultSet rs = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
        .executeQuery("SELECT ID, NAME FROM CUSTOMERS ORDER BY ID");
    rs.next();
    assertEquals(2, DatabaseJavaHelper.getRowCount(rs));
    assertEquals(1, rs.getRow());
    assertEquals(0, DatabaseJavaHelper.getRowCount(null));

    final ResultSet dump = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
        .executeQuery("SELECT ID, NAME AS CUSTOMER_NAME FROM CUSTOMERS ORDER BY ID");
    // dumpResultSet writes an ASCII table to standard error. Each column is as wide as its longest
    // label or value, and labels come from the AS alias. SQL NULL prints as NULL.
    String out = StdErr.capture(() -> JDBCHelper.dumpResultSet(dump));
    String nl = System.lineSeparator();
    assertEquals("+----+---------------+" + nl + "| ID | CUSTOMER_NAME |" + nl + "+----+---------------+" + nl
        + "| c1 | Anna          |" + nl + "| c2 | NULL          |" + nl + "+----+---------------+" + nl, out);
  }
}
