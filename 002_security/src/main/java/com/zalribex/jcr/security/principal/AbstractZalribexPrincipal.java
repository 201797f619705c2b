/*
 * Base for Zalribex principals, holding a required non-empty name and an optional tenant. The full
 * name from toString is the class name, a colon, the name, and '#tenant' when a tenant is set, for
 * example the class name followed by ':u1#t1'. Equality and hashing use this full name, and
 * ZalribexPrincipalFactory parses it back.
 */
package com.zalribex.jcr.security.principal;

public abstract class AbstractZalribexPrincipal implements ZalribexPrincipal {
	
	private final String name;
	private String tenant;
	
	public AbstractZalribexPrincipal(String name) {
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("Name can neither be null nor empty String.");
		}
		this.name = name;
	}
	
	public AbstractZalribexPrincipal(String name, String tenant) {
		this(name);
		this.tenant = tenant;
	}

	@Override
	public String getTenant() {
		// An empty tenant is reported as null, and toString omits it.
		if(tenant != null && tenant.isEmpty()) {
			return null;
		}
		return tenant;
	}
	
	@Override
	public void setTenant(String tenant) {
		this.tenant = tenant;
	}
	
	@Override
	public String getName() {
		return toString();
	}

	@Override
	public String toString() {
		return this.getClass().getName() + ":" + name + ( tenant != null && !tenant.isEmpty() ? "#"+tenant : "");
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ZalribexPrincipal) {
			ZalribexPrincipal principal = (ZalribexPrincipal)obj;
			return getName().equals(principal.getName());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public String getZalribexName() {
		return name;
	}
	
}
