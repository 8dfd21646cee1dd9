package com.selsario.solaris.lib.kstat.jna;

import com.sun.jna.Structure;

import java.util.List;

public class zbks_data extends Structure {
	public static class ByReference extends zbks_data implements
	Structure.ByReference {
	}
	
	// TODO: this should be viewed as abstract class later
	// right now there is too many classes below that do not extend this class
	
	protected List getFieldOrder() {
		// Has no fields of its own; only subclasses that list their fields describe a native
		// layout.
		return null;
	}
}
