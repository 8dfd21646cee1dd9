/*
 * Associates SELSARIO_FileShare instances with SELSARIO_FSQuotaConfigEntry instances through
 * BaseAssociationProvider, using the Antecedent and Dependent roles. It overrides the pairing test
 * so that a share and a quota entry are matched by comparing one property from each.
 */
package com.selsario.smi.providers.fsquota;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.filesystem.FileShareProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

public class FSQuotaAppliesToShareProvider extends BaseAssociationProvider {

	public FSQuotaAppliesToShareProvider() {
		super("SELSARIO_FileShare", "SELSARIO_FSQuotaConfigEntry",
				"Antecedent", "Dependent",
				FileShareProvider.class, FSQuotaConfigEntryProvider.class);
	}

	@Override
	protected String getClassName() {

		return "SELSARIO_FSQuotaAppliesToShare";
	}

	/*
	 * A share is associated with a quota entry whose InstanceID matches the
	 * share's ElementName, ignoring case.
	 */
	@Override
	protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent,
			CIMInstance instDependent) {
		boolean isAssociated = true;

		try {
			String propAntecedent = (String) instAntecedent.getProperty("ElementName").getValue();
			String propDependent = (String) instDependent.getProperty("InstanceID").getValue();
			// For example, ElementName "projects" pairs with InstanceID "Projects" but not with
			// "projects2"; both values are cast to String, so both properties must hold strings.
			isAssociated = propAntecedent.equalsIgnoreCase(propDependent);
		} catch (Throwable t) {

			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), t);
		}
		return isAssociated;
	}

}
