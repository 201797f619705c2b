/*
 * Integration tests that start a repository and export it over an RMI registry on a free local
 * port under two names. The "zalribex" binding uses the Zalribex server adapters and the "plain"
 * binding uses the stock Jackrabbit ones, and every session reaches them through the Zalribex
 * client adapters. start runs once before all tests and fills the shared repository and url, which
 * login combines with a binding name; stop shuts the repository down after the last test. The
 * tests set and remove access-control entries through ZalribexClientAccessControlManager, check
 * entry order and check a tenant user's rights coming from a group entry.
 */
package com.zalribex.jcr.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalribex.jcr.ZalribexCredentials;
import com.zalribex.jcr.rmi.client.ZalribexClientAdapterFactory;
import com.zalribex.jcr.rmi.client.security.ZalribexClientAccessControlManager;
import com.zalribex.jcr.rmi.server.ZalribexServerAdapterFactory;
import com.zalribex.jcr.security.ZalribexSecurityTest;
import com.zalribex.jcr.security.principal.ZalribexGroupPrincipal;
import com.zalribex.jcr.security.principal.ZalribexPrincipal;
import com.zalribex.jcr.security.principal.ZalribexUserPrincipal;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.Credentials;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlList;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.rmi.client.ClientRepositoryFactory;
import org.apache.jackrabbit.rmi.server.ServerAdapterFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A repository from the shipped repository.xml, exported through an RMI registry on localhost.
 */
public class ZalribexRmiTest {

    private static RepositoryImpl repository;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        repository = ZalribexSecurityTest.startRepository(Files.createTempDirectory("zalribex").toFile());
        // Binding port 0 makes the operating system pick a free port; the socket is closed again
        // so that the registry can take that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        Registry registry = LocateRegistry.createRegistry(port);
        // Both bindings export the same repository, so the tests differ only in which server
        // adapters answer the calls.
        registry.bind("zalribex", new ZalribexServerAdapterFactory().getRemoteRepository(repository));
        registry.bind("plain", new ServerAdapterFactory().getRemoteRepository(repository));
        // The trailing slash lets login append a binding name directly, e.g. "//localhost:50123/"
        // plus "zalribex".
        url = "//localhost:" + port + "/";
    }

    @AfterClass
    public static void stop() {
        repository.shutdown();
    }

    private static Session login(String name, Credentials credentials) throws Exception {
        // Even the "plain" binding is reached through ZalribexClientAdapterFactory, which is why
        // plainServerTakesNoZalribexCalls can cast its access control manager.
        return new ClientRepositoryFactory(new ZalribexClientAdapterFactory()).getRepository(url + name).login(credentials);
    }

    private static Session admin() throws Exception {
        return login("zalribex", new SimpleCredentials("admin", "admin".toCharArray()));
    }

    private static List<String> entries(Session session, String path) throws Exception {
        List<String> entries = new ArrayList<String>();
        // Only the first policy is read, so the path must already have an access control list; an
        // empty policy array would throw here.
        AccessControlList acl = (AccessControlList) session.getAccessControlManager().getPolicies(path)[0];
        for (AccessControlEntry entry : acl.getAccessControlEntries()) {
            // Each entry is flattened to the principal name followed by its privilege names, e.g.
            // name + " jcr:read jcr:write".
            String names = entry.getPrincipal().getName();
            for (Privilege privilege : entry.getPrivileges()) {
                names += " " + privilege.getName();
            }
            entries.add(names);
        }
        return entries;
    }

    @Test
    public void setAndRemovePolicies() throws Exception {
        Session session = admin();
        session.getRootNode().addNode("acl");
        session.save();
        ZalribexClientAccessControlManager acm = (ZalribexClientAccessControlManager) session.getAccessControlManager();
        ZalribexPrincipal alice = new ZalribexUserPrincipal("alice", "acme");
        String name = alice.getName();

        assertTrue(acm.setPolicy("/acl", alice, new String[] {"jcr:read", "jcr:write"}, true));
        session.save();
        List<String> entries = entries(session, "/acl");
        assertEquals(1, entries.size());
        // The regular expression accepts the two privileges in either order, because the test does
        // not depend on the order getPrivileges returns.
        assertTrue(entries.get(0).matches(name + "( jcr:(read|write)){2}"));

        try {
            // The unknown privilege "nope" must make the whole call fail, and the comparison below
            // proves that jcr:lockManagement was not applied and the deny entry was not added
            // either.
            acm.setPolicy("/acl", alice, new String[] {"jcr:lockManagement", "nope"}, false);
            fail("an unknown privilege was taken");
        } catch (RepositoryException expected) {
        }
        session.save();
        assertEquals(entries, entries(session, "/acl"));
        // Removing one privilege leaves the entry in place with the rest, here name + " jcr:read".
        assertTrue(acm.removePolicy("/acl", alice, "jcr:write"));
        session.save();
        assertEquals(name + " jcr:read", entries(session, "/acl").get(0));

        // The two-argument removePolicy drops alice's whole entry, which leaves an empty list
        // rather than no list.
        assertTrue(acm.removePolicy("/acl", alice));
        session.save();
        assertTrue(entries(session, "/acl").isEmpty());
    }

    @Test
    public void removingAPrivilegeKeepsTheEntryInItsPlace() throws Exception {
        Session session = admin();
        session.getRootNode().addNode("order");
        session.save();
        ZalribexClientAccessControlManager acm = (ZalribexClientAccessControlManager) session.getAccessControlManager();
        ZalribexPrincipal editors = new ZalribexGroupPrincipal("editors", "acme");
        ZalribexPrincipal viewers = new ZalribexGroupPrincipal("viewers", "acme");
        // editors is added before viewers; after one of its privileges is removed, editors must
        // still come first, so removal edits the entry where it stands instead of adding it again
        // at the end.
        acm.setPolicy("/order", editors, new String[] {"jcr:read", "jcr:lockManagement"}, true);
        acm.setPolicy("/order", viewers, new String[] {"jcr:read"}, false);
        session.save();

        assertTrue(acm.removePolicy("/order", editors, "jcr:lockManagement"));
        session.save();
        assertEquals(Arrays.asList(editors.getName() + " jcr:read", viewers.getName() + " jcr:read"),
                entries(session, "/order"));
    }

    @Test
    public void groupEntryDecidesWhatTenantUserMayDo() throws Exception {
        Session admin = admin();
        admin.getRootNode().addNode("docs");
        admin.save();
        // bob belongs to groups editors and viewers of tenant acme, as inserted by
        // ZalribexSecurityTest.startRepository.
        Credentials bob = new ZalribexCredentials("bob", "pw", "acme");
        Session session = login("zalribex", bob);
        // The user ID is the bare "bob", not the principal name.
        assertEquals("bob", session.getUserID());
        session.getNode("/docs").addNode("draft");
        try {
            session.save();
            fail("bob wrote without an entry");
        } catch (AccessDeniedException expected) {
        }
        session.logout();

        ZalribexClientAccessControlManager acm = (ZalribexClientAccessControlManager) admin.getAccessControlManager();
        // The allow entry is given to the group, not to bob, so bob's write right can only come
        // from his membership in viewers.
        acm.setPolicy("/docs", new ZalribexGroupPrincipal("viewers", "acme"), new String[] {"jcr:write"}, true);
        admin.save();
        // A new session is opened after the entry has been saved, and bob's save in it must
        // succeed.
        session = login("zalribex", bob);
        session.getNode("/docs").addNode("draft");
        session.save();
        assertTrue(admin.nodeExists("/docs/draft"));
    }

    @Test
    public void plainServerTakesNoZalribexCalls() throws Exception {
        Session session = login("plain", new SimpleCredentials("admin", "admin".toCharArray()));
        ZalribexClientAccessControlManager acm = (ZalribexClientAccessControlManager) session.getAccessControlManager();
        ZalribexPrincipal alice = new ZalribexUserPrincipal("alice", "acme");
        // Against the stock server adapters, each Zalribex call reports false instead of throwing.
        assertFalse(acm.setPolicy("/", alice, new String[] {"jcr:read"}, true));
        assertFalse(acm.removePolicy("/", alice, "jcr:read"));
        assertFalse(acm.removePolicy("/", alice));
    }
}
