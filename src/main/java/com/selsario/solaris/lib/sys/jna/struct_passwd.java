package com.selsario.solaris.lib.sys.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/* /usr/include/pwd.h */
public class struct_passwd extends Structure {
	/**
	 * Field order and types must follow the C struct passwd layout.
	 */
	public String	pw_name;	/* the user's login name */
	public String	pw_passwd;	/* the encrypted password */
	public int	pw_uid;		/* the numerical user ID */
	public int	pw_gid;		/* the numerical group ID */
	public String	pw_age;		/* password aging */
	public String	pw_comment;	/* comment */
	public String	pw_gecos;	/* the user's full name */
	/* read as plain pointers (nothing uses them): a C library with the shorter struct passwd has no such fields */
	public Pointer	pw_dir;		/* the home directory */
	public Pointer	pw_shell;	/* the login shell */

	@Override
	@SuppressWarnings("rawtypes")
	protected List getFieldOrder(){
		return(Arrays.asList("pw_name","pw_passwd","pw_uid","pw_gid","pw_age","pw_comment","pw_gecos","pw_dir","pw_shell"));
	}
}
