/*
 * Keeps a per-thread granted IntelliPermission, which starts at NONE in each thread, alongside a
 * default read from configuration through Spring setter injection. The default sits in a static
 * field, so the static lookups only see it once Spring has created this bean.
 * parseIntelliPermissionMode falls back to that default for a blank mode.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.common.util.StringUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Holds the per-thread granted IntelliPermission and the configured default.
 */
@Service("intelliPermissionService")
public class IntelliPermissionService {

    protected static IntelliPermission defaultIntelliPermission;

    private static final ThreadLocal<IntelliPermission> permission = new ThreadLocal<IntelliPermission>(){
        @Override
        protected IntelliPermission initialValue(){
            return IntelliPermission.NONE;
        }
    };

    public static IntelliPermission getIntelliPermissionGranted() {
        return permission.get();
    }

    public static void setIntelliPermissionGranted( IntelliPermission value ) {
        permission.set( value );
    }

    /**
     * remove() drops this thread's value, so the next get returns NONE again through initialValue.
     */
    public static void resetIntelliPermissionGranted() {
        permission.remove();
    }

    @Value("${webapi.intelligent.permission.mode}")
    public void setupDefaultIntelliPermission( String mode ){
        // An unrecognised configured mode makes fromName throw here.
        IntelliPermissionService.defaultIntelliPermission = IntelliPermission.fromName( mode );
    }

    public static IntelliPermission getDefaultIntelliPermission() {
        return defaultIntelliPermission;
    }

    public static IntelliPermission parseIntelliPermissionMode( String mode ) {
        if ( StringUtil.isWhite(mode) ) {
            return getDefaultIntelliPermission();
        } else {
            return IntelliPermission.fromName( mode );
        }
    }
}
