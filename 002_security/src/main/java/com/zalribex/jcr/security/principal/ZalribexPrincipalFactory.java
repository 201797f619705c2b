/*
 * Rebuilds a principal from the full name produced by AbstractZalribexPrincipal.toString, loading
 * the class named before the first colon.
 */
package com.zalribex.jcr.security.principal;

import java.lang.reflect.InvocationTargetException;

public class ZalribexPrincipalFactory {
	
	private static ZalribexPrincipalFactory factory;
	
	public static ZalribexPrincipalFactory getInstance() {
		if(factory == null) {
			factory = new ZalribexPrincipalFactory();
		}
		return factory;
	}
	
	public ZalribexPrincipal newInstance(String name) throws InstantiationException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// For 'pkg.Cls:u1#t1' the type is 'pkg.Cls', the tenant 't1' and the name 'u1'. With no
		// '#' after the colon, the tenant stays empty and the name runs to the end. A name without
		// a colon gives null.
		int i = name.indexOf(":");
		if(i != -1) {
			String type = name.substring(0, i);
			String tenant = "";
			int j = name.lastIndexOf("#");
			if(j != -1 && i < j) {
				tenant = name.substring(j+1);
			}else {
				j = name.length();
			}
			String principalName = name.substring(i+1,j);
			ZalribexPrincipal principal = null;
			try {
				principal = (ZalribexPrincipal) getClass().getClassLoader().loadClass(type).getConstructor(String.class, String.class).newInstance(principalName,tenant);
			}catch (NoSuchMethodException e) {
				// Classes without a (String, String) constructor, such as AnonymousPrincipal, are
				// built with their no-argument constructor.
				principal = (ZalribexPrincipal) getClass().getClassLoader().loadClass(type).newInstance();
			}
			return principal;
		}
		return null;
	}
	
}
