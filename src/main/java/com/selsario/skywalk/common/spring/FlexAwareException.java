/*
 * Lets an exception build its own Flex MessageException, which FlexExceptionTranslator uses before
 * any other translation.
 */
package com.selsario.skywalk.common.spring;

import flex.messaging.MessageException;

public interface FlexAwareException {
	
	public MessageException translate();

}
