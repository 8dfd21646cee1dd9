/*
 * Declares the SELSARIO_FileSharePrivilege association between an identity in the Subject role and
 * a file share in the Target role. Every association instance it produces gets the same two extra
 * properties.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.filesystem.FileShareProvider;

import java.util.ArrayList;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Privilege of a SELSARIO_Identity (Subject) on a SELSARIO_FileShare (Target).
 */
public class FileSharePrivilegeProvider extends BaseAssociationProvider
{
  public FileSharePrivilegeProvider()
  {
    super( "SELSARIO_Identity", "SELSARIO_FileShare", "Subject", "Target",
		   IdentityProvider.class, FileShareProvider.class);
  }

  @Override
  protected String getClassName() {
    return "SELSARIO_FileSharePrivilege";
  }

  /**
   * Appends to the list it is given rather than replacing it, so properties already in the list
   * are kept.
   */
  @Override
  public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> properties)
      throws WBEMException {
    // PrivilegeGranted is always true, and Activities always holds the three values 5, 6 and 14,
    // whatever identity and share the instance links.
    properties.add(new CIMProperty<Boolean>("PrivilegeGranted", CIMDataType.BOOLEAN_T, true));
    properties.add(new CIMProperty<UnsignedInteger16[]>("Activities", CIMDataType.UINT16_ARRAY_T,
                                     new UnsignedInteger16[] { new UnsignedInteger16(5),
                                                               new UnsignedInteger16(6),
                                                               new UnsignedInteger16(14) }));
  }
}
