/*
 * Rewrites the sharenfs and sharesmb properties of ZFS filesystems into a new option format during
 * an upgrade. upgradeProps walks every pool except "ZebiSystem", opens the pool's "Local" dataset,
 * and for each child filesystem (a project) migrates that project and then each of its own
 * children (sub-projects). migrateSharingProperties reads each property; parseACLList splits an
 * option list into NACLv2 entries, and getV3SharingString joins them back as ro= and rw= host
 * lists. The rewritten value is stored with setProperty. Errors are logged per pool, so a failure
 * in one pool does not stop later pools.
 */
package com.selsario.skywalk.upgrade;

import java.util.ArrayList;
import java.util.List;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.slf4j.Logger;

public class SharePropsUpgrade {

    public static void upgradeProps(Logger logger) {
        try {
            // The library handle, each pool and each opened dataset are released with explicit
            // dispose calls once they have been used.
            LibZFS libzfs = new LibZFS();
            List<ZFSPool> poolList = libzfs.pools();

            for (ZFSPool p : poolList) {

                String poolName = p.getName();

                // This pool is skipped, so it must be disposed here because the continue jumps
                // past the dispose at the end of the loop body.
                if (poolName.equals("ZebiSystem")) {
                    p.dispose();
                    continue;
                }

                try {
                    // For a pool named "tank" this opens "tank/Local", whose direct children are
                    // the projects.
                    String localProjectString = p.getName() + "/" + "Local";

                    ZFSObject zfsObject = libzfs.open(localProjectString);
                    List<ZFSFileSystem> list = zfsObject.<ZFSFileSystem> children(ZFSFileSystem.class);

                    for (ZFSObject z : list) {

                        // Strips the parent prefix, so "tank/Local/proj1" gives "proj1";
                        // replaceAll treats localProjectString as a regular expression pattern.
                        String projectName = z.getName().replaceAll(localProjectString + "/", "");

                        /* Check for top-level shares first */
                        migrateSharingProperties(z, true, null, null);

                        /* Check for sub-projects */
                        List<ZFSFileSystem> subprojectList = z.<ZFSFileSystem> children(ZFSFileSystem.class);

                        // Keeps the first sub-project failure so that the remaining sub-projects
                        // and the project are still disposed before it is rethrown. After a
                        // failure no further sub-projects are migrated. The rethrow reaches the
                        // per-pool catch and ends work on the rest of that pool's projects.
                        Exception failure = null;
                        for (ZFSObject subZ : subprojectList) {
                            if (failure == null) {
                                try {
                                    migrateSharingProperties(subZ, false, projectName, localProjectString);
                                } catch (Exception e) {
                                    failure = e;
                                }
                            }
                            subZ.dispose();
                        }

                        z.dispose();
                        if (failure != null) {
                            throw failure;
                        }
                    }

                    zfsObject.dispose();
                } catch (Exception e) {
                    // Only this pool's migration is abandoned; the pool is still disposed and the
                    // loop moves on to the next pool.
                    logger.error("Unable to migrate network acls", e);
                }

                p.dispose();
            }
            libzfs.dispose();

        } catch (Exception e) {
            // Reached when creating the library handle or listing pools fails, or when a
            // pool-level dispose throws.
            logger.error("LIBZFS error", e);
        }
    }

    /** If this is a sub-project, then the share names need to be modified. */
    private static void migrateSharingProperties(ZFSObject subZ, boolean project, String projectName, String localProjectString) {

        // Both the value and the property object are read: the value is converted, and the
        // object's source tells whether the value is set locally or inherited.
        String sharenfsString = subZ.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS);
        ZFSProperty zp = subZ.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARENFS);

        // Projects are always converted, but a sub-project only when its value is not inherited.
        // Setting the property makes it local, so converting an inherited value would stop the
        // sub-project from following its project.
        if (project || (zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED)) {
            if (sharenfsString != null) {
                String v3sharenfsString = null;
                // Plain "on" and "off" pass through unchanged. Anything else is treated as an
                // option list, e.g. "sec=sys,ro=hostA,rw=hostB:hostC" becomes
                // "sec=sys,ro=hostA,rw=hostB:hostC" after parsing and rebuilding.
                if (sharenfsString.equals("on")) {
                    v3sharenfsString = "on";
                } else if ("off".equals(sharenfsString)) {
                    v3sharenfsString = "off";
                } else {
                    ArrayList<NACLv2> nfsAclList = parseACLList(sharenfsString, "NFS");
                    v3sharenfsString = getV3SharingString(nfsAclList, "NFS");
                }
                /* Set the NFS property */
                if (v3sharenfsString != null) {
                    subZ.setProperty("sharenfs", v3sharenfsString);
                }
            }
        }

        String sharesmbString = subZ.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB);
        zp = subZ.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARESMB);

        if (project || (zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED)) {
            if (sharesmbString != null) {
                // For a sub-project "tank/Local/proj1/docs" this gives "docs". For a project both
                // arguments are null, so the pattern is "null/null/" and shareName is not used.
                String shareName = subZ.getName().replaceAll(localProjectString + "/" + projectName + "/", "");

                String v3sharesmbString = null;
                if (sharesmbString.equals("on")) {
                    // A sub-project's SMB share gets an explicit name built from project and share
                    // names, e.g. "name=proj1_docs", while a project keeps plain "on".
                    if (project) {
                        v3sharesmbString = "on";
                    } else {
                        v3sharesmbString = "name=" + projectName + "_" + shareName;
                    }
                } else if ("off".equals(sharesmbString)) {
                    v3sharesmbString = "off";
                } else {
                    // The SMB list is rebuilt in the same ro=/rw= form, but without the "sec=sys"
                    // prefix that NFS gets.
                    ArrayList<NACLv2> smbAclList = parseACLList(sharesmbString, "CIFS");
                    v3sharesmbString = getV3SharingString(smbAclList, "CIFS");

                    // The name option is appended after any host lists, or used alone when the
                    // list produced nothing.
                    if (!project) {
                        if (v3sharesmbString == null) {
                            v3sharesmbString = "name=" + projectName + "_" + shareName;
                        } else {
                            v3sharesmbString = v3sharesmbString + "," + "name=" + projectName + "_" + shareName;
                        }
                    }
                }

                /* Set the SMB property */
                if (v3sharesmbString != null) {
                    subZ.setProperty("sharesmb", v3sharesmbString);
                }
            }
        }
    }

    /**
     * Builds colon-joined read-only and read-write host lists and emits "ro=..." before "rw=...",
     * separated by a comma, with "sec=sys," in front for NFS. Entries hostA(ro), hostB(rw) and
     * hostC(ro) for NFS give "sec=sys,ro=hostA:hostC,rw=hostB". A null or empty list returns null.
     */
    private static String getV3SharingString(ArrayList<NACLv2> nfsAclList, String shareType) {
        StringBuilder rwAcls = new StringBuilder();
        StringBuilder roAcls = new StringBuilder();

        if ((nfsAclList != null) && (nfsAclList.size() > 0)) {

            for (NACLv2 n : nfsAclList) {

                String accessMode = n.getAccessMode();

                if ("NFS".equals(shareType)) {
                    // Any mode not starting with "Read-Only" goes to the read-write list.
                    if (accessMode.startsWith("Read-Only")) {
                        if (roAcls.length() > 0) {
                            roAcls.append(":").append(n.getIP());
                        } else {
                            roAcls.append(n.getIP());
                        }
                    } else {
                        if (rwAcls.length() > 0) {
                            rwAcls.append(":").append(n.getIP());
                        } else {
                            rwAcls.append(n.getIP());
                        }
                    }
                } else {
                    // revisit this for CIFS

                    if (accessMode.startsWith("Read-Only")) {
                        if (roAcls.length() > 0) {
                            roAcls.append(":").append(n.getIP());
                        } else {
                            roAcls.append(n.getIP());
                        }
                    } else {
                        if (rwAcls.length() > 0) {
                            rwAcls.append(":").append(n.getIP());
                        } else {
                            rwAcls.append(n.getIP());
                        }
                    }
                }
            }

            String roString = null;
            if (roAcls.length() > 0) {
                roString = "ro=" + roAcls.toString();
            }

            String rwString = null;
            if (rwAcls.length() > 0) {
                rwString = "rw=" + rwAcls.toString();
            }

            StringBuilder finalShareString = new StringBuilder();
            if (roString != null) {
                finalShareString.append(roString);
            }

            if (rwString != null) {
                if (finalShareString.length() > 0) {
                    finalShareString.append(",").append(rwString);
                } else {
                    finalShareString.append(rwString);
                }
            }

            String shareString = null;

            if ("NFS".equals(shareType)) {
                shareString = "sec=sys" + "," + finalShareString.toString();
            } else {
                shareString = finalShareString.toString();
            }
            return shareString;

        }

        // Null tells the caller to leave the property unchanged.
        return null;

    }

    /**
     * Splits the option string on commas. A "ro" key gives a Read-Only entry and every other key
     * gives a Read-Write entry, with the text after the first "=" as the host value. For example,
     * "ro=hostA,rw=hostB" gives two entries.
     */
    public static ArrayList<NACLv2> parseACLList(String aclString, String shareType) {
        ArrayList<NACLv2> l = new ArrayList<NACLv2>();

        // Any exception, such as a null string, ends parsing and returns the entries collected so
        // far. Options without "=" are skipped.
        try {
            String[] components = aclString.split(",");
            for (int i = 0; i < components.length; i++) {
                String c = components[i];

                // Prefix matching drops these options whatever follows them, e.g. "sec=sys",
                // "name=x" and "root=hostA".
                if (c.startsWith("sec") || c.startsWith("nosuid") || c.startsWith("name") || c.startsWith("root")) {
                    continue;
                }

                // For "ro=a=b" the split gives three parts and only "a" is kept as the host.
                String[] modes = c.split("=");
                if (modes.length < 2) {
                    continue;
                }
                String mode = modes[0];
                String ip = modes[1];

                NACLv2 nAcl = new NACLv2();
                nAcl.setShareType(shareType);
                nAcl.setIP(ip);

                if ("ro".equals(mode)) {
                    nAcl.setAccessMode("Read-Only");
                } else {
                    nAcl.setAccessMode("Read-Write");
                }

                l.add(nAcl);
            }
        } catch (Exception e) {
            // do nothing
        }

        return l;
    }

}
