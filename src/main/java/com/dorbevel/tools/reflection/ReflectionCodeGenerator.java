/*
 * Prints one generated text line per qualifying field of a class, replacing every {name} in a
 * template with the field name and writing the result to standard error; the two public methods
 * differ only in the template used.
 */
package com.dorbevel.tools.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ReflectionCodeGenerator {
    
    public static void generateCGICode(Class source) throws Exception{
        generateForProtectedFields(source, "{name}=cgi.getParameter(\"{name}\",{name});");   
    }
    
    public static void generateHibernateMapping(Class source) throws Exception{
        generateForProtectedFields(source, "<property name=\"{name}\"/>");
    }
    
    
    private static void generateForProtectedFields(Class source, String template) throws Exception{
        Field[] fields = source.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // Compares the whole modifier set, so only fields declared with protected alone
            // qualify; protected static or protected final fields are skipped.
            if(field.getModifiers() == Modifier.PROTECTED)
                generateForField(field, template);
        }
    }
    
    private static void generateForField(Field field, String template) throws Exception{
        template = template.replaceAll("\\{name\\}", field.getName());
        System.err.println(template);
    }
    
    
    
    
}
