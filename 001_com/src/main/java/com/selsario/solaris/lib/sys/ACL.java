/*
 * Wraps the native acl() call for one file path, reading and replacing its list of access control
 * entries (ace_t records). getAcl first asks for the entry count with ACE_GETACLCNT and then
 * fetches that many entries with ACE_GETACL. setAcl writes a whole list with ACE_SETACL. A
 * negative return from any call becomes an ACLException carrying the code.
 */
package com.selsario.solaris.lib.sys;

import com.selsario.solaris.lib.sys.jna.ace_t;
import com.selsario.solaris.lib.sys.jna.libc;

public class ACL {
    
    /**
     * Set once in the constructor and passed to every acl() call.
     */
    private final String path;
    
    /**
     * Pairs such as ACE_READ_DATA and ACE_LIST_DIRECTORY share one bit, so OR-ing both sets
     * nothing extra.
     */
    public static final int ACE_READ_DATA           =0x00000001;
    public static final int ACE_LIST_DIRECTORY      =0x00000001;
    public static final int ACE_WRITE_DATA          =0x00000002;
    public static final int ACE_ADD_FILE            =0x00000002;
    public static final int ACE_APPEND_DATA         =0x00000004;
    public static final int ACE_ADD_SUBDIRECTORY    =0x00000004;
    public static final int ACE_READ_NAMED_ATTRS    =0x00000008;
    public static final int ACE_WRITE_NAMED_ATTRS   =0x00000010;
    public static final int ACE_EXECUTE             =0x00000020;
    public static final int ACE_DELETE_CHILD        =0x00000040;
    public static final int ACE_READ_ATTRIBUTES     =0x00000080;
    public static final int ACE_WRITE_ATTRIBUTES    =0x00000100;
    public static final int ACE_DELETE              =0x00010000;
    public static final int ACE_READ_ACL            =0x00020000;
    public static final int ACE_WRITE_ACL           =0x00040000;
    public static final int ACE_WRITE_OWNER         =0x00080000;
    public static final int ACE_SYNCHRONIZE         =0x00100000;

    /**
     * Flag values for ace_t.a_flags; every combined flag constant built from them stays below
     * 0x8000, so it fits a positive short.
     */
    public static final short ACE_FILE_INHERIT_ACE          =0x0001;
    public static final short ACE_DIRECTORY_INHERIT_ACE     =0x0002;
    public static final short ACE_NO_PROPAGATE_INHERIT_ACE  =0x0004;
    public static final short ACE_INHERIT_ONLY_ACE          =0x0008;
    public static final short ACE_SUCCESSFUL_ACCESS_ACE_FLAG=0x0010;
    public static final short ACE_FAILED_ACCESS_ACE_FLAG    =0x0020;
    public static final short ACE_IDENTIFIER_GROUP          =0x0040;
    public static final short ACE_INHERITED_ACE             =0x0080;
    public static final short ACE_OWNER                     =0x1000;
    public static final short ACE_GROUP                     =0x2000;
    public static final short ACE_EVERYONE                  =0x4000;
    /**
     * Declared int because 0x8000 is above the largest short, 32767.
     */
    public static final int ACE_OWNER_RIGHTS                =0x8000;

    /**
     * Values for ace_t.a_type.
     */
    public static final short ACE_ACCESS_ALLOWED_ACE_TYPE   =0x0000;
    public static final short ACE_ACCESS_DENIED_ACE_TYPE    =0x0001;

    /**
     * Command codes passed as the cmd argument of libc.acl().
     */
    public static final int ACE_GETACL =4, ACE_SETACL=5, ACE_GETACLCNT = 6;
    
    public static final int  ACE_ALL_PERMS = (ACE_READ_DATA|
        ACE_LIST_DIRECTORY|ACE_READ_NAMED_ATTRS|ACE_READ_ATTRIBUTES|
        ACE_READ_ACL|ACE_SYNCHRONIZE|ACE_WRITE_DATA|ACE_ADD_FILE|
        ACE_APPEND_DATA|ACE_ADD_SUBDIRECTORY|ACE_WRITE_NAMED_ATTRS|
        ACE_DELETE_CHILD|ACE_DELETE|ACE_WRITE_ATTRIBUTES|ACE_WRITE_OWNER|
        ACE_WRITE_ACL|ACE_EXECUTE);
    
    public static final int  ACE_ALL_WRITE_PERMS = (ACE_WRITE_DATA|
		ACE_ADD_FILE|ACE_APPEND_DATA|ACE_ADD_SUBDIRECTORY|
		ACE_WRITE_NAMED_ATTRS|ACE_WRITE_ATTRIBUTES|ACE_DELETE_CHILD|
		ACE_WRITE_ACL|ACE_WRITE_OWNER|ACE_DELETE);
    
    /**
     * Worked value: 0x1|0x8|0x20000|0x80 = 0x20089.
     */
    public static final int  ACE_READ_PERMS= (ACE_READ_DATA|
		ACE_READ_NAMED_ATTRS|ACE_READ_ACL|ACE_READ_ATTRIBUTES);

    /**
     * Unlike ACE_ALL_WRITE_PERMS, this leaves out ACE_DELETE_CHILD, ACE_DELETE, ACE_WRITE_ACL and
     * ACE_WRITE_OWNER.
     */
    public static final int  ACE_WRITE_PERMS =(ACE_WRITE_DATA|ACE_ADD_FILE|
		ACE_APPEND_DATA|ACE_ADD_SUBDIRECTORY|ACE_WRITE_NAMED_ATTRS|
		ACE_WRITE_ATTRIBUTES);

    /**
     * Equals ACE_ALL_PERMS without ACE_WRITE_ACL and ACE_WRITE_OWNER.
     */
    public static final int  ACE_MODIFY_PERMS =(ACE_READ_DATA|ACE_LIST_DIRECTORY|
        ACE_WRITE_DATA|ACE_ADD_FILE|ACE_APPEND_DATA|ACE_ADD_SUBDIRECTORY|
        ACE_READ_NAMED_ATTRS|ACE_WRITE_NAMED_ATTRS|ACE_EXECUTE|ACE_DELETE_CHILD|
        ACE_READ_ATTRIBUTES|ACE_WRITE_ATTRIBUTES|ACE_DELETE|ACE_READ_ACL|
        ACE_SYNCHRONIZE);
    
    
	public static final short	ACE_NFSV4_SUP_FLAGS = (ACE_FILE_INHERIT_ACE|		
        ACE_DIRECTORY_INHERIT_ACE|ACE_NO_PROPAGATE_INHERIT_ACE|
        ACE_INHERIT_ONLY_ACE|ACE_IDENTIFIER_GROUP);
               	
	/**
	 * Worked value: 0x1000|0x2000|0x4000|0x0040 = 0x7040.
	 */
	public static final short	ACE_TYPE_FLAGS = (ACE_OWNER|ACE_GROUP|ACE_EVERYONE|
        ACE_IDENTIFIER_GROUP);	
	
	public static final short	ACE_INHERIT_FLAGS = (ACE_FILE_INHERIT_ACE|
	    ACE_DIRECTORY_INHERIT_ACE|ACE_NO_PROPAGATE_INHERIT_ACE|
	    ACE_INHERIT_ONLY_ACE);
	
	
    public ACL(String p) {
        path = p;
    }
    
	public int getAclCount() throws ACLException {
	    ace_t[] acl=null;
	    // Only a count is wanted, so no buffer is passed and the cnt argument is 0.
	    int cnt = libc.LIBC.acl(this.path,ACE_GETACLCNT, 0, acl );
	    if (cnt < 0) {
	        throw new ACLException("Failed to read number of ACL entries. "+
	            "Error code is "+String.valueOf(cnt));
	    }
	    return(cnt);
	}
	
	/**
	 * The array length comes from getAclCount, so errors from that first call reach the caller
	 * unchanged.
	 */
	public ace_t[] getAcl() throws ACLException {
	    int cnt=getAclCount();
	    ace_t[] acl = new ace_t[cnt];
	    // On success the returned array has exactly cnt slots.
	    int ret = libc.LIBC.acl(this.path,ACE_GETACL, cnt, acl );
	    if (ret < 0) {
	        throw new ACLException("Failed to read ACL. "+
	            "Error code is "+String.valueOf(ret));
	    }
	    return(acl);	    
	}
	
	public void setAcl(ace_t[] acl) throws ACLException {
	    this.setAcl(acl, false);
	}
	
	/**
	 * When ordered is false, the entries are first copied into one contiguous native block before
	 * the call; when true, the caller's array is passed as is.
	 */
	public void setAcl(ace_t[] acl, boolean ordered) throws ACLException {
	    // A null list returns without touching the file and without an error.
	    if(acl == null) return;
	    try {
	    int n = acl.length;
	    ace_t[] acls=null;
	    if(!ordered) {
	        // copy into contiguous native memory
	        ace_t ace = new ace_t();
            // toArray(n) gives n structures backed by one native allocation; each is filled from
            // the caller's entry through its 12-byte form.
            acls = (ace_t[]) ace.toArray(n);
            for(int i=0;i< acls.length;i++) {
                acls[i].setBytes(acl[i].getBytes());
            }
	    }else {
	        acls = acl;
	    }
	    // n is the caller's array length, so an empty array asks acl() to set zero entries.
	    int ret = libc.LIBC.acl(this.path,ACE_SETACL, n, acls);
	    if (ret < 0) {
            throw new ACLException("Failed to write ACL. "+
                "Error code is "+String.valueOf(ret));
	    }
	    }catch(Exception ex) {
	        // Every failure inside the try, including the ACLException thrown above, is rethrown
	        // as a new ACLException keeping only the message.
	        throw new ACLException(ex.getMessage());
	    }
	}
}
