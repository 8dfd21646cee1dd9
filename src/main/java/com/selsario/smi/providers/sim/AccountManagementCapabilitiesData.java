/*
 * Holds the capability values that describe account management.
 * AccountManagementCapabilitiesProvider fills one of these in and reads it back to build a CIM
 * instance. The int-array setters convert each element into the CIM unsigned type. The string and
 * string-array setters store the value as given.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;

/**
 * Fields left unset stay null, and the provider that builds the instance decides whether a null
 * field is sent.
 */
public class AccountManagementCapabilitiesData extends BaseData {
	 protected String mInstanceID;
	 protected String mElementName;
	 /**
	  * The unsigned array fields are filled only through the int-array setters, which copy the
	  * values element by element.
	  */
	 protected UnsignedInteger16[] mOperationsSupported;
	 protected String[] mOtherSupportedUserPasswordEncryptionAlgorithms;
	 protected UnsignedInteger16[] mSupportedUserPasswordEncryptionAlgorithms;
	 protected String mUserPasswordEncryptionSalt;
	 protected UnsignedInteger16 mMaximumAccountsSupported;
	 /**
	  * These encodings are 32-bit unsigned, unlike the 16-bit algorithm codes above, so their
	  * setter builds UnsignedInteger32 values.
	  */
	 protected UnsignedInteger32[] mSupportedUserPasswordEncodings;
	
	 /**
	  * No field is set here, and the property list is handed to BaseData unchanged.
	  */
	 public AccountManagementCapabilitiesData(String[] pPropertyList) {
		  super(pPropertyList);
	 }
	
	 /** @see SELSARIO_AccountManagementCapabilities#InstanceID */
	 public String getInstanceID() { return mInstanceID; }
	 /** @see SELSARIO_AccountManagementCapabilities#ElementName */
	 public String getElementName() { return mElementName; }
	 /** @see SELSARIO_AccountManagementCapabilities#OperationsSupported */
	 public UnsignedInteger16[] getOperationsSupported() { return mOperationsSupported; }
	 /** @see SELSARIO_AccountManagementCapabilities#OtherSupportedUserPasswordEncryptionAlgorithms */
	 public String[] getOtherSupportedUserPasswordEncryptionAlgorithms() { return mOtherSupportedUserPasswordEncryptionAlgorithms; }
	 /** @see SELSARIO_AccountManagementCapabilities#SupportedUserPasswordEncryptionAlgorithms */
	 public UnsignedInteger16[] getSupportedUserPasswordEncryptionAlgorithms() { return mSupportedUserPasswordEncryptionAlgorithms; }
	 /** @see SELSARIO_AccountManagementCapabilities#UserPasswordEncryptionSalt */
	 public String getUserPasswordEncryptionSalt() { return mUserPasswordEncryptionSalt; }
	 /** @see SELSARIO_AccountManagementCapabilities#MaximumAccountsSupported */
	 public UnsignedInteger16 getMaximumAccountsSupported() { return mMaximumAccountsSupported; }
	 /** @see SELSARIO_AccountManagementCapabilities#SupportedUserPasswordEncodings */
	 public UnsignedInteger32[] getSupportedUserPasswordEncodings() { return mSupportedUserPasswordEncodings; }
	
	 /** @see SELSARIO_AccountManagementCapabilities#InstanceID */
	 public void setInstanceID(String instanceID) { this.mInstanceID = instanceID; }
	 /** @see SELSARIO_AccountManagementCapabilities#ElementName */
	 public void setElementName(String elementName) { this.mElementName = elementName; }
	 /** @see SELSARIO_AccountManagementCapabilities#OperationsSupported */
	 public void setOperationsSupported(int operationsSupported[]) {
	  // A null argument leaves the previous array in place instead of setting the field to null.
	  if (null != operationsSupported) {
	   // The array length matches the input, so {2, 3} gives two UnsignedInteger16 entries, and
	   // any element outside 0 to 65535 throws NumberFormatException partway through.
	   this.mOperationsSupported = new UnsignedInteger16[operationsSupported.length];
	   for (int i=0; i<operationsSupported.length; i++) {
	    this.mOperationsSupported[i] = new UnsignedInteger16(operationsSupported[i]);
	   }
	  }
	 }
	 /** @see SELSARIO_AccountManagementCapabilities#OtherSupportedUserPasswordEncryptionAlgorithms */
	 public void setOtherSupportedUserPasswordEncryptionAlgorithms(String[] otherSupportedUserPasswordEncryptionAlgorithms) { this.mOtherSupportedUserPasswordEncryptionAlgorithms = otherSupportedUserPasswordEncryptionAlgorithms; }
	 /** @see SELSARIO_AccountManagementCapabilities#SupportedUserPasswordEncryptionAlgorithms */
	 public void setSupportedUserPasswordEncryptionAlgorithms(int supportedUserPasswordEncryptionAlgorithms[]) {
	  // Same null rule as the other array setters: null is ignored and the current value is kept.
	  if (null != supportedUserPasswordEncryptionAlgorithms) {
	   // Each call replaces the whole array with a new one, so old entries are never merged in.
	   this.mSupportedUserPasswordEncryptionAlgorithms = new UnsignedInteger16[supportedUserPasswordEncryptionAlgorithms.length];
	   for (int i=0; i<supportedUserPasswordEncryptionAlgorithms.length; i++) {
	    this.mSupportedUserPasswordEncryptionAlgorithms[i] = new UnsignedInteger16(supportedUserPasswordEncryptionAlgorithms[i]);
	   }
	  }
	 }
	 /** @see SELSARIO_AccountManagementCapabilities#UserPasswordEncryptionSalt */
	 public void setUserPasswordEncryptionSalt(String userPasswordEncryptionSalt) { this.mUserPasswordEncryptionSalt = userPasswordEncryptionSalt; }
	 /** @see SELSARIO_AccountManagementCapabilities#MaximumAccountsSupported */
	 public void setMaximumAccountsSupported(int maximumAccountsSupported) { this.mMaximumAccountsSupported = new UnsignedInteger16(maximumAccountsSupported); }
	 /** @see SELSARIO_AccountManagementCapabilities#SupportedUserPasswordEncodings */
	 public void setSupportedUserPasswordEncodings(int supportedUserPasswordEncodings[]) {
	  // A null input is ignored, so any earlier encodings stay.
	  if (null != supportedUserPasswordEncodings) {
	   this.mSupportedUserPasswordEncodings = new UnsignedInteger32[supportedUserPasswordEncodings.length];
	   for (int i=0; i<supportedUserPasswordEncodings.length; i++) {
	    // Each int widens to long, so negative elements throw, because UnsignedInteger32 rejects
	    // values below zero.
	    this.mSupportedUserPasswordEncodings[i] = new UnsignedInteger32(supportedUserPasswordEncodings[i]);
	   }
	  }
	 }
}
