/*
 * Applies the set changes recorded in an AbstractUpdateBean to an existing set, and lists
 * per-property differences between two beans of the same class.
 */
package com.dorbevel.tools.db;

import com.dorbevel.tools.lang.ObjectHelper;
import com.dorbevel.tools.text.StringHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UpdateBeanHelper
{
	public static interface UpdateDataConverter<TFrom, TTo>
	{
		TTo convert(TFrom value);
	}

	/**
	 * A removeAll flag clears oldValues in place. Each map entry's key is then converted: a true
	 * value adds the result and a false value removes it, and a null result is skipped. A null set
	 * becomes a new HashSet on the first add, so the result is either the caller's own set or a
	 * new one.
	 */
	public static <T> Set<T> applySetToSet(Class<T> clazz, Set<T> oldValues, AbstractUpdateBean updateBean, String propertyName, UpdateDataConverter<?, T> dataConverter)
	{
		Set<T> newValues = oldValues;

		if (updateBean.setHasRemoveAll(propertyName) && (newValues != null))
		{
			newValues.clear();
		}
		if (updateBean.has(propertyName))
		{
			@SuppressWarnings("unchecked")
			Map<?, Boolean> map = (Map<?, Boolean>) updateBean.get(propertyName);

			for (Map.Entry<?, Boolean> updateInfo : map.entrySet())
			{
				@SuppressWarnings("unchecked")
				T entity = (T) ((UpdateDataConverter) dataConverter).convert(updateInfo.getKey());

				if (entity != null)
				{
					if (updateInfo.getValue().booleanValue())
					{
						if (newValues == null)
						{
							newValues = new HashSet<T>();
						}
						newValues.add(entity);
					} else
					{
						if (newValues != null)
						{
							newValues.remove(entity);
						}
					}
				}
			}
		}

		return newValues;
	}

	public static Map<String, String> findChanges(AbstractUpdateBean oldBean, AbstractUpdateBean newBean)
	{
		if (oldBean.getClass() != newBean.getClass())
			throw new IllegalArgumentException("Beans must be of the same type!");

		Map<String, String> result = new HashMap<String, String>();

		for (Map.Entry<String, Class<?>> field : oldBean.getTypeMap().entrySet())
		{
			String name = field.getKey();
			Class<?> type = field.getValue();

			Object oldValue = oldBean.data.get(name);
			Object newValue = newBean.data.get(name);

			// null and empty strings count as equal, so changing one into the other is not
			// reported.
			if ((type == String.class) && StringHelper.isEmpty((String) oldValue) && StringHelper.isEmpty((String) newValue))
			{
				// ignore changes between empty and null strings
				continue;
			}

			if (ObjectHelper.equals(oldValue, newValue))
				continue;

			// Entries read like "a -> b"; a null value prints as null.
			result.put(name, oldValue + " -> " + newValue);
		}

		return result;
	}
}
