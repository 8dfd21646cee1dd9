/*
 * Looks up users and groups through the C library's getpw and getgr calls. Id lookups return
 * ERR_ID when the input is null or nothing matches, and name lookups return an empty string.
 * Invalid input is rejected before any native call is made.
 */
package com.selsario.solaris.lib.sys;

import com.selsario.solaris.lib.sys.jna.libc;
import com.selsario.solaris.lib.sys.jna.struct_group;
import com.selsario.solaris.lib.sys.jna.struct_passwd;

public class UserGroup {

/**
 * -1 is used because the negative-uid and negative-gid guards keep valid ids non-negative.
 */
private static final int ERR_ID = -1;

private struct_passwd getPwEnt(String user) {
	if (user == null)
	    return(null);
	struct_passwd pwd = libc.LIBC.getpwnam(user);
	return(pwd);
}

/**
 * A negative uid returns null at once, without calling getpwuid.
 */
private struct_passwd getPwEnt(int uid) {
	if (uid < 0)
	    return(null);
	struct_passwd pwd = libc.LIBC.getpwuid(uid);
	return(pwd);
}

public int getUserUid(String user) {
	struct_passwd	pwd = getPwEnt(user);
	if (pwd == null) {
	    return(ERR_ID);
	}
	return(pwd.pw_uid);
}

public int getUserGid(String user) {
	struct_passwd	pwd = getPwEnt(user);
	if (pwd == null) {
	    return(ERR_ID);
	}
	return(pwd.pw_gid);
}

public String getUserName(int uid) {
	struct_passwd	pwd = getPwEnt(uid);
	if (pwd == null) {
	    return("");
	}
	return(pwd.pw_name);
}

public int getGroupId(String group) {
	if (group == null)
	    return(ERR_ID);
	struct_group grp = libc.LIBC.getgrnam(group);
	if(grp == null)
	    return(ERR_ID);
	return(grp.gr_id);
}

public String getGroupName(int gid) {
	if (gid < 0)
	    return("");
	struct_group grp = libc.LIBC.getgrgid(gid);
	if(grp == null)
	    return("");
	return(grp.gr_name);
}

}//class UserGroup
