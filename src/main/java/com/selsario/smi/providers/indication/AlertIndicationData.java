/*
 * Carries the values of one alert indication from AlertIndicationProvider.notify, which fills it
 * through the setters, to getProperties, which reads them back as CIM properties. The numeric
 * fields are stored as UnsignedInteger16 to match the UINT16 properties they feed, but their
 * setters take a plain int and wrap it, so notify can pass values such as 2 and 5. Array and
 * object setters keep the reference they are given without copying, and any field left unset stays
 * null.
 */
package com.selsario.smi.providers.indication;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.CIMDateTime;
import javax.cim.UnsignedInteger16;

public class AlertIndicationData extends BaseData
{
   protected String                   mIndicationIdentifier;
   /**
    * notify sets this to an empty array, so the CorrelatedIndications property carries an empty
    * array rather than null.
    */
   protected String[]                 mCorrelatedIndications;
   protected String                   mDescription;
   protected String                   mAlertingManagedElement;
   /**
    * Wrapped from an int by its setter; notify sets 2, which becomes UnsignedInteger16 of 2.
    */
   protected UnsignedInteger16        mAlertingElementFormat;
   protected String                   mOtherAlertingElementFormat;
   protected UnsignedInteger16        mAlertType;
   protected String                   mOtherAlertType;
   protected UnsignedInteger16        mPerceivedSeverity;
   protected UnsignedInteger16        mProbableCause;
   protected String                   mProbableCauseDescription;
   protected UnsignedInteger16        mTrending;
   protected String[]                 mRecommendedActions;
   protected String                   mEventID;
   /**
    * notify sets this to the time of the call; getProperties stamps IndicationTime with a second,
    * separate current time, so the two can differ slightly.
    */
   protected CIMDateTime              mEventTime;
   /**
    * notify fills this pair from the whole-array scoping system class and name.
    */
   protected String                   mSystemCreationClassName;
   protected String                   mSystemName;
   protected String                   mProviderName;
   protected String                   mMessage;
   protected String[]                 mMessageArguments;
   protected String                   mMessageID;
   protected String                   mOwningEntity;

   /**
    * notify passes null as the property list.
    */
   public AlertIndicationData(String[] pPropertyList)
   {
      super(pPropertyList);
   }//AlertIndicationData

   public String getIndicationIdentifier()
   {
      return mIndicationIdentifier;
   }

   /**
    * Returns the stored array itself, so a caller that changes its elements changes this object
    * too.
    */
   public String[] getCorrelatedIndications()
   {
      return mCorrelatedIndications;
   }

   public String getDescription()
   {
      return mDescription;
   }

   public String getAlertingManagedElement()
   {
      return mAlertingManagedElement;
   }

   public UnsignedInteger16 getAlertingElementFormat()
   {
      return mAlertingElementFormat;
   }

   public String getOtherAlertingElementFormat()
   {
      return mOtherAlertingElementFormat;
   }

   public UnsignedInteger16 getAlertType()
   {
      return mAlertType;
   }

   public String getOtherAlertType()
   {
      return mOtherAlertType;
   }

   public UnsignedInteger16 getPerceivedSeverity()
   {
      return mPerceivedSeverity;
   }

   public UnsignedInteger16 getProbableCause()
   {
      return mProbableCause;
   }

   public String getProbableCauseDescription()
   {
      return mProbableCauseDescription;
   }

   public UnsignedInteger16 getTrending()
   {
      return mTrending;
   }

   public String[] getRecommendedActions()
   {
      return mRecommendedActions;
   }

   public String getEventID()
   {
      return mEventID;
   }

   public CIMDateTime getEventTime()
   {
      return mEventTime;
   }

   public String getSystemCreationClassName()
   {
      return mSystemCreationClassName;
   }

   public String getSystemName()
   {
      return mSystemName;
   }

   public String getProviderName()
   {
      return mProviderName;
   }

   public String getMessage()
   {
      return mMessage;
   }

   public String[] getMessageArguments()
   {
      return mMessageArguments;
   }

   public String getMessageID()
   {
      return mMessageID;
   }

   public String getOwningEntity()
   {
      return mOwningEntity;
   }

   public void setIndicationIdentifier(String indicationIdentifier)
   {
      mIndicationIdentifier = indicationIdentifier;
   }

   /**
    * Keeps the reference; notify passes a fresh empty array on each call.
    */
   public void setCorrelatedIndications(String[] correlatedIndications)
   {
      mCorrelatedIndications = correlatedIndications;
   }

   public void setDescription(String description)
   {
      mDescription = description;
   }

   public void setAlertingManagedElement(String alertingManagedElement)
   {
      mAlertingManagedElement = alertingManagedElement;
   }

   /**
    * The UnsignedInteger16 constructor rejects values outside 0 to 65535 with a
    * NumberFormatException; the field then keeps its previous value.
    */
   public void setAlertingElementFormat(int alertingElementFormat)
   {
      mAlertingElementFormat = new UnsignedInteger16(alertingElementFormat);
   }

   public void setOtherAlertingElementFormat(String otherAlertingElementFormat)
   {
      mOtherAlertingElementFormat = otherAlertingElementFormat;
   }

   public void setAlertType(int alertType)
   {
      mAlertType = new UnsignedInteger16(alertType);
   }

   public void setOtherAlertType(String otherAlertType)
   {
      mOtherAlertType = otherAlertType;
   }

   /**
    * For example, notify calls this with 5 and getPerceivedSeverity then returns UnsignedInteger16
    * of 5.
    */
   public void setPerceivedSeverity(int perceivedSeverity)
   {
      mPerceivedSeverity = new UnsignedInteger16(perceivedSeverity);
   }

   public void setProbableCause(int probableCause)
   {
      mProbableCause = new UnsignedInteger16(probableCause);
   }

   public void setProbableCauseDescription(String probableCauseDescription)
   {
      mProbableCauseDescription = probableCauseDescription;
   }

   public void setTrending(int trending)
   {
      mTrending = new UnsignedInteger16(trending);
   }

   /**
    * Stores the array reference as given; later changes to it by the caller show through the
    * getter.
    */
   public void setRecommendedActions(String[] recommendedActions)
   {
      mRecommendedActions = recommendedActions;
   }

   public void setEventID(String eventID)
   {
      mEventID = eventID;
   }

   /**
    * The same CIMDateTime object is kept, not a copy.
    */
   public void setEventTime(CIMDateTime eventTime)
   {
      mEventTime = eventTime;
   }

   public void setSystemCreationClassName(String systemCreationClassName)
   {
      mSystemCreationClassName = systemCreationClassName;
   }

   public void setSystemName(String systemName)
   {
      mSystemName = systemName;
   }

   /**
    * notify stores the provider's class name here.
    */
   public void setProviderName(String providerName)
   {
      mProviderName = providerName;
   }

   public void setMessage(String message)
   {
      mMessage = message;
   }

   public void setMessageArguments(String[] messageArguments)
   {
      mMessageArguments = messageArguments;
   }

   /**
    * notify stores the caller's message ID here; getSupportedIndicationQueries filters on three
    * such values.
    */
   public void setMessageID(String messageID)
   {
      mMessageID = messageID;
   }

   public void setOwningEntity(String owningEntity)
   {
      mOwningEntity = owningEntity;
   }
}
