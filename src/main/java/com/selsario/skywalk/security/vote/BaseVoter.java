/*
 * Holds the module name, permission name and configurable main-read switch that subclass voters
 * compare annotation tokens against.
 */
package com.selsario.skywalk.security.vote;

import org.springframework.beans.factory.annotation.Value;

/**
 * Base voter which declares common constants
 *
 */
public class BaseVoter {

    @Value("${webapi.main.read.enabled}")
    protected boolean mainReadEnabled = true;

    protected static final String MAIN_MODULE_NAME = "main";
    protected static final String READ_PERMISSION = "read";
}
