package com.selsario.skywalk.common.spring;

import com.selsario.skywalk.security.service.IntelliPermission;
import com.selsario.skywalk.security.service.IntelliPermissionService;

import flex.messaging.messages.Message;
import flex.messaging.services.remoting.adapters.JavaAdapter;

public class FlexJavaAdapter extends JavaAdapter {

	/** Log category constants. */
	static final String LOG_CATEGORY = "Message.Remoting";

	/**
	 * Runs the invocation with IntelliPermission.NONE granted and resets the granted
	 * permission afterwards.
	 */
	@Override
	public Object invoke(Message message) {
		try {
			IntelliPermissionService.setIntelliPermissionGranted(IntelliPermission.NONE);
			return super.invoke(message);
		} finally {
			// Runs in finally so the granted permission is reset even when the invocation throws.
			IntelliPermissionService.resetIntelliPermissionGranted();
		}
	}

}
