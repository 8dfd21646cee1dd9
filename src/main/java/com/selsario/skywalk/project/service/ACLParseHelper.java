/*
 * Converts between a list of NetworkACL entries and a comma-separated share option string such as
 * ro=a:b,rw=c. getNetworkSharingString builds the string, grouping IPs as read-only or read-write
 * and, for NFS only, adding a root= list after each group. parseACLList splits such a string back
 * into entries and copies the name, guestok, sec and anon options into builders the caller
 * supplies. Both methods are static and share only the logger.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.project.dto.NetworkACL;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACLParseHelper {

    private static Logger logger = LoggerFactory.getLogger(ACLParseHelper.class);

	/**
	 * Returns null when the list is null or empty; otherwise it joins the ro= and rw= groups with
	 * a comma, ro first. Any access mode not starting with Read-Only counts as read-write, and
	 * accessMode must not be null. Example (NFS): a Read-Only with root, b Read-Write, and c
	 * Read-Write with root give ro=a,root=a,rw=b:c,root=c.
	 */
	public static String getNetworkSharingString(List<NetworkACL> nAclList, String shareType) {
		StringBuilder rwAcls = new StringBuilder();
		StringBuilder roAcls = new StringBuilder();
		StringBuilder rwRootAcls = new StringBuilder();
		StringBuilder roRootAcls = new StringBuilder();
        // Disallow adding duplicate network Acls
        Set<NetworkACL> uniqueNetworkACLs = new HashSet<NetworkACL>();
        // NetworkACL's equals and hashCode decide what counts as a duplicate. If the set ends up
        // smaller than the list, some entry repeats, and the call fails before any string is
        // built.
        if (nAclList != null) {
            uniqueNetworkACLs.addAll(nAclList);
            if(uniqueNetworkACLs.size() < nAclList.size()) {
                throw new ZebiException("Can't add Duplicate network ACLs.");
            }
        }
		if ((nAclList != null) && (nAclList.size() > 0)) {
			for (NetworkACL n : nAclList) {
				String accessMode = n.getAccessMode();
				// Only NFS tracks root access, and a root IP is listed both in its ro or rw group
				// and in the matching root list.
				if ("NFS".equals(shareType)) {
					if (accessMode.startsWith("Read-Only")) {
						if (n.isRootAccessForNFS()) { //root access
							if (roRootAcls.length() > 0) {
								roRootAcls.append(":").append(n.getIP());
							} else {
								roRootAcls.append(n.getIP());
							}
						}
						if (roAcls.length() > 0) {
							roAcls.append(":").append(n.getIP());
						} else {
							roAcls.append(n.getIP());
						}
					} else { //Read-Write
						if (n.isRootAccessForNFS()) { //root access
							if (rwRootAcls.length() > 0) {
								rwRootAcls.append(":").append(n.getIP());
							} else {
								rwRootAcls.append(n.getIP());
							}
						}
						if (rwAcls.length() > 0) {
							rwAcls.append(":").append(n.getIP());
						} else {
							rwAcls.append(n.getIP());
						}
					}
				} else {
					// Other share types ignore isRootAccessForNFS, so no root= part is written for
					// them.
					if (accessMode.startsWith("Read-Only")) {
						if (roAcls.length() > 0) {
							roAcls.append(":").append(n.getIP());
						} else {
							roAcls.append(n.getIP());
						}
					} else { //Read-Write
						if (rwAcls.length() > 0) {
							rwAcls.append(":").append(n.getIP());
						} else {
							rwAcls.append(n.getIP());
						}
					}
				}
			}

			// The root list is appended before the ro= or rw= prefix is added, so it becomes the
			// comma component right after its group, which is where parseACLList looks for it.
			if (roRootAcls.length() > 0) {
				roAcls.append(",root=").append(roRootAcls.toString());
			}
			if (rwRootAcls.length() > 0) {
				rwAcls.append(",root=").append(rwRootAcls.toString());
			}
			String roString = null;
			if (roAcls.length() > 0) {
				roString = "ro=" + roAcls.toString();
			}
			String rwString = null;
			if (rwAcls.length() > 0) {
				rwString = "rw=" + rwAcls.toString();
			}

			StringBuilder shareString = new StringBuilder();
			if (roString != null)
				shareString.append(roString);
			if (rwString != null) {
				if (shareString.length() > 0) {
					shareString.append(",").append(rwString);
				} else {
					shareString.append(rwString);
				}
			}
			return shareString.toString();
		} else {
			return null;
		}
	}
	
	/**
	 *
	 * @param aclString
	 * @return
	 */
	public static ArrayList<NetworkACL> parseACLList(String aclString, String shareType, 
			StringBuilder displayName, StringBuilder guestStatus, StringBuilder security, StringBuilder anonymous) {
		// Reverses getNetworkSharingString. It also fills displayName, guestStatus, security and
		// anonymous, which the caller passes in. Any exception, such as a null aclString, stops
		// parsing, and the ACLs gathered so far are returned. Access options without "=" are skipped.
		ArrayList<NetworkACL> l = new ArrayList<NetworkACL>();

		// ro=10.5.252.14,rw=10.5.252.52
		try {
            // Components are read in order. A root= component is used only through the ro= or rw=
            // component just before it, and on its own it is skipped further down.
            String[] components = aclString.split(",");
            for (int i = 0; i < components.length; i++) {
                String c = components[i];
                if (c.length() == 0) {
                    logger.error("Got an unexpected empty ACL entry in ACL String: {}. Skipping this entry", aclString);
                } else if (c.startsWith("name")) {
                    String[] nameArray = c.split("=");
                    displayName.append(nameArray[1]);
                } else if (c.startsWith("guestok")) {
                    String[] guestokArray = c.split("=");
                    guestStatus.append(guestokArray[1]);
                } else if (c.startsWith("sec")) {
                    String[] secArray = c.split("=");
                    security.append(secArray[1]);
                } else if (c.startsWith("anon")) {
                    String[] anonArray = c.split("=");
                    if ((anonArray != null) && (anonArray.length == 2)) {
                        // Only the first anon value is kept, and only for NFS, where it is stored
                        // with its anon= prefix.
                        if (anonymous.length() == 0) { // First anon field found
                            if ("NFS".equals(shareType)) {
                                anonymous.append("anon=" + anonArray[1]);
                            } else {
                                logger.error("Invalid anonymous(anon) field in shareNfs, only supported in NFS shares, component:{} acl:{}",
                                        c, aclString);
                            }
                        } else { // More than 1 anon field found
                            logger.error("Invalid anonymous(anon) field only expecting a single anon field in shareNfs, ignoring second component: {} {}",
                                    c, aclString);
                        }
                    } else {
                        logger.error("Invalid anonymous(anon) field detected expecting two fields, ignoring component: {} {}",
                                c, aclString);
                    }
                } else if (c.startsWith("nosuid") || c.startsWith("root")) {
                    // No Op, ignore field
                } else {
                    // Anything else is read as mode=ip:ip. A component without = is skipped, and
                    // any mode other than ro becomes Read-Write.
                    String[] modes = c.split("=");
                    if (modes.length < 2) {
                        continue;
                    }
                    String mode = modes[0];
                    String ipString = modes[1];
                    String[] ips = ipString.split(":");
                    for (String ip : ips) {
                        NetworkACL nAcl = new NetworkACL();
                        nAcl.setShareType(shareType);
                        nAcl.setIP(ip);
                        if ("ro".equals(mode)) {
                            nAcl.setAccessMode("Read-Only");
                        } else {
                            nAcl.setAccessMode("Read-Write");
                        }

                        // The * wildcard yields no entry, so rw=* adds nothing to the list.
                        if (!ip.equals("*")) { //do not add '*'
                            nAcl.setIP(ip);
                            l.add(nAcl);
                        }
                    }
                    // For NFS, a root= component right after this one flags IPs. Each root IP
                    // marks the first entry in the whole list with that IP and appends ,root to
                    // its mode. For example, ro=a,root=a gives Read-Only,root, which
                    // getNetworkSharingString still reads as read-only because it checks only the
                    // prefix.
                    if (shareType.equals("NFS")) {
                        if (i + 1 < components.length) {
                            String nextComponent = components[i + 1];
                            if (nextComponent.startsWith("root")) {
                                String rootIpString = nextComponent.split("=")[1];
                                String[] rootIps = rootIpString.split(":");
                                for (String rootIp : rootIps) {
                                    for (NetworkACL networkACL : l) {
                                        if (networkACL.getIP().equals(rootIp)) {
                                            networkACL.setRootAccessForNFS(true);
                                            // Also setting the APIed accessMode
                                            networkACL.setAccessMode(networkACL.getAccessMode() + ",root");
                                            break; // get out of the inner loop
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            logger.error("Error parsing ACL: "+ aclString, e);
        }

		return l;
	}
}
