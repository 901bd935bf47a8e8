/*
 * Unchecked cast whose ClassCastException, if any, arises at the caller's assignment.
 */
package com.dorbevel.tools.collections;

public class CollectionCaster
{
	@SuppressWarnings("unchecked")
	public static <T> T cast(Object target)
	{
		return (T)target;
	}
}
