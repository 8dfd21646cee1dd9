/*
 * Spring component that answers DataCreatorProvider requests by passing the bean name to the
 * injected SMISCreatorFactory. Every creator it provides is therefore an SMISDataCreator.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.smisCreator;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreator;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreatorProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SMISDataCreatorProvider implements DataCreatorProvider {

	@Autowired
	private SMISCreatorFactory smisCreatorFactory;

	@Override
	public DataCreator provideCreator(String dataCreatorBeanName) {
		// The name is not checked here. Whatever the factory returns or throws for an unknown name
		// passes straight through.
		return smisCreatorFactory.createCreator(dataCreatorBeanName);
	}

}
