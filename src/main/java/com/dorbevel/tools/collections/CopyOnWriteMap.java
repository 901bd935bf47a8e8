/*
 * Reads go straight to content, while every write goes through writableContent(): put, remove,
 * clear, and also setValue and remove on entries from entrySet(). When copyOnWrite is set,
 * writableContent() first swaps content for a HashMap copy and clears the flag. The entry iterator
 * remembers the map it started on. If a copy is made during iteration, later removals go to the
 * copy by key, and the old map is still walked.
 */
package com.dorbevel.tools.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map over a source map that is copied before the first write while copyOnWrite is set, so the
 * source map is never changed. Every write, the views' included, goes through writableContent().
 */
public class CopyOnWriteMap extends AbstractMap<String,Object>{
	/**
	 * The map all calls use. It starts as the caller's source and is replaced by a private HashMap
	 * copy on the first write made while copyOnWrite is true.
	 */
	protected Map<String,Object> content;
	/**
	 * Defaults to false, so writes change the source map itself until this is set.
	 * writableContent() clears it after copying, so each setting causes one copy at most.
	 */
	protected boolean copyOnWrite;
	
	public CopyOnWriteMap(Map<String,Object> source){
		this.content = source;
	}
	
	/**
	 * Synchronized so callers of this method see a single copy made per setting of the flag.
	 */
	protected synchronized Map<String,Object> writableContent(){
		if(this.copyOnWrite){
			this.content = new HashMap<String,Object>(this.content);
			this.copyOnWrite = false;
		}
		return this.content;
	}
	
	@Override
	public Object get(Object key){
		return this.content.get(key);
	}
	
	@Override
	public boolean containsKey(Object key){
		return this.content.containsKey(key);
	}
	
	@Override
	public int size(){
		return this.content.size();
	}
	
	@Override
	public Object put(String key,Object value){
		return writableContent().put(key, value);
	}
	
	@Override
	public Object remove(Object key){
		return writableContent().remove(key);
	}
	
	@Override
	public void clear(){
		writableContent().clear();
	}
	
	@Override
	public Set<Map.Entry<String,Object>> entrySet(){
		return new AbstractSet<Map.Entry<String,Object>>(){
			@Override
			public int size(){
				return content.size();
			}
			
			@Override
			public Iterator<Map.Entry<String,Object>> iterator(){
				// The map this iteration runs over, kept so remove() can tell whether a copy has
				// replaced content since.
				final Map<String,Object> source = content;
				final Iterator<Map.Entry<String,Object>> it = source.entrySet().iterator();
				return new Iterator<Map.Entry<String,Object>>(){
					private Map.Entry<String,Object> last;
					
					public boolean hasNext(){
						return it.hasNext();
					}
					
					public Map.Entry<String,Object> next(){
						last = it.next();
						return new SimpleEntry<String,Object>(last){
							private static final long serialVersionUID = 1L;
							
							@Override
							public Object setValue(Object value){
								// put goes through writableContent(), so the live map or its new
								// copy changes. super.setValue then updates this detached entry so
								// its getValue agrees.
								Object old = put(getKey(), value);
								super.setValue(value);
								return old;
							}
						};
					}
					
					public void remove(){
						Map<String,Object> target = writableContent();
						// With no copy made, the iterator itself removes the entry and stays
						// valid. After a copy, the source is left as it is and the key of the last
						// returned entry is removed from the copy instead.
						if(target == source)
							it.remove();
						else
							target.remove(last.getKey());
					}
				};
			}
		};
	}
}
