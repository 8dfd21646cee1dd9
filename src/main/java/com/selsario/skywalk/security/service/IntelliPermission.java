/*
 * Three permission levels, each tied to an int code, with lookups by code or by case-insensitive
 * name that throw IllegalArgumentException when nothing matches.
 */
package com.selsario.skywalk.security.service;

public enum IntelliPermission {

    NONE(0), READ(1), ALL(2);

    private final int code;

    IntelliPermission( int code ) {
        this.code = code;
    }

    public static IntelliPermission fromCode( int code ) {
        for (IntelliPermission m : IntelliPermission.class.getEnumConstants()){
            if ( m.code == code){
                return m;
            }
        }
        throw new IllegalArgumentException("Invalid " + IntelliPermission.class.getSimpleName() +
                " code: " + code);
    }

    public static IntelliPermission fromName( String name ) {
        for (IntelliPermission m : IntelliPermission.class.getEnumConstants()) {
            // Case is ignored, so "read" and "Read" both give READ; a null name matches no
            // constant and ends in the exception.
            if (m.name().equalsIgnoreCase(name)) {
                return m;
            }
        }
        throw new IllegalArgumentException("Invalid " + IntelliPermission.class.getSimpleName() +
                " name: " + name);
    }

}
