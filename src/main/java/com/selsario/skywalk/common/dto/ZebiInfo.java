/*
 * Collects identity details for a local host and a peer host, namely host names and IP addresses,
 * together with the values in zebiGuId and peerZebiGuId. It also holds arrayMgmtIp,
 * arrayMgmtHostName, an haId and a CustomerInfo. Every member is a plain getter or setter with no
 * checks, so any value may be null except ha, which starts false.
 */
package com.selsario.skywalk.common.dto;

import com.selsario.skywalk.zebiInfo.CustomerInfo;

public class ZebiInfo extends BaseDomain {

  private static final long serialVersionUID = 1L;
  private String localHostName;
  private String localHostIp;
  private String zebiGuId;
  /**
   * A primitive flag set to false explicitly; its getter isHa uses the boolean "is" naming that
   * JavaBeans tools look for, unlike the other getters.
   */
  private boolean ha = false;
  private String peerHostName;
  private String peerHostIp;
  private String arrayMgmtIp;
  private String arrayMgmtHostName;
  private String peerZebiGuId;
  private String haId;
  /**
   * Held by reference, since setCustomerInfo stores the given object, so changes made to it
   * afterwards are visible through getCustomerInfo.
   */
  private CustomerInfo customerInfo;

  public void setLocalHostName(String name) {
    localHostName = name;
  }
  public String getLocalHostName() {
    return localHostName;
  }
  public void setLocalHostIp(String Ip) {
    localHostIp = Ip;
  }
  public String getLocalHostIp() {
    return localHostIp;
  }
  public void setZebiGuId(String guid) {
    zebiGuId = guid;
  }
  public String getZebiGuId() {
    return zebiGuId;
  }
  public void setHa(boolean isHa) {
    ha = isHa;
  }
  public boolean isHa() {
    return ha;
  }
  public void setPeerHostName(String name) {
    peerHostName = name;
  }
  public String getPeerHostName() {
    return peerHostName;
  }
  public void setPeerHostIp(String Ip) {
    peerHostIp = Ip;
  }
  public String getPeerHostIp() {
    return peerHostIp;
  }
  public String getArrayMgmtIp() {
    return arrayMgmtIp;
  }
  public void setArrayMgmtIp(String arrayMgmtIp) {
    this.arrayMgmtIp = arrayMgmtIp;
  }
  public String getArrayMgmtHostName() {
    return arrayMgmtHostName;
  }
  public void setArrayMgmtHostName(String arrayMgmtHostName) {
    this.arrayMgmtHostName = arrayMgmtHostName;
  }

  public void setPeerZebiGuId(String guid) {
    this.peerZebiGuId = guid;
  }
  public String getPeerZebiGuId() {
    return peerZebiGuId;
  }
  public void setCustomerInfo(CustomerInfo customerInfo) {
    this.customerInfo = customerInfo;
  }
  public CustomerInfo getCustomerInfo() {
    return customerInfo;
  }
  public void setHaId(String haId) {
    this.haId = haId;
  }
  public String getHaId() {
    return haId;
  }

}
