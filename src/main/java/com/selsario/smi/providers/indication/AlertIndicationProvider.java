/*
 * Builds CIM_AlertIndication instances for a given element and hands them to the indication
 * manager; enumeration and query requests return nothing. notify fills an AlertIndicationData from
 * the element path and message ID, generateInstance turns it into an instance keyed by a new
 * random UUID, and the instance is delivered as a Process indication.
 * getSupportedIndicationQueries lists the filters this provider offers: all alert indications, or
 * those with OwningEntity SNIA and one of three message IDs.
 */
package com.selsario.smi.providers.indication;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.IndicationType;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.fql.FQLParser;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import java.util.UUID;

public class AlertIndicationProvider extends GenericBaseProvider
{
   /**
    * Called by notify with the alerting element's path, so the indication path reuses that path's
    * scheme, host, port and namespace. Each call draws a new key, so building twice from the same
    * data gives two different identifiers.
    */
   protected CIMInstance generateInstance(CIMObjectPath pOP, AlertIndicationData alertIndicationData) throws WBEMException
   {
      try
      {
         CIMProperty<?>[] keys = getKeys(alertIndicationData);
         // The instance path uses CIM_AlertIndication, not getClassName(). SELSARIO_AlertIndication
         // appears only as ProviderName.
         CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), "CIM_AlertIndication", keys);
         CIMProperty<?>[] props = getProperties(alertIndicationData, keys);
         return new CIMInstance(op, props);
      }//try
      catch (Throwable th)
      {
         // Any throwable becomes CIM_ERR_FAILED with only its message.
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
      }
   }

   /**
    * Ending the iterator at once closes the request with an empty result.
    */
   @Override
   protected void threadedEnumerate(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath op, String[] pPropertyList, FQLParser fqlParser) throws WBEMException
   {
      //Currently not handling enumeration of AlertIndication classes, only notifications are supported.
      iter.done();
   }//threadedEnumerate

   @Override
   protected void threadedExecQuery(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath op, WBEMQuery wq) throws WBEMException
   {
      //Currently not handling enumeration of AlertIndication classes, only notifications are supported.
      iter.done();
   }

   /**
    * One new random UUID string per call, so every indication notify delivers has its own
    * identifier.
    */
   private CIMProperty<?>[] getKeys(AlertIndicationData alertIndicationData)
   {
      return new CIMProperty[]
      {
         new CIMProperty<String>("IndicationIdentifier", CIMDataType.STRING_T, UUID.randomUUID().toString(), true)
      };
   }

   /**
    * IndicationTime is stamped when the instance is built, EventTime comes from the data, and
    * OwningEntity is the fixed value SNIA that the filtered queries test.
    */
   private CIMProperty<?>[] getProperties(AlertIndicationData alertIndicationData, CIMProperty<?>[] keys)
   {
      return new CIMProperty[]
      {
         keys[0],//IndicationIdentifier
         new CIMProperty<String[]>("CorrelatedIndications",     CIMDataType.STRING_ARRAY_T,   alertIndicationData.getCorrelatedIndications()),
         new CIMProperty<CIMDateTime>("IndicationTime",         CIMDataType.DATETIME_T,       new CIMDateTimeAbsolute()),
         new CIMProperty<String>("Description",                 CIMDataType.STRING_T,         alertIndicationData.getDescription()),
         new CIMProperty<String>("AlertingManagedElement",      CIMDataType.STRING_T,         alertIndicationData.getAlertingManagedElement()),
         new CIMProperty<UnsignedInteger16>("AlertingElementFormat", CIMDataType.UINT16_T,    alertIndicationData.getAlertingElementFormat()),
         new CIMProperty<UnsignedInteger16>("PerceivedSeverity",     CIMDataType.UINT16_T,    alertIndicationData.getPerceivedSeverity()),
         new CIMProperty<CIMDateTime>("EventTime",              CIMDataType.DATETIME_T,       alertIndicationData.getEventTime()),
         new CIMProperty<String>("SystemCreationClassName",     CIMDataType.STRING_T,         alertIndicationData.getSystemCreationClassName()),
         new CIMProperty<String>("SystemName",                  CIMDataType.STRING_T,         alertIndicationData.getSystemName()),
         new CIMProperty<String>("ProviderName",                CIMDataType.STRING_T,         alertIndicationData.getProviderName()),
         new CIMProperty<String>("MessageID",                   CIMDataType.STRING_T,         alertIndicationData.getMessageID()),
         new CIMProperty<String>("OwningEntity",                CIMDataType.STRING_T,         "SNIA")
      };
   }


   @Override
   protected String getClassName()
   {
      return "SELSARIO_AlertIndication";
   }
   
   /**
    * Entry point for raising an alert: nothing here catches, so a failure in the system lookups,
    * in building the instance or in delivery reaches the caller as a thrown exception.
    */
   public void notify(CIMObjectPath instObjectPath, String messageID) throws WBEMException 
   {
      // No property list is requested, so null goes to BaseData.
      AlertIndicationData alertIndicationData  = new AlertIndicationData(null);
      alertIndicationData.setCorrelatedIndications(new String[]{});
      // The description depends only on the object name. Alerts for elements of the same class
      // therefore share one description.
      alertIndicationData.setDescription(String.format("CIM_AlertIndication for class: %s",instObjectPath.getObjectName()));
      // The full path text names the alerting element, while Description uses only the object
      // name.
      alertIndicationData.setAlertingManagedElement(instObjectPath.toString());
      // Both values are fixed: every alert gets format 2 and severity 5.
      alertIndicationData.setAlertingElementFormat(2);
      alertIndicationData.setPerceivedSeverity(5);
      alertIndicationData.setEventTime(new CIMDateTimeAbsolute());
      // Uses getScopingSystemClass for the whole array, unlike the NAS variant ProjectProvider
      // uses; the cluster service is looked up from the Spring context on every call.
      alertIndicationData.setSystemCreationClassName(StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray));
      alertIndicationData.setSystemName(StorageArrayLibrary.getScopingSystemName((ClusterService) SpringApplicationContext.getBean("clusterService"), SMIConst.SystemScope.EntireArray));
      alertIndicationData.setProviderName(getClassName());
      alertIndicationData.setMessageID(messageID);
      // Delivered once, as a Process indication, through the manager held by the base class.
      this.mIndicationManager.deliverIndication(IndicationType.Process, generateInstance(instObjectPath, alertIndicationData));
   }

   @Override
   public String[] getSupportedIndicationQueries() 
   {
      // The three filtered entries match only alerts with OwningEntity SNIA and one of these
      // message IDs; a notify call with another ID is seen only by subscribers of the first,
      // unfiltered query.
      return new String[]
      { 
         "SELECT * FROM CIM_AlertIndication",
         "SELECT * FROM CIM_AlertIndication WHERE OwningEntity='SNIA' and MessageID='DRM28'",
         "SELECT * FROM CIM_AlertIndication WHERE OwningEntity='SNIA' and MessageID='DRM29'",
         "SELECT * FROM CIM_AlertIndication WHERE OwningEntity='SNIA' and MessageID='DRM30'"
      };
   }
}
