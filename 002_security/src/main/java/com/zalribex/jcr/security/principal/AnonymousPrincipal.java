/*
 * Fixed principal named anonymous that ignores setTenant, so it never carries a tenant.
 */
package com.zalribex.jcr.security.principal;

public class AnonymousPrincipal extends AbstractZalribexPrincipal {
	
	private static final String ANONYMOUS_NAME = "anonymous";
	
	public AnonymousPrincipal() {
		super(ANONYMOUS_NAME);
	}
	
	public void setTenant(String tenant) {}

}
