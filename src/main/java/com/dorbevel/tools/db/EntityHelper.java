/*
 * Collects entity ids as a list keeping order and duplicates, or as a set without duplicates; a
 * null collection gives null.
 */
package com.dorbevel.tools.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EntityHelper {

  public static List<Long> toIdList(Collection<? extends IEntity> values) {
    if (values == null) {
      return null;
    }
    List<Long> ret = new ArrayList<Long>();
    for (IEntity entity : values) {
      ret.add(entity.getId());
    }
    return ret;
  }

  public static Set<Long> toIdSet(Collection<? extends IEntity> values) {
    if (values == null) {
      return null;
    }
    Set<Long> ret = new HashSet<Long>();
    for (IEntity entity : values) {
      ret.add(entity.getId());
    }
    return ret;
  }
}
