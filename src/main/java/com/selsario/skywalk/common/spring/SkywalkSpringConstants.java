package com.selsario.skywalk.common.spring;

/**
 * Session attribute names. Changing a value leaves attributes already stored under the old name
 * unread.
 */
public class SkywalkSpringConstants {
	
    public static final String DO_NOT_REFRESH = "__spring_security_concurrent_session_do_not_refresh";
    
    public static final String SKYWALK_LAST_ACCESS_TIME = "__spring_security_map_session_skywalk_last_access_time";

   /** 
    *   This attribute indicates whether a basic HTTP authentication was successful.
    */
    public static final String BASIC_AUTH_SUCCESSFUL = "__spring_security_basic_auth_successful";

}
