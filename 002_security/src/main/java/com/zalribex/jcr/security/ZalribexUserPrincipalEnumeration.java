/*
 * Adapts an Iterator of principals to the Enumeration that java.security.acl.Group.members
 * returns, delegating each call.
 */
package com.zalribex.jcr.security;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Iterator;

public class ZalribexUserPrincipalEnumeration implements Enumeration<Principal> {

	private final Iterator<? extends Principal> iterator;

	public ZalribexUserPrincipalEnumeration(Iterator<? extends Principal> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	@Override
	public Principal nextElement() {
		return iterator.next();
	}
}
