/*
 * Records pending property changes in a sparse map keyed by property name: a present key marks a
 * change, and an absent key means the property is untouched. Subclasses name their properties and
 * types in getTypeMap. Values are filled through the update class's own setters from an XML
 * element or a string map, or are copied from another bean, and applyToBean later copies them onto
 * a target through reflection. Collection and map properties are held as deltas: an
 * insertion-ordered map of element to add or remove, plus a separate "<name>_removeAll" flag.
 * Getter and setter lookups are cached per class in static maps shared by all instances, and the
 * same lookups back the SimpleBeanInfo descriptors.
 */
package com.dorbevel.tools.db;

import com.dorbevel.tools.reflection.ReflectionHelper;
import com.dorbevel.tools.text.ParseHelper;
import com.dorbevel.tools.text.StringHelper;
import com.dorbevel.tools.xml.DOMHelper;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

public abstract class AbstractUpdateBean extends SimpleBeanInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Holds only properties that were touched, so has() can tell a property set to null from one
   * never set. Besides property names it also carries the removeAll flag keys, and equals,
   * hashCode and toString are all computed from this map.
   */
  protected Map<String, Object> data = new HashMap<String, Object>();

  /**
   * Maps each property name to its declared type. Every apply method rejects a name missing here
   * with a RuntimeException, and the type is used to look up a setter with exactly that parameter
   * type.
   */
  protected abstract Map<String, Class<?>> getTypeMap();

  // -----------------------------------------------------------------------------------------------------------------------------------------------
  // bean introspection

  protected transient PropertyDescriptor[] propertyDescriptors;
  /**
   * Per-class cache from property name to public getter, created on first use and shared by every
   * subclass instance. A null entry records that no getter exists, so reflection is not repeated
   * for that name.
   */
  protected static transient Map<Class<?>, Map<String, Method>> getterMap;
  /**
   * Same cache for setters, but keyed by class and property only, so the parameter type passed on
   * the first lookup decides what later lookups get.
   */
  protected static transient Map<Class<?>, Map<String, Method>> setterMap;

  @Override
  public PropertyDescriptor[] getPropertyDescriptors() {
    // Built once per instance and then reused; because the field is transient, it is null after
    // deserialization and is rebuilt on the next call.
    if (propertyDescriptors == null) {
      Map<String, Class<?>> types = getTypeMap();
      List<PropertyDescriptor> propertyDescriptors = new ArrayList<PropertyDescriptor>();
      Class<?> beanClass = getClass();
      for (String property : types.keySet()) {

        // map-typed properties are not exposed as bean properties
        if (types.get(property) == Map.class) {
          continue;
        }

        // Any failure here, such as an IntrospectionException from the descriptor, is printed, and
        // only that property is dropped from the result.
        try {
          Method getter = getGetter(beanClass, property);
          Method setter = getSetter(beanClass, property, types.get(property));
          PropertyDescriptor pd = new PropertyDescriptor(property, getter, setter);
          propertyDescriptors.add(pd);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      // The local list shadows the field, hence the explicit this when caching the array.
      this.propertyDescriptors = propertyDescriptors.toArray(new PropertyDescriptor[propertyDescriptors.size()]);
    }
    return propertyDescriptors;
  }

  /**
   * Looks up only a public, possibly inherited method named get plus the name with its first
   * letter upper-cased, e.g. "name" gives getName. Returns null for an empty name or when there is
   * no match.
   */
  @SuppressWarnings("unchecked")
  protected Method getGetter(Class<?> beanClass, String property) {

    if (StringHelper.isEmpty(property)) {
      return null;
    }

    if (getterMap == null) {
      getterMap = Collections.synchronizedMap(new HashMap<Class<?>, Map<String, Method>>());
    }
    Map<String, Method> classMap = getterMap.get(beanClass);
    if (classMap == null) {
      classMap = Collections.synchronizedMap(new HashMap<String, Method>());
      getterMap.put(beanClass, classMap);
    }

    Method getter = classMap.get(property);
    if (getter != null) {
      return getter;
    }
    if (classMap.containsKey(property)) {
      // getter already requested, but null
      return null;
    }

    String pn = property.substring(0, 1).toUpperCase() + property.substring(1);
    try {

      getter = beanClass.getMethod("get" + pn);

    } catch (NoSuchMethodException ex) {
      // Ignore
    }

    classMap.put(property, getter);
    return getter;
  }

  /**
   * Finds a public set method whose single parameter is exactly propertyType. Class.getMethod does
   * no boxing or widening, so setCount(int) is not found when Integer.class is passed.
   */
  @SuppressWarnings("unchecked")
  protected Method getSetter(Class<?> beanClass, String property, Class<?> propertyType) {

    if (StringHelper.isEmpty(property)) {
      return null;
    }

    if (setterMap == null) {
      setterMap = Collections.synchronizedMap(new HashMap<Class<?>, Map<String, Method>>());
    }
    Map<String, Method> classMap = setterMap.get(beanClass);
    if (classMap == null) {
      classMap = Collections.synchronizedMap(new HashMap<String, Method>());
      setterMap.put(beanClass, classMap);
    }

    Method setter = classMap.get(property);
    if (setter != null) {
      return setter;
    }
    if (classMap.containsKey(property)) {
      // setter already requested, but null
      return null;
    }

    String pn = property.substring(0, 1).toUpperCase() + property.substring(1);
    try {

      setter = beanClass.getMethod("set" + pn, propertyType);

    } catch (NoSuchMethodException ex) {
      // Ignore
    }

    classMap.put(property, setter);
    return setter;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------------------
  // simple property methods

  protected void set(String key, Object value) {
    data.put(key, value);
  }

  public Object get(String key) {
    return data.get(key);
  }

  /**
   * True even when the stored value is null, which is how a change to null is told apart from no
   * change.
   */
  public boolean has(String key) {
    return data.containsKey(key);
  }

  public boolean isEmpty() {
    return data.isEmpty();
  }

  /**
   * Sets use the map encoding: element to TRUE for add and FALSE for remove. A later call for the
   * same element replaces the earlier one, so setAdd(x) then setRemove(x) leaves x marked for
   * removal.
   */
  protected void setAdd(String setName, Object value) {
    mapAdd(setName, value, Boolean.TRUE);
  }

  protected void setRemove(String setName, Object value) {
    mapAdd(setName, value, Boolean.FALSE);
  }

  protected void setRemoveAll(String setName) {
    mapRemoveAll(setName);
  }

  protected boolean setHasRemoveAll(String setName) {
    return mapHasRemoveAll(setName);
  }

  // -----------------------------------------------------------------------------------------------------------------------------------------------
  // map methods

  @SuppressWarnings("unchecked")
  protected void mapAdd(String mapName, Object key, Object value) {
    // Creates an insertion-ordered map on first use, so applyToBean replays set changes in the
    // order they were recorded.
    Map map = (Map) data.get(mapName);
    if (map == null) {
      data.put(mapName, map = new LinkedHashMap());
    }
    map.put(key, value);
  }

  protected void mapRemove(String mapName, Object key) {
    // A removal is stored as the key mapped to null, so it stays visible in the delta.
    mapAdd(mapName, key, null);
  }

  protected void mapRemoveAll(String mapName) {
    // The flag goes into data beside the delta and keeps any entries already recorded;
    // mapRemoveAll("tags") stores tags_removeAll=TRUE next to tags.
    data.put(mapName + "_removeAll", Boolean.TRUE);
  }

  protected boolean mapHasRemoveAll(String mapName) {
    return has(mapName + "_removeAll");
  }

  // -----------------------------------------------------------------------------------------------------------------------------------------------

  /** values from the update object will be set on the passed in object */
  @SuppressWarnings("unchecked")
  public void applyToBean(Object bean, String... properties) {
    // Strict form: a missing setter or a null for a primitive parameter both throw.
    applyToBean(bean, false, false, properties);
  }

  /** values from the update object will be set on the passed in object */
  @SuppressWarnings("unchecked")
  public void applyToBean(Object bean, boolean ignoreMissingSetters, boolean ignoreNullForPrimitives, String... properties) {
    // For each named property, the setter is chosen by its type-map type and the value is
    // converted to that setter's parameter type. A missing setter or a null for a primitive throws
    // unless its flag is true; in that case the property is left alone on the bean.
    for (String prop : properties) {
      Class<?> type = getTypeMap().get(prop);
      if (type == null) {
        throw new RuntimeException("The update class '" + getClass().getSimpleName() + "' has no property '" + prop + "'");
      }
      // A removeAll flag alone is enough to apply: value is then null, and the collection branch
      // only clears.
      if (has(prop) || mapHasRemoveAll(prop) || setHasRemoveAll(prop)) {
        try {
          Method setter = getSetter(bean.getClass(), prop, type);
          if (setter == null) {
            if (!ignoreMissingSetters) {
              throw new RuntimeException("No setter for property '" + prop + "' in class " + bean.getClass().getName());
            }
          } else {
            Class<?> targetType = setter.getParameterTypes()[0];
            Object value = get(prop);
            if (value == null && targetType.isPrimitive()) {
              if (!ignoreNullForPrimitives) {
                throw new RuntimeException(
                    "Unable to set property '" + prop + "' of type " + targetType.getName() + " to NULL in class " + bean.getClass().getName());
              }
            } else {
              // Collections are merged, not replaced. The starting collection comes from the
              // bean's getter; a getter error or null gives a fresh ArrayList for List types and a
              // HashSet otherwise. It is cleared on removeAll, and then each delta entry adds or
              // removes its element in recorded order. E.g. current [a, b] with delta {c=TRUE,
              // a=FALSE} gives [b, c].
              if (Collection.class.isAssignableFrom(type)) {
                Collection initialCollection = null;
                Method readMethod = getGetter(bean.getClass(), prop);
                if (readMethod != null) {
                  try {
                    // The collection returned by the getter is itself changed before being handed
                    // to the setter.
                    initialCollection = (Collection) readMethod.invoke(bean);
                  } catch (Exception ex) {
                  }
                }
                if (initialCollection == null) {
                  initialCollection = List.class.isAssignableFrom(type) ? new ArrayList() : new HashSet();
                }
                if (setHasRemoveAll(prop)) {
                  initialCollection.clear();
                }
                if (value != null) {
                  for (Map.Entry<Object, Boolean> entry : ((Map<Object, Boolean>) value).entrySet()) {
                    if (entry.getValue()) {
                      initialCollection.add(entry.getKey());
                    } else {
                      initialCollection.remove(entry.getKey());
                    }
                  }
                }
                value = initialCollection;
              }
              // Map-typed properties get no merge step, so the recorded delta map itself is passed
              // to convertType.
              setter.invoke(bean, convertType(targetType, value));
            }
          }
        } catch (Exception ex) {
          // RuntimeExceptions, including those thrown above, pass through unwrapped; checked
          // reflection exceptions are wrapped.
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }
          throw new RuntimeException(ex);
        }
      }
    }
  }

  /**
   * Reads each named property from element into this update bean by invoking its own setter. An
   * attribute of that name wins over a child element of that name, an empty value becomes null,
   * and a property found in neither place is left unchanged.
   */
  public void applyFromXmlElement(Element element, String... properties) {
    HashMap<String, Element> childNodeMap = new HashMap<String, Element>();
    List<Element> childNodes = DOMHelper.childElements(element);
    if (childNodes != null) {
      for (Element childNode : childNodes) {
        // When several children share a name, the last one returned is kept.
        childNodeMap.put(childNode.getNodeName(), childNode);
      }
    }

    for (String prop : properties) {
      Class<? extends Object> type = getTypeMap().get(prop);
      if (type == null) {
        throw new RuntimeException("The update class '" + getClass().getSimpleName() + "' has no property '" + prop + "'");
      }
      String strValue = null;
      boolean valueFound = false;
      if (element.hasAttribute(prop)) {
        strValue = element.getAttribute(prop);
        valueFound = true;
      } else {
        Element childElement = childNodeMap.get(prop);
        if (childElement != null) {
          strValue = DOMHelper.getNodeText(childElement);
          valueFound = true;
        }
      }
      if (valueFound) {
        try {
          if (StringHelper.isEmpty(strValue)) {
            strValue = null;
          }
          // The lookup is on this class, so the subclass needs a public setter taking exactly the
          // type-map type.
          Method setter = getSetter(getClass(), prop, type);
          setter.invoke(this, convertTypeFromString(type, strValue));
        } catch (Exception ex) {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }
          throw new RuntimeException(ex);
        }
      }
    }
  }

  /**
   * Same as applyFromXmlElement but reads from a map. A null map does nothing, an absent key
   * leaves the property untouched, and a key with an empty value sets the property to null.
   */
  public void applyFromStringMap(Map<String, String> map, String... properties) {
    if (map == null) {
      return;
    }
    for (String prop : properties) {
      Class<? extends Object> type = getTypeMap().get(prop);
      if (type == null) {
        throw new RuntimeException("The update class '" + getClass().getSimpleName() + "' has no property '" + prop + "'");
      }

      if (map.containsKey(prop)) {
        try {
          String strValue = map.get(prop);
          if (StringHelper.isEmpty(strValue)) {
            strValue = null;
          }
          Method setter = getSetter(getClass(), prop, type);
          setter.invoke(this, convertTypeFromString(type, strValue));
        } catch (Exception ex) {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }
          throw new RuntimeException(ex);
        }
      }
    }
  }

  /**
   * Tries the exact constant name first, then any constant whose toString equals source, and
   * returns null when neither matches. For a constant RED whose toString is "red", both "RED" and
   * "red" resolve to it.
   */
  @SuppressWarnings("unchecked")
  protected Enum<?> getAttributeAsEnum(@SuppressWarnings("rawtypes") Class enumType, String source) {
    try {
      return Enum.valueOf(enumType, source);
    } catch (IllegalArgumentException e) {
    }
    Object[] enums = enumType.getEnumConstants();
    for (Object en : enums) {
      if (StringHelper.equals(en.toString(), source)) {
        return (Enum<?>) en;
      }
    }
    return null;
  }

  /**
   * Parses text for the from-string paths. Null stays null and String targets get the text as is.
   * Numbers and booleans go through ParseHelper with 0 or false as the second argument, enums go
   * through getAttributeAsEnum, and SQL types use fixed patterns, so a Time string has no seconds
   * part. Byte, short, char and other types reach the exception.
   */
  protected Object convertTypeFromString(Class<?> targetType, String source) {

    if (source == null) {
      return null;
    }

    if (targetType.isInstance(source)) {
      return source;
    }

    if (targetType == int.class || targetType == Integer.class) {
      return ParseHelper.parseInt(source, 0);

    } else if (targetType == double.class || targetType == Double.class) {
      return ParseHelper.parseDouble(source, 0);

    } else if (targetType == long.class || targetType == Long.class) {
      return ParseHelper.parseLong(source, 0);

    } else if (targetType == float.class || targetType == Float.class) {
      return ParseHelper.parseFloat(source, 0);
    }

    if (targetType == boolean.class || targetType == Boolean.class) {
      return ParseHelper.parseBoolean(source, false);

    } else if (targetType.isEnum()) {
      return getAttributeAsEnum(targetType, source);

    } else if (targetType == java.sql.Timestamp.class) {
      return ParseHelper.parseSqlTimestamp(source, "yyyy-MM-dd HH:mm:ss", null);

    } else if (targetType == java.sql.Date.class) {
      return ParseHelper.parseSqlDate(source, "yyyy-MM-dd", null);

    } else if (targetType == java.sql.Time.class) {
      return ParseHelper.parseSqlTime(source, "HH:mm", null);

    } else if (targetType == java.util.Date.class) {
      // A java.util.Date target receives a java.sql.Timestamp, which is a subclass of it.
      return ParseHelper.parseSqlTimestamp(source, "yyyy-MM-dd HH:mm:ss", null);
    }

    throw new RuntimeException("Unable to convert from " + source.getClass().getName() + " to " + targetType.getName());
  }

  /**
   * Class.isInstance is false for every primitive class, so int, boolean and the like always reach
   * the explicit branches. There, any Number is converted with the Number accessors, e.g. Long 300
   * to byte gives 44. A java.util.Date becomes an SQL Timestamp, Date or Time with the same
   * millisecond value.
   */
  protected Object convertType(Class<?> targetType, Object source) {
    if (source == null) {
      return null;
    }
    if (targetType.isInstance(source)) {
      return source;
    }
    if ((targetType == int.class || targetType == Integer.class) && (source instanceof Number)) {
      return ((Number) source).intValue();

    } else if ((targetType == double.class || targetType == Double.class) && (source instanceof Number)) {
      return ((Number) source).doubleValue();

    } else if ((targetType == long.class || targetType == Long.class) && (source instanceof Number)) {
      return ((Number) source).longValue();

    } else if ((targetType == float.class || targetType == Float.class) && (source instanceof Number)) {
      return ((Number) source).floatValue();

    } else if ((targetType == byte.class || targetType == Byte.class) && (source instanceof Number)) {
      return ((Number) source).byteValue();

    } else if ((targetType == short.class || targetType == Short.class) && (source instanceof Number)) {
      return ((Number) source).shortValue();

    } else if ((targetType == boolean.class || targetType == Boolean.class) && (source instanceof Boolean)) {
      return source;

    } else if (targetType == java.sql.Timestamp.class && (source instanceof java.util.Date)) {
      return new Timestamp(((java.util.Date) source).getTime());

    } else if (targetType == java.sql.Date.class && (source instanceof java.util.Date)) {
      return new java.sql.Date(((java.util.Date) source).getTime());

    } else if (targetType == java.sql.Time.class && (source instanceof java.util.Date)) {
      return new java.sql.Time(((java.util.Date) source).getTime());

    } else {
      throw new RuntimeException("Unable to convert from " + source.getClass().getName() + " to " + targetType.getName());
    }
  }

  public void fillFromBean(Object bean) {
    fillFromBean(bean, false);
  }

  /**
   * Records the source bean's current values for every type-map property. An exception for one
   * property, such as a missing getter, skips just that property.
   */
  @SuppressWarnings("unchecked")
  public void fillFromBean(Object bean, boolean fillNullValues) {
    if (bean == null) {
      return;
    }
    for (String prop : getTypeMap().keySet()) {
      Class<?> type = getTypeMap().get(prop);
      try {
        // The getter's declared return type decides the final case: a value is stored only if that
        // type is assignable to the type-map type, so an Integer getter for an int property is
        // skipped.
        Method getter = ReflectionHelper.findGetter(bean.getClass(), prop);
        Object value = getter.invoke(bean);
        // Nulls are recorded only with fillNullValues and never for primitive types.
        if (value == null) {
          if (fillNullValues && !type.isPrimitive()) {
            set(prop, null);
          }

        } else if (Map.class.isAssignableFrom(type)) {
          // Maps and collections are recorded as a removeAll flag plus every entry, so applyToBean
          // later clears the target collection and adds these elements back; an empty source
          // collection yields only the flag.
          Map src = (Map) value;
          mapRemoveAll(prop);
          for (Object o : src.keySet()) {
            mapAdd(prop, o, src.get(o));
          }

        } else if (Collection.class.isAssignableFrom(type)) {
          Collection src = (Collection) value;
          setRemoveAll(prop);
          for (Object o : src) {
            setAdd(prop, o);
          }

        } else if (java.sql.Date.class.isAssignableFrom(type)) {
          // A java.sql.Date value passes both checks and ends up stored as is; any other
          // java.util.Date is converted by its millisecond value.
          if (value instanceof java.util.Date) {
            set(prop, new java.sql.Date(((java.util.Date) value).getTime()));
          }
          if (value instanceof java.sql.Date) {
            set(prop, value);
          }

        } else if (java.util.Date.class.isAssignableFrom(type)) {
          set(prop, value);

        } else if (type.isAssignableFrom(getter.getReturnType())) {
          set(prop, value);
        }
      } catch (Exception ex) {
        // ignore
      }
    }
  }

  @Override
  public String toString() {
    // The class name is followed directly by the data map's own toString.
    return getClass().getName() + data;
  }

  public String toFormattedString() {
    // Keys are listed sorted and right-aligned to the longest type-map property name; removeAll
    // flag keys also appear and may be wider. With properties id and name, id prints as "    id =
    // 7".
    int maxFieldNameLength = 0;
    for (String field : getTypeMap().keySet()) {
      maxFieldNameLength = Math.max(maxFieldNameLength, field.length());
    }
    StringBuilder sb = new StringBuilder(getClass().getName()).append(" [").append("\n");
    Formatter fmt = new Formatter(sb);

    final String format = "  %" + maxFieldNameLength + "s = %s\n";
    for (String key : new TreeSet<String>(data.keySet())) {
      fmt.format(Locale.GERMANY, format, key, data.get(key));
    }
    sb.append("]");
    return sb.toString();
  }

  @Override
  public boolean equals(Object obj) {

    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // Two instances of any subclasses with equal data are equal even when their classes differ;
    // hashCode follows the same map.
    if (!(obj instanceof AbstractUpdateBean)) {
      return false;
    }

    return data.equals(((AbstractUpdateBean) obj).data);
  }

  @Override
  public int hashCode() {
    return data.hashCode();
  }
}
