/*
 * Static helpers that copy arrays and iterables into lists, sets and maps, join or stringify
 * collections, and encode Long collections as comma-separated decimal or base 36 text.
 */
package com.dorbevel.tools.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionHelper
{
	/**
	 * The separator goes only between elements, so one element yields no separator, and a null
	 * element appears as "null".
	 */
	public static String join(Collection elements,String joinChars)
	{
		StringBuilder ret = new StringBuilder();
		
		for(Iterator i = elements.iterator();i.hasNext();)
		{
			ret.append(i.next());
			if(i.hasNext())
				ret.append(joinChars);
		}
		return ret.toString();
	}
	
	/**
	 * A null collection gives an empty array; null elements stay null in the result.
	 */
	public static String[] toStringArray(Collection elements)
	{
		if(elements==null)
			return new String[]{};
		
		String[] ret = new String[elements.size()];
		int pos = 0;
		for(Iterator i = elements.iterator();i.hasNext();)
		{
			Object o = i.next();
			ret[pos] = o==null?null:o.toString();
			pos++;
		}
		return ret;
	}
	
	/**
	 * Mutates elements, and the while loop removes every occurrence rather than just the first, so
	 * [a, a, b] minus [a] leaves [b].
	 */
	public static void subtract(Collection elements,Collection subtractElements)
	{
		for(Iterator i = subtractElements.iterator();i.hasNext();)
		{
			Object o = i.next();
			while(elements.contains(o))
			{
				elements.remove(o);
			}
		}
	}
	
	public static <T> List<T> asList(T element)
	{
		List<T> ret = new ArrayList<T>();
		ret.add(element);
		return ret;
	}
	
	/**
	 * The array is sized to the collection, so toArray fills it in place and this array is
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] toTypedArray(Class<T> type,Collection elements)
	{
		T[] array = (T[])Array.newInstance(type, elements.size());
		elements.toArray(array);
		return array;
	}
	
	public static <T> Set<T> asSet(Iterable<T> i)
	{
		Set<T> ret = new HashSet<T>();
		for(T t:i)
			ret.add(t);
		return ret;
	}
	
	public static <T> List<T> asList(Iterable<T> i)
	{
		List<T> ret = new ArrayList<T>();
		for(T t:i)
			ret.add(t);
		return ret;
	}
	
	public static <T> Set<T> asLinkedSet(Iterable<T> i)
	{
		Set<T> ret = new LinkedHashSet<T>();
		for(T t:i)
			ret.add(t);
		return ret;
	}
	
	public static <T> Set<T> asLinkedSet(T... values)
	{
		return CollectionHelper.asSet(new LinkedHashSet<T>(), values);
	}
	
	public static <T> Set<T> asSet(T... values)
	{
		return CollectionHelper.asSet(new HashSet<T>(), values);
	}
	
	/**
	 * Fills and returns the given set, so iteration order and duplicate handling follow that set's
	 * type.
	 */
	public static <T> Set<T> asSet(Set<T> targetSet,T... values)
	{
		for(T t:values)
			targetSet.add(t);
		return targetSet;
	}
	
	public static <T> List<T> asList(T... values)
	{
		List<T> ret = new ArrayList<T>();
		for(T t:values)
			ret.add(t);
		return ret;
	}
	
	/**
	 * Keys sit at even indexes and values at odd ones; a repeated key keeps its last value, so
	 * ("a","1","a","2") maps a to 2.
	 */
	public static <T> Map<T,T> asMap(Map<T,T> targetMap,T... keyValuePairs)
	{
		if(keyValuePairs.length%2!=0)
			throw new IllegalArgumentException("keyValuePairs must have an even number of values");
		
		for(int i=0;i<keyValuePairs.length;i+=2)
			targetMap.put(keyValuePairs[i],keyValuePairs[i+1]);
		
		return targetMap;
	}
	
	public static <T> Map<T,T> asMap(T... keyValuePairs)
	{
		return CollectionHelper.asMap(new HashMap<T,T>(),keyValuePairs);
	}
	
	public static <T> Map<T,T> asLinkedMap(T... keyValuePairs)
	{
		return CollectionHelper.asMap(new LinkedHashMap<T,T>(),keyValuePairs);
	}
	
	public static String encodeLongCollection(Collection<Long> values)
	{
		return encodeLongCollection(values,true);
	}
	
	/**
	 * With compress the numbers are written in base 36, so 35 becomes z and 36 becomes 10. A null
	 * collection gives null.
	 */
	public static String encodeLongCollection(Collection<Long> values,boolean compress)
	{
		if(values==null)
			return null;
		
		StringBuilder sb = new StringBuilder();
		for(Long l:values)
		{
			if(sb.length()>0)
				sb.append(",");
			
			sb.append(compress?Long.toString(l,36):Long.toString(l));
		}
		
		return sb.toString();
	}
	
	public static Collection<Long> decodeLongCollection(String encodedValue)
	{
		return decodeLongCollection(encodedValue, true);
	}
	
	/**
	 * Decode with the same compress flag used to encode. Pieces that fail to parse are dropped
	 * silently, so "10,x" read as decimal yields [10].
	 */
	public static Collection<Long> decodeLongCollection(String encodedValue,boolean compress)
	{
		if(encodedValue==null)
			return null;
		
		Collection<Long> result = new ArrayList<Long>();
		for(String s:encodedValue.split(","))
		{
			try
			{
			    result.add(compress?Long.parseLong(s, 36):Long.parseLong(s)); 
			}catch(Exception e){}
		}
		return result;
	}
}
