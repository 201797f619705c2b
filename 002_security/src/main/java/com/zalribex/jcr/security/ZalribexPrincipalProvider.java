/*
 * Jackrabbit principal provider that turns principal names into Zalribex principals through
 * ZalribexPrincipalFactory and answers group membership from its ZalribexMembershipCache. The
 * cache calls back into getConnection to reach a tenant's database. init must run first, because
 * getConnection substitutes the tenant into the tenantUrl it reads; e.g.
 * "jdbc:derby:/h/tenants/{tenant}" with "acme" gives "jdbc:derby:/h/tenants/acme". Lookups only
 * resolve exact names, and listing all principals yields nothing.
 */
package com.zalribex.jcr.security;

import com.zalribex.jcr.security.principal.ZalribexGroupPrincipal;
import com.zalribex.jcr.security.principal.ZalribexPrincipal;
import com.zalribex.jcr.security.principal.ZalribexPrincipalFactory;

import java.security.Principal;
import java.security.acl.Group;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.jcr.Session;

import org.apache.jackrabbit.api.security.principal.PrincipalIterator;
import org.apache.jackrabbit.api.security.principal.PrincipalManager;
import org.apache.jackrabbit.core.security.principal.EveryonePrincipal;
import org.apache.jackrabbit.core.security.principal.PrincipalIteratorAdapter;
import org.apache.jackrabbit.core.security.principal.PrincipalProvider;

/**
 * Principal provider for Zalribex principals, whose groups come from the tenant's database.
 * Param <code>tenantUrl</code> is the JDBC URL of a tenant's database, with <code>{tenant}</code>
 * standing for the tenant's name.
 */
public class ZalribexPrincipalProvider implements PrincipalProvider {

	/**
	 * tenantUrl is null until init runs, and getConnection would then throw a
	 * NullPointerException.
	 */
	private String tenantUrl;

	/**
	 * The cache is given this provider, so the provider and cache refer to each other and the
	 * cache reaches the databases through this tenantUrl.
	 */
	private final ZalribexMembershipCache membershipCache = new ZalribexMembershipCache(this);

	@Override
	public void init(Properties options) {
		tenantUrl = options.getProperty("tenantUrl");
	}

	public Connection getConnection(String tenant) throws ExecutionException, SQLException {
		// replace substitutes every occurrence of "{tenant}", not only the first.
		return DriverManager.getConnection(tenantUrl.replace("{tenant}", tenant));
	}

	public ZalribexMembershipCache getMembershipCache() {
		return membershipCache;
	}

	@Override
	public Principal getPrincipal(String principalName) {
		ZalribexPrincipal principal;
		try {
			// Any failure of the factory means the name is unknown, so the result is null; names
			// without a class prefix, such as "admin", also come back null.
			principal = ZalribexPrincipalFactory.getInstance().newInstance(principalName);
		} catch (Exception e) {
			return null;
		}
		// A group gets this provider so that its isMember and members calls can reach the
		// membership cache.
		if (principal instanceof ZalribexGroupPrincipal) {
			((ZalribexGroupPrincipal) principal).setPrincipalProvider(this);
		}
		return principal;
	}

	@Override
	public PrincipalIterator findPrincipals(String simpleFilter) {
		return findPrincipals(simpleFilter, PrincipalManager.SEARCH_TYPE_ALL);
	}

	@Override
	public PrincipalIterator findPrincipals(String simpleFilter, int searchType) {
		// The filter is taken as a complete principal name, not a pattern, so the result has at
		// most one principal.
		Principal principal = getPrincipal(simpleFilter);
		// The empty result also covers a group found in a search for non-groups and a non-group
		// found in a search for groups.
		if (principal == null
				|| (searchType == PrincipalManager.SEARCH_TYPE_GROUP && !(principal instanceof Group))
				|| (searchType == PrincipalManager.SEARCH_TYPE_NOT_GROUP && principal instanceof Group)) {
			return PrincipalIteratorAdapter.EMPTY;
		}
		return new PrincipalIteratorAdapter(Collections.singleton(principal));
	}

	/**
	 * Tenants can't be listed, so neither can their principals.
	 */
	@Override
	public PrincipalIterator getPrincipals(int searchType) {
		return PrincipalIteratorAdapter.EMPTY;
	}

	@Override
	public PrincipalIterator getGroupMembership(Principal principal) {
		// The cached set is copied first because it is shared; adding Everyone to it directly
		// would change the cache. Every principal gets Everyone, even one with no tenant and an
		// empty membership.
		Set<Principal> groups = new HashSet<Principal>(membershipCache.getMembership(principal));
		groups.add(EveryonePrincipal.getInstance());
		return new PrincipalIteratorAdapter(groups);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean canReadPrincipal(Session session, Principal principalToRead) {
		// Every principal is readable by every session.
		return true;
	}
}
