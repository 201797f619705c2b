/*
 * Group principal whose membership is read from the principal provider's membership cache; adding
 * and removing members is refused and returns false. setPrincipalProvider must be given a
 * ZalribexPrincipalProvider before isMember or members is called, because both cast it.
 */
package com.zalribex.jcr.security.principal;

import com.zalribex.jcr.security.ZalribexPrincipalProvider;
import com.zalribex.jcr.security.ZalribexUserPrincipalEnumeration;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;

import org.apache.jackrabbit.core.security.principal.PrincipalProvider;

public class ZalribexGroupPrincipal extends AbstractZalribexPrincipal implements Group {

	private PrincipalProvider principalProvider;
	
	public ZalribexGroupPrincipal(String name) {
		super(name);
	}
	
	public ZalribexGroupPrincipal(String name, String tenant) {
		super(name, tenant);
	}
	
	public void setPrincipalProvider(PrincipalProvider principalProvider) {
		this.principalProvider = principalProvider;
	}

	@Override
	public boolean addMember(Principal user) {
		return false;
	}

	@Override
	public boolean removeMember(Principal user) {
		return false;
	}

	@Override
	public boolean isMember(Principal member) {
		// Membership is checked from the member's side: the member's group set must contain this
		// group, which relies on equals comparing full names.
		return ((ZalribexPrincipalProvider) principalProvider).getMembershipCache().getMembership(member).contains(this);
	}

	@Override
	public Enumeration<? extends Principal> members() {
		return new ZalribexUserPrincipalEnumeration(((ZalribexPrincipalProvider) principalProvider).getMembershipCache().getMembers(this).iterator());
	}
	
}
