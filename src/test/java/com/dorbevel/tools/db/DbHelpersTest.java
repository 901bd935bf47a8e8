/*
 * Checks three small database helpers: UniqueID's rising ids and their base-36 text form,
 * EntityHelper's extraction of ids from entities, and SearchQueryParser's translation of a search
 * phrase into SQL LIKE conditions on one field.
 */
package com.dorbevel.tools.db;

import static org.junit.Assert.*;

import com.dorbevel.tools.StdErr;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class DbHelpersTest {

  @Test
  public void uniqueIdIncreasesAndDecodes() {
    long before = System.currentTimeMillis();
    long id1 = UniqueID.get();
    long id2 = UniqueID.get();
    assertTrue(id2 > id1);
    assertEquals(id1, UniqueID.decode(UniqueID.encode(id1)));
    // Text that is not base 36 decodes to 0 rather than throwing.
    assertEquals(0, UniqueID.decode("not base 36!"));
    // getShort yields an encoded id that decodes to a value newer than every id taken before it.
    assertTrue(UniqueID.decode(UniqueID.getShort()) > id2);
    Calendar created = UniqueID.getCreationTime(id1);
    assertTrue(created.getTimeInMillis() >= before - 1 && created.getTimeInMillis() <= System.currentTimeMillis());
    // Ids taken in quick succession must still rise strictly, with no repeats.
    for (int i = 0; i < 1100; i++) {
      long next = UniqueID.get();
      assertTrue(next > id2);
      id2 = next;
    }
  }

  @Test
  public void entityHelper() {
    // IEntity is written as a lambda returning the id; the list keeps order and the duplicate 3,
    // the set drops it.
    List<IEntity> entities = Arrays.<IEntity>asList(() -> 3L, () -> 1L, () -> 3L);
    assertEquals(Arrays.asList(3L, 1L, 3L), EntityHelper.toIdList(entities));
    assertEquals(new HashSet<Long>(Arrays.asList(1L, 3L)), EntityHelper.toIdSet(entities));
    assertNull(EntityHelper.toIdList(null));
    assertNull(EntityHelper.toIdSet(null));
  }

  @Test
  public void searchQueryParser() throws Exception {
    assertEquals("(field LIKE '%test%')", SearchQueryParser.parse("test", "field"));
    // The single quote is doubled and the backslash doubled inside the SQL literal.
    assertEquals("(field LIKE '%te''st\\\\%')", SearchQueryParser.parse("te'st\\", "field"));
    assertEquals("(field LIKE '%mein%' AND field LIKE '%text%')", SearchQueryParser.parse("mein text", "field"));
    assertEquals("(field LIKE '%mein text%')", SearchQueryParser.parse("\"mein text\"", "field"));
    // A leading '-' wraps a term in NOT and a leading '+' is dropped; inside quotes both signs
    // stay literal.
    assertEquals("(NOT(field LIKE '%mein text%') AND field LIKE '%anderer -text%')",
        SearchQueryParser.parse("-\"mein text\" +\"anderer -text\"", "field"));
    assertEquals("(field LIKE '%1+1 = -2%' AND NOT(field LIKE '%c%'))", SearchQueryParser.parse("\"1+1 = -2\" -c", "field"));
    // Blank input gives an empty string, not empty parentheses.
    assertEquals("", SearchQueryParser.parse("  ", "field"));
    // Signs inside a word are kept.
    assertEquals("(field LIKE '%e-mail%' AND field LIKE '%c++%')", SearchQueryParser.parse("e-mail c++", "field"));

    // main writes sample phrases to standard error, each followed on the next line by '-> ' and
    // its translation.
    String out = StdErr.capture(() -> SearchQueryParser.main(new String[0]));
    assertTrue(out, out.contains("\"mein text\"" + System.lineSeparator() + "-> (field LIKE '%mein text%')"));
  }
}
