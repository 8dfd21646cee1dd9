/*
 * Holds one account's property values as plain fields, read and written through getters and
 * setters and handed to a provider that builds the CIM instance. Numeric setters take Java ints
 * and wrap them in the unsigned CIM types. This happens when the setter is called, so a bad value
 * fails then, not later when the instance is built. Array getters and setters store and return the
 * caller's array reference, so changes made to it afterwards show through.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.CIMDateTime;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;

public class AccountData extends BaseData {
	 /**
	  * Each field stays null until its setter runs, so any property never set is null when read
	  * back.
	  */
	 protected String mSystemCreationClassName;
	 protected String mSystemName;
	 protected String mCreationClassName;
	 protected String mName;
	 protected String mUserID;
	 /**
	  * Multi-valued string properties are kept as the exact arrays passed in, with no copy and no
	  * null check.
	  */
	 protected String[] mObjectClass;
	 protected String[] mDescriptions;
	 protected String[] mHost;
	 protected String[] mLocalityName;
	 protected String[] mOrganizationName;
	 protected String[] mOU;
	 protected String[] mSeeAlso;
	 protected String[] mUserCertificate;
	 protected String[] mUserPassword;
	 /**
	  * The single unsigned values are built from ints by their setters, so they are null only if
	  * the setter was never called.
	  */
	 protected UnsignedInteger16 mPasswordHistoryDepth;
	 protected CIMDateTime mPasswordExpiration;
	 protected UnsignedInteger16[] mComplexPasswordRulesEnforced;
	 protected CIMDateTime mInactivityTimeout;
	 protected UnsignedInteger16 mMaximumSuccessiveLoginFailures;
	 protected CIMDateTime mLastLogin;
	 protected UnsignedInteger16 mUserPasswordEncryptionAlgorithm;
	 protected String mOtherUserPasswordEncryptionAlgorithm;
	 protected UnsignedInteger32 mUserPasswordEncoding;
	
	 /**
	  * The requested property list is passed up unchanged to BaseData, and no field is set here.
	  */
	 public AccountData(String[] pPropertyList) {
		  super(pPropertyList);
	 }
	
	 public String getSystemCreationClassName() { return mSystemCreationClassName; }
	 public String getSystemName() { return mSystemName; }
	 public String getCreationClassName() { return mCreationClassName; }
	 public String getName() { return mName; }
	 public String getUserID() { return mUserID; }
	 public String[] getObjectClass() { return mObjectClass; }
	 public String[] getDescriptions() { return mDescriptions; }
	 public String[] getHost() { return mHost; }
	 public String[] getLocalityName() { return mLocalityName; }
	 public String[] getOrganizationName() { return mOrganizationName; }
	 public String[] getOU() { return mOU; }
	 public String[] getSeeAlso() { return mSeeAlso; }
	 public String[] getUserCertificate() { return mUserCertificate; }
	 public String[] getUserPassword() { return mUserPassword; }
	 public UnsignedInteger16 getPasswordHistoryDepth() { return mPasswordHistoryDepth; }
	 public CIMDateTime getPasswordExpiration() { return mPasswordExpiration; }
	 public UnsignedInteger16[] getComplexPasswordRulesEnforced() { return mComplexPasswordRulesEnforced; }
	 public CIMDateTime getInactivityTimeout() { return mInactivityTimeout; }
	 public UnsignedInteger16 getMaximumSuccessiveLoginFailures() { return mMaximumSuccessiveLoginFailures; }
	 public CIMDateTime getLastLogin() { return mLastLogin; }
	 public UnsignedInteger16 getUserPasswordEncryptionAlgorithm() { return mUserPasswordEncryptionAlgorithm; }
	 public String getOtherUserPasswordEncryptionAlgorithm() { return mOtherUserPasswordEncryptionAlgorithm; }
	 public UnsignedInteger32 getUserPasswordEncoding() { return mUserPasswordEncoding; }
	
	 public void setSystemCreationClassName(String systemCreationClassName) { this.mSystemCreationClassName = systemCreationClassName; }
	 public void setSystemName(String systemName) { this.mSystemName = systemName; }
	 public void setCreationClassName(String creationClassName) { this.mCreationClassName = creationClassName; }
	 public void setName(String name) { this.mName = name; }
	 public void setUserID(String userID) { this.mUserID = userID; }
	 public void setObjectClass(String[] objectClass) { this.mObjectClass = objectClass; }
	 public void setDescriptions(String[] descriptions) { this.mDescriptions = descriptions; }
	 public void setHost(String[] host) { this.mHost = host; }
	 public void setLocalityName(String[] localityName) { this.mLocalityName = localityName; }
	 public void setOrganizationName(String[] organizationName) { this.mOrganizationName = organizationName; }
	 public void setOU(String[] oU) { this.mOU = oU; }
	 public void setSeeAlso(String[] seeAlso) { this.mSeeAlso = seeAlso; }
	 public void setUserCertificate(String[] userCertificate) { this.mUserCertificate = userCertificate; }
	 public void setUserPassword(String[] userPassword) { this.mUserPassword = userPassword; }
	 /**
	  * UnsignedInteger16 accepts only 0 to 65535, so a negative or larger int throws
	  * NumberFormatException here and the field keeps its old value.
	  */
	 public void setPasswordHistoryDepth(int passwordHistoryDepth) { this.mPasswordHistoryDepth = new UnsignedInteger16(passwordHistoryDepth); }
	 public void setPasswordExpiration(CIMDateTime passwordExpiration) { this.mPasswordExpiration = passwordExpiration; }
	 public void setComplexPasswordRulesEnforced(int[] complexPasswordRulesEnforced) { 
	  // A null array is ignored rather than clearing the field, so an earlier value survives a
	  // later setComplexPasswordRulesEnforced(null).
	  if (null != complexPasswordRulesEnforced) {
	   // A new array is built each time, so {1, 2} becomes two fresh UnsignedInteger16 objects and
	   // the caller's int array is not kept.
	   this.mComplexPasswordRulesEnforced = new UnsignedInteger16[complexPasswordRulesEnforced.length];
	   for (int i=0; i<complexPasswordRulesEnforced.length; i++)
	    this.mComplexPasswordRulesEnforced[i] = new UnsignedInteger16(complexPasswordRulesEnforced[i]);
	  }
	 }
	 public void setInactivityTimeout(CIMDateTime inactivityTimeout) { this.mInactivityTimeout = inactivityTimeout; }
	 /**
	  * As with the other 16-bit setters, this throws for values outside 0 to 65535.
	  */
	 public void setMaximumSuccessiveLoginFailures(int maximumSuccessiveLoginFailures) { this.mMaximumSuccessiveLoginFailures = new UnsignedInteger16(maximumSuccessiveLoginFailures); }
	 public void setLastLogin(CIMDateTime lastLogin) { this.mLastLogin = lastLogin; }
	 public void setUserPasswordEncryptionAlgorithm(int userPasswordEncryptionAlgorithm) { this.mUserPasswordEncryptionAlgorithm = new UnsignedInteger16(userPasswordEncryptionAlgorithm); }
	 public void setOtherUserPasswordEncryptionAlgorithm(String otherUserPasswordEncryptionAlgorithm) { this.mOtherUserPasswordEncryptionAlgorithm = otherUserPasswordEncryptionAlgorithm; }
	 /**
	  * The int widens to long for UnsignedInteger32, which takes 0 to 4294967295, so any negative
	  * int throws here.
	  */
	 public void setUserPasswordEncoding(int userPasswordEncoding) { this.mUserPasswordEncoding = new UnsignedInteger32(userPasswordEncoding); }
}
