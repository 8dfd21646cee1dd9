package com.selsario.skywalk.notificationSystem.events.datasets;

/**
 * This interface must be implemented by the class which is interested in
 * generating any of the Dataset Usage Events.
 * 
 * 
 */
public interface DatasetUsageCollector
{
   /**
    * Method that must return the Dataset Name of the entity to monitor for usage
    * information.
    * 
    * @return Returns a String.
    */
   String getDatasetName();

   /**
    * Method that must return the Current Usage of the entity to monitor for
    * usage information.
    * 
    * @return Returns a String.
    */
   String getCurrentUsage();

   /**
    * Method that must return the Pool Name in which this dataset is created.
    * 
    * @return Returns a String.
    */
   String getPoolName();
}
// End of DatasetUsageCollector.java
