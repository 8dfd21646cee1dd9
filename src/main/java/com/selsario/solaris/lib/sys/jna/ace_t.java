/*
 * JNA mapping of one native ACL entry: an id, an access mask, flags and a type. getBytes and
 * setBytes convert it to and from a 12-byte form, which ACL.setAcl uses to copy entries into
 * contiguous native memory.
 */
package com.selsario.solaris.lib.sys.jna;

import com.sun.jna.Structure;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class ace_t extends Structure {
	public int  a_who;	     /* uid or gid */
	public int a_access_mask;	/* read,write,... */
	public short a_flags;
	public short a_type;	    /* allow or deny */

	@Override
	@SuppressWarnings("rawtypes")
	protected List getFieldOrder(){
		return(Arrays.asList("a_who","a_access_mask","a_flags",
			"a_type"));
	}
	
	@SuppressWarnings("unused")
	public byte[] getBytes()
	{
	    // The four fields take 4+4+2+2 = 12 bytes, matching ACE_SIZE, in the same order as
	    // getFieldOrder. ByteBuffer writes them big-endian by default.
	    ByteBuffer bb = ByteBuffer.allocate(libc.ACE_SIZE);

	    bb.putInt(a_who).putInt(a_access_mask);
	    bb.putShort(a_flags).putShort(a_type);

		return(bb.array());
	}
	
    @SuppressWarnings("unused")
	public void setBytes(byte[] bytes) {
    	// Reads in the order getBytes writes. Fewer than 12 bytes causes a
    	// BufferUnderflowException.
    	ByteBuffer bb = ByteBuffer.wrap(bytes);

    	a_who = bb.getInt();
    	a_access_mask = bb.getInt();
    	a_flags = bb.getShort();
    	a_type = bb.getShort();
    }
    
    public String forDebug() {
        StringBuilder sb = new StringBuilder();
        sb.append("ID=").append(a_who).append("\n");
        sb.append("MASK=").append(Integer.toHexString(a_access_mask)).append("\n");
        // a_flags is widened to int, so a negative short would print as eight hex digits.
        sb.append("FLAGS=").append(Integer.toHexString(a_flags)).append("\n");
        sb.append("TYPE=").append(Integer.toHexString(a_type)).append("\n");
        return(sb.toString());
    }
}
