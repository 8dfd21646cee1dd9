/*
 * ACL reads and writes the access control entries of one file path through the native acl call in
 * libc. The constants mirror the permission, inheritance-flag, who and type values that the
 * entries use, plus the command codes for the call. getAcl first asks for the entry count and then
 * fetches that many entries. setAcl passes the caller's entries back, copying them first unless
 * told not to.
 */
package com.selsario.solaris.lib.sys;

import com.selsario.solaris.lib.sys.jna.ace_t;
import com.selsario.solaris.lib.sys.jna.libc;

public class ACL {
	/**
	 * This is the path that every native call acts on. It is fixed at construction.
	 */
	private final String path;
	static public final int ACE_READ_DATA =	    0x00001;
	/**
	 * It shares the value 0x00001 with ACE_READ_DATA: the same bit means list on a directory and
	 * read on a file. The same pairing applies to ADD_FILE and ADD_SUBDIRECTORY below.
	 */
	static public final int ACE_LIST_DIRECTORY =	    0x00001;
	static public final int ACE_WRITE_DATA =	    0x00002;
	static public final int ACE_ADD_FILE =	    0x00002;
	static public final int ACE_APPEND_DATA =	    0x00004;
	static public final int ACE_ADD_SUBDIRECTORY =    0x00004;
	static public final int ACE_READ_NAMED_ATTRS =    0x00008;
	static public final int ACE_WRITE_NAMED_ATTRS =   0x00010;
	static public final int ACE_EXECUTE =		    0x00020;
	static public final int ACE_DELETE_CHILD =	    0x00040;
	static public final int ACE_READ_ATTRIBUTES = 0x00080 ;
	static public final int ACE_WRITE_ATTRIBUTES =	0x00100 ;
	static public final int ACE_DELETE =		0x10000 ;
	static public final int ACE_READ_ACL =		0x20000 ;
	static public final int ACE_WRITE_ACL =		0x40000 ;
	static public final int ACE_WRITE_OWNER =		0x80000 ;
	static public final int ACE_SYNCHRONIZE =		0x100000;
	static public final short ACE_FILE_INHERIT_ACE =	    0x0001;
	static public final short ACE_DIRECTORY_INHERIT_ACE = 0x0002;
	static public final short ACE_NO_PROPAGATE_INHERIT_ACE = 0x0004;
	static public final short ACE_INHERIT_ONLY_ACE =	    0x0008;
	static public final short ACE_SUCCESSFUL_ACCESS_ACE_FLAG =	    0x0010;
	static public final short ACE_FAILED_ACCESS_ACE_FLAG =	0x0020; 
	static public final short ACE_IDENTIFIER_GROUP =	    0x0040;

	static public final short ACE_INHERITED_ACE =        0x0080;
	/*
	 * true values for a_who in ace_t
	 */
	static public final short ACE_OWNER =0x1000;
	static public final short ACE_GROUP =		0x2000;
	static public final short ACE_EVERYONE =		0x4000;
	/**
	 * It is declared int because 0x8000 (32768) exceeds the maximum of a Java short.
	 */
	static public final int ACE_OWNER_RIGHTS =	0x8000;
	static public final short ACE_ACCESS_ALLOWED_ACE_TYPE =	    0x0;
	static public final short ACE_ACCESS_DENIED_ACE_TYPE =	    0x1;
	static public final short ACE_SYSTEM_AUDIT_ACE_TYPE =	    0x2;
	static public final short ACE_SYSTEM_ALARM_ACE_TYPE =	    0x3;
	/**
	 * These are command codes for the native acl call, not permission bits.
	 */
	static public final int ACE_GETACL =		4;
	static public final int ACE_SETACL =		5;
/*
 * The following flags are supported by the commands
 * acl(2) and facl(2)
 */
	static public final int ACE_GETACLCNT =		6;
	
	/**
	 * Every permission bit above is ORed in. The duplicate aliases add nothing because they share
	 * bits.
	 */
	static public final int ACE_ALL_PERMS = (ACE_READ_DATA|ACE_LIST_DIRECTORY| ACE_WRITE_DATA| ACE_ADD_FILE | ACE_APPEND_DATA | ACE_ADD_SUBDIRECTORY | ACE_READ_NAMED_ATTRS | ACE_WRITE_NAMED_ATTRS | ACE_EXECUTE| ACE_READ_ATTRIBUTES | ACE_WRITE_ATTRIBUTES | ACE_DELETE | ACE_DELETE_CHILD | ACE_READ_ACL | ACE_WRITE_ACL | ACE_WRITE_OWNER | ACE_SYNCHRONIZE);
	static public final int ACE_ALL_WRITE_PERMS = (ACE_WRITE_DATA | ACE_APPEND_DATA | ACE_WRITE_ATTRIBUTES | ACE_WRITE_NAMED_ATTRS | ACE_WRITE_ACL | ACE_WRITE_OWNER | ACE_DELETE | ACE_DELETE_CHILD);
	static public final int ACE_READ_PERMS = (ACE_READ_DATA | ACE_READ_ATTRIBUTES | ACE_READ_ACL | ACE_READ_NAMED_ATTRS);
	static public final int ACE_WRITE_PERMS = (ACE_WRITE_DATA | ACE_APPEND_DATA | ACE_WRITE_ATTRIBUTES | ACE_WRITE_NAMED_ATTRS);
	static public final int ACE_MODIFY_PERMS = (ACE_READ_DATA | ACE_WRITE_DATA | ACE_APPEND_DATA | ACE_READ_NAMED_ATTRS | ACE_WRITE_NAMED_ATTRS | ACE_EXECUTE | ACE_DELETE_CHILD | ACE_READ_ATTRIBUTES | ACE_WRITE_ATTRIBUTES | ACE_DELETE | ACE_READ_ACL | ACE_SYNCHRONIZE);

	/**
	 * These are the inheritance flags plus IDENTIFIER_GROUP. The audit flags (0x10, 0x20) and
	 * INHERITED_ACE are left out.
	 */
	static public final short ACE_NFSV4_SUP_FLAGS = (ACE_FILE_INHERIT_ACE | ACE_DIRECTORY_INHERIT_ACE | ACE_NO_PROPAGATE_INHERIT_ACE | ACE_INHERIT_ONLY_ACE | ACE_IDENTIFIER_GROUP);
	
	/**
	 * This combines the who values (owner, group, everyone) with IDENTIFIER_GROUP.
	 */
	static public final short ACE_TYPE_FLAGS = (ACE_OWNER | ACE_GROUP | ACE_EVERYONE | ACE_IDENTIFIER_GROUP);
	/**
	 * 0xf covers the four inheritance bits, FILE, DIRECTORY, NO_PROPAGATE and INHERIT_ONLY (1 | 2
	 * | 4 | 8).
	 */
	static public final short ACE_INHERIT_FLAGS = 0xf;
	public ACL(String filePath) {
		path = filePath;
	}
	
	/**
	 * Passes ACE_GETACLCNT with a count of 0 and a null array. The non-negative return is the
	 * number of entries, and any negative return becomes an ACLException carrying that code.
	 */
	public int getAclCount() throws ACLException {
		int ret;
		ace_t aclarray[] = null;
		ret = libc.LIBC.acl(path, ACE_GETACLCNT, 0, aclarray);
		if (ret < 0) throw new ACLException("Failed to read number of ACL entries. Error code is " + String.valueOf(ret));
		
		return ret;
	}
	
	/**
	 * Makes two native calls. The count from the first call sizes the array that the second call
	 * (ACE_GETACL) fills.
	 */
	public ace_t[] getAcl() throws ACLException {
		int aclcnt= getAclCount();
		ace_t aclarray[] = new ace_t[aclcnt];
		int ret;
					
		ret = libc.LIBC.acl(path, ACE_GETACL, aclcnt, aclarray);
		if (ret < 0) throw new ACLException("Failed to read ACL. Error code is " + String.valueOf(ret));
		
		return aclarray;
	}
	
	public void setAcl(ace_t[] acls) throws ACLException
	{
		setAcl(acls, false);
	}
	
	/**
	 * A null array returns at once without any native call. When isSorted is false, the entries
	 * are copied byte for byte into an array built by JNA's Structure.toArray, which lays the
	 * elements out in one contiguous native block. When isSorted is true, the caller's array is
	 * passed as it is.
	 */
	public void setAcl(ace_t[] acls, boolean isSorted) throws ACLException
	{
		int ret;
		if (null == acls) return;
		
		try {
			int aclCount = acls.length;
			ace_t[] nacls = null;
			if (!isSorted)
			{
				nacls = (ace_t[]) new ace_t().toArray(aclCount);
				for(int i=0; i < nacls.length; i++) {
					nacls[i].setBytes(acls[i].getBytes());
				}
			}
			else 
			{
				nacls = acls;
			}
		
			// aclCount comes from the input length, so the copied array and the count always
			// agree.
			ret = libc.LIBC.acl(path, ACE_SETACL, aclCount, nacls);
			if (ret < 0) throw new ACLException("Failed to write ACL. Error code is " + String.valueOf(ret));		
		}
		catch (Exception e)
		{
			throw new ACLException(e.getMessage());
		}
	}
}
