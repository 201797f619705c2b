/*
 * Remote interface that extends the Jackrabbit RMI access control manager with three calls that
 * edit the policy at a path for one principal. The server implements it, and the client checks for
 * it before calling. Each method may also throw RemoteException, as RMI requires of remote
 * methods.
 */
package com.zalribex.jcr.rmi.remote.security;

import com.zalribex.jcr.security.principal.ZalribexPrincipal;

import java.rmi.RemoteException;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.rmi.remote.security.RemoteAccessControlManager;

public interface ZalribexRemoteAccessControlManager extends RemoteAccessControlManager {

    boolean setPolicy(String absPath, ZalribexPrincipal principal,
                      String[] privileges, boolean allow) throws RepositoryException, RemoteException;

    boolean removePolicy(String absPath, ZalribexPrincipal principal, String privilege) throws RepositoryException, RemoteException;

    boolean removePolicy(String absPath, ZalribexPrincipal principal) throws RepositoryException, RemoteException;
}
