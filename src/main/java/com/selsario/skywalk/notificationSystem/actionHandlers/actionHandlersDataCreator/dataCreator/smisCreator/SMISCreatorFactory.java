/*
 * Narrows DataCreatorFactory so that createCreator returns an SMISDataCreator for a bean name,
 * through a covariant return type.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.smisCreator;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreatorFactory;

public interface SMISCreatorFactory extends DataCreatorFactory {
	@Override
	public SMISDataCreator createCreator(String dataCreatorBeanName);
}
