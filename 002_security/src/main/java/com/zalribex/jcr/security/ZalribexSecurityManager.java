/*
 * Gives each session a ZalribexPrincipalManager built over all registered principal providers, in
 * place of Jackrabbit's default principal manager.
 */
package com.zalribex.jcr.security;

import com.zalribex.jcr.security.principal.ZalribexPrincipalManager;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.security.principal.PrincipalManager;
import org.apache.jackrabbit.core.DefaultSecurityManager;
import org.apache.jackrabbit.core.SessionImpl;

/**
 * Security manager whose sessions get a ZalribexPrincipalManager.
 */
public class ZalribexSecurityManager extends DefaultSecurityManager {

	@Override
	protected PrincipalManager createPrincipalManager(SessionImpl session) throws RepositoryException {
		return new ZalribexPrincipalManager(session, getPrincipalProviderRegistry().getProviders());
	}
}
