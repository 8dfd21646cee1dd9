/*
 * Declares the SELSARIO_InstalledArraySoftware association by handing BaseAssociationProvider the
 * SELSARIO_Array and SELSARIO_ArraySoftware class names, the System and InstalledSoftware role
 * names, and the providers for both ends.
 */
package com.selsario.smi.providers.software;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class InstalledArraySoftwareProvider extends BaseAssociationProvider{

    public InstalledArraySoftwareProvider() {
        super("SELSARIO_Array", "SELSARIO_ArraySoftware", "System", "InstalledSoftware", ArrayProvider.class, ArraySoftwareProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_InstalledArraySoftware";
    }
}
