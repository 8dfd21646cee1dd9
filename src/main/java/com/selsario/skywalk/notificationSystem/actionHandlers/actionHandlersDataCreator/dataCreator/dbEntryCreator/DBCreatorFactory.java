/*
 * Narrows the general data creator factory so that asking for a creator by bean name yields a
 * DBDataCreator instead of the general creator type.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.dbEntryCreator;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreatorFactory;

public interface DBCreatorFactory extends DataCreatorFactory {

	@Override
	DBDataCreator createCreator(String dataCreatorBeanName);
}
