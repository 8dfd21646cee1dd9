package com.selsario.smi.library;

/**
 * The SMI constants as the library and the SMI service see them: every value set of
 * {@link com.selsario.smi.providers.common.SMIConst}, plus the kinds of change the SMI service
 * reports to the indication library.
 */
public class SMIConst extends com.selsario.smi.providers.common.SMIConst {

    /**
     * What happened to a model object: created, deleted, modified, or an alert to process.
     */
    public enum SmiSvcIndicationType {
        InstanceCreation,
        InstanceDeletion,
        InstanceModification,
        Process
    }
}
