package com.dorbevel.tools.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**Orders elements by their parent child relation into a tree order, where every element
 * is directly followed by its descendants.
 */
public class ParentChildSorter
{
	/**Builds a tree ordered list starting at the elements whose parent is null. Parents always
	 * come before their children.
	 */
	public static <T> List<T> sortByParentChildRelation(Collection<T> items,ParentChildRelator<T> relator)
	{
		return sortByParentChildRelation(items, relator, null);
	}
	
	/**
	 * Items whose parent is not itself in the collection (and not null) are never reached and are
	 * left out of the result. A cycle of parents is also unreachable from null, so it cannot
	 * recurse forever.
	 */
	public static <T> List<T> sortByParentChildRelation(Collection<T> items,ParentChildRelator<T> relator,Comparator<T> optionalChildComparator)
	{
		// A LinkedHashMap keeps siblings in input order when no comparator is given.
		Map<T, List<T>> parentChildMap = new LinkedHashMap<T, List<T>>();
		
		for (T item : items)
		{
			T parent = relator.getParent(item);
			List<T> children = parentChildMap.get(parent);
			if (children == null)
			{
				children = new ArrayList<T>();
				parentChildMap.put(parent, children);
			}
			
			children.add(item);
		}
		
		List<T> result = new ArrayList<T>(items.size());
		recursiveAddChildrenOf(result, parentChildMap, null, optionalChildComparator);
		return result;
	}
	
	protected static <T> void recursiveAddChildrenOf(List<T> targetList,Map<T, List<T>> parentChildMap,T parent,Comparator<T> optionalChildComparator)
	{
		// Removing each parent's list as it is visited keeps every item from being emitted twice.
		List<T> items = parentChildMap.remove(parent);
		if(optionalChildComparator!=null && items!=null && items.size()>1)
		{
			Collections.sort(items,optionalChildComparator);
		}
		if (items != null)
		{
			for(T item : items)
			{
				targetList.add(item);
				recursiveAddChildrenOf(targetList,parentChildMap,item,optionalChildComparator);
			}
		}
	}
	
	public static interface ParentChildRelator<T>
	{
		public T getParent(T item);
	}
}
