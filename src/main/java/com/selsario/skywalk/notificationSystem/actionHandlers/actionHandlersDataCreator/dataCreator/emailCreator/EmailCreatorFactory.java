/*
 * Narrows the general data creator factory so that asking for a creator by bean name yields an
 * EmailDataCreator.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreatorFactory;

public interface EmailCreatorFactory extends DataCreatorFactory {

	@Override
	EmailDataCreator createCreator(String dataCreatorBeanName);
}
