/*
 * Holds a remote port's WWN and its index. Equality and hash depend only on the WWN, so two
 * instances with different indices but the same WWN compare equal.
 */
package com.selsario.solaris.lib.stmf.hbaapi;

public class RemotePort {
	private final String portWWN;
	private final int portIndex;
	
	public RemotePort(String wwn, int index){
		portWWN = wwn;
		portIndex = index;
	}
	
	public String getPortWWN() {
		return portWWN;
	}

	public int getPortIndex() {
		return portIndex;
	}

	@Override
	public int hashCode() {
		int hashCode = 7;
		if(portWWN != null) hashCode *= portWWN.hashCode();
		return hashCode;
	}
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof RemotePort)) {
	        return false;
	    }
	    if (this == obj) {
	        return true;
	    }
	    RemotePort that = (RemotePort)obj;
	    if(portWWN.equals(that.portWWN)) return true;
	    
	    return false;
	}
}
