/*
 * Handles failed HTTP Basic authentication by answering 401 with a JSON error body, then raising a
 * USER_LOGIN_FAILED event. The event describes the user, the node, the reason and the client
 * address. It replaces the parent's commence and does not call it, so the response holds only what
 * this class writes.
 */
package com.selsario.skywalk.common.spring;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.AuthenticationData;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.UserAccountEventData;
import com.selsario.skywalk.security.dto.AuthenticationDetails;
import com.selsario.skywalk.system.service.SystemInfoService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;

public class BasicAuthenticationEntryPoint extends org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint {

	private @Logging
	Logger logger;
	private @Autowired
	EventCreatorIF eventCreatorIF;

    @Autowired
    private SystemInfoService sysInfoService;

	/**
	 * A single shared mapper, used only to serialize the error map.
	 */
	private final ObjectMapper om = new ObjectMapper();
	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
		// The status is set before the writer is obtained and the body printed.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		PrintWriter writer = response.getWriter();
		ZebiException ze = new ZebiException("Access Denied", ZebiErrorCode.EZEBI_PERMISSION_DENIED);
		// The body is written before the event is built, so a failure while sending the event
		// still leaves the 401 body in the response.
		writer.print(formatErrorMessage(ze));
        long newLoginTime = System.currentTimeMillis();
        AuthenticationDetails details = new AuthenticationDetails(request);

        HashMap<String, String> eventDescriptionParams = new HashMap<>();

        // Username fallback order: request.getRemoteUser(), then the failed Authentication's
        // principal as text, then this fixed name when both are empty or missing.
        String username = "WEB_API_REMOTE_USER";
        if (!StringUtils.isEmpty(request.getRemoteUser())) {
            username = request.getRemoteUser();
        } else if (authException.getAuthentication() != null
                && authException.getAuthentication().getPrincipal() != null
                && !StringUtils.isEmpty(authException.getAuthentication().getPrincipal().toString())) {
            username = authException.getAuthentication().getPrincipal().toString();
        }

        eventDescriptionParams.put("<login_via>", "WEB API");
        eventDescriptionParams.put("<user_name>", username);
        eventDescriptionParams.put("<node_name>", sysInfoService.getLocalHostName());
        // The exception's localized message becomes the reason shown in the event description.
        eventDescriptionParams.put("<reason>", authException.getLocalizedMessage());

        Date loginTime = new Date(newLoginTime);
        // Example: for the fallback name, targetEntity is "WEB_API_REMOTE_USER-" followed by
        // Date.toString() of the failure time.
        String targetEntity = username + "-" + loginTime.toString();

        UserAccountEventData userAccountEventData = new UserAccountEventData(null, username, null, null, loginTime, null, "WEB API");
        // The client machine is set only when the details hold a non-empty remote address.
        if(!StringUtils.isEmpty(details.getRemoteAddress())) {
            userAccountEventData.setUserMachine(details.getRemoteAddress());
        }
        IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(userAccountEventData);
        IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.USER_LOGIN_FAILED;

        // Each event gets a random UUID as its identifier.
        EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetEntity,
                "authentication-service", eventDescriptionParams);

        eventGeneralData.setAuthenticationData(new AuthenticationData(username, details, false));

        // The event is built and sent synchronously inside the failed request.
        eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
	}
	
	private String formatErrorMessage(Throwable e) throws JsonGenerationException, JsonMappingException, IOException {
		HashMap<String, Object> errorMap = new HashMap<String, Object>();
		ZebiException ze;
		// Non-ZebiException throwables are wrapped so that every body has the same four keys.
		if (e instanceof ZebiException) {
			ze = (ZebiException) e;
		} else {
			ze = new ZebiException(e);
		}
		errorMap.put("code", ze.getCode());
		errorMap.put("details", ze.getDetails());
		errorMap.put("message", ze.getMessage());
		errorMap.put("extendedData", ze.getExtendedData());
		// HashMap gives no fixed key order, so the JSON key order is not guaranteed.
		return om.writeValueAsString(errorMap);
	}
}
