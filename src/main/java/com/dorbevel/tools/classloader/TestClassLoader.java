/*
 * Loads classes from its own URLs before its parent, except for classes the parent has already
 * loaded, which it reuses. This means a class the parent already defined is not defined a second
 * time here. Each constructor turns its path into a canonical URL classpath.
 */
package com.dorbevel.tools.classloader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class TestClassLoader extends URLClassLoader{
	public TestClassLoader(ClassLoader parent, String path) throws IOException{
		this(parent,new URL[]{new File(path).getCanonicalFile().toURL()});
	}

	public TestClassLoader(ClassLoader parent,File path) throws IOException{
		this(parent,new URL[]{path.getCanonicalFile().toURL()});
	}
	
	public TestClassLoader(final ClassLoader parent,final URL[] classpath) throws IOException{
		super(classpath, parent);
	}

	@Override
	public Class<?> loadClass(String name,boolean resolve) throws ClassNotFoundException{
		Class c = this.findLoadedClass(name);
		if(c==null){
			c = this.findParentLoadedClass(name);
		}
		if(c==null){
			try{
				// A miss here is swallowed so the lookup falls through to the parent.
				c = this.findClass(name);
			}catch(ClassNotFoundException e){}
		}
		if(c==null){
			c = this.getParent().loadClass(name);
		}
		if(resolve){
			this.resolveClass(c);
		}
		return c;
	}
	
	/**
	 * Shared by all instances; it is filled lazily without synchronization, so two threads may
	 * both look it up, which only repeats the same assignment. It is set only once accessible.
	 */
	protected static Method findMethod;
	/**
	 * Calls the protected findLoadedClass on the parent by reflection; any failure is printed and
	 * treated as not loaded.
	 */
	protected Class findParentLoadedClass(String name){
		try{
			if(findMethod==null){
				Method method = ClassLoader.class.getDeclaredMethod("findLoadedClass", new Class[]{String.class});
				method.setAccessible(true);
				findMethod = method;
			}
			
			ClassLoader parent = this.getParent();
			return (Class)findMethod.invoke(parent, name);
		}catch(Throwable th){
			th.printStackTrace();
			return null;
		}
	}
}
