/*
 * Immutable holder of the user ID, password and tenant that a tenant user passes to
 * Repository.login; isInstance and cast let callers test and narrow a generic Credentials.
 */
package com.zalribex.jcr;

import com.zalribex.jcr.security.principal.ZalribexUserPrincipal;

import javax.jcr.Credentials;

/**
 * Credentials of a tenant user: user ID, password and tenant.
 */
public class ZalribexCredentials implements Credentials {

	/**
	 * javax.jcr.Credentials extends Serializable, so these credentials can travel over RMI.
	 */
	private static final long serialVersionUID = 1L;

	private final String userID;
	private final String password;
	private final String tenant;

	public ZalribexCredentials(String userID, String password, String tenant) {
		this.userID = userID;
		this.password = password;
		this.tenant = tenant;
	}

	public static boolean isInstance(Credentials credentials) {
		return credentials instanceof ZalribexCredentials;
	}

	public static ZalribexCredentials cast(Credentials credentials) {
		return (ZalribexCredentials) credentials;
	}

	public String getUserID() {
		return userID;
	}

	public String getPassword() {
		return password;
	}

	public String getTenant() {
		return tenant;
	}

	/**
	 * The name of the matching user principal.
	 */
	@Override
	public String toString() {
		// The text is the user principal's name, built from the user ID and tenant, so it never
		// includes the password.
		return new ZalribexUserPrincipal(userID, tenant).getName();
	}
}
