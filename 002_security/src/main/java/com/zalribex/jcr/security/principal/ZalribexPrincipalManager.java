/*
 * Principal manager that uses the given providers but returns the shared EveryonePrincipal
 * instance as the everyone principal.
 */
package com.zalribex.jcr.security.principal;

import java.security.Principal;

import javax.jcr.Session;

import org.apache.jackrabbit.core.security.principal.EveryonePrincipal;
import org.apache.jackrabbit.core.security.principal.PrincipalManagerImpl;
import org.apache.jackrabbit.core.security.principal.PrincipalProvider;

public class ZalribexPrincipalManager extends PrincipalManagerImpl {

	public ZalribexPrincipalManager(Session session,
			PrincipalProvider[] providers) {
		super(session, providers);
	}
	
	@Override
	public Principal getEveryone() {
		return EveryonePrincipal.getInstance();
	}

}
