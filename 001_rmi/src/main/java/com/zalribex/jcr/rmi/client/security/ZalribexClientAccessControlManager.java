/*
 * Client-side access control manager that adds three principal-based policy calls to the
 * Jackrabbit RMI client manager. Each call forwards to the remote object only when that object
 * implements the Zalribex remote interface, and passes the remote boolean result back unchanged.
 * Any RMI failure becomes a RepositoryException, so callers handle a single exception type. All
 * other access-control calls go through the inherited client behaviour.
 */
package com.zalribex.jcr.rmi.client.security;

import com.zalribex.jcr.rmi.remote.security.ZalribexRemoteAccessControlManager;
import com.zalribex.jcr.security.principal.ZalribexPrincipal;

import java.rmi.RemoteException;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.rmi.client.LocalAdapterFactory;
import org.apache.jackrabbit.rmi.client.RemoteRepositoryException;
import org.apache.jackrabbit.rmi.client.security.ClientAccessControlManager;
import org.apache.jackrabbit.rmi.remote.security.RemoteAccessControlManager;

public class ZalribexClientAccessControlManager extends
        ClientAccessControlManager {

    /**
     * Kept so the Zalribex-only calls can reach the remote object after the type check.
     */
    private final RemoteAccessControlManager racm;

    public ZalribexClientAccessControlManager(
            RemoteAccessControlManager racm, LocalAdapterFactory factory) {
        super(racm, factory);
        this.racm = racm;
    }


    /**
     * Privileges travel as names and are resolved to Privilege objects on the server; allow
     * chooses between a granting and a denying entry.
     */
    public boolean setPolicy(String absPath, ZalribexPrincipal principal, String[] privileges, boolean allow) throws RepositoryException {
        try {
            // Only a server exposing the Zalribex interface accepts these calls; otherwise nothing
            // is sent and false comes back.
            if (!(racm instanceof ZalribexRemoteAccessControlManager)) {
                return false;
            }
            return ((ZalribexRemoteAccessControlManager) racm).setPolicy(absPath, principal, privileges, allow);
        } catch (RemoteException ex) {
            // RemoteRepositoryException is a RepositoryException, so the declared throws clause
            // also covers network failures.
            throw new RemoteRepositoryException(ex);
        }
    }

    /**
     * Removes one privilege, by name, from the principal's entries at the path, unlike the
     * overload below, which removes those entries outright.
     */
    public boolean removePolicy(String absPath, ZalribexPrincipal principal, String privilege) throws RepositoryException {
        try {
            if (!(racm instanceof ZalribexRemoteAccessControlManager)) {
                return false;
            }
            return ((ZalribexRemoteAccessControlManager) racm).removePolicy(absPath, principal, privilege);
        } catch (RemoteException ex) {
            throw new RemoteRepositoryException(ex);
        }
    }

    public boolean removePolicy(String absPath, ZalribexPrincipal principal) throws RepositoryException {
        try {
            if (!(racm instanceof ZalribexRemoteAccessControlManager)) {
                return false;
            }
            return ((ZalribexRemoteAccessControlManager) racm).removePolicy(absPath, principal);
        } catch (RemoteException ex) {
            throw new RemoteRepositoryException(ex);
        }
    }


}
