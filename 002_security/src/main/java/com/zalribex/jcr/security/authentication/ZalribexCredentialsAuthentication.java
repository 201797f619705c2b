/*
 * Decides whether a login's credentials are valid for the Zalribex login module. Simple
 * credentials are accepted outright. Zalribex credentials are checked against the tenant's
 * database, reached through a connection from the principal provider. They pass only if the
 * user_login table has a row matching both the user ID and the password.
 */
package com.zalribex.jcr.security.authentication;

import com.zalribex.jcr.ZalribexCredentials;
import com.zalribex.jcr.security.ZalribexPrincipalProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import javax.jcr.Credentials;
import javax.jcr.RepositoryException;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.security.authentication.Authentication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZalribexCredentialsAuthentication implements Authentication {

	private static final Logger log = LoggerFactory.getLogger(ZalribexCredentialsAuthentication.class);
	
	private ZalribexPrincipalProvider principalProvider;
	
	public ZalribexCredentialsAuthentication(ZalribexPrincipalProvider principalProvider) {
		this.principalProvider = principalProvider;
	}
	
	@Override
	public boolean canHandle(Credentials credentials) {
		// A missing provider disables this authenticator for every credential type, so the login
		// module's getAuthentication returns null.
		return principalProvider != null && (credentials instanceof SimpleCredentials || ZalribexCredentials.isInstance(credentials));
	}

	@Override
	public boolean authenticate(Credentials credentials) throws RepositoryException {
		// No check happens here for simple credentials; the login module's getPrincipal has
		// already matched their password against the repository user.
		if(credentials instanceof SimpleCredentials) return true;
		if(ZalribexCredentials.isInstance(credentials)) {
			if(principalProvider == null) return false;
			ZalribexCredentials zalribexCredentials = null;
			try {
				zalribexCredentials = ZalribexCredentials.cast(credentials);
			} catch (Exception e) {
				throw new RepositoryException(e);
			}
			String userLogin = zalribexCredentials.getUserID();
			String password = zalribexCredentials.getPassword();
			String tenant = zalribexCredentials.getTenant();
			// Without a tenant there is no database to ask, so the login fails.
			if(tenant == null)
				return false;

			Connection dbc = null;
			try {
				// Connection failures are only logged; dbc stays null and the method falls through
				// to false.
				dbc = principalProvider.getConnection(tenant);
			} catch (ExecutionException e) {
				log.error(e.getMessage());
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
			if(dbc != null) {
				String statement = "select * from user_login where user_login_id=? and current_password=?";

				try {
					PreparedStatement pstmt = dbc.prepareStatement(statement);
					pstmt.setString(1, userLogin);
					pstmt.setString(2, password);
					ResultSet rs = pstmt.executeQuery();
					// One matching row is enough; no row means the credentials are rejected.
					if(rs.next()) return true;
				}catch (SQLException e) {
					log.error(e.getMessage());
				}finally {
					try {
						dbc.close();
					} catch (SQLException e) {
						log.error(e.getMessage());
					}
				}
			}
			
		}
		return false;
	}

}
