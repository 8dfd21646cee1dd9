/*
 * A Logback pattern converter that adds the current user to each log line, taken from the Spring
 * Security context of the thread doing the logging. It gives "name@address", just the name, just
 * the address, or an empty string when there is no authentication.
 */
package com.selsario.skywalk.security.service;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.security.dto.AuthenticationDetails;

import java.security.Principal;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

public class UserInfoLoggingConverter extends ClassicConverter {
    
    public UserInfoLoggingConverter() {
        super();
    }

    @Override
    public String convert(ILoggingEvent event) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String value = "";
        if (auth != null) {
            Object principal = auth.getPrincipal();
            Object details = auth.getDetails();
            if (principal != null) {
                // Principal implementations give their getName(); any other principal object falls
                // back to toString().
                if (principal instanceof Principal) {
                    value = ((Principal) principal).getName();
                } else {
                    value = principal.toString();
                }
                
            }

            if (details != null) {
                String address = null;
                // Only these two detail types supply a remote address; any other details type
                // leaves address null and adds nothing.
                if (details instanceof AuthenticationDetails) {
                    address = ((AuthenticationDetails) details).getRemoteAddress();
                } else if (details instanceof WebAuthenticationDetails){
                    address = ((WebAuthenticationDetails)details).getRemoteAddress();
                }
                
                if (!StringUtil.isEmpty(address)) {
                    if (value.length() > 0) {
                        value += ("@" + address);
                    } else value = address;
                }
            }
        }
        // Returns "" rather than null when nothing is known, so the log pattern prints nothing for
        // unauthenticated threads.
        return value;
    }
}
