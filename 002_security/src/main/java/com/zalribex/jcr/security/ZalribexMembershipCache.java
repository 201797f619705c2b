/*
 * Caches group memberships in two maps keyed by principal name: the groups of a user and the users
 * of a group. Both lookups go through read, which on a miss opens a connection to the principal's
 * tenant database through the provider and runs the query with the principal's Zalribex name. It
 * turns each row into a principal of the same tenant and stores the set. Entries stay until clear
 * empties both maps, as ZalribexSessionListener.loggedOut does.
 */
package com.zalribex.jcr.security;

import com.zalribex.jcr.security.principal.ZalribexGroupPrincipal;
import com.zalribex.jcr.security.principal.ZalribexPrincipal;
import com.zalribex.jcr.security.principal.ZalribexUserPrincipal;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group memberships read from the tenant databases (table user_login_security_group),
 * kept until the cache is cleared.
 */
public class ZalribexMembershipCache {

	private static final Logger log = LoggerFactory.getLogger(ZalribexMembershipCache.class);

	private final ZalribexPrincipalProvider principalProvider;

	/**
	 * Concurrent maps, because lookups may come from several sessions at once.
	 */
	private final Map<String, Set<Principal>> memberships = new ConcurrentHashMap<String, Set<Principal>>();
	private final Map<String, Set<Principal>> members = new ConcurrentHashMap<String, Set<Principal>>();

	public ZalribexMembershipCache(ZalribexPrincipalProvider principalProvider) {
		this.principalProvider = principalProvider;
	}

	/**
	 * The groups of a member.
	 */
	public Set<Principal> getMembership(Principal member) {
		// With groups set to true, each row is a group id and becomes a ZalribexGroupPrincipal of
		// the member's tenant.
		return read(memberships, member, "select group_id from user_login_security_group where user_login_id=?", true);
	}

	/**
	 * The users of a group.
	 */
	public Set<Principal> getMembers(ZalribexGroupPrincipal group) {
		// With groups set to false, each row is a user_login_id and becomes a
		// ZalribexUserPrincipal of the group's tenant.
		return read(members, group, "select user_login_id from user_login_security_group where group_id=?", false);
	}

	public void clear() {
		memberships.clear();
		members.clear();
	}

	private Set<Principal> read(Map<String, Set<Principal>> cache, Principal principal, String statement, boolean groups) {
		Set<Principal> principals = cache.get(principal.getName());
		// A hit returns the cached set itself and not a copy, so callers must not change it; the
		// provider copies it before adding Everyone.
		if (principals != null) return principals;
		principals = new HashSet<Principal>();
		// Principals that are not Zalribex principals or that have no tenant get an empty set,
		// because there is no database to ask; that set is not cached.
		if (!(principal instanceof ZalribexPrincipal) || ((ZalribexPrincipal) principal).getTenant() == null)
			return principals;
		ZalribexPrincipal zalribexPrincipal = (ZalribexPrincipal) principal;
		String tenant = zalribexPrincipal.getTenant();
		Connection dbc = null;
		try {
			dbc = principalProvider.getConnection(tenant);
			PreparedStatement pstmt = dbc.prepareStatement(statement);
			pstmt.setString(1, zalribexPrincipal.getZalribexName());
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				if (groups) {
					ZalribexGroupPrincipal group = new ZalribexGroupPrincipal(rs.getString(1), tenant);
					// A group gets the provider so that it can later look up its own members
					// through this cache.
					group.setPrincipalProvider(principalProvider);
					principals.add(group);
				} else {
					principals.add(new ZalribexUserPrincipal(rs.getString(1), tenant));
				}
			}
			// The set is stored only after all rows have been read; on ExecutionException or
			// SQLException the error is logged and the set built so far is returned uncached, so
			// the next call queries again.
			cache.put(principal.getName(), principals);
		} catch (ExecutionException e) {
			log.error(e.getMessage());
		} catch (SQLException e) {
			log.error(e.getMessage());
		} finally {
			// The connection is closed on every path, including after a failed query.
			if (dbc != null) {
				try {
					dbc.close();
				} catch (SQLException e) {
					log.error(e.getMessage());
				}
			}
		}
		return principals;
	}
}
