/*
 * Principal contract adding a settable tenant and access to the bare name without class or tenant.
 */
package com.zalribex.jcr.security.principal;

import java.io.Serializable;

import org.apache.jackrabbit.api.security.principal.JackrabbitPrincipal;

public interface ZalribexPrincipal extends JackrabbitPrincipal, Serializable {
	
	void setTenant(String tenant);
	
	String getTenant();
	
	String getZalribexName();
	
}
