/*
 * Server side of the principal-based policy calls, applied to a local JCR AccessControlManager.
 * Each call reads the first policy already set at the path, or the first applicable one if that
 * lookup fails in any way. It then edits that policy's entries for the given principal and writes
 * it back with setPolicy. Operations that plain JCR lists lack (adding an entry with an allow
 * flag, reordering entries, reading the allow flag) go through private helpers that reach the
 * Jackrabbit API interfaces by reflection.
 */
package com.zalribex.jcr.rmi.server.security;

import com.zalribex.jcr.rmi.remote.security.ZalribexRemoteAccessControlManager;
import com.zalribex.jcr.security.principal.ZalribexPrincipal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlList;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.rmi.server.RemoteAdapterFactory;
import org.apache.jackrabbit.rmi.server.security.ServerAccessControlManager;

public class ZalribexServerAccessControlManager extends ServerAccessControlManager implements ZalribexRemoteAccessControlManager {
    private static final long serialVersionUID = 6228141889414835255L;

    /**
     * The local manager that every policy call reads from and writes back to.
     */
    private final AccessControlManager acm;

    public ZalribexServerAccessControlManager(AccessControlManager acm, RemoteAdapterFactory factory) throws RemoteException {
        super(acm, factory);
        this.acm = acm;
    }

    private void addEntry(AccessControlList acl,
                          Principal principal,
                          Privilege[] privileges,
                          boolean allow)
            throws ClassNotFoundException, NoSuchMethodException,
            SecurityException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        // The interface is loaded through the list's own class loader, so it is the one the list
        // object actually implements; a list without it fails the cast below with
        // ClassCastException, which both callers wrap as a RepositoryException.
        Class<?> JackrabbitACLClass = Class.forName(
                "org.apache.jackrabbit.api.security.JackrabbitAccessControlList",
                true, acl.getClass().getClassLoader());
        Object jarl = JackrabbitACLClass.cast(acl);
        Method addEntry = JackrabbitACLClass.getMethod("addEntry",
                Principal.class, Privilege[].class, boolean.class);
        // A failure inside the list's own addEntry comes out as an InvocationTargetException
        // wrapping the original error.
        addEntry.invoke(jarl, principal, privileges, allow);
    }

    private void orderBefore(AccessControlList acl, AccessControlEntry srcEntry, AccessControlEntry destEntry)
            throws ClassNotFoundException, NoSuchMethodException,
            SecurityException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        Class<?> JackrabbitACLClass = Class.forName(
                "org.apache.jackrabbit.api.security.JackrabbitAccessControlList",
                true, acl.getClass().getClassLoader());
        Method orderBefore = JackrabbitACLClass.getMethod("orderBefore",
                AccessControlEntry.class, AccessControlEntry.class);
        // Moves srcEntry so that it sits directly before destEntry.
        orderBefore.invoke(JackrabbitACLClass.cast(acl), srcEntry, destEntry);
    }

    private boolean isAllow(AccessControlEntry entry)
            throws ClassNotFoundException, NoSuchMethodException,
            SecurityException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        Class<?> JackrabbitACEClass = Class.forName(
                "org.apache.jackrabbit.api.security.JackrabbitAccessControlEntry"
                , true, entry.getClass().getClassLoader());
        Object jare = JackrabbitACEClass.cast(entry);
        Method isAllow = JackrabbitACEClass.getMethod("isAllow");
        return (Boolean) isAllow.invoke(jare);
    }

    @Override
    public boolean setPolicy(String absPath, ZalribexPrincipal principal, String[] privileges, boolean allow)
            throws RepositoryException, RemoteException {
        AccessControlList acl;
        try {
            // An empty policy array makes [0] throw, and a policy that is not a list fails the
            // cast; both cases drop to the applicable-policy branch, which throws if there is no
            // applicable policy either.
            acl = (AccessControlList) acm.getPolicies(absPath)[0];
        } catch (Exception e) {
            acl = (AccessControlList) acm.getApplicablePolicies(absPath).nextAccessControlPolicy();
        }
        // Names are resolved before the list is touched, so an unknown privilege name stops the
        // call with an exception and nothing is added.
        Privilege[] privis = new Privilege[privileges.length];
        for (int i = 0; i < privileges.length; i++) {
            privis[i] = acm.privilegeFromName(privileges[i]);
        }
        try {
            addEntry(acl, principal, privis, allow);
        } catch (Exception e) {
            throw new RepositoryException(e);
        }
        acm.setPolicy(absPath, acl);
        // Returns true whenever no exception was thrown.
        return true;
    }


    @Override
    public boolean removePolicy(String absPath, ZalribexPrincipal principal, String privilege) throws RepositoryException, RemoteException {
        AccessControlList acl;
        try {
            acl = (AccessControlList) acm.getPolicies(absPath)[0];
        } catch (Exception e) {
            acl = (AccessControlList) acm.getApplicablePolicies(absPath).nextAccessControlPolicy();
        }
        // The loop walks this snapshot, so removing and re-adding entries inside it does not
        // change which entries are visited; entries match by principal name, not by Principal
        // equality.
        AccessControlEntry[] entries = acl.getAccessControlEntries();
        for (AccessControlEntry entry : entries) {
            if (entry.getPrincipal().getName().equals(principal.getName())) {
                // The entry that follows this one now, before which a rebuilt entry is put back.
                List<AccessControlEntry> current = Arrays.asList(acl.getAccessControlEntries());
                // Example: with entries [A, B, C] and B matching, next = 2 and points at C;
                // removing B and adding B' at the end gives [A, C, B'], and orderBefore(B', C)
                // restores [A, B', C].
                int next = current.indexOf(entry) + 1;
                acl.removeAccessControlEntry(entry);
                List<Privilege> privileges = new ArrayList<>();
                for (Privilege entryPrivilege : entry.getPrivileges()) {
                    // Only exact name matches are dropped, and aggregate privileges are not
                    // expanded: removing jcr:read from an entry that holds jcr:all leaves jcr:all
                    // in place.
                    if (!entryPrivilege.getName().equals(acm.privilegeFromName(privilege).getName()))
                        privileges.add(entryPrivilege);
                }
                // If nothing remains, the entry is simply gone; otherwise it is re-added with its
                // original allow flag, at the end, and moved back to its place.
                if (!privileges.isEmpty()) {
                    Privilege[] privis = new Privilege[privileges.size()];
                    privileges.toArray(privis);
                    try {
                        addEntry(acl, principal, privis, isAllow(entry));
                        // When the matched entry was last, next equals the size and the re-added
                        // entry is already at the end, so no move is needed.
                        if (next < current.size()) {
                            AccessControlEntry[] rebuilt = acl.getAccessControlEntries();
                            orderBefore(acl, rebuilt[rebuilt.length - 1], current.get(next));
                        }
                    } catch (Exception e) {
                        throw new RepositoryException(e);
                    }
                }
                // The list is written back after each matching entry, including entries that were
                // removed outright.
                acm.setPolicy(absPath, acl);
            }
        }
        // Returns true also when no entry matched the principal.
        return true;
    }

    @Override
    public boolean removePolicy(String absPath, ZalribexPrincipal principal) throws RepositoryException, RemoteException {
        AccessControlList acl;
        try {
            acl = (AccessControlList) acm.getPolicies(absPath)[0];
        } catch (Exception e) {
            acl = (AccessControlList) acm.getApplicablePolicies(absPath).nextAccessControlPolicy();
        }
        // Every entry whose principal name matches is removed, whatever its privileges or allow
        // flag, and the list is written back after each removal.
        AccessControlEntry[] entries = acl.getAccessControlEntries();
        for (AccessControlEntry entry : entries) {
            if (entry.getPrincipal().getName().equals(principal.getName())) {
                acl.removeAccessControlEntry(entry);
                acm.setPolicy(absPath, acl);
            }
        }
        // Returns true even when nothing matched.
        return true;
    }
}
