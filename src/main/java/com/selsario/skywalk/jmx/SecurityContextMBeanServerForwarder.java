package com.selsario.skywalk.jmx;

import com.selsario.skywalk.jmx.service.AutoForwardService;
import com.selsario.skywalk.security.dto.AuthenticationDetails;
import com.selsario.skywalk.security.service.IntelliPermission;
import com.selsario.skywalk.security.service.IntelliPermissionService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.remote.MBeanServerForwarder;
import javax.security.auth.Subject;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Connector forwarder of the authenticated JMX connectors (machine, user): each call of a remote client runs
 * as the login its JMXAuthenticator made, i.e. with the Authentication of the connection's Subject in the
 * thread's SecurityContext, as the services' @Secured checks expect, and with no IntelliPermission granted
 * before it (a grant a call's secured method gives holds for that call only). The call runs with the origin node
 * (the caller's management GUID, from the login's details) and the JMX operation it invokes, which AutoForwardService
 * reads so that it does not forward a request back to the node it came from.
 */
public final class SecurityContextMBeanServerForwarder implements InvocationHandler {

	private MBeanServer server;

	private SecurityContextMBeanServerForwarder() {
	}

	public static MBeanServerForwarder newInstance() {
		return (MBeanServerForwarder) Proxy.newProxyInstance(MBeanServerForwarder.class.getClassLoader(),
				new Class<?>[] { MBeanServerForwarder.class }, new SecurityContextMBeanServerForwarder());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("getMBeanServer")) {
			return server;
		}
		if (name.equals("setMBeanServer")) {
			server = (MBeanServer) args[0];
			return null;
		}
		@SuppressWarnings("deprecation")
		Subject subject = Subject.getSubject(AccessController.getContext());
		Set<Authentication> logins = subject == null ? null : subject.getPrincipals(Authentication.class);
		Authentication login = logins == null || logins.isEmpty() ? null : logins.iterator().next();
		Object details = login == null ? null : login.getDetails();
		try {
			IntelliPermissionService.setIntelliPermissionGranted(IntelliPermission.NONE);
			if (login != null) {
				SecurityContextHolder.getContext().setAuthentication(login);
			}
			AutoForwardService.setOriginNodeId(details instanceof AuthenticationDetails ? ((AuthenticationDetails) details).getOriginNodeId() : null);
			AutoForwardService.setOriginJmxMethod(name.equals("invoke") ? (String) args[1] : null);
			return method.invoke(server, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			IntelliPermissionService.resetIntelliPermissionGranted();
			AutoForwardService.setOriginNodeId(null);
			AutoForwardService.setOriginJmxMethod(null);
			if (login != null) {
				SecurityContextHolder.clearContext();
			}
		}
	}
}
