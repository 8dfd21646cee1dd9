/*
 * Narrows DataCreatorFactory's return type so that lookups by Spring bean name yield an
 * AuditDataCreator without casting.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.auditCreator;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreatorFactory;

/**
 * Creates instances of AuditDataCreator
 */
public interface AuditCreatorFactory extends DataCreatorFactory {
    @Override
    AuditDataCreator createCreator(String dataCreatorBeanName);
}
