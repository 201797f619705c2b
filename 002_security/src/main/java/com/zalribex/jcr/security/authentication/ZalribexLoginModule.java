/*
 * Plugs Zalribex credentials into the repository's login module lifecycle. Initialisation
 * registers a session listener built around the principal provider's membership cache. For each
 * login, getPrincipal resolves a principal: anonymous for null credentials, a provider lookup for
 * Zalribex credentials, and a password-checked repository user for simple credentials.
 * getAuthentication then returns a ZalribexCredentialsAuthentication when that class can handle
 * the credentials. The principal provider must be a ZalribexPrincipalProvider, since several
 * methods cast it.
 */
package com.zalribex.jcr.security.authentication;

import com.zalribex.jcr.ZalribexCredentials;
import com.zalribex.jcr.security.ZalribexPrincipalProvider;
import com.zalribex.jcr.security.ZalribexSessionListener;
import com.zalribex.jcr.security.principal.AnonymousPrincipal;

import java.security.Principal;
import java.util.Map;

import javax.jcr.Credentials;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.SessionListener;
import org.apache.jackrabbit.core.security.authentication.AbstractLoginModule;
import org.apache.jackrabbit.core.security.authentication.Authentication;
import org.apache.jackrabbit.core.security.authentication.CryptedSimpleCredentials;

/**
 * Login module that checks Zalribex credentials against the tenant database
 * and simple credentials against the repository's user manager.
 */
public class ZalribexLoginModule extends AbstractLoginModule {

	private SessionImpl session;
	private SessionListener sessionListener;

	@Override
	protected void doInit(CallbackHandler callbackHandler, Session session, Map options) throws LoginException {
		// The cast to SessionImpl is needed for addListener here and for getUserManager in
		// getPrincipal.
		this.session = (SessionImpl) session;
		sessionListener = new ZalribexSessionListener(((ZalribexPrincipalProvider) principalProvider).getMembershipCache());
		this.session.addListener(sessionListener);
	}

	@Override
	protected boolean impersonate(Principal principal, Credentials credentials) throws RepositoryException, LoginException {
		// Impersonation is always refused.
		return false;
	}

	@Override
	protected Authentication getAuthentication(Principal principal, Credentials creds) throws RepositoryException {
		Authentication authentication = new ZalribexCredentialsAuthentication((ZalribexPrincipalProvider) principalProvider);
		if (authentication.canHandle(creds)) {
			return authentication;
		} else {
			return null;
		}
	}

	@Override
	protected Principal getPrincipal(Credentials credentials) {
		if (credentials == null) {
			return new AnonymousPrincipal();
		} else if (ZalribexCredentials.isInstance(credentials)) {
			ZalribexCredentials zalribexCredentials = null;
			try {
				zalribexCredentials = ZalribexCredentials.cast(credentials);
			} catch (Exception e) {
				return null;
			}
			// The provider is queried with the credentials' string form rather than the bare user
			// ID.
			return principalProvider.getPrincipal(zalribexCredentials.toString());
		} else if (credentials instanceof SimpleCredentials) {
			String userID = getUserID(credentials);
			try {
				Authorizable authorizable = session.getUserManager().getAuthorizable(userID);
				if (authorizable != null && !authorizable.isGroup()) {
					User user = (User) authorizable;
					// Simple credentials are checked here against the stored crypted password,
					// because ZalribexCredentialsAuthentication accepts them without a check.
					if (!((CryptedSimpleCredentials) user.getCredentials()).matches((SimpleCredentials) credentials))
						return null;
					// A disabled user, a group, an unknown ID or any exception all end in a null
					// principal.
					if (!user.isDisabled()) {
						return user.getPrincipal();
					}
				}
				return null;
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	protected boolean supportsCredentials(Credentials creds) {
		// Adds Zalribex credentials to whatever the superclass already accepts.
		return super.supportsCredentials(creds) || ZalribexCredentials.isInstance(creds);
	}

	@Override
	protected String getUserID(Credentials credentials) {
		if (credentials == null) {
			// anonymousId comes from the superclass; getPrincipal likewise treats null credentials
			// as anonymous.
			return anonymousId;
		} else if (ZalribexCredentials.isInstance(credentials)) {
			ZalribexCredentials zalribexCredentials = null;
			try {
				zalribexCredentials = ZalribexCredentials.cast(credentials);
			} catch (Exception e) {
				return null;
			}
			return zalribexCredentials.getUserID();
		}
		return super.getUserID(credentials);
	}
}
