/*
 * Shared string constants naming data, admin and role, plus a "/" divider.
 */
package com.selsario.skywalk.common.dto;

public class Module {
    public static String DATA    = "data";
    public static String ADMIN   = "admin";
    public static String ROLE    = "role";
    public static String DIVIDER = "/";
}
