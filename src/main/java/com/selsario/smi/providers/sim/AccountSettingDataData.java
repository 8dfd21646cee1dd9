/*
 * Holds the password and login policy values for one SELSARIO_AccountSettingData instance. The
 * setters take plain ints and convert them to the unsigned CIM types, which the provider then
 * places on the instance unchanged.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.CIMDateTime;
import javax.cim.UnsignedInteger16;

public class AccountSettingDataData extends BaseData
{
  /**
   * Stays null until setComplexPasswordRulesEnforced receives a non-null array.
   */
  protected UnsignedInteger16[] mComplexPasswordRulesEnforced;
  protected CIMDateTime         mInactivityTimeout;
  protected CIMDateTime         mMaximumPasswordExpiration;
  protected UnsignedInteger16   mMaximumSuccessiveLoginFailures;
  protected UnsignedInteger16   mPasswordHistoryDepth;

  public AccountSettingDataData(String[] pPropertyList)
  {
    super(pPropertyList);
  }

  public UnsignedInteger16[] getComplexPasswordRulesEnforced( )
  {
    return mComplexPasswordRulesEnforced;
  }
  
  public CIMDateTime getInactivityTimeout( )
  {
    return mInactivityTimeout;
  }
  
  public CIMDateTime getMaximumPasswordExpiration( )
  {
    return mMaximumPasswordExpiration;
  }
  
  public UnsignedInteger16 getMaximumSuccessiveLoginFailures( )
  {
    return mMaximumSuccessiveLoginFailures;
  }
  
  public UnsignedInteger16 getPasswordHistoryDepth( )
  {
    return mPasswordHistoryDepth;
  }
  
  /**
   * Given {1, 3}, this stores a new array of two UnsignedInteger16 values, 1 and 3. A null
   * argument leaves any earlier value in place. An element outside 0 to 65535 makes the
   * UnsignedInteger16 constructor throw a NumberFormatException.
   */
  public void setComplexPasswordRulesEnforced( int[] complexPasswordRulesEnforced )
  {
    if ( null != complexPasswordRulesEnforced )
    {
      mComplexPasswordRulesEnforced = new UnsignedInteger16[complexPasswordRulesEnforced.length];
      for( int i=0; i<complexPasswordRulesEnforced.length; i++ )
        mComplexPasswordRulesEnforced[i] = new UnsignedInteger16(complexPasswordRulesEnforced[i]);
    }
  }

  public void setInactivityTimeout( CIMDateTime inactivityTimeout )
  {
    mInactivityTimeout = inactivityTimeout;
  }
  
  public void setMaximumPasswordExpiration( CIMDateTime maximumPasswordExpiration )
  {
    mMaximumPasswordExpiration = maximumPasswordExpiration;
  }
  
  /**
   * A value outside 0 to 65535 throws from the UnsignedInteger16 constructor before the
   * assignment, so the previous value stays.
   */
  public void setMaximumSuccessiveLoginFailures( int maximumSuccessiveLoginFailures )
  {
    mMaximumSuccessiveLoginFailures = new UnsignedInteger16(maximumSuccessiveLoginFailures);
  }
  
  /**
   * Follows the same range rule as the setter above; for example, 5 stores UnsignedInteger16 5.
   */
  public void setPasswordHistoryDepth( int passwordHistoryDepth )
  {
    mPasswordHistoryDepth = new UnsignedInteger16( passwordHistoryDepth );
  }
}
