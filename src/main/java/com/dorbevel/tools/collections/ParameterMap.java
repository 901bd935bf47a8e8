/*
 * Wraps a map of named parameters and reads values through typed getters that convert what is
 * stored under a name using ObjectHelper. Write handling comes from CopyOnWriteMap, with
 * copyOnWrite chosen by whether the source may be modified. The readOnly flag blocks
 * writableContent entirely. Each getter with a default passes false to the conversion where its
 * plain overload passes true, and returns the default when the result is null.
 */
package com.dorbevel.tools.collections;

import com.dorbevel.tools.lang.ObjectHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ParameterMap extends CopyOnWriteMap{
	/**
	 * Checked only in writableContent; reads are never affected.
	 */
	protected boolean readOnly;
	
	/**
	 * The fresh HashMap belongs to this instance, so it counts as modifiable and copyOnWrite is
	 * false.
	 */
	public ParameterMap(){
		this(new HashMap(),true);
	}
	
	/**
	 * A caller's map is treated as not modifiable, so copyOnWrite is set.
	 */
	public  ParameterMap(Map<String,Object> source){
		this(source,false);
	}
	
	/**
	 * Returns the argument itself when it is already a ParameterMap, so its readOnly and copy
	 * state carry over and no wrapper is stacked.
	 */
	public static ParameterMap get(Map<String,Object> source)
	{
		if(source instanceof ParameterMap)
			return (ParameterMap)source;
		
		return new ParameterMap(source);
	}
	
	public ParameterMap(Map<String,Object> source,boolean sourceMapModifiable){
		super(source);
		this.copyOnWrite = !sourceMapModifiable;
	}
	
	public void setReadOnly(boolean value){
		this.readOnly = value;
	}
	
	public boolean isReadOnly(){
		return this.readOnly;
	}
	
	@Override
	protected synchronized Map<String,Object> writableContent(){
		if(this.readOnly){
			throw new UnsupportedOperationException("This ParameterMap is read only.");
		}
		return super.writableContent();
	}
	
	public Object getObject(String name){
		return ObjectHelper.getFirstNotNullArrayElement(this.content.get(name));
	}

	public Object[] getObjects(String name){
		return ObjectHelper.getAsArray(this.content.get(name));
	}
	
	public String getString(String name){
		return ObjectHelper.convertFirstObjectTo(ObjectHelper.CONVERT_TO_STRING,this.content.get(name),true);
	}
	
	public String getString(String name,String defaultValue){
		String result = ObjectHelper.convertFirstObjectTo(ObjectHelper.CONVERT_TO_STRING,this.content.get(name),true);
		return result != null?result:defaultValue;
	}
	
	public String getNonemptyString(String name){
		return ObjectHelper.convertFirstObjectTo(ObjectHelper.CONVERT_TO_NONEMPTY_STRING,this.content.get(name),true);
	}
	
	public String getNonemptyString(String name,String defaultValue){
		String result = ObjectHelper.convertFirstObjectTo(ObjectHelper.CONVERT_TO_NONEMPTY_STRING,this.content.get(name),true);
		return result != null?result:defaultValue;
	}
	
	/**
	 * Passes true to the conversion, unlike the defaulted overload below.
	 */
	public Long getLong(String name){
		return ObjectHelper.convertFirstObjectTo(ObjectHelper.CONVERT_TO_LONG,this.content.get(name),true);
	}
	
	/**
	 * Boxes the default and unboxes the result, which is non-null because the boxed default is.
	 */
	public long getLong(String name,long defaultValue){
		return getLong(name, Long.valueOf(defaultValue));
	}
	
	public Long getLong(String name,Long defaultValue){
		Long result = ObjectHelper.convertFirstObjectTo(ObjectHelper.CONVERT_TO_LONG,this.content.get(name),false);
		return result != null?result:defaultValue;
	}
	
	public Boolean getBoolean(String name){
		return ObjectHelper.convertFirstObjectTo(ObjectHelper.CONVERT_TO_BOOLEAN,this.content.get(name),true);
	}
	
	/**
	 * Same boxing as getLong: the non-null default ensures unboxing succeeds.
	 */
	public boolean getBoolean(String name,boolean defaultValue){
		return getBoolean(name, Boolean.valueOf(defaultValue));
	}
	
	public Boolean getBoolean(String name,Boolean defaultValue){
		Boolean result = ObjectHelper.convertFirstObjectTo(ObjectHelper.CONVERT_TO_BOOLEAN,this.content.get(name),false);
		return result != null?result:defaultValue;
	}
	
	public Date getDate(String name,String format){
		// The format is handed through to the date conversion unchanged.
		return ObjectHelper.convertFirstObjectTo(ObjectHelper.CONVERT_TO_DATE,this.content.get(name),true,format);
	}
	
	public Date getDate(String name,String format,Date defaultValue){
		Date result = ObjectHelper.convertFirstObjectTo(ObjectHelper.CONVERT_TO_DATE,this.content.get(name),false,format);
		return result != null?result:defaultValue;
	}
	
	public <T extends Enum<T>> T getEnumByName(String name,Class<T> enumType){
		return ObjectHelper.convertToEnumByName(this.content.get(name), enumType, true);
	}
	
	public <T extends Enum<T>> T getEnumByName(String name,Class<T> enumType,T defaultValue){
		// Like the other defaulted getters, a name that matches no constant yields the default.
		T result = ObjectHelper.convertToEnumByName(this.content.get(name), enumType, false);
		return result != null?result:defaultValue;
	}
	
	public <T extends Enum<T>> T[] getEnumsByName(String name,Class<T> enumType,boolean throwErrors){
		return ObjectHelper.convertToEnumsByName(this.content.get(name), enumType, throwErrors);
	}
}
