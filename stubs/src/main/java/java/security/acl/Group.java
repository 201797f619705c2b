/*
 * Stand-in for java.security.acl.Group, the group interface of JDKs 8 to 13,
 * which JDK 14 and later lack. Jackrabbit 2.18 and ZalribexGroupPrincipal use it;
 * put this module's classes on the boot class path (-Xbootclasspath/a:) to run them.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

	boolean addMember(Principal user);

	boolean removeMember(Principal user);

	boolean isMember(Principal member);

	Enumeration<? extends Principal> members();
}
