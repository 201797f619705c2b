/*
 * Tests the security module against an embedded Derby tenant database and a repository started
 * from the shipped repository.xml. startRepository is also used by the RMI tests: it creates
 * tenant "acme", loads the schema and test data, then starts the repository. start runs it once
 * per class in a temporary home, which membershipCacheIsClearedOnLogout reuses to build its own
 * provider. The tests cover tenant, admin and anonymous logins, group lookups through the
 * principal manager, clearing of the membership cache and the parsing of principal names.
 */
package com.zalribex.jcr.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalribex.jcr.ZalribexCredentials;
import com.zalribex.jcr.security.principal.AnonymousPrincipal;
import com.zalribex.jcr.security.principal.ZalribexGroupPrincipal;
import com.zalribex.jcr.security.principal.ZalribexPrincipal;
import com.zalribex.jcr.security.principal.ZalribexPrincipalFactory;
import com.zalribex.jcr.security.principal.ZalribexPrincipalManager;
import com.zalribex.jcr.security.principal.ZalribexUserPrincipal;

import java.io.File;
import java.nio.file.Files;
import java.security.Principal;
import java.security.acl.Group;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Scanner;

import javax.jcr.Credentials;
import javax.jcr.LoginException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.principal.PrincipalManager;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.security.principal.EveryonePrincipal;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZalribexSecurityTest {

	private static File home;
	private static RepositoryImpl repository;

	/**
	 * Creates tenant "acme" from the shipped schema in a new home, and starts the shipped repository.xml there.
	 */
	public static RepositoryImpl startRepository(File home) throws Exception {
		Connection dbc = DriverManager.getConnection("jdbc:derby:" + home + "/tenants/acme;create=true");
		Statement statement = dbc.createStatement();
		// The "\\A" delimiter makes the single token the whole resource, so the schema is read in
		// one piece.
		String schema = new Scanner(ZalribexSecurityTest.class.getResourceAsStream("/tenant-schema.sql"), "UTF-8").useDelimiter("\\A").next();
		// "--" comments are stripped to the end of the line before the text is split on ";", and
		// blank pieces such as the tail after the last ";" are skipped.
		for (String sql : schema.replaceAll("--.*", "").split(";")) {
			if (!sql.trim().isEmpty()) statement.execute(sql);
		}
		statement.execute("insert into user_login values ('alice', 'secret'), ('bob', 'pw')");
		// These rows give bob two groups and editors two members, the counts that
		// membershipCacheIsClearedOnLogout and groupsThroughThePrincipalManager expect.
		statement.execute("insert into user_login_security_group values ('alice', 'editors'), ('bob', 'editors'), ('bob', 'viewers')");
		dbc.close();
		return RepositoryImpl.create(RepositoryConfig.create(
				ZalribexSecurityTest.class.getResourceAsStream("/repository.xml"), home.getPath()));
	}

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("zalribex").toFile();
		repository = startRepository(home);
	}

	@AfterClass
	public static void stop() {
		repository.shutdown();
	}

	private static void assertRefused(Credentials credentials) throws Exception {
		try {
			repository.login(credentials);
			fail("logged in with " + credentials);
		} catch (LoginException expected) {
		}
	}

	@Test
	public void tenantLogin() throws Exception {
		Session session = repository.login(new ZalribexCredentials("alice", "secret", "acme"));
		assertEquals("alice", session.getUserID());
		// alice's subject must hold exactly three principals: her user principal, her one group
		// and Everyone.
		assertEquals(new HashSet<Principal>(Arrays.asList(new ZalribexUserPrincipal("alice", "acme"),
				new ZalribexGroupPrincipal("editors", "acme"), EveryonePrincipal.getInstance())),
				new HashSet<Principal>(((SessionImpl) session).getSubject().getPrincipals()));
		session.logout();
		assertRefused(new ZalribexCredentials("alice", "wrong", "acme"));
		assertRefused(new ZalribexCredentials("nobody", "secret", "acme"));
		// A tenant user with a null tenant is refused even with the right password.
		assertRefused(new ZalribexCredentials("alice", "secret", null));
	}

	@Test
	public void repositoryUserAndAnonymousLogin() throws Exception {
		assertEquals("admin", repository.login(new SimpleCredentials("admin", "admin".toCharArray())).getUserID());
		assertRefused(new SimpleCredentials("admin", "wrong".toCharArray()));
		// A login without credentials gives the anonymous user, whose subject holds an
		// AnonymousPrincipal.
		Session anonymous = repository.login();
		assertEquals("anonymous", anonymous.getUserID());
		assertTrue(((SessionImpl) anonymous).getSubject().getPrincipals().contains(new AnonymousPrincipal()));
	}

	@Test
	public void groupsThroughThePrincipalManager() throws Exception {
		Session session = repository.login(new ZalribexCredentials("bob", "pw", "acme"));
		PrincipalManager principalManager = ((JackrabbitSession) session).getPrincipalManager();
		assertTrue(principalManager instanceof ZalribexPrincipalManager);
		assertEquals(EveryonePrincipal.getInstance(), principalManager.getEveryone());
		ZalribexUserPrincipal alice = new ZalribexUserPrincipal("alice", "acme");
		assertEquals(alice, principalManager.getPrincipal(alice.getName()));

		Group editors = (Group) principalManager.getPrincipal(new ZalribexGroupPrincipal("editors", "acme").getName());
		assertTrue(editors.isMember(alice));
		// The same user name in another tenant is not a member, so membership depends on the
		// tenant as well as the name.
		assertFalse(editors.isMember(new ZalribexUserPrincipal("alice", "other")));
		assertEquals(new HashSet<Principal>(Arrays.asList(alice, new ZalribexUserPrincipal("bob", "acme"))),
				new HashSet<Principal>(Collections.list(editors.members())));
		// A name whose class prefix is not a Zalribex principal resolves to null.
		assertNull(principalManager.getPrincipal("java.lang.String:x"));
	}

	@Test
	public void membershipCacheIsClearedOnLogout() throws Exception {
		// The provider is built directly, so its cache is separate from the one inside the running
		// repository.
		ZalribexPrincipalProvider provider = new ZalribexPrincipalProvider();
		Properties options = new Properties();
		options.setProperty("tenantUrl", "jdbc:derby:" + home + "/tenants/{tenant}");
		provider.init(options);
		ZalribexUserPrincipal bob = new ZalribexUserPrincipal("bob", "acme");
		// bob starts with 2 groups; after "authors" is inserted the count stays 2 because the set
		// is cached, and only after the listener clears the cache does a fresh query return 3.
		assertEquals(2, provider.getMembershipCache().getMembership(bob).size());
		Connection dbc = provider.getConnection("acme");
		dbc.createStatement().execute("insert into user_login_security_group values ('bob', 'authors')");
		dbc.close();
		assertEquals(2, provider.getMembershipCache().getMembership(bob).size());
		// The listener ignores its session, so null is enough here.
		new ZalribexSessionListener(provider.getMembershipCache()).loggedOut(null);
		assertEquals(3, provider.getMembershipCache().getMembership(bob).size());
	}

	@Test
	public void principalNames() throws Exception {
		ZalribexPrincipalFactory factory = ZalribexPrincipalFactory.getInstance();
		// Principal names have the form class name, ":", name, "#", tenant; without "#tenant" the
		// tenant is null, and without a class prefix the factory returns null.
		ZalribexPrincipal user = factory.newInstance(ZalribexUserPrincipal.class.getName() + ":alice#acme");
		assertEquals(new ZalribexUserPrincipal("alice", "acme"), user);
		assertEquals("acme", user.getTenant());
		ZalribexPrincipal group = factory.newInstance(ZalribexGroupPrincipal.class.getName() + ":editors");
		assertTrue(group instanceof ZalribexGroupPrincipal);
		assertEquals("editors", group.getZalribexName());
		assertNull(group.getTenant());
		assertTrue(factory.newInstance(AnonymousPrincipal.class.getName() + ":anonymous") instanceof AnonymousPrincipal);
		assertNull(factory.newInstance("admin"));
	}
}
