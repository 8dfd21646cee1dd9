/*
 * A field holder for the keys and ElementName of the account management service, which
 * AccountManagementServiceProvider fills in and reads back.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseData;

public class AccountManagementServiceData extends BaseData {
  /**
   * The first four fields become the key properties of the instance, and all fields stay null
   * until they are set.
   */
  protected String mSystemCreationClassName;
  protected String mSystemName;
  protected String mCreationClassName;
  protected String mName;
  protected String mElementName;

  /**
   * The property list is passed straight to BaseData, and no field is set.
   */
  public AccountManagementServiceData(String[] pPropertyList) {
    super(pPropertyList);
  }

  /** @see SELSARIO_AccountManagementService#SystemCreationClassName */
  public String getSystemCreationClassName() { return mSystemCreationClassName; }
  /** @see SELSARIO_AccountManagementService#SystemName */
  public String getSystemName() { return mSystemName; }
  /** @see SELSARIO_AccountManagementService#CreationClassName */
  public String getCreationClassName() { return mCreationClassName; }
  /** @see SELSARIO_AccountManagementService#Name */
  public String getName() { return mName; }
  /** @see SELSARIO_AccountManagementService#ElementName */
  public String getElementName() { return mElementName; }

  /** @see SELSARIO_AccountManagementService#SystemCreationClassName */
  public void setSystemCreationClassName(String systemCreationClassName) { this.mSystemCreationClassName = systemCreationClassName; }
  /** @see SELSARIO_AccountManagementService#SystemName */
  public void setSystemName(String systemName) { this.mSystemName = systemName; }
  /** @see SELSARIO_AccountManagementService#CreationClassName */
  public void setCreationClassName(String creationClassName) { this.mCreationClassName = creationClassName; }
  /** @see SELSARIO_AccountManagementService#Name */
  public void setName(String name) { this.mName = name; }
  /** @see SELSARIO_AccountManagementService#ElementName */
  public void setElementName(String elementName) { this.mElementName = elementName; }
}
