/*
 * Holds the key and status values of one TCP protocol endpoint, turning the int values given to
 * the setters into the unsigned CIM wrapper types that the getters return.
 * TCPProtocolEndpointProvider fills one per address in fillEndpointData and reads it back when it
 * builds the CIM key and property arrays.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;

public class TCPProtocolEndpointData extends BaseData {

    private String          mSystemCreationClassName;
    private String          mCreationClassName;
    private String          mSystemName;
    private String          mName;
    /**
     * Kept as an unsigned 32-bit CIM value; null until setPortNumber runs.
     */
    private UnsignedInteger32    mPortNumber;
    private UnsignedInteger16    mProtocolIFType;
    private UnsignedInteger16    mHealthState;

    /**
     * Null until setOperationalStatus gets a non-null array; the getter returns this same array,
     * not a copy.
     */
    private UnsignedInteger16[] mOperationalStatus;

    public TCPProtocolEndpointData(String[] pPropertyList) {
        super(pPropertyList);
    }

    //System Creation Class Name

    public void setSystemCreationClassName(String systemCreationClassName) {
        mSystemCreationClassName = systemCreationClassName;
    }

    public String getSystemCreationClassName() {
        return mSystemCreationClassName;
    }

    // Creation Class Name

    public void setCreationClassName(String creationClassName){
        this.mCreationClassName = creationClassName;
    }

    public String getCreationClassName() {
        return mCreationClassName;
    }

    // System Name

    public void setSystemName(String systemName){
        this.mSystemName = systemName;
    }

    public String getSystemName(){
        return mSystemName;
    }

    // Name

    public void setName(String name){
        this.mName = name;
    }

    public String getName(){
        return mName;
    }

    // Port Number

    public void setPortNumber(int portNumber) {
        mPortNumber = new UnsignedInteger32(portNumber);
    }

    public UnsignedInteger32 getPortNumber(){
        return mPortNumber;
    }


    // Protocol IF TYpe

    public void setProtocolIFType(int protocol) {
        // The int goes through the UnsignedInteger16 constructor, which rejects values outside 0
        // to 65535, so the same range holds for setHealthState.
        mProtocolIFType = new UnsignedInteger16(protocol);
    }

    public UnsignedInteger16 getProtocolIFType(){
        return mProtocolIFType;
    }

    // Health State

    public void setHealthState(int health) {
        mHealthState = new UnsignedInteger16(health);
    }

    public UnsignedInteger16 getHealthState() {
        return mHealthState;
    }

    // operational status

    public UnsignedInteger16[] getOperationalStatus() {
        return mOperationalStatus;
    }

    public void setOperationalStatus(int[] operationalStatus) {
        // A null argument leaves any earlier status untouched; otherwise each int is wrapped in
        // order, so {2, 5} becomes a two-element array of the same values.
        if (null != operationalStatus) {
            mOperationalStatus = new UnsignedInteger16[operationalStatus.length];
            for (int i = 0; i < operationalStatus.length; ++i) {
                mOperationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
            }
        }
    }
}
