package com.selsario.skywalk.common.util;

public class ObjectUtil {

	/**
	 * Null-safe equality check for objects of any type.
	 * 
	 * @param obj1
	 * @param obj2
	 * @return true if both are the same reference or obj1 equals obj2
	 */
	public static boolean equals2(Object obj1, Object obj2) {
		if (obj1 == obj2) {
			return true;
		}
		
		// Both-null was already handled by ==, and a null obj1 with a non-null obj2 is unequal. A
		// null obj2 is passed to obj1.equals.
		if (null == obj1) {
			return false;
		}
		
		return obj1.equals(obj2);
	}

}
