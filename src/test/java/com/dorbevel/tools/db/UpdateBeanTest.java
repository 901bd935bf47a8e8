/*
 * Tests AbstractUpdateBean, a property bag whose subclasses declare each property's type in
 * getTypeMap, together with UpdateBeanHelper. PersonUpdate is such a subclass and Person a plain
 * bean it is applied to. The tests fill update beans through setters, set operations, XML
 * elements, string maps and an existing bean. They then copy them onto Person with applyToBean, or
 * compare them. The assertions pin down how values are converted to the declared types, and how
 * set additions, removals and remove-all merge into a collection already on the target. They also
 * fix the exact refusal messages.
 */
package com.dorbevel.tools.db;

import static org.junit.Assert.*;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class UpdateBeanTest {

  public enum Color { RED, GREEN }

  /** the entity a caller updates */
  public static class Person {
    private String name;
    private int count;
    private Set<String> tags;
    private Color color;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public Set<String> getTags() { return tags; }
    public void setTags(Set<String> tags) { this.tags = tags; }
    /**
     * Person has a getter but no setter for color, which the refusal test relies on.
     */
    public Color getColor() { return color; }
    private List<String> lines;
    public List<String> getLines() { return lines; }
    public void setLines(List<String> lines) { this.lines = lines; }
  }

  /** an update bean of the kind a caller writes */
  public static class PersonUpdate extends AbstractUpdateBean {
    private static final long serialVersionUID = 1L;
    /**
     * Insertion order is kept; the descriptor test expects name, the first entry, to come first.
     * extra and lines have no accessors in this class.
     */
    private static final Map<String, Class<?>> TYPES = new LinkedHashMap<String, Class<?>>();
    static {
      TYPES.put("name", String.class);
      TYPES.put("count", int.class);
      TYPES.put("big", long.class);
      TYPES.put("ratio", double.class);
      TYPES.put("factor", float.class);
      TYPES.put("active", boolean.class);
      TYPES.put("color", Color.class);
      TYPES.put("created", Timestamp.class);
      TYPES.put("day", java.sql.Date.class);
      TYPES.put("time", Time.class);
      TYPES.put("when", java.util.Date.class);
      TYPES.put("tags", Set.class);
      TYPES.put("extra", Map.class);
      TYPES.put("lines", List.class);
    }

    /**
     * The anonymous bean near the end overrides only this method, so it is the one member a
     * subclass must supply.
     */
    @Override
    protected Map<String, Class<?>> getTypeMap() { return TYPES; }

    public String getName() { return (String) get("name"); }
    public void setName(String v) { set("name", v); }
    public int getCount() { return (Integer) get("count"); }
    public void setCount(int v) { set("count", v); }
    public void setBig(long v) { set("big", v); }
    public void setRatio(double v) { set("ratio", v); }
    public void setFactor(float v) { set("factor", v); }
    public void setActive(boolean v) { set("active", v); }
    public void setColor(Color v) { set("color", v); }
    public void setCreated(Timestamp v) { set("created", v); }
    public void setDay(java.sql.Date v) { set("day", v); }
    public void setTime(Time v) { set("time", v); }
    public void setWhen(java.util.Date v) { set("when", v); }
    /**
     * Tags are stored as add, remove and remove-all operations, merged into the target's set when
     * applied, not as a whole set.
     */
    public void addTag(String tag) { setAdd("tags", tag); }
    public void removeTag(String tag) { setRemove("tags", tag); }
    public void removeAllTags() { setRemoveAll("tags"); }
  }

  @Test
  public void applyToBean() {
    Person person = new Person();
    person.setTags(new HashSet<String>(Arrays.asList("old", "keep")));
    PersonUpdate update = new PersonUpdate();
    update.setName("Anna");
    update.setCount(3);
    update.addTag("new");
    update.removeTag("old");
    // Only the listed names are applied; ratio was never set and Person has no ratio property, yet
    // the call succeeds.
    update.applyToBean(person, "name", "count", "tags", "ratio");
    assertEquals("Anna", person.getName());
    assertEquals(3, person.getCount());
    // The add and remove are merged into the set already on the bean: old goes, keep stays, new is
    // added.
    assertEquals(new HashSet<String>(Arrays.asList("keep", "new")), person.getTags());

    PersonUpdate clear = new PersonUpdate();
    // Remove-all drops the bean's current tags, so after the add only the one new tag is left.
    clear.removeAllTags();
    clear.addTag("only");
    clear.applyToBean(person, "tags");
    assertEquals(new HashSet<String>(Arrays.asList("only")), person.getTags());

    // a list property the bean has no list for yet
    PersonUpdate lines = new PersonUpdate();
    // setAdd is called directly because PersonUpdate has no adder for lines; applying must create
    // the list.
    lines.setAdd("lines", "l1");
    lines.applyToBean(person, "lines");
    assertEquals(Arrays.asList("l1"), person.getLines());
  }

  @Test
  public void applyToBeanRefusals() {
    Person person = new Person();
    PersonUpdate update = new PersonUpdate();
    // set with null goes around the int setter, which cannot take null.
    update.set("count", null);
    update.setColor(Color.RED);
    try {
      // A null cannot go into an int property. color fails for lack of a setter. An unknown name
      // is reported with the update class's simple name.
      update.applyToBean(person, "count");
      fail();
    } catch (RuntimeException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().startsWith("Unable to set property 'count' of type int to NULL"));
    }
    try {
      update.applyToBean(person, "color");
      fail();
    } catch (RuntimeException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().startsWith("No setter for property 'color'"));
    }
    try {
      update.applyToBean(person, "unknown");
      fail();
    } catch (RuntimeException ex) {
      assertEquals("The update class 'PersonUpdate' has no property 'unknown'", ex.getMessage());
    }
    person.setCount(7);
    // With both extra flags true these refusals are skipped: count keeps 7 and color stays null.
    update.applyToBean(person, true, true, "count", "color");
    assertEquals(7, person.getCount());
    assertNull(person.getColor());
  }

  @Test
  public void applyFromXmlElementConvertsEveryType() throws Exception {
    // name, count, big, active and color come as attributes and the rest as child elements, and
    // both are read. time has no seconds, and tags is absent from the XML, so it stays unset.
    String xml = "<p name=\"Bob\" count=\"12\" big=\"12345678901\" active=\"true\" color=\"GREEN\">"
        + "<ratio>1.5</ratio><factor>2.5</factor><created>2024-01-02 03:04:05</created><day>2024-01-02</day>"
        + "<time>07:08</time><when>2024-05-06 07:08:09</when></p>";
    Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    PersonUpdate update = new PersonUpdate();
    update.applyFromXmlElement(element, "name", "count", "big", "ratio", "factor", "active", "color", "created", "day", "time", "when", "tags");
    assertEquals("Bob", update.get("name"));
    assertEquals(12, update.get("count"));
    assertEquals(12345678901L, update.get("big"));
    assertEquals(1.5, update.get("ratio"));
    assertEquals(2.5f, update.get("factor"));
    assertEquals(Boolean.TRUE, update.get("active"));
    assertEquals(Color.GREEN, update.get("color"));
    assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), update.get("created"));
    assertEquals(java.sql.Date.valueOf("2024-01-02"), update.get("day"));
    assertEquals(Time.valueOf("07:08:00"), update.get("time"));
    Calendar when = Calendar.getInstance();
    when.setTime((java.util.Date) update.get("when"));
    // Year and second do not depend on the time zone for this value, so the check holds wherever
    // the test runs.
    assertEquals(2024, when.get(Calendar.YEAR));
    assertEquals(9, when.get(Calendar.SECOND));
    assertFalse(update.has("tags"));
  }

  @Test
  public void applyFromStringMapFillFromBeanAndFormatting() {
    Map<String, String> values = new HashMap<String, String>();
    values.put("name", "");
    values.put("count", "x5");
    values.put("color", "RED");
    PersonUpdate update = new PersonUpdate();
    // An empty string sets name to null but marks it present; x5 for an int yields 0 instead of an
    // error; enum text matches the constant name.
    update.applyFromStringMap(values, "name", "count", "color");
    assertTrue(update.has("name"));
    assertNull(update.get("name"));
    assertEquals(0, update.get("count"));
    assertEquals(Color.RED, update.get("color"));
    // A null map must be accepted without throwing.
    update.applyFromStringMap(null, "name");

    Person person = new Person();
    person.setName("Cara");
    person.setCount(4);
    person.setTags(new HashSet<String>(Arrays.asList("t")));
    PersonUpdate filled = new PersonUpdate();
    // fillFromBean copies the bean's values. A set value is recorded with remove-all, so applying
    // it replaces the target's set. Null values such as color are skipped unless the second
    // argument is true.
    filled.fillFromBean(person);
    assertEquals("Cara", filled.get("name"));
    assertEquals(4, filled.get("count"));
    assertTrue(filled.setHasRemoveAll("tags"));
    assertFalse(filled.has("color"));
    PersonUpdate withNulls = new PersonUpdate();
    withNulls.fillFromBean(person, true);
    assertTrue(withNulls.has("color"));

    PersonUpdate a = new PersonUpdate();
    a.setName("x");
    a.setCount(1);
    PersonUpdate b = new PersonUpdate();
    b.setName("x");
    // equals compares the stored values, so b differs until count matches too.
    assertNotEquals(a, b);
    b.setCount(1);
    assertEquals(a, b);
    // count comes before name although name is declared first. Names are padded to the same width
    // after a four-space indent, inside the class name, ' [' and ']'.
    assertEquals(PersonUpdate.class.getName() + " [\n    count = 1\n     name = x\n]", a.toFormattedString());

    PropertyDescriptor[] descriptors = a.getPropertyDescriptors();
    assertEquals("name", descriptors[0].getName());
    assertNotNull(descriptors[0].getReadMethod());
    for (PropertyDescriptor pd : descriptors) {
      // extra, which has no accessor in PersonUpdate, must not appear among the descriptors.
      assertNotEquals("extra", pd.getName());
    }
  }

  @Test
  public void updateBeanHelper() {
    PersonUpdate update = new PersonUpdate();
    update.addTag("1");
    update.addTag("2");
    update.removeTag("3");
    update.addTag("bad");
    UpdateBeanHelper.UpdateDataConverter<String, Long> converter = new UpdateBeanHelper.UpdateDataConverter<String, Long>() {
      public Long convert(String value) {
        // A null result for bad leaves that value out of the converted set.
        return "bad".equals(value) ? null : Long.valueOf(value);
      }
    };
    Set<Long> old = new HashSet<Long>(Arrays.asList(3L, 4L));
    // The old set is returned and changed in place: 3 removed, 1 and 2 added, 4 kept, and bad
    // dropped by the converter.
    assertSame(old, UpdateBeanHelper.applySetToSet(Long.class, old, update, "tags", converter));
    assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L, 4L)), old);
    update.removeAllTags();
    // After remove-all, the old contents are dropped; with a null set the result holds just the
    // adds.
    assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L)), UpdateBeanHelper.applySetToSet(Long.class, old, update, "tags", converter));
    assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L)), UpdateBeanHelper.applySetToSet(Long.class, null, update, "tags", converter));

    PersonUpdate before = new PersonUpdate();
    before.setName("");
    before.setCount(1);
    PersonUpdate after = new PersonUpdate();
    after.setCount(2);
    // Only differing properties are listed, as 'old -> new'; name, empty in one bean and unset in
    // the other, is not listed.
    Map<String, String> changes = UpdateBeanHelper.findChanges(before, after);
    assertEquals(1, changes.size());
    assertEquals("1 -> 2", changes.get("count"));
    try {
      // A bean of another class is refused, even one with no properties.
      UpdateBeanHelper.findChanges(before, new AbstractUpdateBean() {
        private static final long serialVersionUID = 1L;
        protected Map<String, Class<?>> getTypeMap() { return TYPES_NONE; }
      });
      fail();
    } catch (IllegalArgumentException ex) {
      assertEquals("Beans must be of the same type!", ex.getMessage());
    }
  }

  /**
   * Empty type map for that anonymous bean.
   */
  private static final Map<String, Class<?>> TYPES_NONE = new HashMap<String, Class<?>>();
}
