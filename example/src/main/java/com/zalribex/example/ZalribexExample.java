/*
 * Command-line example whose first argument picks the mode. In "server" mode it starts the
 * repository in the home given as args[1], binds it as "repository" in a new registry on the port
 * in args[2], and keeps the process alive. Any other first argument runs the client: args[1] is
 * the URL, args[2] the user and args[3] the password, followed by an optional tenant and an
 * optional set or remove command. The client logs in through the Zalribex client adapters, makes
 * the call, saves, and prints the result and the path's entries.
 */
package com.zalribex.example;

import com.zalribex.jcr.ZalribexCredentials;
import com.zalribex.jcr.rmi.client.ZalribexClientAdapterFactory;
import com.zalribex.jcr.rmi.client.security.ZalribexClientAccessControlManager;
import com.zalribex.jcr.rmi.server.ZalribexServerAdapterFactory;
import com.zalribex.jcr.security.principal.ZalribexPrincipal;
import com.zalribex.jcr.security.principal.ZalribexPrincipalFactory;

import java.rmi.registry.LocateRegistry;
import java.util.Arrays;

import javax.jcr.Credentials;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlList;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.rmi.client.ClientRepositoryFactory;

/**
 * server &lt;home&gt; &lt;port&gt;: starts the repository at home from the shipped repository.xml and publishes
 * it over RMI as //localhost:&lt;port&gt;/repository until it is stopped.
 * <p>
 * client &lt;url&gt; &lt;user&gt; &lt;password&gt; [&lt;tenant&gt;] [set &lt;path&gt; &lt;principal name&gt; allow|deny
 * &lt;privilege&gt;... | remove &lt;path&gt; &lt;principal name&gt; [&lt;privilege&gt;]]: logs in over RMI and makes
 * that policy call.
 */
public class ZalribexExample {

    public static void main(String[] args) throws Exception {
        if (args[0].equals("server")) {
            final RepositoryImpl repository = RepositoryImpl.create(RepositoryConfig.create(
                    ZalribexExample.class.getResourceAsStream("/repository.xml"), args[1]));
            // The shutdown hook shuts the repository down when the process is stopped.
            Runtime.getRuntime().addShutdownHook(new Thread(repository::shutdown));
            LocateRegistry.createRegistry(Integer.parseInt(args[2])).bind("repository",
                    new ZalribexServerAdapterFactory().getRemoteRepository(repository));
            System.out.println("ready at //localhost:" + args[2] + "/repository");
            // The sleep keeps the server running, so control does not reach the client code below
            // while it lasts.
            Thread.sleep(Long.MAX_VALUE);
        }

        // i is the index of the first optional argument; when args[4] is neither "set" nor
        // "remove", it is the tenant and i moves to 5.
        int i = 4;
        String tenant = args.length > i && !args[i].equals("set") && !args[i].equals("remove") ? args[i++] : null;
        // Without a tenant the login uses SimpleCredentials, as a repository user such as admin
        // needs.
        Credentials credentials = tenant == null
                ? new SimpleCredentials(args[2], args[3].toCharArray())
                : new ZalribexCredentials(args[2], args[3], tenant);
        Session session = new ClientRepositoryFactory(new ZalribexClientAdapterFactory())
                .getRepository(args[1]).login(credentials);
        System.out.println("logged in as " + session.getUserID());
        // E.g. "client url bob pw acme set /docs name allow jcr:read" gives tenant "acme" and i =
        // 5: the path is at 6, the principal name at 7, "allow" at 8 and the privileges start at
        // 9.
        if (args.length > i) {
            ZalribexClientAccessControlManager acm = (ZalribexClientAccessControlManager) session.getAccessControlManager();
            String path = args[i + 1];
            // The principal name must use the factory's form; a name without a class prefix gives
            // null.
            ZalribexPrincipal principal = ZalribexPrincipalFactory.getInstance().newInstance(args[i + 2]);
            boolean result;
            if (args[i].equals("set")) {
                // Every argument after allow or deny is a privilege, and any word other than
                // "allow" means deny.
                result = acm.setPolicy(path, principal, Arrays.copyOfRange(args, i + 4, args.length),
                        args[i + 3].equals("allow"));
            } else if (args.length > i + 3) {
                result = acm.removePolicy(path, principal, args[i + 3]);
            } else {
                result = acm.removePolicy(path, principal);
            }
            // The change is saved before the policies are listed, as the tests also save after
            // each call.
            session.save();
            System.out.println(args[i] + ": " + result);
            for (AccessControlPolicy policy : acm.getPolicies(path)) {
                for (AccessControlEntry entry : ((AccessControlList) policy).getAccessControlEntries()) {
                    StringBuilder line = new StringBuilder(entry.getPrincipal().getName());
                    for (Privilege privilege : entry.getPrivileges()) {
                        line.append(' ').append(privilege.getName());
                    }
                    System.out.println(line);
                }
            }
        }
        session.logout();
    }
}
