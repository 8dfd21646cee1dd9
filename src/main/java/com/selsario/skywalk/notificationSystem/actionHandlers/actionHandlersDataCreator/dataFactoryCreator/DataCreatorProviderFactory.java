/*
 * Contract for choosing a DataCreatorProvider by a sub-name string; implementations decide how
 * names map to providers.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataFactoryCreator;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreatorProvider;

public interface DataCreatorProviderFactory {
    public DataCreatorProvider createDataCreatorProvider(String dataCreatorProviderSubName);
}
