/*
 * On each logout, loggedOut empties the whole membership cache for all users and tenants; the
 * session argument is never used, so null is accepted.
 */
package com.zalribex.jcr.security;

import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.SessionListener;

/**
 * Clears the membership cache once its session has logged out.
 */
public class ZalribexSessionListener implements SessionListener {

	private final ZalribexMembershipCache membershipCache;

	public ZalribexSessionListener(ZalribexMembershipCache membershipCache) {
		this.membershipCache = membershipCache;
	}

	@Override
	public void loggingOut(SessionImpl session) {
	}

	@Override
	public void loggedOut(SessionImpl session) {
		membershipCache.clear();
	}
}
