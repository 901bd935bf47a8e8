package com.dorbevel.tools.lang;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Null-safe helpers for single values and arrays of values, as request parameters come.
 */
public class ObjectHelper {
	
	/**
	 * Converts a value that is not null; throws an IllegalArgumentException when it cannot.
	 */
	public static interface Converter<T> {
		/**
		 * format is read only by CONVERT_TO_DATE; the other converters ignore it.
		 */
		T convert(Object value, String format);
	}
	
	public static final Converter<String> CONVERT_TO_STRING = new Converter<String>(){
		public String convert(Object value, String format){
			return String.valueOf(value);
		}
	};
	
	/**
	 * A blank string gives null.
	 */
	public static final Converter<String> CONVERT_TO_NONEMPTY_STRING = new Converter<String>(){
		public String convert(Object value, String format){
			String result = String.valueOf(value);
			// The trimmed text decides blankness, but a non-blank value is returned untrimmed,
			// e.g. " a " stays " a ".
			return result.trim().length() == 0?null:result;
		}
	};
	
	public static final Converter<Long> CONVERT_TO_LONG = new Converter<Long>(){
		public Long convert(Object value, String format){
			if(value instanceof Number)
				return ((Number)value).longValue();
			// A Number is truncated, e.g. 4.9 gives 4. Bad text throws NumberFormatException,
			// which is an IllegalArgumentException and so meets the Converter contract.
			return Long.valueOf(String.valueOf(value).trim());
		}
	};
	
	public static final Converter<Boolean> CONVERT_TO_BOOLEAN = new Converter<Boolean>(){
		public Boolean convert(Object value, String format){
			if(value instanceof Boolean)
				return (Boolean)value;
			String text = String.valueOf(value).trim();
			// Only "true" or "false" in any case is accepted. "1" or "yes" throws rather than
			// giving false.
			if("true".equalsIgnoreCase(text))
				return Boolean.TRUE;
			if("false".equalsIgnoreCase(text))
				return Boolean.FALSE;
			throw new IllegalArgumentException("Not a boolean: " + text);
		}
	};
	
	/**
	 * A String is parsed with the SimpleDateFormat pattern given as format.
	 */
	public static final Converter<Date> CONVERT_TO_DATE = new Converter<Date>(){
		public Date convert(Object value, String format){
			if(value instanceof Date)
				return (Date)value;
			try{
				// A new SimpleDateFormat per call, since instances are not thread-safe. format
				// must not be null. The default lenient parsing rolls "32.01.2024" into February.
				return new SimpleDateFormat(format).parse(String.valueOf(value));
			}catch(ParseException ex){
				throw new IllegalArgumentException("Not a date (" + format + "): " + value, ex);
			}
		}
	};
	
	public static boolean equals(Object a, Object b){
		return a == null?b == null:a.equals(b);
	}
	
	/**
	 * An array gives its first element that is not null, anything else itself.
	 */
	public static Object getFirstNotNullArrayElement(Object value){
		// Only Object[] counts as an array; an int[] is returned as itself. An empty or all-null
		// array gives null.
		if(value instanceof Object[]){
			for(Object element : (Object[])value){
				if(element != null)
					return element;
			}
			return null;
		}
		return value;
	}
	
	public static Object[] getAsArray(Object value){
		// An Object[] is returned as it is, not copied. null stays null.
		if(value == null || value instanceof Object[])
			return (Object[])value;
		return new Object[]{value};
	}
	
	public static <T> T convertFirstObjectTo(Converter<T> converter, Object value, boolean throwErrors){
		return convertFirstObjectTo(converter, value, throwErrors, null);
	}
	
	/**
	 * Converts the first element that is not null; a value that cannot be converted throws an
	 * IllegalArgumentException when throwErrors is set, else gives null.
	 */
	public static <T> T convertFirstObjectTo(Converter<T> converter, Object value, boolean throwErrors, String format){
		Object first = getFirstNotNullArrayElement(value);
		// Converters are never called with null.
		if(first == null)
			return null;
		try{
			return converter.convert(first, format);
		}catch(IllegalArgumentException ex){
			// Only IllegalArgumentException is caught; any other exception propagates whatever
			// throwErrors says.
			if(throwErrors)
				throw ex;
			return null;
		}
	}
	
	public static <T extends Enum<T>> T convertToEnumByName(Object value, Class<T> enumType, boolean throwErrors){
		Object first = getFirstNotNullArrayElement(value);
		if(first == null)
			return null;
		try{
			// Names must match exactly, case included.
			return Enum.valueOf(enumType, String.valueOf(first));
		}catch(IllegalArgumentException ex){
			if(throwErrors)
				throw ex;
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Enum<T>> T[] convertToEnumsByName(Object value, Class<T> enumType, boolean throwErrors){
		Object[] values = getAsArray(value);
		if(values == null)
			return null;
		// Array.newInstance builds a real enumType[], which makes the unchecked cast hold. The
		// result has the input's length, e.g. {"OFF","x"} with throwErrors off gives {OFF, null}.
		T[] result = (T[])Array.newInstance(enumType, values.length);
		for(int i = 0; i < values.length; i++){
			result[i] = convertToEnumByName(values[i], enumType, throwErrors);
		}
		return result;
	}
}
