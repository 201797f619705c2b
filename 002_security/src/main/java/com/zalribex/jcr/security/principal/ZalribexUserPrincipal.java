/*
 * Plain user principal; all behaviour, including tenant handling and naming, comes from
 * AbstractZalribexPrincipal.
 */
package com.zalribex.jcr.security.principal;

public class ZalribexUserPrincipal extends AbstractZalribexPrincipal {

	public ZalribexUserPrincipal(String name) {
		super(name);
	}
	
	public ZalribexUserPrincipal(String name, String tenant) {
		super(name, tenant);
	}

}
