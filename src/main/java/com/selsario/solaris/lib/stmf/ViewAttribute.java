/*
 * Holds view attribute codes; only STMF_VE_ACC_QUAL, with code 1, is defined, and fromCode returns
 * null for any other code.
 */
package com.selsario.solaris.lib.stmf;

public enum ViewAttribute {
	STMF_VE_ACC_QUAL (1);
	
	public int code;
	
	private ViewAttribute(int code) {
		this.code = code;
	}
	
    public static ViewAttribute fromCode(int code) {
        for (ViewAttribute type : ViewAttribute.class.getEnumConstants())
            if (type.code == code)
                return type;
        return null;
    }
}
